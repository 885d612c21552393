/*
 * Single-method contract that maps a string to an arbitrary object.
 */
package unnamed;

public interface ValueResolver {
  Object resolve(String v);
}
