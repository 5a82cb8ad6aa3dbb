/*
 * Checks that teleporter data normalises its entries (blank ones dropped, labels trimmed and cut
 * to 32 characters, singularities cut to one) and that edits by index change an entry, append at
 * the end or are ignored past it. Selection moves off entries without a singularity, and cycle
 * steps through the filled ones, wrapping at both ends.
 */
package com.selrevia.ae2craftingmodules.item;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEItems;
import com.selrevia.ae2craftingmodules.item.AdvancedTeleporterData.Entry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class AdvancedTeleporterDataTest {
    static ItemStack sing(long freq, int n) {
        ItemStack s = new ItemStack(AEItems.QUANTUM_ENTANGLED_SINGULARITY, n);
        s.set(AEComponents.ENTANGLED_SINGULARITY_ID, freq);
        return s;
    }

    /**
     * Declared here, this shadows the statically imported Assertions.assertSame, so data is
     * compared by selection, labels and stacks rather than by identity.
     */
    static void assertSame(AdvancedTeleporterData a, AdvancedTeleporterData b) {
        assertEquals(a.selectedIndex(), b.selectedIndex());
        assertEquals(a.entries().size(), b.entries().size());
        for (int i = 0; i < a.entries().size(); i++) {
            assertEquals(a.entries().get(i).label(), b.entries().get(i).label());
            assertTrue(ItemStack.matches(a.entries().get(i).singularity(), b.entries().get(i).singularity()));
        }
    }

    @Test
    void entriesAreNormalizedAndEditedByIndex() {
        var raw = new ArrayList<>(Arrays.asList(new Entry("  ", ItemStack.EMPTY), new Entry(" Base ", null),
                new Entry("x".repeat(40), sing(7, 5)), null, new Entry("lost", sing(8, 1))));
        // Of the five raw items only " Base " and the long entry are kept; index 0 holds no
        // singularity, so selection moves to 1.
        var d = new AdvancedTeleporterData(raw, 0);
        assertEquals(2, d.entries().size());
        assertEquals("Base", d.entries().get(0).label());
        assertEquals(32, d.entries().get(1).label().length());
        assertEquals(1, d.entries().get(1).singularity().getCount());
        assertEquals(1, d.selectedIndex());
        assertEquals(1, d.filledCount());
        assertEquals(3, d.displayRowCount());

        // Index 3 is past the end of two entries and ignored; index 2 appends an entry named
        // Anchor 3; index 0 gives Base its singularity.
        d = d.withEntryStack(3, sing(9, 1)).withEntryStack(2, sing(9, 4)).withEntryStack(0, sing(3, 1));
        assertEquals(3, d.entries().size());
        assertEquals("Base", d.labelForDisplay(0));
        assertEquals("Anchor 3", d.entries().get(2).label());
        assertEquals("Anchor 9", d.labelForDisplay(8));
        // The blank label is stored empty but the entry stays since it holds a singularity; index
        // 3 appends a label-only entry and index 5 is ignored.
        d = d.withLabel(1, "   ").withLabel(3, "Mine").withLabel(5, "gap");
        assertEquals("Anchor 2", d.labelForDisplay(1));
        assertEquals(List.of("Base", "", "Anchor 3", "Mine"), d.entries().stream().map(Entry::label).toList());
        // Clearing the stack removes the entry even with a label: Mine goes, then Base, shifting
        // the rest down.
        d = d.withEntryStack(3, ItemStack.EMPTY).withEntryStack(0, ItemStack.EMPTY);
        assertEquals(List.of("", "Anchor 3"), d.entries().stream().map(Entry::label).toList());
        // Emptying the label of an entry with no stack leaves nothing to keep.
        var labelOnly = new AdvancedTeleporterData(List.of(new Entry("only", ItemStack.EMPTY)), 0).withLabel(0, "");
        assertTrue(labelOnly.entries().isEmpty() && labelOnly.selectedEntry().isEmpty());
        assertTrue(AdvancedTeleporterData.EMPTY.withLabel(0, "new").selectedEntry().isEmpty());
    }

    @Test
    void cycleStepsThroughFilledEntries() {
        var d = new AdvancedTeleporterData(List.of(new Entry("a", sing(1, 1)), new Entry("label", ItemStack.EMPTY),
                new Entry("", sing(2, 1)), new Entry("c", sing(3, 1))), 1);
        assertEquals(0, d.selectedIndex());
        assertEquals(2, d.cycle(1).selectedIndex());
        // Backward from 0 wraps to the last filled entry.
        assertEquals(3, d.cycle(-1).selectedIndex());
        assertEquals(0, d.cycle(1).cycle(1).cycle(1).selectedIndex());
        assertEquals("Anchor 3", d.labelForDisplay(2));
        assertSame(AdvancedTeleporterData.EMPTY, AdvancedTeleporterData.EMPTY.cycle(1));
    }
}
