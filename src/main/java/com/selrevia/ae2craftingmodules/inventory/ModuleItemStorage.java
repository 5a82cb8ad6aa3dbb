/*
 * Extends the NeoForge ItemStackHandler with a validator, a per-slot count limit and a change
 * callback that receives the slot index. It adds batch operations on top of the handler's own
 * insert and extract. canInsertStacks and canExtractStacks replay a list of stacks against a
 * copied list of slot contents. insertStack, extractMatching and extractStacks change the slots
 * directly through setStack, which fires onContentsChanged. The room a stack has in one slot is
 * the smaller of slotLimit and the item's own max stack size.
 */
package com.selrevia.ae2craftingmodules.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ModuleItemStorage extends ItemStackHandler {
    private final IntConsumer changed;
    private final Predicate<ItemStack> validator;
    private final int slotLimit;

    public ModuleItemStorage(int size, Runnable changed) {
        // This form accepts any item, with a limit of 99 per slot. The item's own max stack size
        // still applies through getStackLimit.
        this(size, changed, stack -> true, 99);
    }

    public ModuleItemStorage(int size, Runnable changed, Predicate<ItemStack> validator, int slotLimit) {
        this(size, ignored -> changed.run(), validator, slotLimit);
    }

    public ModuleItemStorage(int size, IntConsumer changed, Predicate<ItemStack> validator, int slotLimit) {
        super(size);
        this.changed = changed;
        this.validator = validator;
        this.slotLimit = slotLimit;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Empty stacks are never valid, so the validator only ever sees non-empty stacks.
        return !stack.isEmpty() && validator.test(stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return slotLimit;
    }

    @Override
    protected int getStackLimit(int slot, ItemStack stack) {
        // For example, a slotLimit of 99 with an item that stacks to 16 gives 16.
        return Math.min(slotLimit, stack.getMaxStackSize());
    }

    @Override
    protected void onContentsChanged(int index) {
        // Routes the ItemStackHandler change hook to the caller's callback, passing the slot
        // index.
        changed.accept(index);
    }

    public ItemStack getStack(int slot) {
        // Returns the stored stack itself, not a copy. A caller that changes it must store it
        // again through setStack so that listeners are told.
        return getStackInSlot(slot);
    }

    public void setStack(int slot, ItemStack stack) {
        setStackInSlot(slot, stack);
    }

    public List<ItemStack> copyStacks() {
        List<ItemStack> result = new ArrayList<>(getSlots());
        for (int i = 0; i < getSlots(); i++) {
            result.add(getStack(i).copy());
        }
        return result;
    }

    public List<ItemStack> nonEmptyStacks() {
        List<ItemStack> result = new ArrayList<>();
        for (int i = 0; i < getSlots(); i++) {
            ItemStack stack = getStack(i);
            if (!stack.isEmpty()) {
                result.add(stack.copy());
            }
        }
        return result;
    }

    public boolean isEmpty() {
        for (int i = 0; i < getSlots(); i++) {
            if (!getStack(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void clear() {
        for (int i = 0; i < getSlots(); i++) {
            setStack(i, ItemStack.EMPTY);
        }
    }

    /**
     * Makes a single pass in slot order, filling empty slots and slots with the same item, and
     * does not consult the validator. With slotLimit 99 and an item that stacks to 64, inserting
     * 100 items puts 64 into the first free slot and 36 into the next. When it returns false,
     * whatever fit stays inserted.
     */
    public boolean insertStack(ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (int i = 0; i < getSlots() && !remaining.isEmpty(); i++) {
            ItemStack current = getStack(i);
            if (current.isEmpty()) {
                int inserted = Math.min(remaining.getCount(), Math.min(slotLimit, remaining.getMaxStackSize()));
                setStack(i, remaining.copyWithCount(inserted));
                remaining.shrink(inserted);
            } else if (ItemStack.isSameItemSameComponents(current, remaining)) {
                int inserted = Math.min(remaining.getCount(),
                        Math.min(slotLimit, remaining.getMaxStackSize()) - current.getCount());
                if (inserted > 0) {
                    // current is the stored stack, so growing it changes the slot directly, and
                    // setStack then reports the change.
                    current.grow(inserted);
                    setStack(i, current);
                    remaining.shrink(inserted);
                }
            }
        }
        return remaining.isEmpty();
    }

    public boolean canInsertStacks(List<ItemStack> stacks) {
        // Works on copies, so the real slots stay untouched. Stacks are applied in order, and each
        // stack only gets the room the earlier ones left.
        List<ItemStack> simulated = copyStacks();
        for (ItemStack stack : stacks) {
            if (!simulateInsert(simulated, stack)) {
                return false;
            }
        }
        return true;
    }

    private boolean simulateInsert(List<ItemStack> simulated, ItemStack stack) {
        // Unlike insertStack, the simulation refuses empty stacks and stacks that the validator
        // rejects.
        if (stack.isEmpty() || !validator.test(stack)) {
            return false;
        }

        ItemStack remaining = stack.copy();
        for (int i = 0; i < simulated.size() && !remaining.isEmpty(); i++) {
            ItemStack current = simulated.get(i);
            if (current.isEmpty()) {
                int inserted = Math.min(remaining.getCount(), Math.min(slotLimit, remaining.getMaxStackSize()));
                simulated.set(i, remaining.copyWithCount(inserted));
                remaining.shrink(inserted);
            } else if (ItemStack.isSameItemSameComponents(current, remaining)) {
                int inserted = Math.min(remaining.getCount(),
                        Math.min(slotLimit, remaining.getMaxStackSize()) - current.getCount());
                if (inserted > 0) {
                    ItemStack grown = current.copy();
                    grown.grow(inserted);
                    simulated.set(i, grown);
                    remaining.shrink(inserted);
                }
            }
        }

        return remaining.isEmpty();
    }

    public boolean canExtractStacks(List<ItemStack> stacks) {
        List<ItemStack> simulated = copyStacks();
        for (ItemStack stack : stacks) {
            if (!simulateExtract(simulated, stack)) {
                return false;
            }
        }
        return true;
    }

    public boolean extractStacks(List<ItemStack> stacks) {
        // The full check runs first, so a shortfall returns false before anything is taken.
        if (!canExtractStacks(stacks)) {
            return false;
        }

        for (ItemStack stack : stacks) {
            ItemStack extracted = extractMatching(stack, stack.getCount());
            // Returns false if the real extraction comes up short of the simulation. Stacks
            // already taken earlier in the list are not put back.
            if (extracted.getCount() != stack.getCount()) {
                return false;
            }
        }
        return true;
    }

    private boolean simulateExtract(List<ItemStack> simulated, ItemStack stack) {
        if (stack.isEmpty()) {
            // An empty request needs nothing, so it always succeeds.
            return true;
        }

        int remaining = stack.getCount();
        for (int i = 0; i < simulated.size() && remaining > 0; i++) {
            ItemStack current = simulated.get(i);
            if (ItemStack.isSameItemSameComponents(current, stack)) {
                int taken = Math.min(remaining, current.getCount());
                ItemStack reduced = current.copy();
                reduced.shrink(taken);
                simulated.set(i, reduced);
                remaining -= taken;
            }
        }
        return remaining <= 0;
    }

    public int countMatching(ItemStack template) {
        if (template.isEmpty()) {
            return 0;
        }

        int total = 0;
        for (int i = 0; i < getSlots(); i++) {
            ItemStack current = getStack(i);
            if (ItemStack.isSameItemSameComponents(current, template)) {
                total += current.getCount();
            }
        }
        return total;
    }

    public ItemStack extractMatching(ItemStack template, int amount) {
        if (template.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }

        int remaining = amount;
        ItemStack result = ItemStack.EMPTY;
        for (int i = 0; i < getSlots() && remaining > 0; i++) {
            ItemStack current = getStack(i);
            if (ItemStack.isSameItemSameComponents(current, template)) {
                // Takes from slots in order until the amount is met. Asking for 10 from slots
                // holding 4 and 8 takes 4 and then 6, leaving 2.
                int taken = Math.min(remaining, current.getCount());
                current.shrink(taken);
                setStack(i, current);
                if (result.isEmpty()) {
                    // The result is built from the template, so it carries the template's item and
                    // components with the count that was taken.
                    result = template.copyWithCount(taken);
                } else {
                    result.grow(taken);
                }
                remaining -= taken;
            }
        }
        // The result may hold fewer items than asked for, or be EMPTY when no slot matches.
        return result;
    }

    public NonNullList<ItemStack> copyToNonNullList() {
        // Holds the same contents as copyStacks, with one copy per slot including empty slots, but
        // as a NonNullList.
        NonNullList<ItemStack> result = NonNullList.create();
        for (int i = 0; i < getSlots(); i++) {
            result.add(getStack(i).copy());
        }
        return result;
    }
}
