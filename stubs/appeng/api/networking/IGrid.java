// Stand-in for AE2: a network of grid nodes with its services.
package appeng.api.networking;

import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;

import org.jetbrains.annotations.Nullable;

public interface IGrid {
    @Nullable
    <T> T getService(Class<T> serviceClass);

    IStorageService getStorageService();

    IEnergyService getEnergyService();
}
