package com.ixbevia.android.notification.firebase

/**
 * An object to hold notification data retrieved
 * from Firebase, parsed, and almost ready to display
 */
data class NotificationData(
    val type: String?,
    val title: String?,
    val subtext: String?,
    val body: String?,
    val contact_email_address: String?,
    val user_id: String?,
    val conversation_id: String?,
    val icon_url: String?,
    val url: String?
)
