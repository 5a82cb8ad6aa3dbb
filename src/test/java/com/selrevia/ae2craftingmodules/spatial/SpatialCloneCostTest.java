/*
 * Tests SpatialCloneCost, a bill of item stacks that merges equal stacks as they are added, then
 * checks it against storage. The checks run against a ModuleItemStorage or against a list of item
 * handlers: the shortfall count, the first missing stack, and all-or-nothing consume or extract.
 * Singularities that differ only in frequency count as different items.
 */
package com.selrevia.ae2craftingmodules.spatial;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEItems;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

class SpatialCloneCostTest {
    static ItemStack sing(long freq, int n) {
        ItemStack s = new ItemStack(AEItems.QUANTUM_ENTANGLED_SINGULARITY, n);
        s.set(AEComponents.ENTANGLED_SINGULARITY_ID, freq);
        return s;
    }

    /**
     * Adds 2 and 3 of frequency 1, an empty stack and 2 of frequency 2, for a bill of 5 + 2 = 7 in
     * two stacks; a keeps its count of 2, so add leaves the given stack unchanged.
     */
    static SpatialCloneCost bill() {
        var cost = new SpatialCloneCost();
        ItemStack a = sing(1, 2);
        cost.add(a);
        cost.add(sing(1, 3));
        cost.add(ItemStack.EMPTY);
        cost.add(sing(2, 2));
        assertEquals(2, a.getCount());
        return cost;
    }

    @Test
    void billAgainstModuleStorageCountsEachShortfall() {
        var cost = bill();
        assertEquals(7, cost.totalItems());
        assertEquals(2, cost.stacks().size());
        var inv = new ModuleItemStorage(2, () -> {});
        inv.setStack(0, sing(1, 9));
        // The 9 of frequency 1 cover the 5 needed, but both of frequency 2 are missing, so the
        // shortfall is 2.
        assertEquals(2, cost.missingItems(inv));
        assertTrue(ItemStack.matches(sing(2, 2), cost.firstMissing(inv)));
        // A consume that fails takes nothing, so slot 0 keeps all 9.
        assertFalse(cost.consume(inv));
        assertEquals(9, inv.getStack(0).getCount());
        inv.setStack(1, sing(2, 2));
        assertTrue(cost.canConsume(inv) && cost.consume(inv));
        // 9 - 5 = 4 stay in slot 0, and slot 1's 2 are used up.
        assertEquals(4, inv.getStack(0).getCount());
        assertTrue(inv.getStack(1).isEmpty());
    }

    @Test
    void extractFromHandlersTakesAllOrNothing() {
        var cost = bill();
        var h1 = new ItemStackHandler(1);
        var h2 = new ItemStackHandler(2);
        h1.setStackInSlot(0, sing(1, 3));
        h2.setStackInSlot(0, sing(1, 4));
        h2.setStackInSlot(1, sing(2, 1));
        List<IItemHandler> invs = List.of(h1, h2);
        // 3 + 4 = 7 of frequency 1 cover the 5 needed, but a single frequency 2 item leaves 1
        // short.
        assertEquals(1, cost.missingItems(invs));
        assertFalse(cost.canConsume(invs));
        // The failed extraction returns an empty list, and no handler loses anything.
        assertEquals(List.of(), cost.extractFrom(invs));
        assertEquals(4, h2.getStackInSlot(0).getCount());
        h2.setStackInSlot(1, sing(2, 5));
        assertTrue(cost.firstMissing(invs).isEmpty());
        // Handlers are drained in list order: all 3 from h1 then 2 of h2's 4 for frequency 1, and
        // 2 of the 5 for frequency 2; the result holds one merged stack per bill entry.
        var got = cost.extractFrom(invs);
        assertEquals(2, got.size());
        assertTrue(ItemStack.matches(sing(1, 5), got.get(0)) && ItemStack.matches(sing(2, 2), got.get(1)));
        assertTrue(h1.getStackInSlot(0).isEmpty());
        assertEquals(2, h2.getStackInSlot(0).getCount());
        assertEquals(3, h2.getStackInSlot(1).getCount());
    }
}
