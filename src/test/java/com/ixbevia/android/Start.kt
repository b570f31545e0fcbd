package com.ixbevia.android

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (not a test): launches MainActivity under Robolectric, from the launcher intent or
 * from the one that -Daction, -Ddata, -Dtype and -Dtext give, and prints what the app did.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val intent = java.lang.System.getProperty("action")?.let { action ->
            Intent(action).apply {
                java.lang.System.getProperty("data")?.let { data = Uri.parse(it) }
                java.lang.System.getProperty("type")?.let { type = it }
                java.lang.System.getProperty("text")?.let { putExtra(Intent.EXTRA_TEXT, it) }
                if (action == Intent.ACTION_VIEW) addCategory(Intent.CATEGORY_BROWSABLE)
            }
        } ?: AppHost.launcher
        val activity = AppHost.start(intent).get()
        val webView = activity.webView!!
        val url = shadowOf(webView).lastLoadedUrl
        println("Intent: $intent")
        println("WebView loaded: $url")
        val page = AppHost.serve(webView, url)!!
        println("Served from assets (${page.mimeType}):\n" + String(page.data.readNBytes(300)) + "...")
        println("JavaScript evaluated: ${shadowOf(webView).lastEvaluatedJavascript}")
        println("App instruction for the page: " + AppHost.bridge(webView).getAppInstruction().ifEmpty { "none" })
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notificationChannels.forEach { println("Notification channel: ${it.id} (${it.name})") }
    }
}
