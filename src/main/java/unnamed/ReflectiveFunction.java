package unnamed;

/**
 * Combines {@link VarargFunction} and {@link Producer}.
 */
public interface ReflectiveFunction<R> extends VarargFunction<R>, Producer<R> {
}
