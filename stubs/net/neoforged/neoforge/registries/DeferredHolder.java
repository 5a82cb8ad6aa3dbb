// Stand-in for NeoForge: a handle to a registry entry, resolved by registry lookup once registration ran.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (value == null) {
            R found = BuiltInRegistries.byKey(registryKey).get(id);
            if (found == null) {
                throw new NullPointerException("Trying to access unbound value: " + id);
            }
            value = (T) found;
        }
        return value;
    }

    @Override
    public String toString() {
        // NeoForge prints the full registry key here; this stub prints only the location.
        return "DeferredHolder{" + id + "}";
    }
}
