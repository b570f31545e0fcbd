/*
 * Passes the result of a file-chooser activity to the pending WebView file callback and then
 * clears that callback.
 */
package com.ixbevia.android.mainactivity

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.lifecycle.lifecycleScope
import com.ixbevia.android.MainActivity
import kotlinx.coroutines.launch

/**
 * Used to handle regular file attachment results.
 */
fun MainActivity.onStandardFileChooserResult(activityResult: ActivityResult) {
    // On cancel the callback still gets an empty array, so the page is answered rather than left
    // waiting.
    if (activityResult.resultCode == Activity.RESULT_CANCELED) {
        fileUploadCallback?.onReceiveValue(emptyArray())
        fileUploadCallback = null
        return
    }
    // A result code other than cancel or OK leaves the callback set.
    if (activityResult.resultCode == Activity.RESULT_OK) {
        // A single chosen file arrives in data, and several arrive in clipData.
        if (activityResult.data?.data != null) lifecycleScope.launch {
            activityResult.data?.data?.let {
                fileUploadCallback?.onReceiveValue(arrayOf(it))
                fileUploadCallback = null
            }
        }
        else {
            activityResult.data?.clipData?.let {
                val uriList = mutableListOf<Uri>()
                // An itemCount of 3 reads items 0, 1 and 2, keeping their order.
                repeat(it.itemCount) { itemId ->
                    val uri = it.getItemAt(itemId).uri
                    uriList.add(uri)
                }
                lifecycleScope.launch {
                    fileUploadCallback?.onReceiveValue(uriList.toTypedArray())
                    fileUploadCallback = null
                }
            }
        }
    }
}
