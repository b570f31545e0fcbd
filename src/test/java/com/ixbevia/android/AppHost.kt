package com.ixbevia.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.ixbevia.android.webview.AndroidInterface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part of a start, as Android does it: the content providers that the manifest
 * declares, then MainActivity from the given intent (the launcher's by default).
 */
object AppHost {
    val launcher: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    fun startProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.ixbevia.android.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixbevia.android.androidx-startup")
    }

    fun start(intent: Intent = launcher): ActivityController<MainActivity> {
        startProviders()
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

    /** Runs the main looper until condition holds, while the app's background work goes on. */
    fun waitFor(condition: () -> Boolean) {
        val end = java.lang.System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(java.lang.System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun notifications(): List<Notification> = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
}
