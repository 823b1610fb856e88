package com.solvonia.network

import android.os.Handler
import android.os.Looper
import com.solvonia.vip.model.ApiResponse
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Property names are the JSON keys Gson writes into the request body.
 */
data class AppRequest(val app_version: String, val package_name: String)

interface ApiService {
    @POST("api/app-data")
    fun getAppData(@Body request: AppRequest): Call<ApiResponse>
}

object RetrofitClient {
    /**
     * Read on every apiService access, so a change applies to later calls; Retrofit refuses a base
     * URL not ending in "/".
     */
    var baseUrl = "https://app-home.example/"

    // Built for the base URL in force; callbacks run on the main thread, as Retrofit does on a device
    val apiService: ApiService
        get() = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(ApiService::class.java)
}
