// Stand-in for AE2: storage operations that cost grid power.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

public final class StorageHelper {
    /** AE power per inserted unit. */
    private static final double POWER_PER_UNIT = 1.0;

    /** Inserts as much as both the storage and the available power allow; returns the amount inserted. */
    public static long poweredInsert(IEnergyService energy, MEStorage inv, AEKey what, long amount,
            IActionSource source, Actionable mode) {
        long possible = inv.insert(what, amount, Actionable.SIMULATE, source);
        if (possible <= 0) {
            return 0;
        }
        double power = energy.extractAEPower(possible * POWER_PER_UNIT, Actionable.SIMULATE, PowerMultiplier.CONFIG);
        long affordable = Math.min(possible, (long) Math.floor(power / POWER_PER_UNIT + 1e-9));
        if (affordable <= 0 || mode == Actionable.SIMULATE) {
            return Math.max(0, affordable);
        }
        long inserted = inv.insert(what, affordable, Actionable.MODULATE, source);
        energy.extractAEPower(inserted * POWER_PER_UNIT, Actionable.MODULATE, PowerMultiplier.CONFIG);
        return inserted;
    }
}
