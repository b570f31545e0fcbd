/*
 * Turns incoming intents into work for the web page. Mailto links, shared text and conversation
 * requests are stored in appInstruction, and then fetchAppInstructions() is posted to the WebView
 * so the page pulls that instruction. Storing it first means it is already there when the script
 * runs. Shared files go to prepareFileUpload inside a lifecycle coroutine, which shows a toast if
 * the file cannot be found.
 */
package com.ixbevia.android.mainactivity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.ixbevia.android.AppInstruction
import com.ixbevia.android.MainActivity
import com.ixbevia.android.api.prepareFileUpload
import kotlinx.coroutines.launch
import java.io.FileNotFoundException

fun MainActivity.handleIntent(intent: Intent?) {
    val action = intent?.action
    // Intents with no action are ignored.
    if(intent == null || action == null) return
    when(action) {
        Intent.ACTION_VIEW -> {
            // Only browsable mailto views are handled, and other ACTION_VIEW intents do nothing.
            if(intent.hasCategory(Intent.CATEGORY_BROWSABLE) && intent.scheme == "mailto") openDraftWithDataOf(intent)
        }
        Intent.ACTION_SEND -> {
            if(intent.type?.startsWith("text") == true) {
                val extra = intent.extras?.getString(Intent.EXTRA_TEXT)
                // Shared text becomes the body of a mailto link with no recipient. For example, "a
                // b" is encoded to give "mailto:?body=a%20b", and missing text gives an empty
                // body.
                appInstruction = AppInstruction("mailto_link", mutableMapOf("link" to "mailto:?body=${Uri.encode(extra.orEmpty())}"))
                webView?.post {
                    webView!!.evaluateJavascript("fetchAppInstructions()", null)
                }
            } else {
                // The typed getParcelable is used from API 33 on, and older versions use the
                // untyped call with a cast. If there is no stream, the method returns before any
                // upload starts.
                val uri = (if (Build.VERSION.SDK_INT >= 33) {
                    intent.extras?.getParcelable(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.extras?.getParcelable(Intent.EXTRA_STREAM) as Uri?
                }) ?: return
                lifecycleScope.launch {
                    // The catch stands inside the coroutine: what it throws never reaches the caller.
                    try {
                        prepareFileUpload(this@handleIntent, listOf(uri))
                    } catch (exception: FileNotFoundException) {
                        Toast.makeText(this@handleIntent, "File not found.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        Intent.ACTION_SEND_MULTIPLE -> {
            val uris = if (Build.VERSION.SDK_INT >= 33) {
                // filterIsInstance drops null entries. If the extra is missing, uris is null and
                // the coroutine does nothing.
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)?.filterIsInstance<Uri>()
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri?>(Intent.EXTRA_STREAM)?.filterIsInstance<Uri>()
            }
            lifecycleScope.launch {
                try {
                    uris?.let {
                        prepareFileUpload(this@handleIntent, it)
                    }
                } catch (exception: FileNotFoundException) {
                    Toast.makeText(this@handleIntent, "File not found.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        Intent.ACTION_ANSWER -> {
            val extras = intent.extras
            val data = mutableMapOf<String, String?>()
            // Missing extras leave both ids null in the map.
            data["user_id"] = extras?.getString("user_id")
            data["conversation_id"] = extras?.getString("conversation_id")
            appInstruction = AppInstruction("open_conversation", data)
            webView?.post {
                webView!!.evaluateJavascript("fetchAppInstructions()", null)
            }
        }
        Intent.ACTION_SENDTO -> {
            // Unlike ACTION_VIEW, this path checks neither the category nor the scheme.
            openDraftWithDataOf(intent)
        }
    }
}

fun MainActivity.openDraftWithDataOf(intent: Intent) {
    val mailtoLink = intent.data
    // The whole data URI, including its query, is passed on as the link.
    appInstruction = AppInstruction("mailto_link", mutableMapOf("link" to mailtoLink.toString()))
    webView?.post {
        webView!!.evaluateJavascript("fetchAppInstructions()", null)
    }
}
