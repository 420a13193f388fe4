package com.ralsavia.core.data.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.ralsavia.core.data.LogoCache
import com.ralsavia.core.data.LogoImage
import com.ralsavia.core.designsystem.LocalGuideColors
import com.ralsavia.core.model.Initials
import com.ralsavia.core.model.LogoTreatment

/**
 * The shared [LogoCache]. When `null`, the logo slot always shows the colored-initials fallback.
 */
val LocalLogoCache = staticCompositionLocalOf<LogoCache?> { null }

/**
 * A channel's logo, drawn on a plate chosen from the logo's analysed treatment:
 *
 *  - **LightPlate** → drawn on a plate in the theme's on-surface tone.
 *  - **Inverted** → drawn recolored to the theme's on-surface tone, on the channel column color.
 *  - Any other treatment → drawn as-is on the channel column color.
 *
 * While loading or when there is no usable logo, it shows colored initials ([Initials]).
 *
 * The image is fetched through the [LogoCache] from [LocalLogoCache]. [seed] drives the stable
 * color hash and defaults to [name].
 */
@Composable
fun ChannelLogo(
    url: String?,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    seed: String = name,
) {
    val cache = LocalLogoCache.current
    // Keyed on url and cache, so a change to either reruns the load. A blank or null url, or no
    // cache, leaves the value null, which shows the initials.
    val logo by produceState<LogoImage?>(initialValue = null, url, cache) {
        value = if (url.isNullOrBlank() || cache == null) null else cache.load(url)
    }
    val shape = RoundedCornerShape(6.dp)

    // Clipping here rounds the corners of whichever inner plate fills the slot.
    Box(modifier.size(size).clip(shape), contentAlignment = Alignment.Center) {
        // A local copy lets the null check smart-cast the delegated state.
        val image = logo
        if (image == null) {
            // No logo yet (loading, no url, or unloadable): colored initials.
            Box(
                modifier = Modifier.size(size).background(Color(Initials.color(seed))),
                contentAlignment = Alignment.Center,
            ) {
                // Font size scales with the slot: a 48.dp slot gives 48 × 0.34 = 16.32.sp.
                Text(
                    text = Initials.of(name),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = (size.value * 0.34f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            val plate = when (image.analysis.treatment) {
                // A light plate keeps light-on-transparent logos visible; the rest sit on the
                // channel column color, inverted ones recolored below to the text tone.
                LogoTreatment.LightPlate -> MaterialTheme.colorScheme.onSurface
                else -> LocalGuideColors.current.channelColumn
            }
            // Only Inverted is recolored; LightPlate and any other treatment keep their pixels.
            val tint = if (image.analysis.treatment == LogoTreatment.Inverted) {
                // SrcIn keeps only the logo's alpha, so every opaque pixel becomes the on-surface
                // tone and the logo's own colors are dropped.
                ColorFilter.tint(MaterialTheme.colorScheme.onSurface, BlendMode.SrcIn)
            } else {
                null
            }
            // The image is padded by a tenth of the slot on each side: a 48.dp slot leaves a
            // 38.4.dp area for the logo.
            Box(
                modifier = Modifier.size(size).background(plate),
                contentAlignment = Alignment.Center,
            ) {
                // A little even padding so a transparent-bordered logo still reads.
                Image(
                    bitmap = image.bitmap.asImageBitmap(),
                    contentDescription = name,
                    modifier = Modifier.size(size).padding(size * 0.1f),
                    contentScale = ContentScale.Fit,
                    colorFilter = tint,
                )
            }
        }
    }
}
