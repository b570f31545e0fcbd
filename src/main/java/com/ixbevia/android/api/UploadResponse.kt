package com.ixbevia.android.api

import com.google.gson.annotations.SerializedName

/**
 * The UploadResponse is used to determine if the upload was successful or not.
 **/
data class UploadResponse(@SerializedName("error") val error: ErrorContainer? = null,
                          @SerializedName("response") val response: UploadResponseValues? = null
)
