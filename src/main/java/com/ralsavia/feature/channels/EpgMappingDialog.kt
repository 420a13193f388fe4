package com.ralsavia.feature.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LotButton
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType

/** Cap on the number of matches shown per search. */
private const val MAX_SHOWN = 100

/**
 * Lets the user pick which EPG channel (by XMLTV id) should supply guide data
 * for an IPTV channel.
 *
 *  - **Multi-word, order-free matching.** The query is lower-cased, split into
 *    words, and every word must appear in the candidate's name or id, so word
 *    order doesn't matter.
 *  - **Capped rendering.** Only [MAX_SHOWN] matches are composed, and the cap is
 *    applied *after* ranking, so the best matches are still the ones shown.
 *
 * Filtering is pure over an in-memory list.
 *
 * **Focus handling.**
 *
 *  - The list is laid out with a bounded height (at most 280dp).
 *  - [focusRestorer] lets the list hand focus back to a previously-focused
 *    child when focus re-enters after a query change.
 *  - The search field requests a **`Down`** focus move on the IME **Search**
 *    action.
 *
 * [candidates] is the full set of stored EPG rows; the filter runs on the
 * current search text.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun EpgMappingDialog(
    channelName: String,
    candidates: List<EpgCandidate>,
    query: String,
    onPick: (EpgCandidate) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
    /** Current EPG id for this channel, or null if none. */
    current: String? = null,
) {
    // Seeded from query on first composition only; later changes to query are ignored.
    var text by remember { mutableStateOf(query) }
    // Re-filters only when the list or the typed text changes.
    val shown = remember(candidates, text) { filterCandidates(candidates, text) }
    val focusManager = LocalFocusManager.current

    DialogCard(title = "Choose EPG channel", onDismiss = onDismiss) {
        Text(
            channelName,
            style = LotType.body,
            color = LotSurface.textSecondary,
            maxLines = 1,
        )
        if (current != null) {
            Text(
                "EPG: $current",
                style = LotType.label,
                color = LotSurface.textSecondary,
                maxLines = 1,
            )
        }
        // The keyboard's Search key moves focus down into the results.
        LabelledField(
            label = "Search",
            value = text,
            onValueChange = { text = it },
            autoFocus = true,
            imeAction = ImeAction.Search,
            onImeAction = { focusManager.moveFocus(FocusDirection.Down) },
        )

        // An empty source list takes precedence over "Nothing matches."
        if (candidates.isEmpty()) {
            Text(
                "No EPG channels yet. Update the EPG for this playlist first.",
                style = LotType.body,
                color = LotSurface.textSecondary,
            )
        } else if (shown.isEmpty()) {
            Text(
                "Nothing matches.",
                style = LotType.body,
                color = LotSurface.textSecondary,
            )
        }

        // The results list is the only scrolling area; the actions below stay
        // in place regardless of how many rows match. focusRestorer re-homes
        // focus into the list after each re-filter.
        LazyColumn(
            modifier = Modifier
                .heightIn(max = 280.dp)
                .focusRestorer(),
            verticalArrangement = Arrangement.spacedBy(LotSpace.S),
            contentPadding = PaddingValues(LotSpace.Xs),
        ) {
            // Keys must be unique, so two candidates sharing an id in the shown list would break
            // the list.
            items(shown, key = { it.id }) { c ->
                val isCurrent = c.id == current
                // Both markers are three characters wide so labels line up.
                val marker = if (isCurrent) "●  " else "   "
                // A blank name falls back to the id, so no row is empty.
                val label = c.name.ifBlank { c.id }
                LotButton(
                    text = "$marker$label",
                    onClick = { onDismiss(); onPick(c) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(LotSpace.M)) {
            if (current != null) {
                LotButton("Clear EPG", onClick = { onDismiss(); onClear() })
            }
            LotButton("Cancel", onClick = onDismiss)
        }
    }
}

/**
 * All words in [query] (lower-cased, space-split) must appear in a
 * candidate's name or id; order doesn't matter. Candidates whose name *starts*
 * with the joined query rank first, so typing an exact channel title surfaces it
 * at the top. Capped to [MAX_SHOWN] after ranking. An empty query returns the
 * first [MAX_SHOWN] candidates. Pure.
 */
fun filterCandidates(candidates: List<EpgCandidate>, query: String): List<EpgCandidate> {
    // Splits on plain spaces only; the blank filter drops the empty pieces from repeated spaces,
    // so "bbc  one" gives ["bbc", "one"].
    val words = query.lowercase().split(' ').filter { it.isNotBlank() }
    // A blank query skips ranking and keeps the input order.
    if (words.isEmpty()) return candidates.take(MAX_SHOWN)
    // Keeps inner spacing as typed, so "bbc  one" with two spaces does not prefix-match a name
    // "BBC One".
    val joined = query.trim().lowercase()
    // sortedBy is stable, so matches within each rank keep their input order; only the prefix rank
    // reorders them.
    return candidates
        .filter { c ->
            val hay = (c.name + " " + c.id).lowercase()
            // Substring test: each word may sit anywhere, even mid-word, in name or id. The space
            // joining them keeps a word from matching across the name/id boundary.
            words.all { it in hay }
        }
        .sortedBy { c -> if (c.name.lowercase().startsWith(joined)) 0 else 1 }
        .take(MAX_SHOWN)
}
