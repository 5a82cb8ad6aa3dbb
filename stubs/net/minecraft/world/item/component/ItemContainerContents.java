// Stand-in for Minecraft: the item stacks stored inside an item (a container component), by slot.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private record Slot(int index, ItemStack item) {
        static final Codec<Slot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("slot").forGetter(Slot::index),
                ItemStack.CODEC.fieldOf("item").forGetter(Slot::item))
                .apply(instance, Slot::new));
    }

    /**
     * No cap applies here, while Minecraft's codec reads at most 256 slots with indices 0 to 255.
     */
    public static final Codec<ItemContainerContents> CODEC = Slot.CODEC.listOf().xmap(
            ItemContainerContents::fromSlots, ItemContainerContents::asSlots);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemContainerContents decode(RegistryFriendlyByteBuf buffer) {
            // Any size is read in this stub, whereas Minecraft's stream codec rejects lists longer
            // than 256.
            int size = buffer.readVarInt();
            List<ItemStack> items = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
            }
            return new ItemContainerContents(items);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ItemContainerContents value) {
            buffer.writeVarInt(value.items.size());
            for (ItemStack stack : value.items) {
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
            }
        }
    };

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** Copies the stacks, dropping trailing empty slots. */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) {
            last--;
        }
        if (last < 0) {
            return EMPTY;
        }
        List<ItemStack> items = new ArrayList<>(last + 1);
        for (int i = 0; i <= last; i++) {
            items.add(stacks.get(i).copy());
        }
        return new ItemContainerContents(items);
    }

    private static ItemContainerContents fromSlots(List<Slot> slots) {
        int size = 0;
        for (Slot slot : slots) {
            size = Math.max(size, slot.index() + 1);
        }
        NonNullList<ItemStack> items = NonNullList.withSize(size, ItemStack.EMPTY);
        for (Slot slot : slots) {
            items.set(slot.index(), slot.item());
        }
        return fromItems(items);
    }

    private List<Slot> asSlots() {
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                slots.add(new Slot(i, items.get(i)));
            }
        }
        return slots;
    }

    public int getSlots() {
        return items.size();
    }

    public ItemStack getStackInSlot(int slot) {
        return items.get(slot).copy();
    }

    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemContainerContents contents) || contents.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), contents.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (ItemStack stack : items) {
            hash = hash * 31 + (stack.isEmpty() ? 0 : stack.getCount() * 31 + stack.getItem().hashCode());
        }
        return hash;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
