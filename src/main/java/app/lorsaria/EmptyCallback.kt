/*
 * A no-op callback, passed where a completion handler is required.
 */
package app.lorsaria

object EmptyCallback : () -> Unit {

    override fun invoke() = Unit
}
