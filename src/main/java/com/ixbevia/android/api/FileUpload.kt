package com.ixbevia.android.api

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.ixbevia.android.AppInstruction
import com.ixbevia.android.MainActivity
import com.ixbevia.android.R
import com.ixbevia.android.notification.firebase.Encryption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Base64
import kotlin.random.Random

/**
 * Encrypts each shared file with a fresh key, seals the keys with the stored public key and
 * uploads the files as attachments of the current draft (a new draft when there is none). The
 * draft that comes back is kept and handed to the page. A file that can't be opened throws
 * FileNotFoundException; the other failures are told in a notification.
 */
suspend fun prepareFileUpload(activity: MainActivity, uris: List<Uri>) {
    val notificationId = Random.nextInt(Int.MAX_VALUE)
    var draftId: String? = null
    val failure = withContext(Dispatchers.IO) {
        val encryptions = mutableListOf<Encryption>()
        val files = uris.map { uri ->
            val key = BlackcomCrypto.generateEncryption()
            val content = (activity.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString()))
                .use { BlackcomCrypto.getEncryptStream(it, key) }
            val sealedKey = BlackcomCrypto.encryptWithMasterKey(activity, key)
                ?: return@withContext "No public key is stored."
            encryptions.add(Encryption(BlackcomCrypto.VERSION.toString(), Base64.getEncoder().encodeToString(sealedKey)))
            val name = displayName(activity, uri)
            val body = UploadStreamRequestBody("application/octet-stream", content) { percent ->
                showTransferNotification(activity, notificationId, R.drawable.baseline_file_upload_24, "Uploading",
                    "$name: ${percent.toInt()} %", progress = percent.toInt())
            }
            MultipartBody.Part.createFormData("files", name, body)
        }
        val key = activity.sessionKey?.let { MultipartBody.Part.createFormData("key", it) }
        val encryptionsPart = MultipartBody.Part.createFormData("encryptions", Gson().toJson(encryptions))
        val api = activity.api!!
        val call = activity.currentDraftId?.let {
            api.uploadFiles(key, MultipartBody.Part.createFormData("draft_id", it), encryptionsPart, files)
        } ?: api.uploadFiles(key, encryptionsPart, files)
        try {
            val response = call.execute()
            val upload = response.body() ?: return@withContext "HTTP ${response.code()}"
            upload.error?.let { return@withContext "Error ${it.code}" }
            draftId = upload.response?.draft_id
            null
        } catch (exception: IOException) {
            exception.message ?: exception.toString()
        }
    }
    if (failure != null) {
        showTransferNotification(activity, notificationId, R.drawable.baseline_block_24, "Upload failed", failure)
        return
    }
    NotificationManagerCompat.from(activity).cancel(notificationId)
    activity.currentDraftId = draftId
    activity.appInstruction = AppInstruction("open_draft", mutableMapOf("draft_id" to draftId))
    activity.webView?.post {
        activity.webView!!.evaluateJavascript("fetchAppInstructions()", null)
    }
}

private fun displayName(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment
