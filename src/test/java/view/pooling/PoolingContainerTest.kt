/*
 * Checks that releaseChildren on a parent and releaseDescendants on an ancestor each call a nested
 * leaf's pooling-container listeners, last added first.
 */
package view.pooling

import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PoolingContainerTest {
    @Test fun releaseCallsListenersLastAddedFirst() {
        val context = RuntimeEnvironment.getApplication()
        val leaf = View(context)
        val inner = FrameLayout(context).apply { addView(leaf) }
        val root = FrameLayout(context).apply { addView(inner) }
        val calls = mutableListOf<String>()
        leaf.addPoolingContainerListener { calls += "first" }
        leaf.addPoolingContainerListener { calls += "second" }
        inner.releaseChildren()
        root.releaseDescendants()
        // Each of the two releases runs both listeners in reverse order of adding, giving four
        // calls.
        assertEquals(listOf("second", "first", "second", "first"), calls)
    }
}
