/*
 * Overwrites Config's public static QRD fields with test values, asserts on isQrdResourceAllowed
 * and qrdMaintenanceStack, then restores the saved values in a finally block. Restoring matters
 * even when an assertion fails, because other tests read the loaded defaults.
 */
package com.selrevia.ae2craftingmodules;

import static org.junit.jupiter.api.Assertions.*;

import appeng.core.definitions.AEItems;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ModLoading;
import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void qrdResourceListsAndMaintenanceStack() {
        ModLoading.load(Dist.CLIENT);
        var wl = Config.qrdResourceWhitelist;
        var dl = Config.qrdItemDenylist;
        var mi = Config.qrdMaintenanceItem;
        int mc = Config.qrdMaintenanceCount;
        try {
            var sing = new ItemStack(AEItems.QUANTUM_ENTANGLED_SINGULARITY);
            var frame = new ItemStack(Ae2craftingmodules.HASHING_FRAME_ITEM.get());
            var cell = new ItemStack(AEItems.SPATIAL_CELL2);
            // Both tags are bound in code. The rig tag is a block tag, so the later "#t23:rig"
            // entry is expected to match the frame item through the block it places.
            TagKey.bind(TagKey.create(Registries.ITEM, ResourceLocation.parse("t23:catalysts")), AEItems.QUANTUM_ENTANGLED_SINGULARITY.asItem());
            TagKey.bind(TagKey.create(Registries.BLOCK, ResourceLocation.parse("t23:rig")), Ae2craftingmodules.HASHING_FRAME.get());
            Config.qrdItemDenylist = List.of();
            // With both lists empty, any non-empty stack passes and the empty stack never does.
            Config.qrdResourceWhitelist = List.of();
            assertTrue(Config.isQrdResourceAllowed(cell));
            assertFalse(Config.isQrdResourceAllowed(ItemStack.EMPTY));
            // Blank, malformed and bare "#" entries are expected to be skipped, and the padded id
            // trimmed, so the cell is the only match. Because the whitelist is now non-empty, the
            // unlisted singularity is rejected.
            Config.qrdResourceWhitelist = List.of("", "Bad Id!", "#", " ae2:spatial_storage_cell_2_cubed ");
            assertTrue(Config.isQrdResourceAllowed(cell));
            assertFalse(Config.isQrdResourceAllowed(sing));
            Config.qrdResourceWhitelist = List.of("#t23:catalysts", "#t23:rig");
            assertTrue(Config.isQrdResourceAllowed(sing) && Config.isQrdResourceAllowed(frame));
            assertFalse(Config.isQrdResourceAllowed(cell));
            // A denylist entry overrides a whitelist match, whether it is written as a tag or as a
            // plain id.
            Config.qrdItemDenylist = List.of("#t23:rig", "ae2:quantum_entangled_singularity");
            assertFalse(Config.isQrdResourceAllowed(sing) || Config.isQrdResourceAllowed(frame));

            Config.qrdMaintenanceItem = "ae2:quantum_entangled_singularity";
            Config.qrdMaintenanceCount = 3;
            assertTrue(ItemStack.matches(new ItemStack(AEItems.QUANTUM_ENTANGLED_SINGULARITY, 3), Config.qrdMaintenanceStack()));
            // An unknown id, an invalid id or blank text each give an empty stack rather than an
            // exception. The id doubles as the failure message.
            for (String id : List.of("t23:nothing", "Bad Id!", " ")) {
                Config.qrdMaintenanceItem = id;
                assertTrue(Config.qrdMaintenanceStack().isEmpty(), id);
            }
            Config.qrdMaintenanceItem = "ae2:quantum_entangled_singularity";
            // A valid item with a count of zero still yields an empty stack.
            Config.qrdMaintenanceCount = 0;
            assertTrue(Config.qrdMaintenanceStack().isEmpty());
        } finally {
            Config.qrdResourceWhitelist = wl;
            Config.qrdItemDenylist = dl;
            Config.qrdMaintenanceItem = mi;
            Config.qrdMaintenanceCount = mc;
        }
    }
}
