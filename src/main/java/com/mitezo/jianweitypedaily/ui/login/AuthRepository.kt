/*
 * Wraps the two auth calls, sending a verification code and logging in with it, as Result values
 * computed on the IO dispatcher. Each request carries a fixed package name and is accepted only
 * when ApiConfig.isSuccessV2Strict passes its code. Server rejections and thrown errors both
 * become ApiException failures with a readable message.
 */
package com.mitezo.jianweitypedaily.ui.login

import com.mitezo.jianweitypedaily.net.api.ApiConfig
import com.mitezo.jianweitypedaily.net.api.ApiException
import com.mitezo.jianweitypedaily.net.api.AuthApiService
import com.mitezo.jianweitypedaily.net.api.LoginData
import com.mitezo.jianweitypedaily.net.api.LoginReq
import com.mitezo.jianweitypedaily.net.api.SendCodeReq
import com.mitezo.jianweitypedaily.net.http.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 登录与验证码仓库 */
class AuthRepository {
    private val api = NetworkManager.createService(AuthApiService::class.java)

    /** 执行验证码登录并返回结果 */
    suspend fun login(phone: String, code: String): Result<LoginData> = withContext(Dispatchers.IO) {
        try {
            val resp = api.login(
                LoginReq(
                    phone = phone,
                    verify_code = code,
                    device_info = "灵指打字练习册",
                    package_name = "com.lingzhi.typebook",
                )
            )
            val data = resp.data
            // Success also needs non-null data, so a passing code that comes with no data still
            // becomes a failure.
            if (ApiConfig.isSuccessV2Strict(resp.code) && data != null) {
                Result.success(data)
            } else {
                // A blank server message is replaced with a fixed fallback text.
                Result.failure(ApiException(resp.code, resp.message.ifBlank { "登录失败" }))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(ApiException(friendlyMessage(e)))
        }
    }

    /** 请求发送验证码 */
    suspend fun sendCode(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = api.sendCode(
                SendCodeReq(
                    phone = phone,
                    package_name = "com.lingzhi.typebook",
                )
            )
            if (ApiConfig.isSuccessV2Strict(resp.code)) {
                Result.success(Unit)
            } else {
                Result.failure(ApiException(resp.code, resp.message.ifBlank { "发送验证码失败" }))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(ApiException(friendlyMessage(e)))
        }
    }

    /** 转换异常为友好提示 */
    private fun friendlyMessage(e: Throwable): String {
        val raw = e.message.orEmpty()
        // The checks run from top to bottom and the first match wins. So text that contains both
        // "Failed to connect" and "connect timed out" maps to the timeout message. Text that
        // matches nothing is returned raw.
        return when {
            raw.isBlank() -> "网络请求失败"
            raw.contains("argument type mismatch", ignoreCase = true) -> "请求参数类型错误"
            raw.contains("connect timed out", ignoreCase = true) -> "网络连接超时"
            raw.contains("Failed to connect", ignoreCase = true) -> "网络连接失败"
            raw.contains("Unable to resolve host", ignoreCase = true) -> "无法解析服务器地址"
            raw.contains("JSON", ignoreCase = true) -> "服务器返回数据异常"
            else -> raw
        }
    }
}
