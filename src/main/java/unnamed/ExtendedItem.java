/*
 * Marker interface that adds no members to KDeclarationContainer.
 */
package unnamed;

import kotlin.reflect.KDeclarationContainer;

public interface ExtendedItem extends KDeclarationContainer { }
