/*
 * Wraps composable content in a Material 3 theme that always uses the dark scheme, and tints the
 * hosting activity's status bar with the darkest palette color.
 */
package com.ixbevia.android.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView

/**
 * Roles are inverted relative to the names: white fills primary and light grey fills tertiary,
 * while near-black fills secondary.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ColorSecondary,
    secondary = ColorPrimary,
    tertiary = ColorSecondarySubtleMore,
)

@Composable
fun BlackcomTheme(
    content: @Composable () -> Unit
) {
    val colorScheme = DarkColorScheme

    val view = LocalView.current
    // Edit mode is skipped because the view's context may not be an Activity there, and the cast
    // below would throw.
    if (!view.isInEditMode) {
        SideEffect {
            (view.context as Activity).window.statusBarColor = ColorPrimary.toArgb()
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
