// Stand-in for Minecraft: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private static final Tag EMPTY = new Tag() {
        @Override
        public byte getId() {
            return TAG_END;
        }

        @Override
        public Tag copy() {
            return this;
        }

        @Override
        public String toString() {
            return "END";
        }
    };

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EMPTY;
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        // Always builds a ListTag, unlike Minecraft's NbtOps, which turns a list of all bytes, all
        // ints or all longs into the matching array tag.
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Only ListTag and IntArrayTag stream here, unlike Minecraft's NbtOps, which also streams
        // byte and long arrays.
        if (input instanceof ListTag list) {
            return DataResult.success(list.stream());
        }
        if (input instanceof IntArrayTag array) {
            return DataResult.success(java.util.Arrays.stream(array.getAsIntArray()).mapToObj(IntTag::valueOf));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag emptyMap() {
        return new CompoundTag();
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<String, Tag> entries = new LinkedHashMap<>();
        for (String key : compound.getAllKeys()) {
            entries.put(key, compound.get(key));
        }
        return DataResult.success(entries);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            return (U) input;
        }
        return switch (input) {
            case ByteTag t -> outOps.createByte(t.getAsByte());
            case ShortTag t -> outOps.createShort(t.getAsShort());
            case IntTag t -> outOps.createInt(t.getAsInt());
            case LongTag t -> outOps.createLong(t.getAsLong());
            case FloatTag t -> outOps.createFloat(t.getAsFloat());
            case DoubleTag t -> outOps.createDouble(t.getAsDouble());
            case StringTag t -> outOps.createString(t.getAsString());
            case ListTag t -> outOps.createList(t.stream().map(e -> convertTo(outOps, e)));
            case IntArrayTag t -> outOps.createList(java.util.Arrays.stream(t.getAsIntArray()).mapToObj(outOps::createInt));
            case CompoundTag t -> {
                Map<String, U> entries = new LinkedHashMap<>();
                for (String key : t.getAllKeys()) {
                    entries.put(key, convertTo(outOps, t.get(key)));
                }
                yield outOps.createMap(entries);
            }
            default -> outOps.empty();
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
