package com.ralsavia.core.ingest

/** Streams parsed records; implementations decide what gets stored. */
interface XmltvSink {
    /**
     * Receives only channels with a non-empty id.
     */
    fun channel(channel: XmltvChannel)
    /**
     * Receives only programmes with a channel id, a start time and a non-empty title.
     */
    fun programme(programme: XmltvProgramme)
}
