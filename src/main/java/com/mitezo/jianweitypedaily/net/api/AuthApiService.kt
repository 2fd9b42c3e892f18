/*
 * Sign-in endpoints: send a verification code to a phone, and log in with that code. Every reply
 * is an ApiResponse.
 */
package com.mitezo.jianweitypedaily.net.api

import retrofit2.http.Body
import retrofit2.http.POST

data class ApiResponse<T>(
    val code: Int = 0,
    val message: String = "",
    val data: T? = null
)

data class SendCodeReq(val phone: String, val package_name: String)

data class LoginReq(
    val phone: String,
    val verify_code: String,
    val device_info: String,
    val package_name: String
)

data class LoginData(
    val token: String = "",
    val phone: String = ""
)

interface AuthApiService {
    @POST("api/auth/send_code")
    suspend fun sendCode(@Body req: SendCodeReq): ApiResponse<Unit>

    @POST("api/auth/login")
    suspend fun login(@Body req: LoginReq): ApiResponse<LoginData>
}
