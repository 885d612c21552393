/*
 * A NullPointerException subtype built with no message.
 */
package unnamed;

public class NonNullException extends NullPointerException {
    public NonNullException() {}
}
