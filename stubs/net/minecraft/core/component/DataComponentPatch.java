// Stand-in for Minecraft: the data components set on a stack, with codecs that write each by its type's id.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only components that are set. Minecraft's patch can also record a component removed from
 * the item's defaults, and its codec writes such an entry as the type id with a leading "!".
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> entry : patch.sortedEntries()) {
                DataComponentType<?> type = entry.getKey();
                if (type.codec() == null) {
                    continue; // transient components are not saved
                }
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) {
                    return DataResult.error(() -> "Unregistered component type " + type);
                }
                DataResult<T> value = encodeValue(ops, type, entry.getValue());
                if (value.isError()) {
                    return DataResult.error(() -> id + ": " + value.error().orElseThrow().message());
                }
                out.put(id.toString(), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            DataComponents.init();
            return ops.getMap(input).flatMap(entries -> {
                Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();
                for (Map.Entry<String, T> entry : entries.entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null || type.codec() == null) {
                        return DataResult.error(() -> "Unknown component type " + entry.getKey());
                    }
                    DataResult<?> value = type.codec().parse(ops, entry.getValue());
                    if (value.isError()) {
                        return DataResult.error(() -> entry.getKey() + ": " + value.error().orElseThrow().message());
                    }
                    map.put(type, value.getOrThrow());
                }
                return DataResult.success(new DataComponentPatch(map));
            });
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DataComponentPatch decode(RegistryFriendlyByteBuf buffer) {
            DataComponents.init();
            int size = buffer.readVarInt();
            Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) {
                ResourceLocation id = buffer.readResourceLocation();
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                if (type == null || type.streamCodec() == null) {
                    throw new IllegalStateException("Unknown network component type " + id);
                }
                map.put(type, type.streamCodec().decode(buffer));
            }
            return new DataComponentPatch(map);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, DataComponentPatch patch) {
            List<Map.Entry<DataComponentType<?>, Object>> synced = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Object> entry : patch.sortedEntries()) {
                if (entry.getKey().streamCodec() != null) {
                    synced.add(entry);
                }
            }
            buffer.writeVarInt(synced.size());
            for (Map.Entry<DataComponentType<?>, Object> entry : synced) {
                buffer.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()));
                encodeValue(buffer, entry.getKey(), entry.getValue());
            }
        }
    };

    private final Map<DataComponentType<?>, Object> map;

    DataComponentPatch(Map<DataComponentType<?>, Object> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    Map<DataComponentType<?>, Object> map() {
        return map;
    }

    private List<Map.Entry<DataComponentType<?>, Object>> sortedEntries() {
        List<Map.Entry<DataComponentType<?>, Object>> entries = new ArrayList<>(map.entrySet());
        entries.sort(Comparator.comparing(entry -> String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()))));
        return entries;
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    @SuppressWarnings("unchecked")
    private static <V> void encodeValue(RegistryFriendlyByteBuf buffer, DataComponentType<V> type, Object value) {
        type.streamCodec().encode(buffer, (V) value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && map.equals(patch.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return sortedEntries().stream()
                .map(entry -> entry.getKey() + "=>" + entry.getValue())
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
