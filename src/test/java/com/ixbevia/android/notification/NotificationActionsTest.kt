/*
 * Checks that the two actions on a new-email notification call the API and remove the
 * notification. A MockWebServer listens on the port of System.API_URL, so the app's requests land
 * on it. A session key is stored in the app's preferences first. Each round then posts a message,
 * fires the chosen action's PendingIntent, waits until no notification shows and reads the request
 * path.
 */
package com.ixbevia.android.notification

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.ixbevia.android.AppHost
import com.ixbevia.android.System
import com.ixbevia.android.notification.firebase.FirebaseService
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URI
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest {
    /**
     * The server starts in the field initializer, so each test instance gets its own server, and
     * stopServer shuts it down afterwards.
     */
    private val server = MockWebServer().apply { start(URI(System.API_URL).port) }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun deleteAndMarkAsReadReachTheApiAndDismissTheNotification() {
        val context = RuntimeEnvironment.getApplication()
        AppHost.startProviders()
        createNotificationChannels(context)
        context.getSharedPreferences("com.ixbevia.android", Context.MODE_PRIVATE).edit().putString("session_key", "k1").commit()
        val service = Robolectric.buildService(FirebaseService::class.java).create().get()
        // Each round needs a fresh notification because the previous action dismissed the last
        // one. The path carries key k1 from preferences, conversation c9 from the message, then
        // the action's flag.
        for ((action, query) in listOf("Delete" to "is_deleted=true", "Mark as Read" to "is_read=true")) {
            service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(mapOf("type" to "new_email", "title" to "Ann", "conversation_id" to "c9")).build())
            AppHost.notifications().single().actions.single { it.title == action }.actionIntent.send()
            AppHost.waitFor { AppHost.notifications().isEmpty() }
            // takeRequest waits up to 10 seconds and gives null on timeout, which the !! turns
            // into a failure.
            assertEquals("/email/conversation_edit?key=k1&conversation_id=c9&$query",
                server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        }
    }
}
