/*
 * Receives push messages and shows them as notifications. A delete_all type clears every
 * notification the app has posted. Any other message is copied field by field into
 * NotificationData, then built by FirebaseNotificationUtility and posted. The utility is created
 * in onCreate, before any message arrives.
 */
package com.ixbevia.android.notification.firebase

import androidx.core.app.NotificationManagerCompat
import com.ixbevia.android.MainApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.math.abs
import kotlin.random.Random

class FirebaseService : FirebaseMessagingService() {
    /**
     * This stays null until onCreate runs. If it is still null, the safe call on buildNotification
     * quietly drops the message.
     */
    private var firebaseNotificationUtility: FirebaseNotificationUtility? = null

    override fun onCreate() {
        super.onCreate()
        firebaseNotificationUtility = FirebaseNotificationUtility(applicationContext)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        // The type defaults to "unknown" when the key is absent. A present key can still map to
        // null.
        var type: String? = "unknown"
        try {
            if (remoteMessage.data.containsKey("type")) {
                type = remoteMessage.data["type"]
            }
        } catch (_: NullPointerException) { }

        if (type == "delete_all") {
            // Close All Notifications
            NotificationManagerCompat.from(applicationContext).cancelAll()
        } else {
            // Get Notification Data
            val notification = NotificationData(
                data["type"],
                data["title"],
                data["subtext"],
                data["body"],
                data["contact_email_address"],
                data["user_id"],
                data["conversation_id"],
                data["icon_url"],
                data["url"]
            )

            // Two-factor and new-email notifications are dropped while the app is in the
            // foreground. The cast assumes the app's Application class is MainApplication.
            if (notification.type == "two_factor_request" || notification.type == "new_email") {
                if ((application as MainApplication).isAppInForeground) {
                    // Do not show these notifications while the app is in the foreground.
                    return
                }
            }

           // nextInt(Int.MAX_VALUE) already yields 0 to Int.MAX_VALUE − 1. The same ID serves as
           // the notify ID and the broadcast request code.
           val notificationID = abs(Random.nextInt(Int.MAX_VALUE))
            // Each notification is posted with a fixed tag plus this ID, so cancelling a single
            // one needs both the tag and the ID.
            val notificationObject= firebaseNotificationUtility?.buildNotification(notificationID, notification)

            // Check if we built the notification
            if (notificationObject != null) {
                // Show Notification
                NotificationManagerCompat.from(applicationContext).notify("com.ixbevia.android", notificationID, notificationObject)
            }
        }
    }
}
