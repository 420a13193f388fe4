/*
 * Stand-in IPTV servers (test code, not part of the app): the data they serve, read from a data folder
 * (stubs/server/data by default). channels.m3u is the live lineup, guide.xml the XMLTV guide, vod.json the
 * movies and series, accounts.json the Xtream users and Stalker MACs. Each file says at its top what it is.
 */
package stubs.server

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.w3c.dom.Element

/** One live channel of channels.m3u; [id] is its position (from 1), the stream id on both panels. */
class LiveChannel(val id: Int, val name: String, val attrs: Map<String, String>, val groups: List<String>) {
    val epgId: String? get() = attrs["tvg-id"]?.ifBlank { null }
    val number: String get() = attrs["tvg-chno"]?.ifBlank { null } ?: id.toString()
    val archiveDays: Int get() = attrs["catchup-days"]?.toIntOrNull() ?: 0
}

class Programme(val channel: String, val start: Instant, val stop: Instant, val title: String, val desc: String?)

class Catalogue(val dir: File, private val guideToToday: Boolean) {
    val accounts: JsonObject = json(File(dir, "accounts.json"))
    val zone: ZoneId = ZoneId.of(accounts.str("timezone") ?: "UTC")
    val vod: JsonObject = json(File(dir, "vod.json"))
    val live: List<LiveChannel> = readM3u(File(dir, "channels.m3u").readText())

    /** Live categories (Xtream) and genres (Stalker): the group titles in order of first use; id = position from 1. */
    val groups: List<String> = live.flatMap { it.groups }.distinct()
    val programmes: List<Programme> = readGuide(text("guide.xml", "")!!)

    fun groupId(group: String) = (groups.indexOf(group) + 1).toString()

    /** A text file of the data folder with @BASE@ replaced by [base] and, for XMLTV, dates moved to today. */
    fun text(name: String, base: String): String? {
        val file = File(dir, name)
        if (!file.isFile) return null
        val text = file.readText().replace("@BASE@", base)
        return if (name.endsWith(".xml") && guideToToday) toToday(text) else text
    }

    /** Moves every XMLTV start/stop by whole days so that the first programme's day is today (UTC). */
    private fun toToday(text: String): String {
        val stamps = Regex("""((?:start|stop)=")(\d{8})(\d{6})""")
        val first = stamps.find(text) ?: return text
        val days = ChronoUnit.DAYS.between(LocalDate.parse(first.groupValues[2], DAY), LocalDate.now(ZoneOffset.UTC))
        return stamps.replace(text) {
            it.groupValues[1] + LocalDate.parse(it.groupValues[2], DAY).plusDays(days).format(DAY) + it.groupValues[3]
        }
    }

    /** Programmes of [epgId] that have not ended at [now], in start order. */
    fun upcoming(epgId: String?, now: Instant, limit: Int): List<Programme> =
        programmes.filter { it.channel == epgId && it.stop > now }.sortedBy { it.start }.take(limit)

    companion object {
        private val DAY = DateTimeFormatter.ofPattern("yyyyMMdd")
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
        private val ATTR = Regex("""([A-Za-z0-9_-]+)\s*=\s*"([^"]*)"""")

        fun json(file: File): JsonObject = Json.parseToJsonElement(file.readText()) as JsonObject

        fun readM3u(text: String): List<LiveChannel> {
            val out = ArrayList<LiveChannel>()
            var info: String? = null
            var extGroup: String? = null
            for (line in text.lineSequence().map(String::trim).filter(String::isNotEmpty)) {
                when {
                    line.startsWith("#EXTINF") -> { info = line; extGroup = null }
                    line.startsWith("#EXTGRP:") -> extGroup = line.substringAfter(':').trim()
                    line.startsWith("#") -> {}
                    info != null -> {
                        val attrs = ATTR.findAll(info).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                        val groups = (attrs["group-title"]?.split(';').orEmpty() + listOfNotNull(extGroup))
                            .map(String::trim).filter(String::isNotEmpty).distinct()
                        out += LiveChannel(out.size + 1, afterUnquotedComma(info), attrs, groups)
                        info = null
                    }
                }
            }
            return out
        }

        private fun afterUnquotedComma(info: String): String {
            var quoted = false
            for (i in info.indices) {
                if (info[i] == '"') quoted = !quoted
                if (info[i] == ',' && !quoted) return info.substring(i + 1).trim()
            }
            return ""
        }

        fun readGuide(text: String): List<Programme> {
            val factory = DocumentBuilderFactory.newInstance()
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            val doc = factory.newDocumentBuilder().parse(text.byteInputStream())
            val nodes = doc.getElementsByTagName("programme")
            return (0 until nodes.length).map { i ->
                val e = nodes.item(i) as Element
                Programme(
                    e.getAttribute("channel"), time(e.getAttribute("start")), time(e.getAttribute("stop")),
                    child(e, "title").orEmpty(), child(e, "desc"),
                )
            }
        }

        private fun child(e: Element, tag: String): String? =
            e.getElementsByTagName(tag).item(0)?.textContent?.trim()

        /** XMLTV time: yyyyMMddHHmmss with an optional " +hhmm" offset (none means UTC). */
        fun time(v: String): Instant {
            val local = LocalDateTime.parse(v.take(14), STAMP)
            val offset = v.drop(14).trim().ifEmpty { "+0000" }
            return OffsetDateTime.of(local, ZoneOffset.of(offset.substring(0, 3) + ":" + offset.substring(3))).toInstant()
        }
    }
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

fun JsonElement?.asObject(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
