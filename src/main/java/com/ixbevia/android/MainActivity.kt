/*
 * Hosts the app's web interface in one WebView inside a Compose surface, behind a splash screen.
 * onCreate reads the stored session key, handles the launch intent, sets up notifications and then
 * composes BlackWebView. BlackWebView builds the WebView, serves bundled assets under the host of
 * System.BASE_URL, and stores the view in the activity's webView field, which the activity
 * callbacks then use. Page file-chooser requests go through FileSelectionActivity via
 * showStandardFileChooser, with the page's callback parked in fileUploadCallback. WebView history
 * is saved in a "webViewState" bundle and restored when the activity is recreated.
 */
package com.ixbevia.android

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.webkit.WebViewAssetLoader
import com.ixbevia.android.api.APIClient
import com.ixbevia.android.api.APIInterface
import com.ixbevia.android.mainactivity.getPhoneContacts
import com.ixbevia.android.mainactivity.handleIntent
import com.ixbevia.android.mainactivity.onStandardFileChooserResult
import com.ixbevia.android.notification.createNotificationChannels
import com.ixbevia.android.notification.requestNotificationPermission
import com.ixbevia.android.ui.theme.BlackcomTheme
import com.ixbevia.android.ui.theme.ColorPrimarySubtle
import com.ixbevia.android.ui.theme.ColorSecondarySubtle
import com.ixbevia.android.webview.AndroidInterface
import com.ixbevia.android.webview.LocalContentWebViewClient
import java.net.URL

/**
 * Main activity containing the WebView, opening with a splash screen.
 */
class MainActivity : ComponentActivity() {

    /** The API of the app. See [com.ixbevia.android.api.APIInterface]. */
    internal val api: APIInterface? = APIClient.getClient().create(APIInterface::class.java)

    /** @suppress */
    var webView: WebView? = null

    /** @suppress */
    var appInstruction: AppInstruction? = null

    /** @suppress */
    internal var savedInstanceState: Bundle? = null

    /** @suppress */
    internal var currentDraftId: String? = null

    /** @suppress */
    internal var sessionKey: String? = null

    /** @suppress */
    internal var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /** @suppress */
    val showStandardFileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    { result ->
        onStandardFileChooserResult(result)
    }

    /** @suppress */
    val requestGetContacts = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            getPhoneContacts()
        } else {
            // When the permission is refused, the page shows a localized notice through its own
            // notification and language objects.
            webView?.evaluateJavascript("notification.showInfo(language.get('contacts_import_device_rejected'))",
                null)
        }
    }

    /**
     * On Android 12 and later, the default splash exit is replaced by a zoom to five times its
     * size while fading to transparent. Older versions keep the default exit.
     */
    private fun animateSplashOutro() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val set = AnimatorSet()
            splashScreen.setOnExitAnimationListener { splashScreenView ->
                val zoomX = ObjectAnimator.ofFloat(splashScreenView, View.SCALE_X, 1f, 5f)
                val zoomY = ObjectAnimator.ofFloat(splashScreenView, View.SCALE_Y, 1f, 5f)
                val fade = ObjectAnimator.ofFloat(splashScreenView, View.ALPHA, 1f, 0f)

                // All three animators share one set, so the zoom and the fade start and run
                // together.
                set.playTogether(zoomX, zoomY, fade)
                set.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // The splash view stays over the content until it is removed, so removal
                        // waits for the animation to end.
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
        // The compat splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // The session key comes from the app's private preferences and is null when none has been
        // stored.
        sessionKey = getSharedPreferences("com.ixbevia.android", MODE_PRIVATE).getString("session_key", null)
        animateSplashOutro()
        handleIntent(intent)
        createNotificationChannels(this)
        requestNotificationPermission(this)
        setContent {
            BlackcomTheme {
                Surface(modifier = Modifier.fillMaxSize(),
                    color = ColorSecondarySubtle) {
                    BlackWebView()
                }
            }
        }
        // The bundle is kept so that the WebView factory in BlackWebView, which runs later during
        // composition, can restore pages from it.
        this.savedInstanceState = savedInstanceState
        if (savedInstanceState != null) {
            // The restore runs here only if a WebView already exists. Otherwise the factory
            // performs it.
            webView?.restoreState(savedInstanceState.getBundle("webViewState")!!)
        }
    }

    /** @suppress */
    override fun onNewIntent(intent: Intent) {
        // Intents delivered to the running activity get the same handling as the launch intent.
        handleIntent(intent)
        super.onNewIntent(intent)
    }

    /** @suppress */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val bundle = Bundle()
        // The WebView writes its history into a fresh bundle, which onCreate,
        // onRestoreInstanceState and the factory all read back under the same key.
        webView?.saveState(bundle)
        outState.putBundle("webViewState", bundle)
    }

    /** @suppress */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // By this point the composition may have created the WebView. If webView is still null,
        // nothing is restored here.
        super.onRestoreInstanceState(savedInstanceState)

        // The WebView state is stored in its own nested bundle
        savedInstanceState.getBundle("webViewState")?.let { webView?.restoreState(it) }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
@Suppress("DEPRECATION")
fun BlackWebView() {
    // This is null when the composition is not hosted by MainActivity.
    val activity = LocalContext.current.getActivity()
    // The theme is read at composition time. The factory uses it only when it creates the view, so
    // a later theme switch does not recolor an existing WebView.
    val isSystemInDarkTheme = isSystemInDarkTheme()

    AndroidView(
        factory = { context ->
            WebView(context).apply {

                if (isSystemInDarkTheme) {
                    setBackgroundColor(ColorPrimarySubtle.toArgb())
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

                webViewClient = LocalContentWebViewClient(assetLoader)

                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        view: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean {
                        // The page's callback is parked on the activity so that the
                        // activity-result handler can later deliver the chosen URIs to it.
                        activity?.fileUploadCallback = filePathCallback

                        val intent = Intent(activity, FileSelectionActivity::class.java)

                        activity?.showStandardFileChooser?.launch(intent)

                        // Returning true tells the WebView that the app will answer the callback.
                        // The chooser parameters from the page are ignored.
                        return true
                    }
                }

                with (settings) {
                    allowFileAccess = true
                    allowContentAccess = true
                    domStorageEnabled = true
                    javaScriptEnabled = true
                }

                // The page's JavaScript reaches the activity through the global object named
                // AndroidInterface.
                addJavascriptInterface(AndroidInterface(activity!!), "AndroidInterface")
                // A recreated activity gets its saved pages back; the start page loads only when
                // there is nothing to restore.
                if (activity.savedInstanceState?.getBundle("webViewState")?.let { restoreState(it) } == null)
                    loadUrl(System.BASE_URL + "assets/blackcom/index.html")
                // The factory runs once per view. The update block below re-registers the same
                // view on each recomposition.
                activity.webView = this
            }
        },
        modifier = Modifier
            .fillMaxSize(),
        update = {
            activity?.webView = it
        }
    )

    // Off the inbox, Back walks the WebView history. With no history left, it sends the page's
    // router to /inbox, so the next press lands there. If the URL contains "/inbox", or there is
    // no WebView or URL, the comparison is not false and the activity finishes.
    BackHandler(enabled = true) {
        when {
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
 * Climbs through nested ContextWrapper layers to find MainActivity. Any other context at the
 * bottom of the chain yields null.
 */
tailrec fun Context.getActivity(): MainActivity? = when (this) {
    is MainActivity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}

/**
 * Renders only the theme with an empty body.
 */
@Composable
fun DefaultPreview() {
    BlackcomTheme {

    }
}
