package unnamed;

import java.io.Serializable;

/**
 * Serializable base that resolves this instance as a {@link FunctionDelegate}
 * and caches it on first use.
 */
public abstract class SerializableDelegateBase implements VarargFunction, Serializable {
    public static final Object NOT_SET = Sentinel.INSTANCE;

    /**
     * Transient, so it is null after deserialization and getDelegate resolves it again on first
     * use.
     */
    public transient VarargFunction cachedDelegate;
    public final Object value = NOT_SET;

    public VarargFunction getDelegate() {
        if (cachedDelegate == null) {
            // Throws ClassCastException if the subclass does not also implement FunctionDelegate.
            FunctionDelegate function = (FunctionDelegate) this;
            Reflection.factory.resolve(function);
            cachedDelegate = function;
        }
        return cachedDelegate;
    }

    public static class Sentinel implements Serializable {
        public static final Sentinel INSTANCE = new Sentinel();
    }
}
