package com.ixbevia.android.api

import android.app.Notification
import android.content.Intent
import com.ixbevia.android.AppHost
import com.ixbevia.android.MainActivity
import com.ixbevia.android.R
import com.ixbevia.android.System
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class FileDownloadTest {
    private val server = MockWebServer().apply { start(URI(System.API_URL).port) }
    private val activity: MainActivity = AppHost.start().get()
    private val downloads = File(activity.filesDir, "downloads")

    @After
    fun stopServer() = server.shutdown()

    private fun download(path: String, key: String?, icon: Int, count: Int = 1): Notification {
        AppHost.bridge(activity.webView!!).downloadFile(server.url(path).toString(), key)
        AppHost.waitFor { AppHost.notifications().count { it.smallIcon.resId == icon } == count }
        return AppHost.notifications().last { it.smallIcon.resId == icon }
    }

    private fun encrypted(text: String, key: ByteArray) = Buffer().write(BlackcomCrypto.getEncryptStream(text.byteInputStream(), key).readBytes())

    @Test
    fun encryptedAndPlainFilesAreSavedAndTheNotificationOpensThem() {
        val key = BlackcomCrypto.generateEncryption()
        server.enqueue(MockResponse().setHeader("Content-Disposition", "attachment; filename=\"report.txt\"")
            .setBody(encrypted("quarterly report", key)))
        val done = download("/files/7", Base64.getEncoder().encodeToString(key), R.drawable.baseline_file_download_done_24)

        assertEquals("quarterly report", File(downloads, "report.txt").readText())
        val open = shadowOf(done.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("quarterly report", activity.contentResolver.openInputStream(open.data!!)!!.reader().readText())

        server.enqueue(MockResponse().setBody("plain notes"))
        download("/files/notes.txt", null, R.drawable.baseline_file_download_done_24, 2)
        assertEquals("plain notes", File(downloads, "notes.txt").readText())
    }

    @Test
    fun failuresAreToldAndLeaveNoFile() {
        server.enqueue(MockResponse().setResponseCode(404))
        download("/files/gone.txt", null, R.drawable.baseline_block_24)
        server.enqueue(MockResponse().setBody(encrypted("secret", BlackcomCrypto.generateEncryption())))
        download("/files/secret.txt", Base64.getEncoder().encodeToString(BlackcomCrypto.generateEncryption()), R.drawable.baseline_block_24, 2)
        assertFalse(File(downloads, "gone.txt").exists() || File(downloads, "secret.txt").exists())
    }
}
