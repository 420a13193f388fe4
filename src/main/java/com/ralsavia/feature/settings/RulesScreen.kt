/*
 * Renders a TV settings screen that lists saved rules as text rows, each with move-up, move-down
 * and delete buttons. A title and a hint sit above either an empty-state panel or a scrolling
 * list, whichever fits the list's size. The screen keeps no state of its own: the buttons only
 * report row positions through onMove and onDelete. The caller must then pass a new rules list for
 * the change to show.
 */
package com.ralsavia.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.EmptyState
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType

/**
 * Shows the rules in the order they apply. Every callback index is a position in rules as it was
 * at this composition, so the first rule doesn't move up nor the last one down.
 */
@Composable
fun RulesScreen(
    rules: List<String>,
    onDelete: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    onOpenWizard: (() -> Unit)? = null,
) {
    // Spacing comes from the design system, so the gap between the header texts and the body
    // follows LotSpace.M.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(LotSpace.M),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Rules",
            color = LotSurface.textPrimary,
            style = LotType.title,
        )

        Text(
            text = "Rules apply from top to bottom.",
            color = LotSurface.textSecondary,
            style = LotType.body,
        )

        // An empty list swaps the whole list area for EmptyState, which takes the same weighted
        // space.
        if (rules.isEmpty()) {
            // The action label is set only when onOpenWizard is given, so no wizard action is
            // offered without a callback.
            EmptyState(
                title = "No rules yet",
                body = "The EPG Wizard saves your answers as rules, like hiding a group or fixing a channel's guide.",
                modifier = Modifier.weight(1f),
                actionLabel = if (onOpenWizard != null) "Open EPG Wizard" else null,
                onAction = onOpenWizard,
            )
        } else {
            // weight(1f) gives the list the height left under the two header texts. focusRestorer
            // returns focus to the last focused row when focus comes back into the list.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .focusRestorer(),
                verticalArrangement = Arrangement.spacedBy(LotSpace.S),
                contentPadding = PaddingValues(vertical = LotSpace.S),
            ) {
                // Keys combine position and text so duplicate rules stay distinct.
                itemsIndexed(rules, key = { index, item -> "$index:$item" }) { index, item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(LotSpace.S),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = item,
                            modifier = Modifier.weight(1f),
                            color = LotSurface.textPrimary,
                            style = LotType.body,
                        )

                        // With three rules, pressing this on row 2 calls onMove(2, 1), while on
                        // row 0 nothing is called.
                        Button(
                            onClick = { if (index > 0) onMove(index, index - 1) },
                        ) {
                            Text(text = "^")
                        }
                        // lastIndex is size minus one, so with three rules row 1 calls onMove(1,
                        // 2) and row 2 does nothing.
                        Button(
                            onClick = { if (index < rules.lastIndex) onMove(index, index + 1) },
                        ) {
                            Text(text = "v")
                        }
                        // Delete has no guard, so every row, including the only one, reports its
                        // own position.
                        Button(
                            onClick = { onDelete(index) },
                        ) {
                            Text(text = "x")
                        }
                    }
                }
            }
        }
    }
}
