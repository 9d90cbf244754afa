/*
 * Callbacks for a tracked view turning visible or hidden.
 */
package adrop.support

interface VisibilityListener {
    fun onVisible()

    fun onHidden()
}
