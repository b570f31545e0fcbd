/*
 * Registers two notification channels and asks for notification permission at runtime. The first
 * channel uses high importance with lights and vibration and no launcher badge, and is keyed by
 * TRUSTED_DEVICE_CHANNEL_ID. The second uses default importance with lights, a badge and no
 * vibration, and is keyed by DEFAULT_CHANNEL_ID. Notifications must name one of these IDs to be
 * posted on Android 8.0 and later.
 */
package com.ixbevia.android.notification

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

// Channel ID's
const val TRUSTED_DEVICE_CHANNEL_ID = "trusted_device_channel"
const val DEFAULT_CHANNEL_ID = "default_channel"

/**
 * Repeated calls are harmless because the system keeps an existing channel with the same ID. It
 * also keeps that channel's importance and other behaviour settings, so changes made here don't
 * reach installs that already have the channel.
 */
fun createNotificationChannels(context: Context) {
    val trustedDeviceChannel = NotificationChannelCompat.Builder(
        TRUSTED_DEVICE_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH
    )
        .setName("Account & Security")
        .setLightsEnabled(true)
        .setVibrationEnabled(true)
        .setShowBadge(false)
        .build()

    // Create Default Notification Channel
    val defaultChannel = NotificationChannelCompat.Builder(
        DEFAULT_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT
    ).setName("New Emails")
        .setLightsEnabled(true)
        .setVibrationEnabled(false)
        .setShowBadge(true)
        .build()

    // Create the Channels
    NotificationManagerCompat.from(context).createNotificationChannel(trustedDeviceChannel)
    NotificationManagerCompat.from(context).createNotificationChannel(defaultChannel)
}

// Request Notification Permission if not already

public fun requestNotificationPermission(activity: Activity) {
    // Request notification permission from User if needed
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The dialog only appears on API 33+ when permission is not yet granted. The answer goes
        // to the activity's permission callback with request code 0.
        if (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0
                )
            }
        }
    }
}
