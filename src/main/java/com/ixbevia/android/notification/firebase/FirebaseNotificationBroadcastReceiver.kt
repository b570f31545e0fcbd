package com.ixbevia.android.notification.firebase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.ixbevia.android.api.APIClient
import com.ixbevia.android.api.APIInterface
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Handles the "Delete" (ACTION_DELETE) and "Mark as Read" (ACTION_EDIT) actions of a new_email
 * notification: tells the API with the stored session key, off the main thread, and dismisses
 * the notification.
 */
class FirebaseNotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val sessionKey = context.getSharedPreferences("com.ixbevia.android", Context.MODE_PRIVATE)
            .getString("session_key", null)
        val conversationId = intent.getStringExtra("conversation_id")
        val api = APIClient.getClient().create(APIInterface::class.java)
        val call = when (intent.action) {
            Intent.ACTION_DELETE -> api.conversationDelete(sessionKey, conversationId, true)
            Intent.ACTION_EDIT -> api.conversationMarkAsRead(sessionKey, conversationId, true)
            else -> return
        }
        val pendingResult = goAsync()
        thread {
            try {
                call.execute().body()?.close()
            } catch (_: IOException) {
            } finally {
                pendingResult?.finish()
            }
        }
        NotificationManagerCompat.from(context).cancel("com.ixbevia.android", intent.getIntExtra("notification_id", 0))
    }
}
