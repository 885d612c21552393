package unnamed;

/**
 * A result-returning function with any number of untyped arguments. Implementations must cast each
 * argument themselves.
 */
public interface VarargFunction<R> extends Listened {

    R invoke(Object... args);
}
