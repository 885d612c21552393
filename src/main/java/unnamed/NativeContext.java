/*
 * Keeps a single Context in a public final field for native code to read; it stores and does
 * nothing else.
 */
package unnamed;

import android.content.Context;

/**
 * The context the native response check reads this app's identity from.
 */
public final class NativeContext {
    public final Context handle;

    public NativeContext(Context handle) {
        this.handle = handle;
    }
}
