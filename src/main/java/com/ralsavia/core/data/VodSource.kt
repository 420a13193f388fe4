package com.ralsavia.core.data

/** An Xtream source that offers Movies and Series: its id and display name. */
data class VodSource(val id: String, val name: String)
