/*
 * Converts AppSettings to and from a flat JSON object whose keys are the same in both directions.
 * encode writes each setting under its key, with enums stored as their constant names and floats
 * widened to doubles, and it leaves out nullable settings that are null. decode parses the text
 * and returns null for anything that is not a JSON object. It then reads each key on its own,
 * falling back to the matching value of a fresh AppSettings(). Because of this, a missing,
 * mistyped or out-of-range entry affects only its own field and never fails the whole decode.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.AccentColor
import com.ralsavia.core.model.AppSettings
import com.ralsavia.core.model.BufferSize
import com.ralsavia.core.model.ClockFormat
import com.ralsavia.core.model.DecoderMode
import com.ralsavia.core.model.DefaultGuideView
import com.ralsavia.core.model.GuideDensity
import com.ralsavia.core.model.LogoStyle
import com.ralsavia.core.model.OpenOn
import com.ralsavia.core.model.ParentalLock
import com.ralsavia.core.model.RemoteAction
import com.ralsavia.core.model.ResizeMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlin.math.abs

/**
 * Encoder/decoder for the settings JSON: hand-rolled JSON via kotlinx.serialization, a versioned
 * envelope, and a DEFENSIVE decode — every field is validated; an out-of-range or unknown value
 * falls back to that setting's [AppSettings] default rather than failing the whole decode.
 */
object SettingsCodec {
    /**
     * encode writes this under the "v" key of every object it produces; decode, as written, never
     * reads it back.
     */
    const val VERSION = 1

    /**
     * The result is compact JSON text produced by JsonObject.toString(), with keys in the order
     * they are put here.
     */
    fun encode(s: AppSettings): String = buildJsonObject {
        put("v", VERSION)
        put("refreshIntervalHours", s.refreshIntervalHours)
        put("bufferSize", s.bufferSize.name)
        put("clockFormat", s.clockFormat.name)
        put("guideHoursVisible", s.guideHoursVisible)
        put("showChannelNumbers", s.showChannelNumbers)
        put("logoStyle", s.logoStyle.name)
        put("startOnBoot", s.startOnBoot)
        put("openOn", s.openOn.name)
        // The lock is written as a nested object holding its salt and hash strings, and only when
        // the lock is set.
        s.parentalLock?.let { pl -> put("parental", buildJsonObject { put("salt", pl.saltHex); put("hash", pl.hashHex) }) }
        // Sorting gives equal sets the same array order, so encoding identical settings always
        // yields identical text.
        put("lockedGroups", s.lockedGroups.sorted().strings())
        put("hideAdultContent", s.hideAdultContent)
        put("sleepTimerDefaultMinutes", s.sleepTimerDefaultMinutes)
        s.externalPlayerPackage?.let { put("externalPlayerPackage", it) }
        put("autoFrameRate", s.autoFrameRate)
        // toSortedMap fixes the key order for stable output; each action is stored by its enum
        // name and looked up by that name on decode.
        put("remoteMapping", buildJsonObject { s.remoteMapping.toSortedMap().forEach { (k, v) -> put(k, v.name) } })
        put("updateCheck", s.updateCheck)
        put("decoder", s.decoder.name)
        put("tunnelledPlayback", s.tunnelledPlayback)
        s.preferredAudioLanguage?.let { put("preferredAudioLanguage", it) }
        s.preferredSubtitleLanguage?.let { put("preferredSubtitleLanguage", it) }
        put("subtitlesOn", s.subtitlesOn)
        put("surroundPassthrough", s.surroundPassthrough)
        put("audioDelayMs", s.audioDelayMs)
        put("resizeMode", s.resizeMode.name)
        put("showStatsOverlay", s.showStatsOverlay)
        put("bannerTimeoutSeconds", s.bannerTimeoutSeconds)
        // Widening keeps the float's exact binary value, so 0.9f is written as 0.8999999761581421.
        // The float helper narrows it back to 0.9f.
        put("panelOpacity", s.panelOpacity.toDouble())
        put("fontScale", s.fontScale.toDouble())
        put("accent", s.accent.name)
        put("confirmOnExit", s.confirmOnExit)
        put("longPressOkAction", s.longPressOkAction.name)
        put("defaultView", s.defaultView.name)
        put("collapseQualityVariants", s.collapseQualityVariants)
        put("guidePreview", s.guidePreview)
        put("guideOkPreviewsFirst", s.guideOkPreviewsFirst)
        put("guideDensity", s.guideDensity.name)
        put("captionsOn", s.captionsOn)
        s.captionLanguage?.let { put("captionLanguage", it) }
        put("preferDescribedAudio", s.preferDescribedAudio)
    }.toString()

