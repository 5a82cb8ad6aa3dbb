// Stand-in for Minecraft: free-form NBT data carried on a stack; handed out only as copies.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import com.mojang.serialization.Codec;

public final class CustomData {
    /**
     * Reads only compound tags, whereas Minecraft's codec also accepts the compound written as an
     * SNBT string.
     */
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::new, data -> data.tag);
    public static final StreamCodec<FriendlyByteBuf, CustomData> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CustomData decode(FriendlyByteBuf buffer) {
            return new CustomData(buffer.readNbt());
        }

        @Override
        public void encode(FriendlyByteBuf buffer, CustomData value) {
            buffer.writeNbt(value.tag);
        }
    };

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CustomData data && tag.equals(data.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
