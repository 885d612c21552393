/*
 * Orders VpnProfile objects by passing every comparison to ConfigStore.Companion.compareProfiles.
 * INSTANCE is a shared instance.
 */
package unnamed;

import java.util.Comparator;

public final class ItemComparator<T> implements Comparator<VpnProfile> {

    public static final ItemComparator INSTANCE = new ItemComparator();

    @Override
    public int compare(VpnProfile first, VpnProfile second) {
        return ConfigStore.Companion.compareProfiles(first, second);
    }
}
