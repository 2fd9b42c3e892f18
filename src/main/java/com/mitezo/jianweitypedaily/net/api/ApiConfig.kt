/*
 * Response codes of the app's API.
 */
package com.mitezo.jianweitypedaily.net.api

object ApiConfig {
    const val CODE_SUCCESS = 200

    /** 仅 code 恰为 200 时算成功 */
    fun isSuccessV2Strict(code: Int): Boolean = code == CODE_SUCCESS
}
