// Stand-in for AE2: a grid's storage, holding keys and amounts up to a capacity the host may set.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

/**
 * Keys and amounts sit in this service's own counter here; in AE2 the grid inventory stores
 * nothing itself and passes inserts and extractions on to the storage that providers mount into
 * it.
 */
public class StorageService implements IStorageService {
    private final KeyCounter stored = new KeyCounter();
    private long capacity = Long.MAX_VALUE;

    private final MEStorage inventory = new MEStorage() {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            long accepted = Math.max(0, Math.min(amount, capacity - totalStored()));
            if (mode == Actionable.MODULATE && accepted > 0) {
                stored.add(what, accepted);
            }
            return accepted;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            long taken = Math.max(0, Math.min(amount, stored.get(what)));
            if (mode == Actionable.MODULATE && taken > 0) {
                stored.remove(what, taken);
                stored.removeZeros();
            }
            return taken;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            for (Object2LongMap.Entry<AEKey> entry : stored) {
                out.add(entry.getKey(), entry.getLongValue());
            }
        }
    };

    @Override
    public MEStorage getInventory() {
        return inventory;
    }

    /** Host: the most units (all keys together) the storage holds. */
    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public long totalStored() {
        long total = 0;
        for (Object2LongMap.Entry<AEKey> entry : stored) {
            total += entry.getLongValue();
            if (total < 0) {
                return Long.MAX_VALUE;
            }
        }
        return total;
    }

    public void absorb(StorageService other) {
        other.inventory.getAvailableStacks(stored);
        other.stored.clear();
    }
}
