package com.ralsavia.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import java.io.File
import java.util.Locale

/** Human label for a root: drives get "Drive: X", paths under /Android/data/ get the
 *  name of the directory three levels up, everything else is the raw path. */
internal fun rootLabel(f: File): String =
    when {
        // Paths under /Android/data/ skip this case so they get the app-folder label below.
        (f.path.startsWith("/storage/") || f.path.startsWith("/mnt/media_rw/")) && !f.path.contains("/Android/data/") ->
            "Drive: ${f.name}"
        f.path.contains("/Android/data/") -> {
            // Falls back to the root's own name when it has fewer than three ancestors.
            val appDir = f.parentFile?.parentFile?.parentFile?.name ?: f.name
            "This app's folder ($appDir)"
        }
        else -> f.path
    }

/**
 * Plain-file picker for the playlist. This browser reads java.io.File trees directly,
 * with no Intents and no external activity.
 *
 * Layout: a starting view over the roots the host hands us; tapping a dir descends,
 * tapping a playlist file returns it to [onPick]. Folders are listed always (so you can
 * navigate); only [extensions]-matching files show. Ordering is alphabetical.
 */
@Composable
fun FileBrowser(
    roots: List<File>,
    extensions: Set<String>,
    onPick: (File) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /** null = the root list is showing; otherwise the open dir. */
    var dir by remember { mutableStateOf<File?>(null) }
    // Normalise once: lowercase, without a leading dot.
    val exts = remember(extensions) {
        // ".M3U" becomes "m3u", the form File.extension yields, since it drops the dot.
        extensions.map { it.lowercase(Locale.ROOT).removePrefix(".") }.toSet()
    }
    val (entries, atRoots, unreadable) = remember(dir, roots) {
        // Local copy lets the delegated state narrow to non-null.
        val d = dir
        if (d == null) {
            Triple(roots.map { Entry.Dir(it) }, true, false)
        } else {
            // listFiles() returns null when the path is not a directory or cannot be read; only Up
            // is offered then, so the user can still leave.
            val children = d.listFiles()
            if (children == null) {
                Triple(listOf(Entry.Up), false, true)
            } else {
                val folders = children
                    .filter { it.isDirectory && !it.name.startsWith(".") }
                    .sortedBy { it.name.lowercase(Locale.ROOT) }
                val files = children
                    .filter { it.isFile && it.extension.lowercase(Locale.ROOT) in exts }
                    .sortedBy { it.name.lowercase(Locale.ROOT) }
                Triple(
                    listOf(Entry.Up) + folders.map { Entry.Dir(it) } + files.map { Entry.Item(it) },
                    false,
                    false,
                )
            }
        }
    }
    val first = remember { FocusRequester() }
    // Return focus to the top row each time the open directory changes.
    LaunchedEffect(dir) { runCatching { first.requestFocus() } }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.m),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Choose a playlist file", style = LotType.title, color = LotSurface.textPrimary)
        Text(
            dir?.path ?: "Pick a place to look",
            style = LotType.body,
            color = LotSurface.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // Order matters: an unreadable folder also leaves exactly one entry, so checking it first
        // keeps the "nothing here" message from showing instead.
        when {
            unreadable -> Text(
                "This folder can't be opened. The TV may not allow access to it, " +
                    "or the drive was removed. Try the drive or app folders instead.",
                style = LotType.body,
                color = MaterialTheme.colorScheme.error,
            )
            atRoots && roots.isEmpty() -> Text(
                "No readable storage found. Plug in a USB drive, or copy the file " +
                    "into this app's folder and try again.",
                style = LotType.body,
                color = MaterialTheme.colorScheme.error,
            )
            // Inside a folder, entries always start with Up, so a size of 1 means no subfolders
            // and no matching files.
            !atRoots && entries.size == 1 -> Text(
                "No folders or ${exts.joinToString(", ") { "." + it }} files here.",
                style = LotType.body,
                color = LotSurface.textSecondary,
            )
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(LotSpace.s),
            contentPadding = PaddingValues(vertical = LotSpace.s),
        ) {
            // The index prefix keeps keys distinct even if the same root appears twice in roots.
            itemsIndexed(entries, key = { i, e -> "$i:${e.label}" }) { i, entry ->
                FileBrowserItem(
                    entry = entry,
                    dir = dir,
                    atRoots = atRoots,
                    roots = roots,
                    onPick = onPick,
                    onDir = { dir = it },
                    modifier = if (i == 0) Modifier.focusRequester(first) else Modifier,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(LotSpace.m),
            verticalAlignment = Alignment.Top,
        ) {
            LotButton("Cancel", onClick = onCancel, modifier = Modifier.width(160.dp))
        }
    }
}

/**
 * One browser row. Up leaves [dir] for its parent, or for the root list when [dir] is one of the [roots].
 */
@Composable
private fun FileBrowserItem(
    entry: Entry,
    dir: File?,
    atRoots: Boolean,
    roots: List<File>,
    onPick: (File) -> Unit,
    onDir: (File?) -> Unit,
    modifier: Modifier = Modifier,
) {
    when (entry) {
        Entry.Up -> BrowserRow(entry.label, { onDir(dir?.takeUnless { it in roots }?.parentFile) }, modifier)
        is Entry.Dir -> BrowserRow(
            if (atRoots) rootLabel(entry.file) else entry.label,
            { onDir(entry.file) },
            modifier,
            trailing = if (atRoots) entry.file.path else null,
        )
        is Entry.Item -> BrowserRow(entry.label, { onPick(entry.file) }, modifier, emphasised = true)
    }
}
