/*
 * Routes the closing of an error dialog in ServiceDialogActivity back into that activity, chosen
 * by a kind code fixed at construction; target must be a ServiceDialogActivity or the cast fails.
 */
package it.valrevan.vpnservice;

import unnamed.ResultCallback;

// Kind 0 closes the activity; kinds 1 and 2 fall back to the dialog given in P04.
public final class ServiceDialogCallback<T> implements ResultCallback {
    public final int kind;
    public final Object target;

    public ServiceDialogCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onResult(Object data) {
        switch (kind) {
            case 0:
                ((ServiceDialogActivity) target).finish();
                return;
            case 1:
                ServiceDialogActivity.handleStartIntent((ServiceDialogActivity) target);
                return;
            case 2:
                ServiceDialogActivity.handleStartIntent((ServiceDialogActivity) target);
                return;
            default:
                // Any kind other than 0, 1 or 2 throws when the dialog reports its result.
                throw new NullPointerException();
        }
    }
}
