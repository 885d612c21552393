/*
 * Parses text as an int and returns it boxed only when it is strictly greater than minimum.
 * Anything else gives null, including non-numeric or null input. With minimum 0, "5" gives 5,
 * while "0" and "x" give null.
 */
package unnamed;

public class GreaterThanParser implements ValueResolver {

    public final int minimum;

    public GreaterThanParser(final int minimum) {
        this.minimum = minimum;
    }

    @Override
    public Object resolve(final String data) {
        try {
            final int val = Integer.parseInt(data);
            if (val > minimum) {
                return val;
            } else {
                return null;
            }
        } catch (final Exception e) {
            return null;
        }
    }
}
