/*
 * A Holder of R that can also turn a P1 value into an R.
 */
package unnamed;

public interface Mapper<P1, R> extends Holder<R> {
    R map(P1 value);
}
