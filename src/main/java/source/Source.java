/*
 * Declares an empty interface; implementers need to provide no members to satisfy it.
 */
package source;

public interface Source {
}
