// Stand-in for AE2: a grid's energy; the host sets stored power.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;

public class EnergyService implements IEnergyService {
    private double stored;
    private double maxStored;

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        double drawn = Math.max(0, Math.min(multiplier.multiply(amount), stored));
        if (mode == Actionable.MODULATE) {
            stored -= drawn;
        }
        return multiplier.divide(drawn);
    }

    @Override
    public double getStoredPower() {
        return stored;
    }

    @Override
    public double getMaxStoredPower() {
        return maxStored;
    }

    @Override
    public boolean isNetworkPowered() {
        return stored > 0;
    }

    /** Host: sets the stored power (raising the capacity to it if needed). */
    public void setStoredPower(double power) {
        stored = power;
        maxStored = Math.max(maxStored, power);
    }

    public void absorb(EnergyService other) {
        stored += other.stored;
        maxStored += other.maxStored;
    }
}
