package com.ixbevia.android.api

import com.google.gson.annotations.SerializedName

/**
 * The UploadResponseValues is used to determine the draft ID.
 **/
data class UploadResponseValues(@SerializedName("draft_id") val draft_id: String? = null
)
