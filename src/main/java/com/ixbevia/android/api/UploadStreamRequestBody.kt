/*
 * Copies an input stream into the HTTP sink in 8192-byte chunks and reports cumulative percent
 * progress after each chunk. The length and the percentages both rest on the stream's available()
 * count, taken before writing.
 */
package com.ixbevia.android.api

import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * The UploadStreamRequestBody streams the given input stream into the request and reports the upload progress in percent.
 **/
class UploadStreamRequestBody  (
    private val mediaType: String,
    private var stream: InputStream?,
    private val onUploadProgress: (Float) -> Unit
) : RequestBody() {
    override fun contentType(): MediaType? = mediaType.toMediaTypeOrNull()


    /**
     * Returns -1, meaning unknown length, when no stream is set.
     */
    override fun contentLength(): Long = stream?.available()?.toLong() ?: -1

    override fun writeTo(sink: BufferedSink) {
        stream?.let {
            val fileSize = it.available().toFloat()
            val buffer = ByteArray(8192)
            var bytesRead: Int
            var totalWritten = 0
            // use closes the stream once the loop ends or throws.
            it.use {
                while (it.read(buffer).also { bytesRead = it } != -1) {
                    sink.write(buffer, 0, bytesRead)
                    totalWritten += bytesRead
                    // For example, with 16384 bytes available, the first 8192-byte chunk reports
                    // 100 * (8192 / 16384) = 50.0.
                    onUploadProgress(100 * (totalWritten / fileSize))
                }
            }
        }
    }
}
