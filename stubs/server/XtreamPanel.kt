/*
 * Stand-in Xtream Codes panel (test code, not part of the app): player_api.php and the stream paths
 * /live/, /movie/, /series/ and /timeshift/, answered from the [Catalogue]. Wrong credentials answer
 * {"user_info":{"auth":0}} on player_api.php and 401 on the stream paths.
 */
package stubs.server

import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Looks up the account by username and password in the xtream accounts on each call, so no session
 * is kept. playerApi dispatches on action; stream checks the path length, the account, its status
 * (Expired once exp_date is before now) and that the id and extension exist, then serves the same
 * media bytes whatever the id. Live channels match a category through their groups' groupId, VOD
 * items through category_id or any of category_ids.
 */
class XtreamPanel(private val cat: Catalogue) {

    fun account(user: String?, pass: String?): JsonObject? =
        cat.accounts.list("xtream").firstOrNull { it.str("username") == user && it.str("password") == pass }

    private fun status(a: JsonObject): String {
        val exp = a.str("exp_date")?.toLongOrNull()
        return if (exp != null && exp < Instant.now().epochSecond) "Expired" else a.str("status") ?: "Active"
    }

    /** player_api.php with the query [q]; [host] is the request's Host header. */
    fun playerApi(q: Map<String, String>, host: String): JsonElement {
        val a = account(q["username"], q["password"])
            ?: return buildJsonObject { putJsonObject("user_info") { put("auth", 0) } }
        val category = q["category_id"]
        return when (q["action"]) {
            null -> login(a, host)
            "get_live_categories" -> JsonArray(cat.groups.map { g ->
                buildJsonObject { put("category_id", cat.groupId(g)); put("category_name", g); put("parent_id", 0) }
            })
            "get_live_streams" -> JsonArray(
                cat.live.filter { c -> category == null || c.groups.any { cat.groupId(it) == category } }.map(::liveStream),
            )
            "get_vod_categories" -> cat.vod["vod_categories"]!!
            "get_vod_streams" -> JsonArray(inCategory("movies", category).map { it.without("info") })
            "get_vod_info" -> vodInfo(q["vod_id"])
            "get_series_categories" -> cat.vod["series_categories"]!!
            "get_series" -> JsonArray(inCategory("series", category).map { it.without("seasons") })
            "get_series_info" -> seriesInfo(q["series_id"])
            "get_short_epg" -> shortEpg(q["stream_id"], q["limit"]?.toIntOrNull() ?: 4)
            else -> JsonArray(emptyList())
        }
    }

    private fun login(a: JsonObject, host: String) = buildJsonObject {
        putJsonObject("user_info") {
            put("username", a.str("username")); put("password", a.str("password")); put("message", "")
            put("auth", 1); put("status", status(a)); put("exp_date", a.str("exp_date")); put("is_trial", "0")
            // active_cons is always "0" and stream() never counts open connections, so
            // max_connections is only echoed here, whereas a real Xtream panel reports and
            // enforces the open connections.
            put("active_cons", "0"); put("max_connections", a.str("max_connections"))
            put("allowed_output_formats", a["allowed_output_formats"]!!)
        }
        putJsonObject("server_info") {
            put("url", host.substringBeforeLast(':')); put("port", host.substringAfterLast(':', "80"))
            put("server_protocol", "http"); put("timezone", cat.zone.id)
            put("timestamp_now", Instant.now().epochSecond)
            put("time_now", LocalDateTime.now(cat.zone).format(CLOCK))
        }
    }

    private fun liveStream(c: LiveChannel) = buildJsonObject {
        put("num", c.number.toIntOrNull() ?: 0); put("name", c.name); put("stream_type", "live")
        put("stream_id", c.id); put("stream_icon", c.attrs["tvg-logo"].orEmpty())
        put("epg_channel_id", c.epgId)
        put("category_id", c.groups.firstOrNull()?.let(cat::groupId))
        putJsonArray("category_ids") { c.groups.forEach { add(JsonPrimitive(cat.groupId(it).toInt())) } }
        put("tv_archive", if (c.archiveDays > 0) 1 else 0); put("tv_archive_duration", c.archiveDays.toString())
    }

    private fun inCategory(kind: String, category: String?): List<JsonObject> = cat.vod.list(kind).filter { o ->
        category == null || o.str("category_id") == category ||
            (o["category_ids"] as? JsonArray).orEmpty().any { (it as? JsonPrimitive)?.content == category }
    }

