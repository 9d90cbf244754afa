package ads.network

import J2.g_2
import errors.ErrorCode

/**
 * execute sets exactly one field: response on success, errorCode on failure.
 */
data class ApiResponse(
    val response: g_2<*>?,
    val errorCode: ErrorCode?
)
