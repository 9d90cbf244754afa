/*
 * Each call returns a new random UUID string of 36 characters, with hyphens.
 */
package adrop.support

import java.util.UUID

object UidGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
