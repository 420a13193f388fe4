/*
 * Assembles the request strings for one Xtream account without fetching anything. The player_api
 * and xmltv URLs carry the credentials as query parameters, while the live, timeshift, movie and
 * series playback URLs put them in as two path segments after baseUrl. XtreamVodClient builds its
 * catalogue requests through playerApi and passes the results to its HTTP fetcher.
 */
package com.ralsavia.core.ingest

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Builds Xtream URLs.
 *
 * Credentials are percent-encoded.
 */
class XtreamUrls(private val account: XtreamAccount) {

    /**
     * URLEncoder applies form encoding with UTF-8, so '&', '=' and '/' inside a username or
     * password become percent escapes and cannot split the query or add path segments.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
    private val auth get() = "username=${enc(account.username)}&password=${enc(account.password)}"
    private val path  get() = "${enc(account.username)}/${enc(account.password)}"

    /**
     * The query always starts with the credentials. The action is added only when it is not null,
     * and each extra pair follows in the given order with its key and value encoded, e.g.
     * ("get_vod_streams", "category_id" to "5") ends in &action=get_vod_streams&category_id=5.
     */
    fun playerApi(action: String? = null, vararg extra: Pair<String, String>): String {
        val sb = StringBuilder("${account.baseUrl}/player_api.php?$auth")
        if (action != null) sb.append("&action=").append(enc(action))
        for ((k, v) in extra) sb.append('&').append(enc(k)).append('=').append(enc(v))
        return sb.toString()
    }

    /** Full guide for the whole account — the XMLTV feed. */
    fun xmltv(): String = "${account.baseUrl}/xmltv.php?$auth"

    /** Live stream with the given container [extension]. */
    fun live(streamId: Long, extension: String = "ts"): String =
        "${account.baseUrl}/live/$path/$streamId.$extension"

    /** Catch-up / time-shift. */
    fun timeshift(streamId: Long, start: Instant, durationMinutes: Long,
                  serverZone: ZoneId, extension: String = "ts"): String {
        // The stamp is written in serverZone's local time, so an instant at 20:30 there gives a
        // stamp ending ":20-30", and the same instant gives a different stamp in another zone.
        val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(serverZone).format(start)
        return "${account.baseUrl}/timeshift/$path/$durationMinutes/$stamp/$streamId.$extension"
    }

    fun movie(streamId: Long, extension: String): String =
        "${account.baseUrl}/movie/$path/$streamId.$extension"

    fun episode(episodeId: Long, extension: String): String =
        "${account.baseUrl}/series/$path/$episodeId.$extension"
}
