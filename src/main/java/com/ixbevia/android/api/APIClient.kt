/*
 * Builds a Retrofit client aimed at System.API_URL, whose Gson converter writes nulls, accepts NaN
 * and infinities, and parses leniently.
 */
package com.ixbevia.android.api

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The APIClient builds the Retrofit client used to talk to the REST API.
 **/
object APIClient {
    private var retrofit: Retrofit? = null
    /**
     * Each call builds a new Gson, OkHttp client and Retrofit, overwrites the field, and returns
     * that new instance.
     */
    fun getClient(): Retrofit {
        val gson = GsonBuilder()
            .serializeNulls()
            .serializeSpecialFloatingPointValues()
            .setLenient()
            .create()

        val httpClient = OkHttpClient.Builder()

        retrofit = Retrofit.Builder()
                .baseUrl(com.ixbevia.android.System.API_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build()

        return retrofit!!
    }
}
