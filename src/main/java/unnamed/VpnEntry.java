/*
 * getAll builds the spinner list. It starts with an entry that has the empty id and the
 * current_connection string, then adds one entry per ConfigStore record with its uuid and name, in
 * the order the records come. toString gives name, the text a default adapter shows.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice of the automation plug-in's VPN spinner. Entry 0 has the empty id and stands for
 * the current (or any) VPN; the others are the stored profiles by uuid.
 */
public final class VpnEntry {
    public String id;
    public String name;

    public VpnEntry(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static List<VpnEntry> getAll(Context context) {
        List<VpnEntry> list = new ArrayList<>();
        list.add(new VpnEntry("", context.getString(R.string.current_connection)));
        for (VpnProfileDbItem record : ConfigStore.Companion.getRecords()) {
            list.add(new VpnEntry(record.uuid, record.name));
        }
        return list;
    }

    @Override
    public String toString() {
        return name;
    }
}
