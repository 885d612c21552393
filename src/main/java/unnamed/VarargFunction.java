/*
 * A callable taking any number of arguments and returning one result.
 */
package unnamed;

import kotlin.reflect.KAnnotatedElement;

public interface VarargFunction<R> extends KAnnotatedElement {

    R invoke(Object... args);
}
