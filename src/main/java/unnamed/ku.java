package unnamed;

/**
 * Generic interface extending gu; nested a and b declare no members of their own.
 */
public interface ku<R> extends gu<R> {
    interface a<R> {}

    interface b<R> extends a<R>, ju<R> {}
}