    private fun vodInfo(id: String?): JsonElement {
        val movie = cat.vod.list("movies").firstOrNull { it.str("stream_id") == id } ?: return JsonArray(emptyList())
        return buildJsonObject {
            put("info", movie["info"].asObject())
            put("movie_data", movie.without("info"))
        }
    }

    private fun seriesInfo(id: String?): JsonElement {
        val series = cat.vod.list("series").firstOrNull { it.str("series_id") == id } ?: return JsonArray(emptyList())
        val seasons = series.list("seasons")
        return buildJsonObject {
            putJsonArray("seasons") {
                seasons.forEach { s ->
                    add(JsonObject(s.without("episodes") + ("episode_count" to JsonPrimitive(s.list("episodes").size))))
                }
            }
            put("info", series.without("seasons"))
            putJsonObject("episodes") {
                for (s in seasons) {
                    val n = s.str("season_number")!!
                    put(n, JsonArray(s.list("episodes").map { JsonObject(it + ("season" to JsonPrimitive(n.toInt()))) }))
                }
            }
        }
    }

    private fun shortEpg(streamId: String?, limit: Int): JsonElement {
        val channel = cat.live.firstOrNull { it.id.toString() == streamId }
        val b64 = Base64.getEncoder()
        return buildJsonObject {
            putJsonArray("epg_listings") {
                cat.upcoming(channel?.epgId, Instant.now(), limit).forEachIndexed { i, p ->
                    add(buildJsonObject {
                        put("id", i + 1); put("epg_id", channel!!.epgId); put("channel_id", channel.epgId)
                        put("title", b64.encodeToString(p.title.toByteArray()))
                        put("description", b64.encodeToString(p.desc.orEmpty().toByteArray()))
                        put("start", LocalDateTime.ofInstant(p.start, cat.zone).format(CLOCK))
                        put("end", LocalDateTime.ofInstant(p.stop, cat.zone).format(CLOCK))
                        put("start_timestamp", p.start.epochSecond.toString())
                        put("stop_timestamp", p.stop.epochSecond.toString())
                    })
                }
            }
        }
    }

    /**
     * A stream path: [kind] is live, movie, series or timeshift, [parts] the decoded segments after it
     * (user, password, [minutes, stamp,] id.ext). Plays [media]; a live .m3u8 redirects to the HLS stand-in.
     */
    fun stream(kind: String, parts: List<String>, media: Media): Reply {
        if (parts.size != if (kind == "timeshift") 5 else 3) return Reply.text(404, "Not found")
        val a = account(parts[0], parts[1]) ?: return Reply.text(401, "Unauthorized")
        if (status(a) != "Active") return Reply.text(403, "Account ${status(a)}")
        val id = parts.last().substringBefore('.')
        val ext = parts.last().substringAfter('.', "")
        val found = when (kind) {
            "live" -> cat.live.any { it.id.toString() == id } &&
                (a["allowed_output_formats"] as JsonArray).any { (it as JsonPrimitive).content == ext }
            "movie" -> cat.vod.list("movies").any { it.str("stream_id") == id && it.str("container_extension") == ext }
            "series" -> cat.vod.list("series").flatMap { it.list("seasons") }.flatMap { it.list("episodes") }
                .any { it.str("id") == id && it.str("container_extension") == ext }
            else -> inArchive(cat.live.firstOrNull { it.id.toString() == id }, parts[2], parts[3])
        }
        return when {
            !found -> Reply.text(404, "Not found")
            kind == "live" && ext == "m3u8" -> Reply.redirect("/hls/live/$id/index.m3u8")
            else -> Reply(200, media.bytes, mapOf("ts" to TS, "mkv" to "video/x-matroska")[ext] ?: "video/$ext")
        }
    }

    /** A timeshift start (yyyy-MM-dd:HH-mm in the panel's zone) lies within the channel's archive days. */
    private fun inArchive(channel: LiveChannel?, minutes: String, stamp: String): Boolean {
        if (channel == null || channel.archiveDays <= 0 || (minutes.toIntOrNull() ?: 0) <= 0) return false
        val start = runCatching { LocalDateTime.parse(stamp, SHIFT).atZone(cat.zone).toInstant() }.getOrNull() ?: return false
        val now = Instant.now()
        return start <= now && start >= now.minusSeconds(channel.archiveDays * 86_400L)
    }

    private fun JsonObject.without(key: String) = JsonObject(this - key)

    companion object {
        const val TS = "video/mp2t"
        private val CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val SHIFT = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")
    }
}
