package com.ixbevia.android

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ixbevia.android.api.APIClient
import com.ixbevia.android.api.APIInterface
import com.ixbevia.android.mainactivity.getPhoneContacts
import com.ixbevia.android.mainactivity.handleIntent
import com.ixbevia.android.mainactivity.onStandardFileChooserResult
import com.ixbevia.android.notification.createNotificationChannels
import com.ixbevia.android.notification.requestNotificationPermission
import com.ixbevia.android.ui.theme.BlackcomTheme
import com.ixbevia.android.ui.theme.colorSecondarySubtle

/**
 * Main activity containing the WebView, opening with a splash screen.
 */
class MainActivity : ComponentActivity() {

    /** The API of the app. See [com.ixbevia.android.api.APIInterface]. */
    internal val api: APIInterface? = APIClient.client?.create(APIInterface::class.java)

    /** @suppress */
    var webView: WebView? = null

    /** @suppress */
    var appInstruction: AppInstruction? = null

    /** @suppress */
    private var savedInstanceState: Bundle? = null

    /** @suppress */
    internal var currentDraftId: String? = null

    /** @suppress */
    internal var sessionKey: String? = null

    /** @suppress */
    internal var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /** @suppress */
    val showStandardFileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    { result ->
        onStandardFileChooserResult(this, result)
    }

    /** @suppress */
    val requestGetContacts = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            getPhoneContacts(this)
        } else {
            // Permission denied: the page shows a localized notice; without a WebView nothing is
            // shown.
            webView?.evaluateJavascript("notification.showInfo(language.get('contacts_import_device_rejected'))",
                null)
        }
    }

    private fun animateSplashOutro() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val set = AnimatorSet()
            // The exit hook only exists from Android 12 on; older versions keep the default splash
            // exit.
            splashScreen.setOnExitAnimationListener { splashScreenView ->
                val zoomX = ObjectAnimator.ofFloat(splashScreenView, View.SCALE_X, 1f, 5f)
                val zoomY = ObjectAnimator.ofFloat(splashScreenView, View.SCALE_Y, 1f, 5f)
                val fade = ObjectAnimator.ofFloat(splashScreenView, View.ALPHA, 1f, 0f)

                set.playTogether(zoomX, zoomY, fade)
                set.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // Detaches the splash view once the animation finishes; without this it
                        // would stay over the content.
                        splashScreenView.remove()
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                })
                set.start()
            }
        }
    }

    /** @suppress */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Has to run before super.onCreate, as the splash screen library requires, so the splash
        // theme is in place when the activity starts.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Stays null when no session key has been stored.
        sessionKey = getSharedPreferences("com.ixbevia.android", MODE_PRIVATE).getString("session_key", null)
        animateSplashOutro()
        handleIntent(this, intent)
        createNotificationChannels(this)
        requestNotificationPermission(this)
        setContent {
            BlackcomTheme {
                Surface(modifier = Modifier.fillMaxSize(),
                    color = colorSecondarySubtle) {
                    BlackWebView()
                }
            }
        }
        this.savedInstanceState = savedInstanceState
        if (savedInstanceState != null) {
            // Reads the nested bundle written by onSaveInstanceState.
            webView?.restoreState(savedInstanceState.getBundle("webViewState")!!)
        }
    }

    /** @suppress */
    override fun onNewIntent(intent: Intent) {
        // Intents delivered to the running activity use the same handler as the launch intent.
        handleIntent(this, intent)
        super.onNewIntent(intent)
    }

    /** @suppress */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // An empty bundle is still stored when no WebView exists, so the key is always present
        // after a save.
        val bundle = Bundle()
        webView?.saveState(bundle)
        outState.putBundle("webViewState", bundle)
    }

    /** @suppress */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // The WebView state is stored in its own nested bundle
        savedInstanceState.getBundle("webViewState")?.let { webView?.restoreState(it) }
    }
}
