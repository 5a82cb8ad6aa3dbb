// Stand-in for NeoForge: a menu slot over an item handler that hands out copies and writes changes back.
package net.neoforged.neoforge.items;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class ItemHandlerCopySlot extends Slot {
    private final IItemHandlerModifiable itemHandler;
    private final int slot;

    public ItemHandlerCopySlot(IItemHandlerModifiable itemHandler, int slot, int x, int y) {
        // No vanilla container backs this slot; every read and write goes through the handler.
        super(null, slot, x, y);
        this.itemHandler = itemHandler;
        this.slot = slot;
    }

    @Override
    public ItemStack getItem() {
        return itemHandler.getStackInSlot(slot);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && itemHandler.isItemValid(slot, stack);
    }

    @Override
    public void set(ItemStack stack) {
        itemHandler.setStackInSlot(slot, stack);
        setChanged();
    }

    @Override
    public ItemStack remove(int amount) {
        ItemStack remaining = getItem().copy();
        ItemStack removed = remaining.split(amount);
        set(remaining);
        return removed;
    }

    @Override
    public int getMaxStackSize() {
        return itemHandler.getSlotLimit(slot);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    @Override
    public void setChanged() {
    }
}