    /**
     * Returns null only when the text cannot be parsed or its root is not an object; every other
     * input yields a complete AppSettings.
     */
    fun decode(json: String): AppSettings? {
        // Parse exceptions are swallowed, and the as? cast turns a top-level array or primitive
        // into null as well.
        val root = try { Json.parseToJsonElement(json) as? JsonObject } catch (e: Exception) { null } ?: return null
        // This default instance supplies the fallback for every field that reads a missing or
        // invalid value.
        val d = AppSettings()
        // The lock is rebuilt only when both salt and hash are present. Otherwise it is null, not
        // the default lock.
        val parental = root.obj("parental")?.let { pl ->
            pl.str("salt")?.let { s -> pl.str("hash")?.let { h -> ParentalLock(s, h) } }
        }
        // Entries whose value names no RemoteAction are dropped one by one, so {"a":"BOGUS"}
        // yields an empty map. Only a missing or non-object remoteMapping falls back to the
        // default map.
        val remote = root.obj("remoteMapping")?.let { m ->
            m.keys.mapNotNull { key -> m.str(key)?.let { name -> RemoteAction.entries.find { it.name == name }?.let { key to it } } }.toMap()
        } ?: d.remoteMapping

        // Range checks come in two styles. takeIf discards the value, so guideHoursVisible 13
        // becomes the default. coerceIn clamps it, so an audio delay above AUDIO_DELAY_MAX becomes
        // AUDIO_DELAY_MAX. The fontScale check allows a 0.001 tolerance to absorb float round-off.
        // Nullable strings have no fallback: when absent they become null.
        return AppSettings(
            refreshIntervalHours = root.int("refreshIntervalHours")
                ?.takeIf { it in AppSettings.REFRESH_CHOICES } ?: d.refreshIntervalHours,
            bufferSize = root.str("bufferSize").enumOrNull<BufferSize>() ?: d.bufferSize,
            clockFormat = root.str("clockFormat").enumOrNull<ClockFormat>() ?: d.clockFormat,
            guideHoursVisible = root.int("guideHoursVisible")?.takeIf { it in 1..12 } ?: d.guideHoursVisible,
            showChannelNumbers = root.bool("showChannelNumbers") ?: d.showChannelNumbers,
            logoStyle = root.str("logoStyle").enumOrNull<LogoStyle>() ?: d.logoStyle,
            startOnBoot = root.bool("startOnBoot") ?: d.startOnBoot,
            openOn = root.str("openOn").enumOrNull<OpenOn>() ?: d.openOn,
            parentalLock = parental,
            lockedGroups = root.strings("lockedGroups")?.toSet() ?: d.lockedGroups,
            hideAdultContent = root.bool("hideAdultContent") ?: d.hideAdultContent,
            sleepTimerDefaultMinutes = root.int("sleepTimerDefaultMinutes")?.takeIf { it > 0 } ?: d.sleepTimerDefaultMinutes,
            externalPlayerPackage = root.str("externalPlayerPackage"),
            autoFrameRate = root.bool("autoFrameRate") ?: d.autoFrameRate,
            remoteMapping = remote,
            updateCheck = root.bool("updateCheck") ?: d.updateCheck,
            decoder = root.str("decoder").enumOrNull<DecoderMode>() ?: d.decoder,
            tunnelledPlayback = root.bool("tunnelledPlayback") ?: d.tunnelledPlayback,
            preferredAudioLanguage = root.str("preferredAudioLanguage")?.takeIf { it.isNotBlank() },
            preferredSubtitleLanguage = root.str("preferredSubtitleLanguage")?.takeIf { it.isNotBlank() },
            subtitlesOn = root.bool("subtitlesOn") ?: d.subtitlesOn,
            surroundPassthrough = root.bool("surroundPassthrough") ?: d.surroundPassthrough,
            audioDelayMs = root.int("audioDelayMs")?.coerceIn(AppSettings.AUDIO_DELAY_MIN, AppSettings.AUDIO_DELAY_MAX) ?: d.audioDelayMs,
            resizeMode = root.str("resizeMode").enumOrNull<ResizeMode>() ?: d.resizeMode,
            showStatsOverlay = root.bool("showStatsOverlay") ?: d.showStatsOverlay,
            bannerTimeoutSeconds = root.int("bannerTimeoutSeconds")
                ?.coerceIn(AppSettings.BANNER_SECONDS_RANGE.first, AppSettings.BANNER_SECONDS_RANGE.last) ?: d.bannerTimeoutSeconds,
            panelOpacity = root.float("panelOpacity")?.coerceIn(AppSettings.PANEL_OPACITY_MIN, AppSettings.PANEL_OPACITY_MAX) ?: d.panelOpacity,
            fontScale = root.float("fontScale")?.takeIf { f -> AppSettings.FONT_SCALE_CHOICES.any { abs(it - f) < 0.001f } } ?: d.fontScale,
            accent = root.str("accent").enumOrNull<AccentColor>() ?: d.accent,
            confirmOnExit = root.bool("confirmOnExit") ?: d.confirmOnExit,
            longPressOkAction = root.str("longPressOkAction").enumOrNull<RemoteAction>() ?: d.longPressOkAction,
            defaultView = root.str("defaultView").enumOrNull<DefaultGuideView>() ?: d.defaultView,
            collapseQualityVariants = root.bool("collapseQualityVariants") ?: d.collapseQualityVariants,
            guidePreview = root.bool("guidePreview") ?: d.guidePreview,
            guideOkPreviewsFirst = root.bool("guideOkPreviewsFirst") ?: d.guideOkPreviewsFirst,
            guideDensity = root.str("guideDensity").enumOrNull<GuideDensity>() ?: d.guideDensity,
            captionsOn = root.bool("captionsOn") ?: d.captionsOn,
            captionLanguage = root.str("captionLanguage")?.takeIf { it.isNotBlank() },
            preferDescribedAudio = root.bool("preferDescribedAudio") ?: d.preferDescribedAudio,
        )
    }

    // A JSON field counts as present only if it is a NUMERIC primitive — a string like "5" is
    // rejected (falls back to the default) rather than coerced.
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

    /**
     * Like int, this rejects quoted numbers. A bare number such as 1.25 becomes 1.25f, and a
     * boolean or null primitive gives null because doubleOrNull cannot parse it.
     */
    private fun JsonObject.float(key: String): Float? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.toFloat()

    /**
     * Matching is exact and case-sensitive against constant names, so a differently cased spelling
     * gives null. A null receiver also gives null, which lets callers chain it straight onto
     * str().
     */
    private inline fun <reified E : Enum<E>> String?.enumOrNull(): E? = this?.let { value -> enumValues<E>().find { it.name == value } }

    /**
     * Each element becomes a string primitive, in list order.
     */
    private fun List<String>.strings(): JsonArray = buildJsonArray { forEach { add(JsonPrimitive(it)) } }
}
