/*
 * Holds a version string alongside an encrypted key string.
 */
package com.ixbevia.android.notification.firebase

data class Encryption(
    val version: String,
    val key_encrypted: String
)
