package logging

object Logger {
    /**
     * Every call forwards here; NoOpLogger drops all messages.
     */
    private var delegate: LogDelegate = NoOpLogger()

    /**
     * Logs a debug message along with details from an [Exception] that occurred.
     */
    @JvmStatic
    fun debugWithException(tag: String, exception: Exception) {
        // Only the localized message is logged; the stack trace is dropped.
        debug(tag, getMessageOrUnknown(exception))
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        delegate.debug(tag, message)
    }

    @JvmStatic
    fun errorWithException(tag: String, exception: Exception) {
        error(tag, getMessageOrUnknown(exception))
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        delegate.error(tag, message)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        delegate.info(tag, message)
    }

    /**
     * Set the prefix for the log messages
     */
    @JvmStatic
    fun setPrefix(prefix: String) {
        // The delegate stores the prefix; NoOpLogger keeps it but never prints anything.
        delegate.setPrefix(prefix)
    }
}
