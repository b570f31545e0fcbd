package com.ixbevia.android

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import com.ixbevia.android.ui.theme.BlackcomTheme
import com.ixbevia.android.ui.theme.colorPrimarySubtle
import com.ixbevia.android.webview.AndroidInterface
import com.ixbevia.android.webview.LocalContentWebViewClient
import java.net.URL

@SuppressLint("SetJavaScriptEnabled")
@Composable
@Suppress("DEPRECATION")
fun BlackWebView() {
    val activity = LocalContext.current.getActivity()
    // This is read here because it is a composable call and cannot run inside the factory lambda.
    val isSystemInDarkTheme = isSystemInDarkTheme()

    AndroidView(
        factory = { context ->
            WebView(context).apply {

                if (isSystemInDarkTheme) {
                    setBackgroundColor(colorPrimarySubtle.toArgb())
                }

                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )

                val assetLoader = WebViewAssetLoader.Builder()
                    .setDomain(URL(System.BASE_URL).host)
                    .addPathHandler(
                        "/assets/",
                        WebViewAssetLoader.AssetsPathHandler(context)
                    )
                    .build()

                webViewClient = object : LocalContentWebViewClient(assetLoader) {}

                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        view: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean {
                        // The callback is parked on the activity so the result from
                        // FileSelectionActivity can be delivered later. Returning true tells the
                        // WebView the chooser is handled and the callback will be invoked.
                        activity?.fileUploadCallback = filePathCallback

                        val intent = Intent(activity, FileSelectionActivity::class.java)

                        activity?.showStandardFileChooser?.launch(intent)

                        return true
                    }
                }

                with (settings) {
                    allowFileAccess = true
                    allowContentAccess = true
                    domStorageEnabled = true
                    javaScriptEnabled = true
                }

                // This throws if the composable is not hosted inside a MainActivity.
                addJavascriptInterface(AndroidInterface(activity!!), "AndroidInterface")
                loadUrl(System.BASE_URL + "assets/blackcom/index.html")
                activity.webView = this
            }
        },
        modifier = Modifier
            .fillMaxSize(),
        update = {
            activity?.webView = it
        }
    )

    BackHandler(enabled = true) {
        when {
            // A missing WebView or URL compares as null, not false, so it falls through and
            // finishes the activity. Outside the inbox, Back first walks WebView history and only
            // then routes to the inbox through the page's JS router.
            activity?.webView?.url?.contains("/inbox") == false -> {
                activity.webView?.let {
                    if (it.canGoBack()) {
                        it.goBack()
                        return@BackHandler
                    }
                }

                activity.webView?.evaluateJavascript("router.push({path: '/inbox'});", null)
            }
            else -> activity?.finish()
        }
    }
}

/**
 * This walks the ContextWrapper chain and returns null when no MainActivity is found.
 */
tailrec fun Context.getActivity(): MainActivity? = when (this) {
    is MainActivity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}

@Composable
fun DefaultPreview() {
    BlackcomTheme {

    }
}
