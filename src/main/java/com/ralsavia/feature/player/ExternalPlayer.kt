package com.ralsavia.feature.player

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Hands a live stream off to an installed external player (MX Player, VLC, …) by firing a VIEW
 * intent. Pure platform glue with no app state.
 */
object ExternalPlayer {

    /** Known-good packages, in rough preference order (also the sort key for [installed]). */
    const val MX_PLAYER = "com.mxtech.videoplayer.ad"
    const val MX_PLAYER_PRO = "com.mxtech.videoplayer.pro"
    const val VLC = "org.videolan.vlc"
    const val JUST_PLAYER = "com.brouken.player"

    private val known = listOf(
        MX_PLAYER to "MX Player",
        MX_PLAYER_PRO to "MX Player Pro",
        VLC to "VLC",
        JUST_PLAYER to "Just Player",
    )

    /**
     * Open [url] in [packageName], or, with `null`, in whatever the system resolves the VIEW
     * intent to. Returns false when no suitable receiver exists or starting it is not allowed.
     */
    fun open(context: Context, url: String, title: String, packageName: String? = null): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(url), "video/*")
            // The plain "title" key is set alongside EXTRA_TITLE so a player that reads either key
            // shows the name.
            putExtra("title", title)
            putExtra(Intent.EXTRA_TITLE, title)
            packageName?.let { setPackage(it) }
            // Required when context is not an Activity, as startActivity throws without a new task
            // in that case.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        } catch (e: android.os.FileUriExposedException) {
            // A recording's file:// link may not leave the app.
            false
        }
    }

    /**
     * The external video players present on this device, as (package, label) pairs — known players
     * first, then anything else that registers a VIEW handler for video, alphabetically.
     *
     * The probe uses a generic video MIME query, so non-player answers (gallery editors, casting
     * targets) can appear too.
     */
    fun installed(context: Context): List<Pair<String, String>> {
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse("http://example.invalid/stream.m3u8"), "video/*")
        val candidates = pm.queryIntentActivities(probe, 0)
            .mapNotNull { ri ->
                val pkg = ri.activityInfo?.packageName ?: return@mapNotNull null
                val label = ri.loadLabel(pm)?.toString()
                // A missing or blank label falls back to the package name, so every entry has some
                // text to show.
                pkg to (label?.takeIf { it.isNotBlank() } ?: pkg)
            }
            .distinctBy { it.first }
            // Never offer ourselves.
            .filter { it.first != context.packageName }

        // For example, VLC ranks 2; unknown packages get Int.MAX_VALUE, so they sort after every
        // known player and then by case-insensitive label.
        val rank = known.mapIndexed { i, (pkg, _) -> pkg to i }.toMap()
        return candidates.sortedWith(
            compareBy<Pair<String, String>> { rank[it.first] ?: Int.MAX_VALUE }
                .thenBy { it.second.lowercase() },
        )
    }
}
