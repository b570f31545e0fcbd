/*
 * Tracks whether the app process as a whole is in the foreground, and clears all of this app's
 * notifications at startup and each time the app comes back to the foreground.
 */
package com.ixbevia.android

import android.app.Application
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

class MainApplication : Application(), DefaultLifecycleObserver {

    /**
     * False until the first process-level resume arrives.
     */
    var isAppInForeground = false

    override fun onCreate() {
        super<Application>.onCreate()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this@MainApplication)
        NotificationManagerCompat.from(applicationContext).cancelAll()
    }

    override fun onResume(owner: LifecycleOwner) {
        isAppInForeground = true
        NotificationManagerCompat.from(applicationContext).cancelAll()
    }

    override fun onPause(owner: LifecycleOwner) {
        isAppInForeground = false
    }
}
