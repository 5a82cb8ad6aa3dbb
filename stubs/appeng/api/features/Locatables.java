// Stand-in for AE2: registries of things found by a key in a level, such as quantum network bridges.
package appeng.api.features;

import appeng.api.networking.security.IActionHost;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class Locatables {
    private static final Type<IActionHost> QUANTUM_NETWORK_BRIDGES = new Type<>();

    public static Type<IActionHost> quantumNetworkBridges() {
        return QUANTUM_NETWORK_BRIDGES;
    }

    public static final class Type<T> {
        private final Map<ResourceKey<Level>, Map<Long, T>> byLevel = new HashMap<>();

        public void register(Level level, long key, T locatable) {
            byLevel.computeIfAbsent(level.dimension(), dimension -> new HashMap<>()).put(key, locatable);
        }

        @Nullable
        public T get(Level level, long key) {
            Map<Long, T> entries = byLevel.get(level.dimension());
            return entries == null ? null : entries.get(key);
        }
    }
}
