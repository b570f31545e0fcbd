package com.ixbevia.android.api

import com.google.gson.annotations.SerializedName

/**
 * The ProfileImageResponse is used to determine if the upload was successful or not.
 **/
data class ProfileImageResponse(@SerializedName("error") val error: ErrorContainer?,
                                @SerializedName("response") val response: ProfileImageValues?
)
