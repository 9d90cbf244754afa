/*
 * Takes log messages at debug, error or info level, each with a tag, and a prefix setter.
 */
package logging

interface LogDelegate {
    fun setPrefix(prefix: String)
    fun debug(tag: String, message: String)
    fun error(tag: String, message: String)
    fun info(tag: String, message: String)
}
