/*
 * Item handler whose slot acceptance is decided by a slot-and-stack predicate, with a callback
 * that runs on every content change.
 */
package com.selrevia.ae2craftingmodules.qrd.inventory;

import java.util.function.BiPredicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class RestrictedItemStackHandler extends ItemStackHandler {
    private final BiPredicate<Integer, ItemStack> validator;
    private final Runnable onChanged;

    public RestrictedItemStackHandler(int slots, BiPredicate<Integer, ItemStack> validator, Runnable onChanged) {
        super(slots);
        this.validator = validator;
        this.onChanged = onChanged;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return this.validator.test(slot, stack);
    }

    @Override
    protected void onContentsChanged(int slot) {
        // Runs for each slot change, so the owner is notified once per changed slot.
        this.onChanged.run();
    }
}
