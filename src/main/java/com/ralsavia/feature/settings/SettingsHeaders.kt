package com.ralsavia.feature.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.tv.material3.Text
import com.ralsavia.core.designsystem.LotSpace
import com.ralsavia.core.designsystem.LotSurface
import com.ralsavia.core.designsystem.LotType

/** Shared composable lambdas of the Settings screen that capture nothing. */
internal object SettingsHeaders {
    /** "Locked groups" list header. */
    val lockedGroupsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Locked groups",
            modifier = Modifier.padding(top = LotSpace.s),
            color = LotSurface.textPrimary,
            style = LotType.headline,
        )
    }
}
