package com.ralsavia.feature.channels

/** A guide (XMLTV) channel offered in the EPG mapping dialog. */
data class EpgCandidate(val id: String, val name: String)
