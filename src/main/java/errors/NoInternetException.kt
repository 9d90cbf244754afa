/*
 * An IOException whose message is always a fixed no-connection text.
 */
package errors

import java.io.IOException

class NoInternetException : IOException() {
    override val message: String
        get() = "No Internet Connection"
}
