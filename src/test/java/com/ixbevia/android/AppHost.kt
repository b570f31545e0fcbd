package com.ixbevia.android

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.ixbevia.android.webview.AndroidInterface
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part of a start, as Android does it: the content providers that the manifest
 * declares, then MainActivity from the given intent (the launcher's by default).
 */
object AppHost {
    val launcher: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    fun start(intent: Intent = launcher): ActivityController<MainActivity> {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.ixbevia.android.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixbevia.android.androidx-startup")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** The bridge as the page gets it. */
    fun bridge(webView: WebView): AndroidInterface =
        shadowOf(webView).getJavascriptInterface("AndroidInterface") as AndroidInterface

    /** What the WebView's client serves for a GET of url. */
    fun serve(webView: WebView, url: String) = shadowOf(webView).webViewClient.shouldInterceptRequest(webView,
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
}
