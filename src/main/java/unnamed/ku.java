/*
 * Declares member-less interfaces over Kotlin's KCallable, with b combining a and KFunction.
 */
package unnamed;

import kotlin.reflect.KCallable;
import kotlin.reflect.KFunction;

public interface ku<R> extends KCallable<R> {
    interface a<R> {}

    interface b<R> extends a<R>, KFunction<R> {}
}
