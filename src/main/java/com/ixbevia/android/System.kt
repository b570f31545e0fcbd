/*
 * Holds the app's web and API base addresses and builds a 32-character device identifier by
 * joining 16 hex characters of a SHA-1 hash of build fields with the Android ID normalised to 16
 * characters.
 */
package com.ixbevia.android

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@SuppressLint("HardwareIds")
object System {

    const val BASE_URL = "https://app.example/"
    // A run on this machine points the app at the API stand-in with -Dapi.url=http://127.0.0.1:PORT/.
    val API_URL: String = java.lang.System.getProperty("api.url", "https://api.app.example/")

    fun getDeviceID(context: Context): String {
        val deviceId = getHash(Build.BOARD + Build.BRAND + Build.DEVICE + Build.MODEL + Build.MANUFACTURER + Build.PRODUCT).substring(0, 16)

        var androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        androidId = when {
            // Longer IDs keep their first 16 characters, and shorter ones are right-aligned and
            // zero-filled, so "abc" becomes "0000000000000abc".
            androidId.length > 16 -> androidId.substring(IntRange(0, 15))
            androidId.length < 16 -> String.format("%1$16s", androidId).replace(' ', '0')
            else -> androidId
        }

        return deviceId + androidId
    }

    private fun getHash(input: String): String {
        return try {
            val digester = MessageDigest.getInstance("SHA-1")
            val hash = digester.digest(input.toByteArray(Charsets.UTF_8))
            // Sign 1 keeps the value positive, but leading zero bytes are dropped, so the hex can
            // be shorter than 40 digits.
            var translated = BigInteger(1, hash).toString(16)

            // Left-pad with zeros to at least 32 hex digits
            while (translated.length < 32) {
                translated = "0$translated"
            }

            translated
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
    }
}
