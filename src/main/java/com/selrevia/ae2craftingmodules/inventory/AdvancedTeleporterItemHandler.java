/*
 * Exposes the entries of a teleporter data component on an ItemStack as one-item slots, so that
 * menus and automation can read and write them through an item handler. Every read goes through
 * data(), which fetches the component or an empty default. Every write replaces the whole
 * component through setData, using an updated value from withEntryStack. Slot numbers are shifted
 * by the firstEntry supplier, which lets a caller page a window of slots over the entries. The
 * handler keeps no other state.
 */
package com.selrevia.ae2craftingmodules.inventory;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.item.AdvancedTeleporterData;
import com.selrevia.ae2craftingmodules.item.QuantumEntanglementTeleporterItem;

import java.util.function.IntSupplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class AdvancedTeleporterItemHandler implements IItemHandlerModifiable {
    private final ItemStack parent;
    /**
     * Read on every access, so changing the supplied offset moves the window without rebuilding
     * the handler.
     */
    private final IntSupplier firstEntry;
    private final int slots;

    public AdvancedTeleporterItemHandler(ItemStack parent) {
        // The default window starts at entry zero and spans AdvancedTeleporterData.MAX_ENTRIES
        // slots.
        this(parent, () -> 0, AdvancedTeleporterData.MAX_ENTRIES);
    }

    public AdvancedTeleporterItemHandler(ItemStack parent, IntSupplier firstEntry, int slots) {
        this.parent = parent;
        this.firstEntry = firstEntry;
        this.slots = slots;
    }

    @Override
    public int getSlots() {
        return slots;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        validateSlot(slot);
        // Returns a copy, so a caller that changes the result does not change the stored entry.
        return data().entryOrEmpty(entryIndex(slot)).singularity().copy();
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        validateSlot(slot);
        if (!isItemValid(slot, stack)) {
            throw new RuntimeException("Invalid advanced teleporter entry stack " + stack + " for slot " + slot);
        }

        // Storing the component again is what saves the change. The entry index is the slot plus
        // the current offset, so offset 8 with slot 2 writes entry 10.
        setData(data().withEntryStack(entryIndex(slot), stack));
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        validateSlot(slot);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        if (!isItemValid(slot, stack)) {
            return stack;
        }

        ItemStack existing = getStackInSlot(slot);
        // Each slot holds at most one item, so an occupied slot refuses the whole stack.
        if (!existing.isEmpty()) {
            return stack;
        }

        if (!simulate) {
            setStackInSlot(slot, stack.copyWithCount(1));
        }

        // Only one item is taken. Inserting a stack of 5 returns 4, and the same count comes back
        // in simulate mode.
        ItemStack remaining = stack.copy();
        remaining.shrink(1);
        return remaining;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        validateSlot(slot);
        if (amount <= 0) {
            return ItemStack.EMPTY;
        }

        ItemStack existing = getStackInSlot(slot);
        if (existing.isEmpty()) {
            return ItemStack.EMPTY;
        }

        if (!simulate) {
            // Clearing the slot removes its single stored item, whatever amount was requested.
            setStackInSlot(slot, ItemStack.EMPTY);
        }

        return existing.copyWithCount(1);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Empty stacks are accepted so that setStackInSlot can clear an entry.
        return stack.isEmpty() || QuantumEntanglementTeleporterItem.isValidEntangledSingularity(stack);
    }

    public boolean isDisplaySlotActive(int slot) {
        validateSlot(slot);
        // A slot is active only while its shifted index is below the displayRowCount of the stored
        // data.
        return entryIndex(slot) < data().displayRowCount();
    }

    private int entryIndex(int slot) {
        return firstEntry.getAsInt() + slot;
    }

    private AdvancedTeleporterData data() {
        return parent.getOrDefault(Ae2craftingmodules.ADVANCED_QUANTUM_TELEPORTER_DATA.get(),
                AdvancedTeleporterData.EMPTY);
    }

    private void setData(AdvancedTeleporterData data) {
        parent.set(Ae2craftingmodules.ADVANCED_QUANTUM_TELEPORTER_DATA.get(), data);
    }

    private void validateSlot(int slot) {
        if (slot < 0 || slot >= slots) {
            throw new RuntimeException("Slot " + slot + " not in valid range - [0," + slots + ")");
        }
    }
}
