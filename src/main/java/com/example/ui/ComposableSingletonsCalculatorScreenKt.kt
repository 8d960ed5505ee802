/*
 * Holds ready-made composable lambdas for the calculator screen's icons and short labels as fields
 * of one object, so each lambda is built once at object initialization instead of on every
 * recomposition. Each one reads its string resource and Material theme colours only when it is
 * composed. The clipboard notice has two layers: the surface lambda passes the text lambda in as
 * its content, so the label's colour pairs with the surface's fill.
 */
package com.example.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R

// Composable lambdas without captured state, shared by the calculator screen.
internal object ComposableSingletonsCalculatorScreenKt {
    /**
     * Tinted onPrimaryContainer, Material's colour for content on primaryContainer, unlike the
     * three menu icons below, which use onSurfaceVariant.
     */
    val oneHandedFlipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.SwapHoriz,
            contentDescription = stringResource(R.string.cd_one_handed_flip),
            tint = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }
    /**
     * The tools, settings and about icons share the same tint and differ only in vector and
     * content description.
     */
    val toolsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.GridView,
            contentDescription = stringResource(R.string.cd_tools),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Settings,
            contentDescription = stringResource(R.string.cd_settings),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    val aboutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Info,
            contentDescription = stringResource(R.string.cd_about),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * The 8 by 4 dp padding leaves space between the label and the edge of the rounded surface
     * that holds it.
     */
    val copiedToClipboardText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.copied_to_clipboard),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelSmall
        )
    }
    /**
     * The AnimatedVisibilityScope receiver matches AnimatedVisibility's content type, so it can be
     * passed there directly; the scope is not used inside.
     */
    val copiedToClipboardSurface: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            modifier = Modifier.padding(end = 6.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
            content = copiedToClipboardText
        )
    }
    /**
     * The RowScope receiver matches the content slot type of a Material button, so it can be
     * passed there directly.
     */
    val historyClearButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.history_clear),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
