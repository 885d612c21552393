package it.valrevan.common.asynctask;

import unnamed.ValueProvider;
import unnamed.ot;
import unnamed.rs;

/**
 * Stateless default provider; get2 always returns rs.a.
 */
public final class UnitSupplier extends ot implements ValueProvider {
    public static final UnitSupplier INSTANCE = new UnitSupplier();

    @Override
    public Object get2() {
        return rs.a;
    }

    public UnitSupplier() {
        super(0);
    }
}
