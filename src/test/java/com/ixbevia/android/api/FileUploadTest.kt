package com.ixbevia.android.api

import android.content.Intent
import android.net.Uri
import com.ixbevia.android.AppHost
import com.ixbevia.android.MainActivity
import com.ixbevia.android.R
import com.ixbevia.android.System
import com.ixbevia.android.mainactivity.handleIntent
import com.ixbevia.android.notification.firebase.Encryption
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URI
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    private val server = MockWebServer().apply { start(URI(System.API_URL).port) }
    private val activity: MainActivity = AppHost.start().get()

    @After
    fun stopServer() = server.shutdown()

    private fun signIn() = AppHost.bridge(activity.webView!!).setCredentials("session-1",
        Base64.getEncoder().encodeToString(keys.public.encoded), Base64.getEncoder().encodeToString(keys.private.encoded))

    private fun share(vararg files: Pair<String, String>): RecordedRequest {
        val uris = files.map { (name, text) -> Uri.fromFile(File(activity.filesDir, name).apply { writeText(text) }) }
        activity.handleIntent(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)))
        return server.takeRequest(10, TimeUnit.SECONDS)!!
    }

    /** The request's multipart parts: name to (file name, bytes). */
    private fun parts(request: RecordedRequest): List<Triple<String, String?, ByteArray>> {
        val reader = MultipartReader(request.body, request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!)
        return generateSequence { reader.nextPart() }.map { part ->
            val disposition = part.headers["Content-Disposition"]!!
            Triple(Regex(" name=\"([^\"]*)").find(disposition)!!.groupValues[1],
                Regex("filename=\"([^\"]*)").find(disposition)?.groupValues?.get(1), part.body.readByteArray())
        }.toList()
    }

    @Test
    fun sharedFilesAreEncryptedAndUploadedAsANewDraft() {
        signIn()
        server.enqueue(MockResponse().setBody("""{"error":null,"response":{"draft_id":"d1"}}"""))
        val parts = parts(share("a.txt" to "first file", "b.txt" to "second"))

        assertEquals(listOf("key", "encryptions", "files", "files"), parts.map { it.first })
        assertEquals("session-1", String(parts[0].third))
        val encryptions = Gson().fromJson(String(parts[1].third), Array<Encryption>::class.java)
        assertEquals(listOf("2", "2"), encryptions.map { it.version })
        val opened = parts.drop(2).zip(encryptions).map { (file, encryption) ->
            val key = BlackcomCrypto.decryptWithMasterKey(activity, Base64.getDecoder().decode(encryption.key_encrypted))!!
            file.second to String(BlackcomCrypto.getDecryptStream(file.third.inputStream(), Base64.getEncoder().encodeToString(key)).readBytes())
        }
        assertEquals(listOf("a.txt" to "first file", "b.txt" to "second"), opened)

        AppHost.waitFor { activity.currentDraftId != null }
        assertEquals("d1", activity.currentDraftId)
        assertTrue(AppHost.bridge(activity.webView!!).getAppInstruction().contains(Regex("\"open_draft\"[\\s\\S]*\"draft_id\": \"d1\"")))
    }

    @Test
    fun laterUploadsGoToTheDraftAndFailuresAreTold() {
        signIn()
        activity.currentDraftId = "d1"
        server.enqueue(MockResponse().setBody("""{"error":null,"response":{"draft_id":"d1"}}"""))
        val parts = parts(share("c.txt" to "third"))
        assertEquals(listOf("key", "draft_id", "encryptions", "files"), parts.map { it.first })
        assertEquals("d1", String(parts[1].third))

        server.enqueue(MockResponse().setBody("""{"error":{"code":"invalid_key"},"response":null}"""))
        share("d.txt" to "fourth")
        AppHost.waitFor { AppHost.notifications().any { it.smallIcon.resId == R.drawable.baseline_block_24 } }

        activity.handleIntent(Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(activity.filesDir, "missing.pdf"))))
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("File not found.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, server.requestCount)
    }

    companion object {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()!!
    }
}
