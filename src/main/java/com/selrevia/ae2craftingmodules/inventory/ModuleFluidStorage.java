/*
 * Keeps a fixed number of fluid tanks that share one capacity and one validator, and implements
 * the NeoForge fluid handler over them. fill first tops up tanks that already hold the same fluid
 * and components, then uses empty tanks. Draining by stack collects from every matching tank,
 * while draining by amount takes only from the first non-empty tank. Every runtime change goes
 * through fillTank, drainTank or setStack, which replace the list entry with a new stack and pass
 * the tank index to the changed callback. canInsertFluids tests a batch on a throwaway copy.
 */
package com.selrevia.ae2craftingmodules.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

public class ModuleFluidStorage implements IFluidHandler {
    /**
     * Amount in millibuckets, the usual NeoForge fluid unit, so the default is 1,024 buckets per
     * tank.
     */
    public static final int DEFAULT_TANK_CAPACITY = 1_024_000;

    /**
     * Holds one entry per tank and is never null; empty tanks hold FluidStack.EMPTY. Entries are
     * replaced rather than mutated in place.
     */
    private final List<FluidStack> fluids;
    private final IntConsumer changed;
    private final Predicate<FluidStack> validator;
    private final int tankCapacity;

    public ModuleFluidStorage(int tanks, Runnable changed) {
        // This form accepts any fluid, uses the default capacity and ignores which tank changed.
        this(tanks, ignored -> changed.run(), stack -> true, DEFAULT_TANK_CAPACITY);
    }

    public ModuleFluidStorage(int tanks, IntConsumer changed, Predicate<FluidStack> validator, int tankCapacity) {
        this.fluids = new ArrayList<>(tanks);
        for (int i = 0; i < tanks; i++) {
            this.fluids.add(FluidStack.EMPTY);
        }
        this.changed = changed;
        this.validator = validator;
        this.tankCapacity = tankCapacity;
    }

    @Override
    public int getTanks() {
        return fluids.size();
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        if (!isValidTank(tank)) {
            return FluidStack.EMPTY;
        }
        // Returns a copy, so a caller cannot change the tank through the returned stack.
        return fluids.get(tank).copy();
    }

    @Override
    public int getTankCapacity(int tank) {
        // Every index gets the same capacity, including an index outside the tank range.
        return tankCapacity;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return isValidTank(tank) && !stack.isEmpty() && validator.test(stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // A rejected fluid fills nothing, and no tank is looked at.
        if (resource.isEmpty() || !validator.test(resource)) {
            return 0;
        }

        int remaining = resource.getAmount();
        // The first pass merges into tanks that already hold this fluid. With capacity 1000, tank
        // 0 holding 900 water and tank 1 empty, a fill of 300 water puts 100 into tank 0 here and
        // 200 into tank 1 in the second pass.
        for (int tank = 0; tank < getTanks() && remaining > 0; tank++) {
            FluidStack current = fluids.get(tank);
            if (!current.isEmpty() && FluidStack.isSameFluidSameComponents(current, resource)) {
                int filled = fillTank(tank, resource.copyWithAmount(remaining), action);
                remaining -= filled;
            }
        }

        // Empty tanks are used only after matching tanks are full, so a fluid spreads to a new
        // tank only when its own tanks are out of room.
        for (int tank = 0; tank < getTanks() && remaining > 0; tank++) {
            if (fluids.get(tank).isEmpty()) {
                int filled = fillTank(tank, resource.copyWithAmount(remaining), action);
                remaining -= filled;
            }
        }

        // SIMULATE gives the same total as EXECUTE, because each tank is visited at most once per
        // pass and the first pass leaves empty tanks untouched.
        return resource.getAmount() - remaining;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) {
            return FluidStack.EMPTY;
        }

        int remaining = resource.getAmount();
        FluidStack drained = FluidStack.EMPTY;
        for (int tank = 0; tank < getTanks() && remaining > 0; tank++) {
            FluidStack current = fluids.get(tank);
            // An empty tank never matches a non-empty resource, so empty tanks are skipped.
            if (!FluidStack.isSameFluidSameComponents(current, resource)) {
                continue;
            }

            FluidStack tankDrain = drainTank(tank, remaining, action);
            if (tankDrain.isEmpty()) {
                continue;
            }

            // The first partial drain becomes the result, and later drains only grow its amount,
            // so the result keeps the fluid and components of the tank.
            if (drained.isEmpty()) {
                drained = tankDrain;
            } else {
                drained.grow(tankDrain.getAmount());
            }
            remaining -= tankDrain.getAmount();
        }

        return drained;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (maxDrain <= 0) {
            return FluidStack.EMPTY;
        }

        for (int tank = 0; tank < getTanks(); tank++) {
            FluidStack current = fluids.get(tank);
            if (!current.isEmpty()) {
                // Only the first non-empty tank is drained, even if later tanks hold the same
                // fluid. Asking for 500 when that tank holds 200 returns 200.
                return drainTank(tank, maxDrain, action);
            }
        }

        return FluidStack.EMPTY;
    }

    public FluidStack getStack(int tank) {
        return getFluidInTank(tank);
    }

    public void setStack(int tank, FluidStack stack) {
        if (!isValidTank(tank)) {
            return;
        }

        // This bypasses fill: the stack is checked against the validator and cut down to capacity,
        // and a rejected fluid clears the tank.
        FluidStack stored = sanitize(stack);
        fluids.set(tank, stored);
        changed.accept(tank);
    }

    public void clear() {
        for (int tank = 0; tank < getTanks(); tank++) {
            // Each tank fires the changed callback once.
            setStack(tank, FluidStack.EMPTY);
        }
    }

