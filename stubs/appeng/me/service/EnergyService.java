// Stand-in for AE2: a grid's energy; the host sets stored power and whether the network is powered.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.energy.IEnergyService;
import appeng.me.Grid;

public class EnergyService implements IEnergyService {
    private final Grid grid;
    private double stored;
    private double maxStored;
    private boolean powered = true;

    public EnergyService(Grid grid) {
        this.grid = grid;
    }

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
        return powered;
    }

    /** Host: sets the stored power (raising the capacity to it if needed). */
    public void setStoredPower(double power) {
        stored = power;
        maxStored = Math.max(maxStored, power);
    }

    public void setMaxStoredPower(double power) {
        maxStored = power;
        stored = Math.min(stored, power);
    }

    /** Host: powers the network up or down; nodes go on- or offline and their owners hear of it. */
    public void setNetworkPowered(boolean on) {
        if (powered != on) {
            powered = on;
            grid.notifyNodes(IGridNodeListener.State.POWER);
        }
    }

    public void absorb(EnergyService other) {
        stored += other.stored;
        maxStored += other.maxStored;
    }
}
