// Stand-in for the sign-in service's token refresher: it signs nothing in; refresh() answers the settable `answer` (default false).
package token

class TokenRefresher {
    suspend fun refresh(): Boolean = answer

    companion object {
        @JvmStatic
        var answer: Boolean = false
    }
}
