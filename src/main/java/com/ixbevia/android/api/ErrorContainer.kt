package com.ixbevia.android.api

import com.google.gson.annotations.SerializedName

/**
 * The ErrorContainer is used to determine if any errors have come back from the server.
 **/
data class ErrorContainer(@SerializedName("code") val code: String? = null,
                          @SerializedName("data") val data: Map<String, Any>? = null
)
