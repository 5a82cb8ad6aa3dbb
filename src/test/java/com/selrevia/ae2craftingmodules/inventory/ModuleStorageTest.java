/*
 * Checks the module item and fluid storages: per-slot inserts under a limit and validator,
 * whole-list insert and extract checks, bulk inserts that keep what fits, and NBT round trips.
 * Change listeners record into lists so the exact order of slot or tank notices can be compared.
 */
package com.selrevia.ae2craftingmodules.inventory;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import org.junit.jupiter.api.Test;

class ModuleStorageTest {
    /**
     * A frequency of 0 leaves the ID component unset; the checks below treat stacks with different
     * IDs as different kinds that do not share a slot.
     */
    static ItemStack sing(long freq, int n) {
        ItemStack s = new ItemStack(AEItems.QUANTUM_ENTANGLED_SINGULARITY, n);
        if (freq != 0) s.set(AEComponents.ENTANGLED_SINGULARITY_ID, freq);
        return s;
    }

    @Test
    void itemInsertHonoursLimitsAndValidator() {
        List<Integer> changed = new ArrayList<>();
        var s = new ModuleItemStorage(2, changed::add, st -> !st.is(Items.WATER_BUCKET), 10);
        assertEquals(5, s.insertItem(0, sing(0, 15), false).getCount());
        assertEquals(10, s.getStack(0).getCount());
        // Only one spatial cell fits, so the item's own stack size caps the slot below the limit
        // of 10.
        assertEquals(1, s.insertItem(1, new ItemStack(AEItems.SPATIAL_CELL2, 2), false).getCount());
        assertEquals(1, s.insertItem(1, new ItemStack(Items.WATER_BUCKET), true).getCount());
        assertFalse(s.isItemValid(1, ItemStack.EMPTY));
        // The simulated insert and the refused water bucket send no notice.
        assertEquals(List.of(0, 1), changed);

        var t = new ModuleItemStorage(2, () -> {}, st -> !st.is(Items.WATER_BUCKET), 10);
        assertTrue(t.canInsertStacks(List.of(sing(0, 12), sing(0, 8))));
        // The 12 take slot 0 and part of slot 1, leaving no slot for the other frequency.
        assertFalse(t.canInsertStacks(List.of(sing(0, 12), sing(5, 1))));
        assertFalse(t.canInsertStacks(List.of(new ItemStack(Items.WATER_BUCKET))));
        assertFalse(t.canInsertStacks(List.of(ItemStack.EMPTY)));
        assertTrue(t.isEmpty());
        assertTrue(t.insertStack(sing(0, 4)));
        // 4 held plus 16 free is short of 20, so this returns false yet keeps the 16 it placed,
        // giving the 20 counted below.
        assertFalse(t.insertStack(sing(0, 20)));
        assertEquals(20, t.countMatching(sing(0, 1)));
    }

    @Test
    void itemExtractIsAllOrNothingAndSurvivesSaveLoad() {
        var s = new ModuleItemStorage(3, () -> {});
        s.setStack(0, sing(0, 10));
        s.setStack(1, sing(7, 3));
        s.setStack(2, sing(0, 5));
        assertEquals(15, s.countMatching(sing(0, 1)));
        // Requests for one kind add up: 8 + 8 = 16 is more than the 15 held.
        assertFalse(s.canExtractStacks(List.of(sing(0, 8), sing(0, 8))));
        // The 4 of frequency 7 exceed the 3 held, so the 12 are not taken either.
        assertFalse(s.extractStacks(List.of(sing(0, 12), sing(7, 4))));
        assertEquals(15, s.countMatching(sing(0, 1)));
        assertEquals(3, s.countMatching(sing(7, 1)));

        var copy = new ModuleItemStorage(3, () -> {});
        copy.deserializeNBT(RegistryAccess.EMPTY, s.serializeNBT(RegistryAccess.EMPTY));
        for (int i = 0; i < 3; i++) assertTrue(ItemStack.matches(s.getStack(i), copy.getStack(i)));

        assertTrue(s.extractStacks(List.of(sing(0, 12), sing(7, 3))));
        assertEquals(List.of(3), s.nonEmptyStacks().stream().map(ItemStack::getCount).toList());
        // Asks for 9; only the 3 left come back.
        assertEquals(3, s.extractMatching(sing(0, 1), 9).getCount());
        assertTrue(s.isEmpty());
    }

