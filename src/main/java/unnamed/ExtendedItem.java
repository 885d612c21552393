package unnamed;

/**
 * Adds no members to Selectable and only marks implementing types.
 */
public interface ExtendedItem extends Selectable { }
