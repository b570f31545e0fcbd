/*
 * Runs each message type through FirebaseService and checks what it puts in the notification
 * shade, then how that changes while MainActivity is in front. The local receive helper compares
 * the active notifications before and after one message. It gives the single new notification, or
 * null when nothing new appeared. The tap helper reads the Intent saved in a notification's
 * content PendingIntent. The order matters: the background cases come first, the app is started
 * next, and it counts as back in the background only after its pause has had time to run.
 */
package com.ixbevia.android.notification

import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.ixbevia.android.AppHost
import com.ixbevia.android.MainActivity
import com.ixbevia.android.notification.firebase.FirebaseService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** One test only: the foreground rule needs the first application of this JVM, as on a device. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun messagesShowTheirNotificationsByTypeUnlessTheAppIsInFront() {
        AppHost.startProviders()
        createNotificationChannels(RuntimeEnvironment.getApplication())
        val service = Robolectric.buildService(FirebaseService::class.java).create().get()
        fun receive(vararg data: Pair<String, String>): Notification? {
            val before = AppHost.notifications()
            service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
            // Subtracting the earlier set keeps notifications already showing from counting.
            // singleOrNull also gives null if one message added two.
            return (AppHost.notifications() - before.toSet()).singleOrNull()
        }
        fun tap(notification: Notification) = shadowOf(notification.contentIntent).savedIntent

        // A new_email notification goes to the default channel, is grouped by its conversation id
        // and carries Delete and Mark as Read. Tapping it opens MainActivity with ACTION_ANSWER
        // and both ids as extras.
        val email = receive("type" to "new_email", "title" to "Ann", "body" to "Hello", "user_id" to "u1", "conversation_id" to "c1")!!
        assertEquals(DEFAULT_CHANNEL_ID, email.channelId)
        assertEquals("c1", email.group)
        assertEquals(listOf("Delete", "Mark as Read"), email.actions.map { it.title })
        assertEquals(listOf(Intent.ACTION_ANSWER, MainActivity::class.java.name, "u1", "c1"), tap(email).let {
            listOf(it.action, it.component!!.className, it.getStringExtra("user_id"), it.getStringExtra("conversation_id")) })

        // open_url opens the given URL directly with ACTION_VIEW, while display_message opens
        // MainActivity.
        val url = receive("type" to "open_url", "title" to "News", "url" to "https://example.org/news")!!
        assertEquals(listOf(Intent.ACTION_VIEW, "https://example.org/news"), tap(url).let { listOf(it.action, it.dataString) })
        assertEquals(MainActivity::class.java.name, tap(receive("type" to "display_message", "title" to "Hi")!!).component!!.className)
        val twoFactor = receive("type" to "two_factor_request", "title" to "Sign-in?")!!
        assertEquals(TRUSTED_DEVICE_CHANNEL_ID, twoFactor.channelId)
        // The two-factor notification times out after 2 * 60 * 1000 = 120000 ms, which is two
        // minutes.
        assertEquals(2 * 60 * 1000L, twoFactor.timeoutAfter)

        // delete_all adds no notification of its own and empties the shade.
        receive("type" to "delete_all")
        assertEquals(0, AppHost.notifications().size)

        // This notification is left showing so that starting the activity can be seen to clear it.
        receive("type" to "display_message", "title" to "Hi")!!
        val activity = AppHost.start()
        assertEquals("cleared on resume", 0, AppHost.notifications().size)
        // While the app is in front, new_email and two_factor_request show nothing, but
        // display_message still shows on the default channel.
        assertEquals(null, receive("type" to "new_email", "title" to "Ann", "conversation_id" to "c2"))
        assertEquals(null, receive("type" to "two_factor_request", "title" to "Sign-in?"))
        assertEquals(DEFAULT_CHANNEL_ID, receive("type" to "display_message", "title" to "Hi")!!.channelId)

        activity.pause().stop()
        // The process counts as in the background once its delayed pause has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Back in the background, new_email notifications appear again, grouped under the new
        // conversation c3.
        assertEquals("c3", receive("type" to "new_email", "title" to "Ann", "conversation_id" to "c3")!!.group)
    }
}
