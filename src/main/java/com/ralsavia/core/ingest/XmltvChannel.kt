package com.ralsavia.core.ingest

/** An XMLTV `<channel>`: its id, every display name and its icon. */
data class XmltvChannel(val id: String, val displayNames: List<String>, val icon: String? = null)
