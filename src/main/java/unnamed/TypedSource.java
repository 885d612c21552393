package unnamed;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KDeclarationContainer;

/**
 * Declares no members of its own; it only joins KDeclarationContainer and KAnnotatedElement under one
 * type parameter.
 */
public interface TypedSource<T> extends KDeclarationContainer, KAnnotatedElement { }
