/*
 * Carries a call's Apollo response, or an error code when it failed.
 */
package ads.network

import com.apollographql.apollo3.api.ApolloResponse
import errors.ErrorCode

data class ApiResponse(
    val response: ApolloResponse<*>?,
    val errorCode: ErrorCode?
)
