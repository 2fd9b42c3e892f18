/*
 * A failed API call: the server's code and message, or a local error with code -1.
 */
package com.mitezo.jianweitypedaily.net.api

class ApiException(val code: Int, message: String) : Exception(message) {
    constructor(message: String) : this(-1, message)
}
