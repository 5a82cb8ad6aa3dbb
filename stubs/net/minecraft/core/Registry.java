// Stand-in for Minecraft: a registry of values by id, with stable numeric ids in registration order.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Only ids, numeric ids and a default entry are kept here. Minecraft's registries also hold tags
 * and holders, which this stub lacks.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    // For registries with a default entry (items, blocks, fluids): the id an unknown lookup falls back to.
    @Nullable
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * Registration works at any time here. Minecraft's registries are frozen after startup and
     * then refuse new entries.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        if (byLocation.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.location());
        }
        byLocation.put(id, value);
        keys.put(value, id);
        ids.put(value, byId.size());
        byId.add(value);
        return value;
    }

    @Nullable
    public ResourceLocation getKey(T value) {
        ResourceLocation id = keys.get(value);
        return id == null ? defaultKey : id;
    }

    @Nullable
    public T get(@Nullable ResourceLocation id) {
        T value = id == null ? null : byLocation.get(id);
        return value != null ? value : defaultValue();
    }

    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : byLocation.get(id));
    }

    public int getId(@Nullable T value) {
        Integer id = value == null ? null : ids.get(value);
        if (id == null) {
            T fallback = defaultValue();
            return fallback == null || fallback == value ? -1 : ids.getOrDefault(fallback, -1);
        }
        return id;
    }

    @Nullable
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : defaultValue();
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(byId).iterator();
    }

    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.flatXmap(
                id -> {
                    T value = byLocation.get(id);
                    return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id);
                },
                value -> {
                    ResourceLocation id = keys.get(value);
                    return id != null ? DataResult.success(id) : DataResult.error(() -> "Unknown registry element in " + key.location() + ": " + value);
                });
    }

    @Nullable
    private T defaultValue() {
        return defaultKey == null ? null : byLocation.get(defaultKey);
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
