/*
 * Marker type for two-argument functions yielding R; it adds no methods.
 */
package unnamed;

import kotlin.Function;

public interface BinaryFunction<P1, P2, R> extends Function<R> {
}
