/*
 * Lets one callback write a typed value into an untyped target.
 */
package unnamed;

/**
 * Stores value into target: one entry of a table of setters, each writing one option of a profile
 * or a connection.
 */
public interface Action2<T> {
    void accept(Object target, T value);
}
