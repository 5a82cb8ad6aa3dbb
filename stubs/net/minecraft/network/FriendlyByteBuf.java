// Stand-in for Minecraft: a growable byte buffer with reader/writer indices and the game's value encodings.
package net.minecraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    private byte[] data = new byte[64];
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
    }

    private void ensureWritable(int count) {
        if (writerIndex + count > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + count));
        }
    }

    private void checkReadable(int count) {
        if (readerIndex + count > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + count + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }

    public FriendlyByteBuf writeByte(int value) {
        ensureWritable(1);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        checkReadable(1);
        return data[readerIndex++];
    }

    private void writeBytes(byte[] bytes) {
        ensureWritable(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
    }

    private byte[] readBytes(int length) {
        checkReadable(length);
        byte[] bytes = Arrays.copyOfRange(data, readerIndex, readerIndex + length);
        readerIndex += length;
        return bytes;
    }

    public FriendlyByteBuf writeShort(int value) {
        writeByte(value >> 8);
        return writeByte(value);
    }

    public short readShort() {
        return (short) (((readByte() & 0xFF) << 8) | (readByte() & 0xFF));
    }

    public FriendlyByteBuf writeInt(int value) {
        writeShort(value >> 16);
        return writeShort(value);
    }

    public int readInt() {
        return ((readShort() & 0xFFFF) << 16) | (readShort() & 0xFFFF);
    }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >> 32));
        return writeInt((int) value);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int result = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            result |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return result;
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        // Oversized strings throw IllegalArgumentException here, unlike Minecraft, which throws
        // Netty's EncoderException.
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int byteLength = readVarInt();
        if (byteLength > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + byteLength + " > " + maxLength * 3 + ")");
        }
        if (byteLength < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String value = new String(readBytes(byteLength), StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    /**
     * Writes three four-byte ints, unlike Minecraft, which packs the position into one long.
     */
    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeInt(pos.getX());
        writeInt(pos.getY());
        return writeInt(pos.getZ());
    }

    public BlockPos readBlockPos() {
        return new BlockPos(readInt(), readInt(), readInt());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    /** Writes a tag with its type byte (type 0 for null). */
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        if (tag == null || tag.getId() == Tag.TAG_END) {
            return writeByte(Tag.TAG_END);
        }
        writeByte(tag.getId());
        writeTagPayload(tag);
        return this;
    }

    @Nullable
    public CompoundTag readNbt() {
        // No size limit is applied while reading, unlike Minecraft, which caps network NBT with an
        // accounter.
        Tag tag = readAnyTag();
        if (tag == null || tag instanceof CompoundTag) {
            return (CompoundTag) tag;
        }
        throw new IllegalStateException("Expected a compound tag, got " + tag);
    }

    @Nullable
    private Tag readAnyTag() {
        byte type = readByte();
        return type == Tag.TAG_END ? null : readTagPayload(type);
    }

    /**
     * The payload layout is this stub's own and not Minecraft's. Here counts are VarInts, strings
     * go through writeUtf, and a compound gives its entry count first, then each key before its
     * type. Minecraft's NBT uses four-byte lengths and modified UTF-8 with a two-byte length. Its
     * compound entries put the type before the name and end with a zero byte, so bytes from either
     * side cannot be read by the other.
     */
    private void writeTagPayload(Tag tag) {
        switch (tag) {
            case ByteTag t -> writeByte(t.getAsByte());
            case ShortTag t -> writeShort(t.getAsShort());
            case IntTag t -> writeInt(t.getAsInt());
            case LongTag t -> writeLong(t.getAsLong());
            case FloatTag t -> writeInt(Float.floatToIntBits(t.getAsFloat()));
            case DoubleTag t -> writeLong(Double.doubleToLongBits(t.getAsDouble()));
            case StringTag t -> writeUtf(t.getAsString());
            case IntArrayTag t -> {
                writeVarInt(t.size());
                for (int v : t.getAsIntArray()) {
                    writeInt(v);
                }
            }
            case ListTag t -> {
                writeByte(t.getElementType());
                writeVarInt(t.size());
                for (Tag element : t) {
                    writeTagPayload(element);
                }
            }
            case CompoundTag t -> {
                writeVarInt(t.size());
                for (String key : t.getAllKeys()) {
                    Tag value = t.get(key);
                    writeUtf(key);
                    writeByte(value.getId());
                    writeTagPayload(value);
                }
            }
            default -> throw new IllegalArgumentException("Unsupported tag type " + tag.getId());
        }
    }

    private Tag readTagPayload(byte type) {
        return switch (type) {
            case Tag.TAG_BYTE -> ByteTag.valueOf(readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(readShort());
            case Tag.TAG_INT -> IntTag.valueOf(readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(Float.intBitsToFloat(readInt()));
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(Double.longBitsToDouble(readLong()));
            case Tag.TAG_STRING -> StringTag.valueOf(readUtf());
            case Tag.TAG_INT_ARRAY -> {
                int[] values = new int[readVarInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = readInt();
                }
                yield new IntArrayTag(values);
            }
            case Tag.TAG_LIST -> {
                byte elementType = readByte();
                int size = readVarInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readTagPayload(elementType));
                }
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                int size = readVarInt();
                CompoundTag compound = new CompoundTag();
                for (int i = 0; i < size; i++) {
                    String key = readUtf();
                    compound.put(key, readTagPayload(readByte()));
                }
                yield compound;
            }
            default -> throw new IllegalStateException("Unknown tag type " + type);
        };
    }
}
