// Stand-in for AE2: a grid's stored AE power.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergyService {
    double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);

    double getStoredPower();

    double getMaxStoredPower();

    boolean isNetworkPowered();
}
