/*
 * Describes one crafting-pattern input that accepts a single item stack or a single fluid stack,
 * with a multiplier of one and no remainder. Each constructor copies the given stack for later
 * matching and wraps it as one GenericStack, so getPossibleInputs offers only that key and amount,
 * while isValid checks a candidate key against the copied stack.
 */
package com.selrevia.ae2craftingmodules.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public final class SpatialPatternInput implements IPatternDetails.IInput {
    private final GenericStack[] possibleInputs;
    @Nullable
    private final ItemStack itemStack;
    @Nullable
    private final FluidStack fluidStack;

    public SpatialPatternInput(ItemStack stack) {
        itemStack = stack.copy();
        fluidStack = null;
        possibleInputs = new GenericStack[] { new GenericStack(AEItemKey.of(stack), stack.getCount()) };
    }

    public SpatialPatternInput(FluidStack stack) {
        itemStack = null;
        fluidStack = stack.copy();
        possibleInputs = new GenericStack[] { new GenericStack(AEFluidKey.of(stack), stack.getAmount()) };
    }

    @Override
    public GenericStack[] getPossibleInputs() {
        return possibleInputs;
    }

    @Override
    public long getMultiplier() {
        return 1;
    }

    @Override
    public boolean isValid(AEKey input, Level level) {
        // The constructor sets exactly one of the two stacks, so an item input rejects every fluid
        // key and a fluid input rejects every item key.
        if (itemStack != null) {
            return input instanceof AEItemKey itemKey && itemKey.matches(itemStack);
        }
        return fluidStack != null
                && input instanceof AEFluidKey fluidKey
                && fluidKey.matches(fluidStack);
    }

    /**
     * Returning null means that nothing is left behind after this input is consumed.
     */
    @Nullable
    @Override
    public AEKey getRemainingKey(AEKey template) {
        return null;
    }
}
