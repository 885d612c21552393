/*
 * Returns the shared Unit instance from every get, the zero-argument provider
 * AsyncTaskDialogFragment runs when no background work is set.
 */
package it.valrevan.common.asynctask;

import kotlin.jvm.internal.Lambda;

import unnamed.Unit;
import unnamed.ValueProvider;

public final class UnitSupplier extends Lambda implements ValueProvider {
    public static final UnitSupplier INSTANCE = new UnitSupplier();

    @Override
    public Object get() {
        return Unit.INSTANCE;
    }

    public UnitSupplier() {
        super(0);
    }
}
