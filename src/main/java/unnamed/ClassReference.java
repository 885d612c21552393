/*
 * Wraps a Class so it can stand in as a TypedSource. Equality and hash code both go through
 * DialogHelper.javaObjectType, so two references are equal when that call maps both of them to
 * equal classes.
 */
package unnamed;

/**
 * Class reference used when Kotlin reflection is not available.
 */
public final class ClassReference implements TypedSource<Object>, ExtendedItem {
    private final Class<?> type;

    public ClassReference(Class<?> type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClassReference
                && Intrinsics.areEqual(DialogHelper.javaObjectType(this), DialogHelper.javaObjectType((TypedSource) obj));
    }

    @Override
    public int hashCode() {
        return DialogHelper.javaObjectType(this).hashCode();
    }

    @Override
    public String toString() {
        // The text appends a fixed note to the class's own toString.
        return type.toString() + " (Kotlin reflection is not available)";
    }
}
