package unnamed;

import kotlin.Function;

/**
 * Combines {@link VarargFunction} and {@link Function}.
 */
public interface ReflectiveFunction<R> extends VarargFunction<R>, Function<R> {
}
