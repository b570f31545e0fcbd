/*
 * Exposes app services to JavaScript running in the main activity's WebView; each annotated method
 * is callable from the page and reads or writes state on MainActivity or in the app's private
 * shared preferences. These calls arrive on a background thread, so methods that touch a WebView
 * post their work through runOnUiThread. Construction starts an asynchronous fetch of the
 * messaging token, which is stored under push_notification_token and later read back by
 * getPushNotificationToken, which returns null until that fetch has succeeded once.
 */
package com.ixbevia.android.webview

import android.Manifest
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.ixbevia.android.AppInstruction
import com.ixbevia.android.MainActivity
import com.ixbevia.android.System
import com.ixbevia.android.api.downloadFile
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.GsonBuilder
import java.util.Locale

class AndroidInterface(
    private val mainActivity: MainActivity,
) {

    @JavascriptInterface
    fun getAppInstruction(): String {
        var output = ""
        if (mainActivity.appInstruction != null) {
            output = GsonBuilder().setPrettyPrinting().create()
                .toJson(mainActivity.appInstruction, AppInstruction::class.java)
        }
        mainActivity.appInstruction = null
        return output
    }

    @JavascriptInterface
    fun getPushNotificationToken(): String? {
        // Returns null until the token listener in init has stored a token.
        return mainActivity.getSharedPreferences("com.ixbevia.android", Context.MODE_PRIVATE)
            ?.getString("push_notification_token", null)
    }

    @JavascriptInterface
    fun getDeviceName(): String {
        // Upper-cases the brand with the default locale and appends the device codename, so brand
        // "acme" and device "x1" give "ACME x1".
        return "${Build.BRAND.uppercase(Locale.getDefault())} ${Build.DEVICE}"
    }

    @JavascriptInterface
    fun getDeviceID(): String {
        return System.getDeviceID(mainActivity)
    }

    @JavascriptInterface
    fun getLockscreenEnabled(): Boolean {
        val keyguardManager = mainActivity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // True when the device is protected by a PIN, pattern or password.
        return keyguardManager.isDeviceSecure
    }

    @JavascriptInterface
    fun getPushNotificationsEnabled(): Boolean {
        // From Android 13, showing notifications needs the POST_NOTIFICATIONS runtime permission;
        // earlier versions only have the per-app notification switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            return NotificationManagerCompat.from(mainActivity).areNotificationsEnabled()
        }
    }

    @JavascriptInterface
    fun setCredentials(session_key: String?, public_key: String?, private_key: String?) {
        val editor = mainActivity.getSharedPreferences("com.ixbevia.android", Context.MODE_PRIVATE).edit()
        editor.putString("session_key", session_key)
        editor.putString("public_key", public_key)
        editor.putString("private_key", private_key)
        editor.apply()
        mainActivity.sessionKey = session_key
    }

    @JavascriptInterface
    fun downloadFile(url: String, encryptionKey: String?) {
        // Resolves to the imported top-level downloadFile, not to this member, because only the
        // imported function takes three arguments.
        downloadFile(mainActivity, url, encryptionKey)
    }

    @JavascriptInterface
    fun reload() {
        mainActivity.runOnUiThread {
            // Does nothing if the activity has no WebView at the time the posted block runs.
            mainActivity.webView?.reload()
        }
    }

    @JavascriptInterface
    fun reloadPageAndGoToHome() {
        mainActivity.runOnUiThread {
            // Loads the bundled home page from the base URL instead of reloading the current page.
            mainActivity.webView?.loadUrl(System.BASE_URL + "assets/blackcom/index.html")
        }
    }

    @JavascriptInterface
    fun copyToClipboard(text: String) {
        val clipboard = mainActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("app.example", text)
        clipboard.setPrimaryClip(clip)
        mainActivity.runOnUiThread {
            // The confirmation is shown by the page's own notification and language objects, so
            // both must exist in the loaded page.
            mainActivity.webView?.evaluateJavascript("notification.showInfo(language.get('copied_to_clipboard'))", null)
        }
    }

    // Renders the HTML in an offscreen WebView and prints it once loaded.
    @JavascriptInterface
    fun print(html: String) {
        mainActivity.runOnUiThread {
            // A new WebView is created on the UI thread for each call and is never added to a
            // layout.
            val printWebView = WebView(mainActivity)
            printWebView.webViewClient = object: WebViewClient() {
                // Printing waits for the load to finish so the adapter captures the rendered HTML.
                override fun onPageFinished(view: WebView, url: String) {
                    val printManager = mainActivity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                    printManager?.print("app.example", view.createPrintDocumentAdapter("printPreview"), PrintAttributes.Builder().build())
                }
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Returning false lets this print WebView load any navigation itself.
                    return false
                }
            }
            printWebView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null)
        }
    }

    @JavascriptInterface
    fun getGestureNavigationEnabled(): Boolean {
        // Gesture insets by type need API 30, so older versions always report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false
        }
        val inset = mainActivity.webView?.rootWindowInsets?.getInsets(WindowInsets.Type.systemGestures())
        // A positive left system-gesture inset means the edge swipe area is active; an inset of 0,
        // or no WebView or insets yet, gives false.
        return inset != null && inset.left > 0
    }

    @JavascriptInterface
    fun getContacts() {
        // Returns nothing to the page; the outcome is handled by the activity's permission
        // launcher callback.
        mainActivity.requestGetContacts.launch(Manifest.permission.READ_CONTACTS)
    }

    init {
        // On failure nothing is stored, and getPushNotificationToken keeps returning the previous
        // token or null.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(
            OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }
                val preferences = mainActivity.getSharedPreferences("com.ixbevia.android", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putString("push_notification_token", task.result)
                editor.apply()
            }
        )
    }
}
