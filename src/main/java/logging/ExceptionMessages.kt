/*
 * Gives a loggable message with a fixed fallback when the exception or its localized message is
 * null.
 */
package logging

fun getMessageOrUnknown(exception: Exception?): String {
    return exception?.localizedMessage ?: "Unknown Exception"
}
