/*
 * An empty class that declares no members, state or behaviour.
 */
package operations

class JsonParser
