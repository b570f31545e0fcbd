package com.ixbevia.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileSelectionTest {
    private val one = Uri.parse("content://files/1")
    private val two = Uri.parse("content://files/2")

    @Test
    fun thePageFileInputGetsTheChosenFilesOrNone() {
        val activity = AppHost.start().get()
        val webView = activity.webView!!
        val received = mutableListOf<List<Uri>>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        for (result in listOf(Intent().setData(one),
            Intent().apply { clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) } }, null)) {
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { received.add(it.toList()) }, params))
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(FileSelectionActivity::class.java.name, started.component!!.className)
            shadowOf(activity).receiveResult(started, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
            assertNull(activity.fileUploadCallback)
        }
        assertEquals(listOf(listOf(one), listOf(one, two), emptyList()), received)
    }

    @Test
    fun fileSelectionOpensThePickerAndReturnsItsResult() {
        val activity = Robolectric.buildActivity(FileSelectionActivity::class.java).setup().get()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("*/*", picker.type)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val chosen = Intent().setData(one)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, chosen)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(one, shadowOf(activity).resultIntent.data)
    }
}
