/*
 * Declares an empty interface, so implementing it requires no methods and adds no behaviour.
 */
package result;

public interface Result {
}
