package unnamed;

/**
 * Declares no members of its own; it only joins Selectable and Listened under one type parameter.
 */
public interface TypedSource<T> extends Selectable, Listened { }
