package unnamed;

import kotlin.Function;

/**
 * Combines {@link VarargFunction} and {@link Producer}.
 */
public interface ReflectiveFunction<R> extends VarargFunction<R>, Function<R> {
}
