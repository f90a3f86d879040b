package com.dalvivik.gaanapehchana.api

import com.dalvivik.gaanapehchana.ConstantsFlavor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One Retrofit service for the whole app. Kotlin reads it as ApiClient.client, Java as
 * ApiClient.getClient().
 */
object ApiClient {
    @JvmField val client: ApiService = Retrofit.Builder()
            .baseUrl(ConstantsFlavor.BASE_URL)
            .client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)

    @JvmStatic fun getClient(): ApiService = client
}
