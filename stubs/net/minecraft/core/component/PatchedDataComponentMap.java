// Stand-in for Minecraft: the mutable set of data components a stack carries.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * There are no default components behind this map: get and has see only what was set or patched
 * in, and asPatch returns every entry. Minecraft falls back to the item's defaults and patches
 * only the differences.
 */
public final class PatchedDataComponentMap {
    private final Map<DataComponentType<?>, Object> values;

    public PatchedDataComponentMap() {
        this.values = new LinkedHashMap<>();
    }

    private PatchedDataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        return value == null ? (T) values.remove(type) : (T) values.put(type, value);
    }

    public void applyPatch(DataComponentPatch patch) {
        values.putAll(patch.map());
    }

    public DataComponentPatch asPatch() {
        return values.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(values);
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(values);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PatchedDataComponentMap map && values.equals(map.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return asPatch().toString();
    }
}
