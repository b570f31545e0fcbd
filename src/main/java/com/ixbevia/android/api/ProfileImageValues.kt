package com.ixbevia.android.api

import com.google.gson.annotations.SerializedName

/**
 * The ProfileImageValues is used to determine the ID of the image.
 **/
data class ProfileImageValues(@SerializedName("image_id") val image_id: String? = null
)
