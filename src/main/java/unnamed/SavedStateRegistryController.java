/*
 * Restores saved state for an owner while it is being initialised. performRestore requires the
 * owner's lifecycle to still be INITIALIZED and hands a Recreator to it. It then rejects a second
 * restore, copies the nested bundle into SavedStateRegistryState and marks that state restored.
 */
package unnamed;

import android.os.Bundle;

import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry$1;

public final class SavedStateRegistryController {

	public final SavedStateRegistryOwner a;
	public final SavedStateRegistryState b_2;

	public SavedStateRegistryController(SavedStateRegistryOwner savedStateRegistryOwner) {
		a = savedStateRegistryOwner;
		b_2 = new SavedStateRegistryState();
	}

	public void performRestore(Bundle bundle) {
		Lifecycle lifecycle = a.a();
		if (((LifecycleRegistry) lifecycle).b_2 != Lifecycle.State.INITIALIZED) {
			throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
		} else {
			lifecycle.a(new Recreator(a));
			SavedStateRegistryState registry = this.b_2;
			if (registry.restored) {
				throw new IllegalStateException("SavedStateRegistry was already restored.");
			}
			// With a null bundle, restoredState keeps whatever value it already had.
			if (bundle != null) {
				registry.restoredState = bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
			}
			lifecycle.a(new SavedStateRegistry$1(registry));
			// Set only after every earlier step succeeds, so a later call is rejected by the
			// restored check.
			registry.restored = true;
		}
	}
}
