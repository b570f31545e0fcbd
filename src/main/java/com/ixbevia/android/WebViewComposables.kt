package com.ixbevia.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixbevia.android.ui.theme.BlackcomTheme
import com.ixbevia.android.ui.theme.ColorSecondarySubtle

/** @suppress */
internal val webViewContent: @Composable () -> Unit = {
    BlackWebView()
}

/**
 * @suppress
 */
internal val webViewSurface: @Composable () -> Unit = {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = ColorSecondarySubtle,
        content = webViewContent
    )
}

/**
 * @suppress
 */
internal val themedWebViewSurface: @Composable () -> Unit = {
    BlackcomTheme(webViewSurface)
}

/**
 * @suppress
 */
internal val previewWebViewContent: @Composable () -> Unit = {
    BlackWebView()
}

/**
 * @suppress
 */
internal val previewWebViewSurface: @Composable () -> Unit = {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = ColorSecondarySubtle,
        content = previewWebViewContent
    )
}