    @Test
    void fluidTanksFillDrainValidateAndSaveLoad() {
        List<Integer> changed = new ArrayList<>();
        var f = new ModuleFluidStorage(3, changed::add, st -> !st.is(Fluids.LAVA), 1000);
        f.setStack(1, new FluidStack(Fluids.WATER, 900));
        assertEquals(300, f.fill(new FluidStack(Fluids.WATER, 300), FluidAction.SIMULATE));
        assertEquals(900, f.getFluidInTank(1).getAmount());
        assertEquals(300, f.fill(new FluidStack(Fluids.WATER, 300), FluidAction.EXECUTE));
        // Water first tops up tank 1 by 100, then puts the other 200 into the first empty tank, 0.
        assertEquals(List.of(200, 1000, 0), f.copyStacks().stream().map(FluidStack::getAmount).toList());
        assertEquals(0, f.fill(new FluidStack(Fluids.LAVA, 10), FluidAction.EXECUTE));
        assertFalse(f.isFluidValid(3, new FluidStack(Fluids.WATER, 1)));
        assertEquals(1100, f.drain(new FluidStack(Fluids.WATER, 1100), FluidAction.SIMULATE).getAmount());
        // Draining by amount alone takes only from the first non-empty tank, so 200 comes back,
        // not 500.
        assertEquals(200, f.drain(500, FluidAction.EXECUTE).getAmount());
        assertEquals(700, f.drain(new FluidStack(Fluids.WATER, 700), FluidAction.EXECUTE).getAmount());
        // Room is 700 + 1000 + 1000 = 2700, so this fails yet stores 2700, which with tank 1's 300
        // makes 3000.
        assertFalse(f.insertFluid(new FluidStack(Fluids.WATER, 3000)));
        assertEquals(3000, f.nonEmptyStacks().stream().mapToInt(FluidStack::getAmount).sum());
        f.setStack(0, new FluidStack(Fluids.WATER, 5000));
        f.setStack(2, new FluidStack(Fluids.LAVA, 5));
        assertEquals(1000, f.getStack(0).getAmount());
        assertTrue(f.getStack(2).isEmpty());
        // setStack 1; fill 1, 0; drain 0; drain 1; insertFluid 1, 0, 2; the two setStack calls 0,
        // 2.
        assertEquals(List.of(1, 1, 0, 0, 1, 1, 0, 2, 0, 2), changed);

        var g = new ModuleFluidStorage(3, () -> {});
        g.setStack(0, new FluidStack(Fluids.WATER, 1_000_000));
        // Traced with 1,024,000 per tank: lava takes one tank, water gets 24,000 more in tank 0
        // plus all of tank 2, 1,048,000 in all.
        assertFalse(g.canInsertFluids(List.of(new FluidStack(Fluids.LAVA, 1_024_000), new FluidStack(Fluids.WATER, 1_048_001))));
        assertTrue(g.canInsertFluids(List.of(new FluidStack(Fluids.LAVA, 1_024_000), new FluidStack(Fluids.WATER, 1_048_000))));
        assertFalse(g.canInsertFluids(List.of(FluidStack.EMPTY)));
        g.setStack(2, new FluidStack(Fluids.LAVA, 1_500));
        var small = new ModuleFluidStorage(2, i -> {}, st -> true, 1000);
        small.setStack(1, new FluidStack(Fluids.WATER, 1));
        // Loading replaces the old contents: tank 0 is clamped to 1000 and tank 1 takes the empty
        // saved tank.
        small.deserializeNBT(RegistryAccess.EMPTY, g.serializeNBT(RegistryAccess.EMPTY));
        assertEquals(1000, small.getStack(0).getAmount());
        assertTrue(small.getStack(1).isEmpty());
        var back = new ModuleFluidStorage(3, () -> {});
        back.deserializeNBT(RegistryAccess.EMPTY, g.serializeNBT(RegistryAccess.EMPTY));
        assertTrue(FluidStack.matches(g.getStack(2), back.getStack(2)) && back.getStack(1).isEmpty());
    }
}
