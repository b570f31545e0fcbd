/*
 * Checks that intents reaching the activity become one pending instruction, which the page pulls
 * through the bridge. For each accepted intent the activity makes the page run
 * fetchAppInstructions(). getAppInstruction then returns the instruction as JSON once, and an
 * empty string after that. Two intents that don't qualify leave nothing pending. A launch intent
 * with ACTION_ANSWER and user and conversation ids becomes an open_conversation instruction.
 */
package com.ixbevia.android.mainactivity

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.gson.Gson
import com.ixbevia.android.AppHost
import com.ixbevia.android.AppInstruction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentHandlerTest {
    @Test
    fun mailtoLinksAndSharedTextReachThePageOnce() {
        val controller = AppHost.start()
        val webView = controller.get().webView!!
        val bridge = AppHost.bridge(webView)
        // VIEW and SENDTO keep the mailto URI as given, query included. Shared plain text becomes
        // a mailto body with percent-encoding: spaces become %20, & becomes %26, # becomes %23 and
        // % becomes %25. A share with no text still gives an empty body.
        val intents = listOf(
            Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ann@example.org")).addCategory(Intent.CATEGORY_BROWSABLE) to "mailto:ann@example.org",
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.org?subject=Hi")) to "mailto:bob@example.org?subject=Hi",
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Tom & Jerry #1 100%") to
                "mailto:?body=Tom%20%26%20Jerry%20%231%20100%25",
            Intent(Intent.ACTION_SEND).setType("text/plain") to "mailto:?body=")
        for ((intent, link) in intents) {
            controller.newIntent(intent)
            // The page call runs on the main looper, so the looper is idled before
            // lastEvaluatedJavascript is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("fetchAppInstructions()", shadowOf(webView).lastEvaluatedJavascript)
            assertEquals(AppInstruction("mailto_link", mapOf("link" to link)),
                Gson().fromJson(bridge.getAppInstruction(), AppInstruction::class.java))
            // A second read gives "", so each instruction is handed over only once.
            assertEquals("", bridge.getAppInstruction())
        }
        // The same VIEW mailto intent without CATEGORY_BROWSABLE leaves nothing pending. So does a
        // SEND of image/png that carries no stream extra.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ann@example.org")))
        assertEquals("not browsable", "", bridge.getAppInstruction())
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("image/png"))
        assertEquals("no stream", "", bridge.getAppInstruction())
    }

    @Test
    fun theNotificationTapOpensTheConversation() {
        // The intent is given to start, so this covers a launch intent rather than one delivered
        // through newIntent.
        val activity = AppHost.start(Intent(Intent.ACTION_ANSWER).putExtra("user_id", "u1").putExtra("conversation_id", "c1")).get()
        assertEquals(AppInstruction("open_conversation", mapOf("user_id" to "u1", "conversation_id" to "c1")),
            Gson().fromJson(AppHost.bridge(activity.webView!!).getAppInstruction(), AppInstruction::class.java))
    }
}
