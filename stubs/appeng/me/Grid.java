// Stand-in for AE2: a grid of nodes sharing one storage service and one energy service.
package appeng.me;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;
import appeng.me.service.EnergyService;
import appeng.me.service.StorageService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class Grid implements IGrid {
    private final Set<GridNode> nodes = new LinkedHashSet<>();
    private final StorageService storage = new StorageService();
    private final EnergyService energy = new EnergyService();
    private final Map<GridNode, List<IPatternDetails>> patterns = new LinkedHashMap<>();
    private final Set<GridNode> patternUpdates = new HashSet<>();

    void add(GridNode node) {
        node.setGrid(this);
        nodes.add(node);
    }

    void remove(GridNode node) {
        nodes.remove(node);
        patterns.remove(node);
        patternUpdates.remove(node);
    }

    /** Takes over the other grid's nodes, stored keys and power. */
    void merge(Grid other) {
        for (GridNode node : new ArrayList<>(other.nodes)) {
            other.remove(node);
            add(node);
            patternUpdates.add(node);
        }
        storage.absorb(other.storage);
        energy.absorb(other.energy);
    }

    public void requestPatternUpdate(GridNode node) {
        patternUpdates.add(node);
    }

    /** The patterns the grid knows; a provider's list is read again only after it requested an update. */
    public List<IPatternDetails> getCraftingPatterns() {
        List<IPatternDetails> all = new ArrayList<>();
        for (GridNode node : nodes) {
            ICraftingProvider provider = node.getService(ICraftingProvider.class);
            if (provider == null) {
                continue;
            }
            if (patternUpdates.remove(node) || !patterns.containsKey(node)) {
                patterns.put(node, List.copyOf(provider.getAvailablePatterns()));
            }
            all.addAll(patterns.get(node));
        }
        return all;
    }

    @Override
    @Nullable
    public <T> T getService(Class<T> serviceClass) {
        // An unknown service class gives null in this stub, unlike AE2, which throws for a service
        // that is not registered with the grid.
        if (serviceClass == IStorageService.class || serviceClass == StorageService.class) {
            return serviceClass.cast(storage);
        }
        if (serviceClass == IEnergyService.class || serviceClass == EnergyService.class) {
            return serviceClass.cast(energy);
        }
        return null;
    }

    @Override
    public StorageService getStorageService() {
        return storage;
    }

    @Override
    public EnergyService getEnergyService() {
        return energy;
    }
}
