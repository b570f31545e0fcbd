/*
 * Declares the Retrofit endpoints, relative to the client's base URL. It covers multipart uploads
 * of draft attachments and a profile image, a streamed download by URL, and read or deleted flags
 * for a conversation through one edit endpoint. Each method returns a Call that the caller must
 * execute or enqueue. Retrofit leaves a null part out of the multipart body.
 */
package com.ixbevia.android.api

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The APIInterface is responsible for communicating with the REST API.
 */
interface APIInterface {

    //region API Functions
    @Multipart
    @POST("email/draft_attachment_upload")
    @Streaming
    fun uploadFiles(@Part key: MultipartBody.Part?,
                    @Part encryptions: MultipartBody.Part?,
                    @Part files: List<MultipartBody.Part>?): Call<UploadResponse>

    @Multipart
    @POST("email/draft_attachment_upload")
    @Streaming
    fun uploadFiles(@Part key: MultipartBody.Part?,
                    @Part draft_id: MultipartBody.Part?,
                    @Part encryptions: MultipartBody.Part?,
                    @Part files: List<MultipartBody.Part>?): Call<UploadResponse>

    @Multipart
    @POST("user/profile_image_set")
    @Streaming
    fun setProfileImage(@Part key: MultipartBody.Part?,
                        @Part image: MultipartBody.Part?): Call<ProfileImageResponse>
    //endregion

    // `retrofit2` library has support for OkHttp3's Request and Response types. No need to use the default POJOs.
    @Streaming
    @GET
    fun downloadFile(@Url fileUrl: String?): Call<ResponseBody>

    /**
     * This call and conversationDelete use the same conversation_edit endpoint and differ only in
     * which boolean query flag they send. The key and conversation_id travel in the URL query.
     */
    @GET("email/conversation_edit")
    fun conversationMarkAsRead(@Query("key") key: String?,
                               @Query("conversation_id") conversation_id: String?,
                               @Query("is_read") is_read: Boolean
    ): Call<ResponseBody>

    @GET("email/conversation_edit")
    fun conversationDelete(@Query("key") key: String?,
                           @Query("conversation_id") conversation_id: String?,
                           @Query("is_deleted") is_deleted: Boolean
    ): Call<ResponseBody>
}
