package unnamed;

import kotlin.reflect.KDeclarationContainer;

/**
 * Adds no members to KDeclarationContainer and only marks implementing types.
 */
public interface ExtendedItem extends KDeclarationContainer { }