    public List<FluidStack> copyStacks() {
        List<FluidStack> result = new ArrayList<>(getTanks());
        for (int tank = 0; tank < getTanks(); tank++) {
            result.add(getStack(tank));
        }
        return result;
    }

    public List<FluidStack> nonEmptyStacks() {
        List<FluidStack> result = new ArrayList<>();
        for (int tank = 0; tank < getTanks(); tank++) {
            FluidStack stack = getStack(tank);
            if (!stack.isEmpty()) {
                result.add(stack);
            }
        }
        return result;
    }

    public boolean canInsertFluids(List<FluidStack> stacks) {
        // All stacks must fit in full. They are applied in order on a private copy, so earlier
        // stacks use up room that later ones need. Any empty stack in the list makes the result
        // false.
        ModuleFluidStorage simulated = copyForSimulation();
        for (FluidStack stack : stacks) {
            if (!stack.isEmpty() && simulated.fill(stack, FluidAction.SIMULATE) == stack.getAmount()) {
                simulated.fill(stack, FluidAction.EXECUTE);
            } else {
                return false;
            }
        }
        return true;
    }

    public boolean insertFluid(FluidStack stack) {
        // fill has already run for real when this returns false, so a partial fill stays in the
        // tanks.
        return !stack.isEmpty() && fill(stack, FluidAction.EXECUTE) == stack.getAmount();
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ListTag tankTags = new ListTag();
        for (int tank = 0; tank < getTanks(); tank++) {
            FluidStack stack = fluids.get(tank);
            if (stack.isEmpty()) {
                continue;
            }

            CompoundTag tankTag = new CompoundTag();
            tankTag.putInt("slot", tank);
            // A tank is saved only if its saved form is a non-empty compound. Any other tank comes
            // back empty on load.
            Tag saved = stack.saveOptional(registries);
            if (saved instanceof CompoundTag savedStack && !savedStack.isEmpty()) {
                tankTag.put("fluid", savedStack);
                tankTags.add(tankTag);
            }
        }
        tag.put("tanks", tankTags);
        return tag;
    }

    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        for (int tank = 0; tank < getTanks(); tank++) {
            // Every tank is cleared first, so tanks missing from the tag end up empty. Unlike
            // setStack, loading never calls the changed callback.
            fluids.set(tank, FluidStack.EMPTY);
        }

        ListTag tankTags = tag.getList("tanks", Tag.TAG_COMPOUND);
        for (int i = 0; i < tankTags.size(); i++) {
            CompoundTag tankTag = tankTags.getCompound(i);
            int tank = tankTag.getInt("slot");
            // Slot indices outside this storage's tank count are skipped, for example data saved
            // from a storage with more tanks.
            if (!isValidTank(tank)) {
                continue;
            }

            FluidStack stack = FluidStack.parseOptional(registries, tankTag.getCompound("fluid"));
            // Loaded stacks pass the same validator and capacity limit as setStack.
            fluids.set(tank, sanitize(stack));
        }
    }

    private ModuleFluidStorage copyForSimulation() {
        // The copy gets a callback that does nothing, so simulation never notifies listeners, and
        // it gets its own copy of each stack, so filling it leaves this storage unchanged.
        ModuleFluidStorage copy = new ModuleFluidStorage(getTanks(), ignored -> {
        }, validator, tankCapacity);
        for (int tank = 0; tank < getTanks(); tank++) {
            copy.fluids.set(tank, fluids.get(tank).copy());
        }
        return copy;
    }

    private int fillTank(int tank, FluidStack resource, FluidAction action) {
        FluidStack current = fluids.get(tank);
        // A tank that holds a different fluid refuses the resource.
        if (!current.isEmpty() && !FluidStack.isSameFluidSameComponents(current, resource)) {
            return 0;
        }

        // The free space is the capacity minus the stored amount. A tank that is full, or holds
        // more than the capacity, yields zero or less and so accepts nothing.
        int filled = Math.min(resource.getAmount(), tankCapacity - current.getAmount());
        if (filled <= 0) {
            return 0;
        }

        if (action.execute()) {
            if (current.isEmpty()) {
                fluids.set(tank, resource.copyWithAmount(filled));
            } else {
                // A copy is grown and stored, which keeps the rule that stored stacks are replaced
                // rather than mutated.
                current = current.copy();
                current.grow(filled);
                fluids.set(tank, current);
            }
            changed.accept(tank);
        }
        return filled;
    }

    private FluidStack drainTank(int tank, int amount, FluidAction action) {
        FluidStack current = fluids.get(tank);
        if (current.isEmpty() || amount <= 0) {
            return FluidStack.EMPTY;
        }

        int drainedAmount = Math.min(amount, current.getAmount());
        FluidStack drained = current.copyWithAmount(drainedAmount);
        if (action.execute()) {
            current = current.copy();
            current.shrink(drainedAmount);
            // Once the amount reaches zero, the shared EMPTY constant is stored in the tank.
            fluids.set(tank, current.isEmpty() ? FluidStack.EMPTY : current);
            changed.accept(tank);
        }
        return drained;
    }

    private FluidStack sanitize(@Nullable FluidStack stack) {
        // A null, empty or rejected stack becomes EMPTY. With the default capacity, a stack of
        // 2,000,000 is stored as 1,024,000.
        if (stack == null || stack.isEmpty() || !validator.test(stack)) {
            return FluidStack.EMPTY;
        }
        return stack.copyWithAmount(Math.min(stack.getAmount(), tankCapacity));
    }

    private boolean isValidTank(int tank) {
        return tank >= 0 && tank < fluids.size();
    }
}
