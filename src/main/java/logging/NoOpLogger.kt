/*
 * Log delegate that drops debug, error and info messages; setPrefix still stores whatever prefix
 * it is given.
 */
package logging

class NoOpLogger : LogDelegate {
    private var prefix: String = ""

    override fun setPrefix(prefix: String) {
        this.prefix = prefix
    }

    override fun debug(tag: String, message: String) {
        // No-op
    }

    override fun error(tag: String, message: String) {
        // No-op
    }

    override fun info(tag: String, message: String) {
        // No-op
    }
}
