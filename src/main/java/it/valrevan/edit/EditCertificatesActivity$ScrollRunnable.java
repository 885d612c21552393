/*
 * Posted by EditCertificatesActivity.onCreate after it selects the chain tab (kind 0) or the extra
 * tab (kind 1), so the scroll waits for layout. Both kinds run the same scroll on the target's
 * tabScroll.
 */
package it.valrevan.edit;

/** Scrolls the tab strip of an {@link EditCertificatesActivity} to its right end. */
public final class EditCertificatesActivity$ScrollRunnable implements Runnable {
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((EditCertificatesActivity) this.target).tabScroll.fullScroll(66);
                break;
            case 1:
                ((EditCertificatesActivity) this.target).tabScroll.fullScroll(66);
                break;
            default:
                throw null;
        }
    }

    public EditCertificatesActivity$ScrollRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }
}
