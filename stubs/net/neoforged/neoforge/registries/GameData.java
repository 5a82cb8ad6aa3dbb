// Stand-in for NeoForge: posts RegisterEvent for each registry a deferred register uses, blocks then items first.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/**
 * Blocks and items get an event even when never tracked; other tracked keys follow in
 * first-tracked order, each once.
 */
public final class GameData {
    private static final Set<ResourceKey<? extends Registry<?>>> USED_KEYS = new LinkedHashSet<>();

    static void track(ResourceKey<? extends Registry<?>> registryKey) {
        USED_KEYS.add(registryKey);
    }

    public static void postRegisterEvents(IEventBus modBus) {
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>();
        order.add(Registries.BLOCK);
        order.add(Registries.ITEM);
        for (ResourceKey<? extends Registry<?>> key : USED_KEYS) {
            if (!order.contains(key)) {
                order.add(key);
            }
        }
        for (ResourceKey<? extends Registry<?>> key : order) {
            modBus.post(new RegisterEvent(key));
        }
    }
}
