/*
 * Shows a TV screen where the user edits comma-separated lists of text to strip from the start and
 * end of channel names, next to a preview of sample names after stripping. The two fields keep
 * their raw text as remembered state. On each recomposition that text is split by splitEntries,
 * and the lists go to previewName, which delegates to RuleEngine.cleanName. Saving, from the
 * button or the Done key on the second field, passes the split lists to onSave.
 */
package com.ralsavia.feature.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text

import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotShape
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType
import com.ralsavia.core.ingest.RuleEngine

/**
 * Editor for the text stripped from the start and end of channel names
 * (e.g. “UK| BBC One”, “US: ABC HD [backup]”), with a live preview of the result.
 */
@Composable
fun NamesEditorScreen(
    prefixes: List<String>,
    suffixes: List<String>,
    /** A few live channel names to show the names change while typing. */
    samples: List<String>,
    onSave: (prefixes: List<String>, suffixes: List<String>) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The text is seeded only once, from the incoming lists joined with ", ". Because remember has
    // no keys, later changes to prefixes or suffixes do not replace what the user has typed.
    var prefixText by remember { mutableStateOf(prefixes.joinToString(", ")) }
    var suffixText by remember { mutableStateOf(suffixes.joinToString(", ")) }
    // Recomputed from the fields so previews update live.
    val pList = splitEntries(prefixText)
    // The split lists, not the raw text, go to onSave, so blank entries are dropped and whitespace
    // is trimmed; for example "UK |, , US: " becomes [UK |, US:].
    val sList = splitEntries(suffixText)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LotSurface.background)
            .padding(LotSpace.safe),
        verticalArrangement = Arrangement.spacedBy(LotSpace.m),
    ) {
        Text("Edit names", style = LotType.title, color = LotSurface.textPrimary)
        Text(
            "Remove text from the start or end of every channel name.",
            style = LotType.body,
            color = LotSurface.textSecondary,
        )

        LabelledField(
            label = "Start of name, separated by commas",
            value = prefixText,
            onValueChange = { prefixText = it },
            hint = "UK |, US:",
        )
        // Only this second field gets the Done action, and pressing it saves with the same lists
        // as the Save button.
        LabelledField(
            label = "End of name, separated by commas",
            value = suffixText,
            onValueChange = { suffixText = it },
            hint = "[backup], RAW",
            imeAction = ImeAction.Done,
            onImeAction = { onSave(pList, sList) },
        )

        // The preview column below is weighted, so it takes whatever height the heading, fields
        // and buttons leave over.
        Text("Preview", style = LotType.bodyStrong, color = LotSurface.textPrimary, modifier = Modifier.padding(top = LotSpace.xs))
        // Each channel on its own line — original on the left, the name it will get on the
        // right. Shows the current names changing while you type above.
        Column(
            verticalArrangement = Arrangement.spacedBy(LotSpace.s),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.White.copy(alpha = 0.05f), LotShape.card)
                .padding(LotSpace.l),
        ) {
            // With no samples this placeholder is the only content, because the forEach below then
            // draws no rows.
            if (samples.isEmpty()) {
                Text("No channels to preview.", style = LotType.body, color = LotSurface.textSecondary)
            }
            // Every sample is cleaned again with the current lists whenever either field changes,
            // which is what makes the preview follow the typing.
            samples.forEach { name ->
                val cleaned = previewName(name, pList, sList)
                Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.l), verticalAlignment = Alignment.Top) {
                    // Both texts in the row have weight 1f, so each gets half the width and is cut
                    // to one line with an ellipsis.
                    Text(
                        name,
                        style = LotType.body,
                        color = LotSurface.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The result is bold only when cleanName returned something different from the
                    // original, which marks the rows the current entries would change.
                    Text(
                        cleaned,
                        style = if (cleaned != name) LotType.bodyStrong else LotType.body,
                        color = LotSurface.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.m), verticalAlignment = Alignment.Top) {
            // Only the Save button and the Done key save; Cancel calls onCancel and leaves the
            // typed text unused.
            LotButton("Save", onClick = { onSave(pList, sList) }, primary = true)
            LotButton("Cancel", onClick = onCancel)
        }
    }
}

/** Split a comma-separated field into clean entries (“UK |, US:” → [UK |, US:]). */
fun splitEntries(text: String): List<String> =
    text.split(',').map { it.trim() }.filter { it.isNotEmpty() }

/** A name with the given prefixes/suffixes stripped by RuleEngine. */
fun previewName(name: String, prefixes: List<String>, suffixes: List<String>): String =
    RuleEngine.cleanName(name, false, false, prefixes, suffixes)
