/*
 * Combines Kotlin's KDeclarationContainer and KAnnotatedElement reflection interfaces without
 * adding members.
 */
package unnamed;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KDeclarationContainer;

public interface TypedSource<T> extends KDeclarationContainer, KAnnotatedElement { }
