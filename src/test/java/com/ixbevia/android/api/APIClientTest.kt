package com.ixbevia.android.api

import com.ixbevia.android.System
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URI

/** The REST calls against a local server; plain JVM, as Retrofit needs no Android. */
class APIClientTest {
    private val server = MockWebServer().apply { start(URI(System.API_URL).port) }
    private val api = APIClient.getClient().create(APIInterface::class.java)

    @After
    fun stopServer() = server.shutdown()

    private fun part(name: String, value: String) = MultipartBody.Part.createFormData(name, value)

    private fun answer(body: String) = server.enqueue(MockResponse().setBody(body))

    @Test
    fun eachCallSendsItsRequestAndReadsItsAnswer() {
        val files = listOf(MultipartBody.Part.createFormData("files", "a.txt", "abc".toRequestBody()))
        answer("""{"error":null,"response":{"draft_id":"d1"}}""")
        assertEquals(UploadResponse(null, UploadResponseValues("d1")),
            api.uploadFiles(part("key", "k"), part("encryptions", "[]"), files).execute().body())
        answer("""{"error":{"code":"invalid_key","data":{}},"response":null}""")
        assertEquals(UploadResponse(ErrorContainer("invalid_key", emptyMap()), null),
            api.uploadFiles(part("key", "k"), part("draft_id", "d1"), part("encryptions", "[]"), files).execute().body())
        answer("""{"error":null,"response":{"image_id":"i1"}}""")
        assertEquals("i1", api.setProfileImage(part("key", "k"), part("image", "png")).execute().body()!!.response!!.image_id)
        answer("file bytes")
        assertEquals("file bytes", api.downloadFile(server.url("/files/1/a.txt").toString()).execute().body()!!.string())
        answer("{}")
        api.conversationMarkAsRead("k", "c1", true).execute()
        answer("{}")
        api.conversationDelete(null, "c1", true).execute()

        val requests = List(6) { server.takeRequest() }
        assertEquals(listOf("POST /email/draft_attachment_upload", "POST /email/draft_attachment_upload",
            "POST /user/profile_image_set", "GET /files/1/a.txt", "GET /email/conversation_edit?key=k&conversation_id=c1&is_read=true",
            "GET /email/conversation_edit?conversation_id=c1&is_deleted=true"), requests.map { "${it.method} ${it.path}" })
        val parts = requests.take(3).map { request -> Regex(" name=\"([^\"]+)\"").findAll(request.body.readUtf8()).map { it.groupValues[1] }.toList() }
        assertEquals(listOf(listOf("key", "encryptions", "files"), listOf("key", "draft_id", "encryptions", "files"),
            listOf("key", "image")), parts)
        assertTrue(requests[0].getHeader("Content-Type")!!.startsWith("multipart/form-data"))
    }
}
