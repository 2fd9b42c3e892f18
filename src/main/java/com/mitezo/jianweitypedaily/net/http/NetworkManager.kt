/*
 * Builds the app's Retrofit services with Gson. The base URL is the api_base_url setting, which
 * points at the sign-in server stand-in on this machine.
 */
package com.mitezo.jianweitypedaily.net.http

import android.content.Context
import com.mitezo.jianweitypedaily.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkManager {
    private var retrofit: Retrofit? = null

    fun init(context: Context, debug: Boolean) {
        retrofit = Retrofit.Builder()
            .baseUrl(context.getString(R.string.api_base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .validateEagerly(debug)
            .build()
    }

    fun <T> createService(service: Class<T>): T =
        checkNotNull(retrofit) { "NetworkManager.init must run first" }.create(service)
}
