/*
 * One stored resource on a drive: an item registry id, an optional item tag and a unit count. It
 * converts to and from the compound form used by DriveData and rebuilds item stacks from the
 * registry.
 */
package com.selrevia.ae2craftingmodules.qrd.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record DriveResourceRecord(ResourceLocation itemId, CompoundTag itemTag, long units) {
    public static DriveResourceRecord fromTag(CompoundTag tag) {
        ResourceLocation itemId = ResourceLocation.parse(tag.getString("item"));
        CompoundTag itemTag = tag.contains("tag", Tag.TAG_COMPOUND)
                ? tag.getCompound("tag").copy()
                : new CompoundTag();
        return new DriveResourceRecord(itemId, itemTag, tag.getLong("units"));
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("item", itemId.toString());
        // An empty tag is not written, and fromTag restores an empty tag when the key is absent,
        // so a save followed by a load gives back an equal record.
        if (!itemTag.isEmpty()) {
            tag.put("tag", itemTag.copy());
        }
        tag.putLong("units", units);
        return tag;
    }

    public ItemStack stack(int count) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        // An id that resolves to air yields an empty stack, and displayKey then falls back to the
        // raw id.
        if (item == Items.AIR) {
            return ItemStack.EMPTY;
        }

        return new ItemStack(item, count);
    }

    public boolean matches(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!itemId.equals(id)) {
            return false;
        }

        // A stack matches only untagged records with the same id. The stack's own data is not
        // compared.
        return itemTag.isEmpty();
    }

    public boolean sameResource(DriveResourceRecord other) {
        return itemId.equals(other.itemId()) && itemTag.equals(other.itemTag());
    }

    public DriveResourceRecord add(long amount) {
        // Copies the tag so the old and new records do not share one mutable compound.
        return new DriveResourceRecord(itemId, itemTag.copy(), units + amount);
    }

    public String displayKey() {
        ItemStack stack = stack(1);
        return stack.isEmpty() ? itemId.toString() : stack.getHoverName().getString();
    }
}
