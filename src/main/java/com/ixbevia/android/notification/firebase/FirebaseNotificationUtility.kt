/*
 * Turns a NotificationData payload into a posted-ready Notification. buildNotification picks the
 * channel from the type, sets shared fields, and for new_email tries to download a large icon. It
 * then fills in the text and hands off to addTypeBasedActions, which attaches tap and button
 * intents per type. The caller's notificationID is reused as the broadcast request code and sent
 * as an extra, so the broadcast receiver can tell which notification was acted on.
 */
package com.ixbevia.android.notification.firebase

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.ixbevia.android.MainActivity
import com.ixbevia.android.R
import com.ixbevia.android.notification.DEFAULT_CHANNEL_ID
import com.ixbevia.android.notification.TRUSTED_DEVICE_CHANNEL_ID
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class FirebaseNotificationUtility(private val context: Context) {
    // Default Notification Sound
    private val defaultSound: Uri = RingtoneManager.getDefaultUri(
        RingtoneManager.TYPE_NOTIFICATION
    )

    fun buildNotification(
        notificationID: Int,
        notification: NotificationData,
    ): Notification {
        // Only two_factor_request goes to the high-importance channel; every other type, including
        // a null type, goes to the default channel.
        val determinedChannel = if (notification.type == "two_factor_request") {
            TRUSTED_DEVICE_CHANNEL_ID // For Auth Related
        } else {
            DEFAULT_CHANNEL_ID // For Email and other
        }

        // Priority takes effect only below Android 8.0; on newer versions the channel's importance
        // decides.
        val notificationBuilder = NotificationCompat.Builder(
            context, determinedChannel
        )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(System.currentTimeMillis())
            .setSound(defaultSound)
            .setSmallIcon(R.drawable.baseline_circle_24)

        try {
            // The nullable equals returns false for a null type, so untyped payloads skip the
            // download. A URL with bad syntax throws MalformedURLException, which the outer catch
            // absorbs, and the notification is built without an icon.
            if (notification.type.equals("new_email") && notification.icon_url != null) {
                val url = URL(notification.icon_url)

                try {
                    // The download runs synchronously, so buildNotification blocks until the image
                    // arrives or the connection fails. Any failure here is swallowed, leaving the
                    // default small icon only.
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connect()
                    // use closes the stream. decodeStream returns null when the bytes are not a
                    // decodable image, and that null is passed to setLargeIcon.
                    val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                    connection.disconnect()
                    notificationBuilder.setLargeIcon(bitmap)
                    // Priority is raised to MAX only after a download completes without an
                    // exception.
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                } catch (e: Exception) {
                }

            }
        } catch (_: MalformedURLException) { }

        // Set Title and Body
        notificationBuilder.setContentTitle(notification.title)
        notificationBuilder.setContentText(notification.body)
        // The collapsed view shows the content text; the BigTextStyle shows the full body when
        // expanded.
        notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))

        // Set Subtext
        notification.subtext?.let { notificationBuilder.setSubText(it) }

        addTypeBasedActions(notificationBuilder, notificationID, notification)
        return notificationBuilder.build()
    }

    private fun addTypeBasedActions(
        notificationBuilder: NotificationCompat.Builder,
        notificationID: Int,
        notification: NotificationData
    ) {
        var intent: Intent
        // Types not matched here get no content intent, so tapping them neither opens anything nor
        // auto-cancels.
        when (notification.type) {
            "new_email" -> {
                // Notifications that share a conversation_id are bundled into one group.
                notificationBuilder.setGroup(notification.conversation_id)
                intent = Intent(context, MainActivity::class.java)
                intent.setAction(Intent.ACTION_ANSWER)
                val args = Bundle()
                args.putString("user_id", notification.user_id)
                args.putString("conversation_id", notification.conversation_id)
                intent.putExtras(args)

                // Below API 31 the broadcast PendingIntents are created with no flags.
                var flag = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flag = PendingIntent.FLAG_IMMUTABLE
                }

                val deleteIntent = Intent(context, FirebaseNotificationBroadcastReceiver::class.java)
                deleteIntent.setAction(Intent.ACTION_DELETE)
                deleteIntent.putExtra("notification_id", notificationID)
                deleteIntent.putExtra("conversation_id", notification.conversation_id)
                // Both broadcasts use notificationID as request code. They stay separate
                // PendingIntents only because their actions differ (DELETE vs EDIT), since intent
                // matching ignores extras.
                val deletePendingIntent = PendingIntent.getBroadcast(
                    context,
                    notificationID,
                    deleteIntent, flag
                )
                notificationBuilder.addAction(R.drawable.ic_baseline_mark_email_read_24, "Delete", deletePendingIntent)


                val markAsReadIntent = Intent(context, FirebaseNotificationBroadcastReceiver::class.java)
                markAsReadIntent.setAction(Intent.ACTION_EDIT)
                markAsReadIntent.putExtra("notification_id", notificationID)
                markAsReadIntent.putExtra("conversation_id", notification.conversation_id)
                val markAsReadPendingIntent = PendingIntent.getBroadcast(
                    context, notificationID,
                    markAsReadIntent, flag
                )
                notificationBuilder.addAction(
                    R.drawable.ic_baseline_mark_email_read_24,
                    "Mark as Read",
                    markAsReadPendingIntent
                )

                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // The request code comes from the clock, so each notification gets its own
                // PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite an earlier one's
                // extras. For example, 5,000,000,000 % 2,147,483,647 gives 705,032,706.
                val openEmailPendingIntent =
                    PendingIntent.getActivity(
                        context,
                        (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                notificationBuilder.setContentIntent(openEmailPendingIntent)
                notificationBuilder.setAutoCancel(true)
            }

            "open_url" -> {
                // Any installed app that handles ACTION_VIEW for the given URL opens it.
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(notification.url))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val openURLPendingIntent =
                    PendingIntent.getActivity(
                        context,
                        (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                notificationBuilder.setContentIntent(openURLPendingIntent)
                notificationBuilder.setAutoCancel(true)
            }

            "display_message" -> {
                // Tapping just launches MainActivity with no extras.
                intent = Intent(context, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                val openMessagePendingIntent =
                    PendingIntent.getActivity(
                        context,
                        (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                notificationBuilder.setContentIntent(openMessagePendingIntent)
                notificationBuilder.setAutoCancel(true)
            }

            "two_factor_request" -> {
                intent = Intent(context, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                // Make 2FA Notification Expire in 2 Minutes
                notificationBuilder.setTimeoutAfter(2 * 60 * 1000)

                // The timeout is 120,000 ms, after which the system removes the notification even
                // if it was never tapped.
                val openURLPendingIntent =
                    PendingIntent.getActivity(
                        context,
                        (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                notificationBuilder.setContentIntent(openURLPendingIntent)
                notificationBuilder.setAutoCancel(true)
            }
        }
    }
}
