/*
 * A Holder whose value is produced on request by get.
 */
package unnamed;

public interface ValueProvider<R> extends Holder<R> {
    R get();
}
