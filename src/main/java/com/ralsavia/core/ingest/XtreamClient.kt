package com.ralsavia.core.ingest

import java.io.IOException
import kotlin.text.Charsets
import org.xmlpull.v1.XmlPullParserException

/**
 * Xtream Codes client. Fetches the indexable Xtream surfaces — account info,
 * categories, live streams, rolling short-EPG, and the full XMLTV guide (streamed
 * through [XmltvParser] to an [XmltvSink]). All network flows through the injected
 * [HttpFetcher]; all transforms are pure ([XtreamJson], [XmltvParser]).
 */
class XtreamClient(
    account: XtreamAccount,
    private val http: HttpFetcher,
) {
    val urls = XtreamUrls(account)

    /**
     * Reads the whole response into memory and decodes it as UTF-8; the stream is closed even if
     * reading throws. Only the JSON endpoints use this, while the XMLTV guide is streamed instead.
     */
    private fun text(url: String): String =
        http.open(url).use { it.readBytes().toString(Charsets.UTF_8) }

    /** Account/server info — also the credential check (auth flag). */
    fun login(): XtreamAccountInfo = XtreamJson.accountInfo(text(urls.playerApi()))

    /**
     * Categories and streams come from separate calls and nothing here links them. Malformed JSON
     * makes the decoder throw.
     */
    fun liveCategories(): List<XtreamCategory> =
        XtreamJson.categories(text(urls.playerApi("get_live_categories")))

    fun liveStreams(): List<XtreamLiveStream> =
        XtreamJson.liveStreams(text(urls.playerApi("get_live_streams")))

    /** Rolling short guide for one channel: what's on now and what's next. */
    fun shortEpg(streamId: Long, limit: Int = 4): List<XtreamShortEpg> =
        XtreamJson.shortEpg(
            text(urls.playerApi("get_short_epg", "stream_id" to streamId.toString(), "limit" to limit.toString())),
        )

    /** Full XMLTV guide, streamed into [sink]. */
    @Throws(IOException::class, XmlPullParserException::class)
    fun guide(sink: XmltvSink): XmltvStats =
        http.open(urls.xmltv()).use { XmltvParser.parse(it, sink) }
}
