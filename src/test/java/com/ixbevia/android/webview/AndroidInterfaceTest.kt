/*
 * Exercises the bridge that the page calls on the WebView: device identity, stored credentials,
 * permission and navigation flags, the clipboard and reloading. The fields start a fresh activity
 * for every test, since JUnit makes a new instance per test method.
 */
package com.ixbevia.android.webview

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.ixbevia.android.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidInterfaceTest {
    private val activity = AppHost.start().get()
    private val webView = activity.webView!!
    private val bridge = AppHost.bridge(webView)

    @Test
    fun theDeviceIdIsAHashAndTheAndroidIdIn32Characters() {
        // getDeviceID gives 32 characters. The first 16 are hex and stay the same when ANDROID_ID
        // changes. The last 16 are ANDROID_ID, padded on the left with zeros or cut to 16
        // characters. "abc" gives thirteen zeros then abc, and "0123456789abcdef99" loses its last
        // two characters.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        val short = bridge.getDeviceID()
        assertTrue(short.matches(Regex("[0-9a-f]{16}0000000000000abc")))
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef99")
        assertEquals(short.substring(0, 16) + "0123456789abcdef", bridge.getDeviceID())
        // The name is the brand in upper case, a space, then the device name.
        assertEquals("${Build.BRAND.uppercase()} ${Build.DEVICE}", bridge.getDeviceName())
    }

    @Test
    fun credentialsPermissionsAndPageActions() {
        // setCredentials stores the three values under session_key, public_key and private_key in
        // the com.ixbevia.android preferences, and the activity then reports the session key.
        bridge.setCredentials("s1", "public", "private")
        val preferences = activity.getSharedPreferences("com.ixbevia.android", Context.MODE_PRIVATE)
        assertEquals(listOf("s1", "public", "private"), listOf("session_key", "public_key", "private_key").map { preferences.getString(it, null) })
        assertEquals("s1", activity.sessionKey)

        // The push flag follows the POST_NOTIFICATIONS grant. Gesture navigation reads false in
        // this test environment.
        assertFalse(bridge.getPushNotificationsEnabled())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(bridge.getPushNotificationsEnabled())
        assertFalse(bridge.getGestureNavigationEnabled())

        bridge.copyToClipboard("some text")
        // Copying and the notice both happen on the main looper, so it is idled before either is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("some text", (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("notification.showInfo(language.get('copied_to_clipboard'))", shadowOf(webView).lastEvaluatedJavascript)

        // After both calls and one idle, exactly one reload has happened. The last loaded URL is
        // the current page with its #/settings fragment cut off.
        bridge.reload()
        webView.loadUrl("https://app.example/assets/blackcom/index.html#/settings")
        bridge.reloadPageAndGoToHome()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals("https://app.example/assets/blackcom/index.html", shadowOf(webView).lastLoadedUrl)
    }
}
