/*
 * Stand-in Stalker (Ministra) portal (test code, not part of the app): answers ?type=…&action=… at any path
 * ending in /portal.php or /server/load.php, inside the {"js": …} envelope. The handshake issues a token to
 * a MAC listed in accounts.json (sent as the cookie mac=…); every other call needs that cookie and
 * "Authorization: Bearer <token>", else it answers 401 "Authorization failed.". create_link answers
 * "ffmpeg <base>/play/<token>/<channel id>.ts", which plays while the token is known.
 */
package stubs.server

import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reads the MAC from the mac= cookie, URL-decoded, and matches it case-insensitively against the
 * stalker accounts; a handshake from an unknown MAC gets a js object with no token. Tokens map to
 * the upper-cased MAC, and each non-handshake call needs a token mapped to the cookie's MAC.
 * create_link compares cmd strings with any leading "ffmpeg " dropped, while mayPlay checks only
 * that the token was issued and the channel id exists.
 */
class StalkerPortal(private val cat: Catalogue) {

    /** Issued tokens and the MAC each was issued to. */
    private val sessions = ConcurrentHashMap<String, String>()

    fun answer(q: Map<String, String>, cookie: String?, authorization: String?, base: String): Reply {
        val mac = cookie.orEmpty().split(';').map(String::trim).firstOrNull { it.startsWith("mac=") }
            ?.let { URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val box = cat.accounts.list("stalker").firstOrNull { mac != null && it.str("mac").equals(mac, ignoreCase = true) }
        if (q["type"] == "stb" && q["action"] == "handshake") {
            val token = box?.let { UUID.randomUUID().toString().replace("-", "").uppercase() }
            token?.let { sessions[it] = mac!!.uppercase() }
            return js(buildJsonObject { token?.let { put("token", it) } })
        }
        val token = authorization?.removePrefix("Bearer ")?.trim()
        if (box == null || token == null || sessions[token] != mac!!.uppercase()) return Reply.text(401, "Authorization failed.")
        return js(
            when ("${q["type"]}/${q["action"]}") {
                "stb/get_profile" -> buildJsonObject {
                    put("id", cat.accounts.list("stalker").indexOf(box) + 1); put("name", box.str("name"))
                    put("mac", box.str("mac")); put("status", box.str("status")?.toIntOrNull())
                    put("end_date", box.str("end_date")); put("stb_type", q["stb_type"])
                }
                "itv/get_genres" -> JsonArray(cat.groups.map { g ->
                    buildJsonObject { put("id", cat.groupId(g)); put("title", g); put("alias", g.lowercase()) }
                })
                "itv/get_all_channels" -> buildJsonObject {
                    put("total_items", cat.live.size); put("max_page_items", cat.live.size)
                    put("data", JsonArray(cat.live.map(::channel)))
                }
                "itv/create_link" -> {
                    val c = cat.live.firstOrNull { cmd(it).removePrefix("ffmpeg ") == q["cmd"]?.trim()?.removePrefix("ffmpeg ") }
                    buildJsonObject {
                        if (c == null) put("error", "nothing_to_play")
                        else { put("id", c.id); put("cmd", "ffmpeg $base/play/$token/${c.id}.ts") }
                    }
                }
                "itv/get_short_epg" -> shortEpg(q["ch_id"], q["size"]?.toIntOrNull() ?: 10)
                else -> JsonArray(emptyList())
            },
        )
    }

    /** /play/<token>/<id>.ts from a create_link answer. */
    fun mayPlay(token: String, file: String): Boolean =
        sessions.containsKey(token) && cat.live.any { "${it.id}.ts" == file }

    private fun cmd(c: LiveChannel) = "ffmpeg http://localhost/ch/${c.id}_"

    /** tv_archive_duration is sent in hours. */
    private fun channel(c: LiveChannel) = buildJsonObject {
        put("id", c.id.toString()); put("name", c.name); put("number", c.number); put("cmd", cmd(c))
        put("logo", c.attrs["tvg-logo"].orEmpty()); put("tv_genre_id", c.groups.firstOrNull()?.let(cat::groupId))
        put("xmltv_id", c.epgId.orEmpty()); put("tv_archive", if (c.archiveDays > 0) "1" else "0")
        put("tv_archive_duration", c.archiveDays * 24)
    }

    private fun shortEpg(channelId: String?, size: Int): JsonElement {
        val channel = cat.live.firstOrNull { it.id.toString() == channelId }
        return JsonArray(cat.upcoming(channel?.epgId, Instant.now(), size).mapIndexed { i, p ->
            buildJsonObject {
                put("id", i + 1); put("ch_id", channelId); put("name", p.title); put("descr", p.desc.orEmpty())
                put("time", LocalDateTime.ofInstant(p.start, cat.zone).format(CLOCK))
                put("time_to", LocalDateTime.ofInstant(p.stop, cat.zone).format(CLOCK))
                put("duration", p.stop.epochSecond - p.start.epochSecond)
                put("start_timestamp", p.start.epochSecond); put("stop_timestamp", p.stop.epochSecond)
            }
        })
    }

    private fun js(body: JsonElement) = Reply.json(JsonObject(mapOf("js" to body)))

    private companion object {
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
