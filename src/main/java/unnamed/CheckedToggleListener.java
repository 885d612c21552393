/*
 * Shows or hides one option container of a HostOptionsFragment when that container's checkbox
 * changes. kind picks the container: 0 for IPv4, 1 for retries, 2 for limit. fragment is cast on
 * every event. A container that becomes visible also gets focus through
 * AppUtils.requestFocusOnParent, so the user lands on it.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;

public final class CheckedToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Must be 0, 1 or 2; any other value makes onCheckedChanged throw NullPointerException.
     */
    public final int kind;
    /**
     * Typed Object, but it must be a HostOptionsFragment, or the casts throw ClassCastException.
     */
    public final Object fragment;

    public CheckedToggleListener(int kind, Object fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                if (isChecked) {
                    ((HostOptionsFragment) this.fragment).ipv4Container.setVisibility(View.VISIBLE);
                    AppUtils.requestFocusOnParent(((HostOptionsFragment) this.fragment).ipv4Container);
                } else {
                    ((HostOptionsFragment) this.fragment).ipv4Container.setVisibility(View.GONE);
                }

                return;
            }
            case 1: {
                if (isChecked) {
                    ((HostOptionsFragment) this.fragment).retriesContainer.setVisibility(View.VISIBLE);
                    AppUtils.requestFocusOnParent(((HostOptionsFragment) this.fragment).retriesContainer);
                } else {
                    ((HostOptionsFragment) this.fragment).retriesContainer.setVisibility(View.GONE);
                }

                return;
            }
            case 2: {
                if (isChecked) {
                    ((HostOptionsFragment) this.fragment).limitContainer.setVisibility(View.VISIBLE);
                    AppUtils.requestFocusOnParent(((HostOptionsFragment) this.fragment).limitContainer);
                } else {
                    ((HostOptionsFragment) this.fragment).limitContainer.setVisibility(View.GONE);
                }

                return;
            }
            default:
                // throw null raises NullPointerException, so an unknown kind fails on the first
                // toggle instead of being ignored.
                throw null;
        }
    }
}
