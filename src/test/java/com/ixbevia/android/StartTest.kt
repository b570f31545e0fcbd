package com.ixbevia.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.ixbevia.android.notification.DEFAULT_CHANNEL_ID
import com.ixbevia.android.notification.TRUSTED_DEVICE_CHANNEL_ID
import com.ixbevia.android.webview.LocalContentWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val page = "https://app.example/assets/blackcom/index.html"

    @Test
    fun startLoadsThePageFromAssetsWithTheBridgeAndChannels() {
        val controller = AppHost.start()
        val activity = controller.get()
        val webView = activity.webView!!
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).webViewClient is LocalContentWebViewClient)
        val served = AppHost.serve(webView, page)!!
        assertEquals("text/html", served.mimeType)
        assertEquals(activity.assets.open("blackcom/index.html").readBytes().toList(), served.data.readBytes().toList())
        assertEquals(null, AppHost.serve(webView, "https://elsewhere.example/x"))
        assertEquals("", AppHost.bridge(webView).getAppInstruction())
        val channels = (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
        assertEquals(setOf(TRUSTED_DEVICE_CHANNEL_ID, DEFAULT_CHANNEL_ID), channels.map { it.id }.toSet())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(webView).pushEntryToHistory(page)
        shadowOf(webView).pushEntryToHistory("$page#/settings")
        val state = Bundle().also { controller.saveInstanceState(it) }
        assertTrue(state.containsKey("webViewState"))
        val restored = Robolectric.buildActivity(MainActivity::class.java, AppHost.launcher).setup(state).get()
        assertEquals("$page#/settings", restored.webView!!.url)
        assertTrue(restored.webView!!.canGoBack())
    }

    @Test
    fun backWalksHistoryThenRoutesToTheInboxThenFinishes() {
        val activity = AppHost.start().get()
        val webView = activity.webView!!
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("router.push({path: '/inbox'});", shadowOf(webView).lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)

        webView.loadUrl("$page#/inbox")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
