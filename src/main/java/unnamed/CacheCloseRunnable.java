/*
 * Each run starts from the owner, follows its chain of enclosing instances to the presenter, and
 * makes one call there.
 */
package unnamed;

public final class CacheCloseRunnable implements Runnable {
    public final CallbackOwner owner;

    public CacheCloseRunnable(CallbackOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.this$1.this$0.presenter.a.a();
    }
}
