/*
 * Checks how DriveTier maps spatial cell sizes to tiers and derives each tier's energy and unit
 * figures, some of them from Config. It also tests QuantumRigManifest: how it merges catalysts,
 * how its recipe fingerprint depends on catalyst order and counts, and how it saves to and loads
 * from a CompoundTag. Further checks cover the fallback for unknown tier names, maintenance items
 * in the pattern inputs and the floor on max energy per tick. Config fields changed here are
 * restored in finally blocks.
 */
package com.selrevia.ae2craftingmodules.qrd.rig;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEItems;
import com.selrevia.ae2craftingmodules.Config;
import com.selrevia.ae2craftingmodules.qrd.item.DriveTier;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ModLoading;
import org.junit.jupiter.api.Test;

class QuantumRigManifestTest {
    /**
     * A zero frequency leaves the entangled singularity id unset, which makes a different stack
     * from any that carries an id.
     */
    static ItemStack sing(long freq, int n) {
        ItemStack s = new ItemStack(AEItems.QUANTUM_ENTANGLED_SINGULARITY, n);
        if (freq != 0) s.set(AEComponents.ENTANGLED_SINGULARITY_ID, freq);
        return s;
    }

    static void same(List<ItemStack> a, List<ItemStack> b) {
        assertEquals(a.size(), b.size());
        for (int i = 0; i < a.size(); i++) assertTrue(ItemStack.matches(a.get(i), b.get(i)), a + " vs " + b);
    }

    @Test
    void driveTiersScaleAndReadTheirOwnSettings() {
        ModLoading.load(Dist.CLIENT);
        assertEquals(List.of(DriveTier.BASIC, DriveTier.ADVANCED, DriveTier.QUANTUM),
                List.of(DriveTier.fromSpatialDimension(2), DriveTier.fromSpatialDimension(16), DriveTier.fromSpatialDimension(128)));
        // 8 maps to no tier; only 2, 16 and 128 name one.
        assertNull(DriveTier.fromSpatialDimension(8));
        assertEquals(List.of(2048, 16384, 8), List.of(DriveTier.BASIC.loaderFePerTick(), DriveTier.BASIC.fePerResourceUnit(), DriveTier.BASIC.decryptorRequiredUnits()));
        assertEquals(List.of(524288, 65536, 64), List.of(DriveTier.ADVANCED.loaderFePerTick(), DriveTier.ADVANCED.fePerResourceUnit(), DriveTier.ADVANCED.decryptorRequiredUnits()));
        assertEquals(List.of(16777216, 262144, 256), List.of(DriveTier.QUANTUM.loaderFePerTick(), DriveTier.QUANTUM.fePerResourceUnit(), DriveTier.QUANTUM.decryptorRequiredUnits()));
        // Saved and restored in finally, so later tests see the original rate.
        int fe = Config.qrdDecryptorFeTick;
        try {
            Config.qrdDecryptorFeTick = 40_000_000;
            // BASIC uses the configured rate, ADVANCED eight times it, and QUANTUM stops at
            // Integer.MAX_VALUE instead of wrapping to a negative.
            assertEquals(List.of(40_000_000, 320_000_000, Integer.MAX_VALUE),
                    List.of(DriveTier.BASIC.decryptorFePerTick(), DriveTier.ADVANCED.decryptorFePerTick(), DriveTier.QUANTUM.decryptorFePerTick()));
        } finally {
            Config.qrdDecryptorFeTick = fe;
        }
    }

    @Test
    void manifestNormalizesAndSurvivesSaveLoad() {
        var m = new QuantumRigManifest(5, "disk-1", new BlockPos(2, 3, 4), DriveTier.ADVANCED,
                List.of(sing(0, 2), ItemStack.EMPTY, sing(9, 1), sing(0, 3)), List.of(new ItemStack(AEItems.SPATIAL_CELL2)), 3, 2, 1, 250, " ");
        // Catalysts are normalised: empty stacks are dropped and equal stacks merge at the first
        // one's position, 2 + 3 = 5, while different ids stay apart.
        same(List.of(sing(0, 5), sing(9, 1)), m.catalysts());
        assertEquals(QuantumRigManifest.recipeFingerprint(m.catalysts(), m.outputs()), m.recipeFingerprint());
        // The fingerprint changes with catalyst order here and with a single count on the next
        // line.
        assertNotEquals(m.recipeFingerprint(), QuantumRigManifest.recipeFingerprint(List.of(sing(9, 1), sing(0, 5)), m.outputs()));
        assertNotEquals(m.recipeFingerprint(), QuantumRigManifest.recipeFingerprint(List.of(sing(0, 5), sing(9, 2)), m.outputs()));

        var tag = new CompoundTag();
        m.save(tag, RegistryAccess.EMPTY);
        var back = QuantumRigManifest.load(tag, RegistryAccess.EMPTY);
        // same() below still compares the stacks by content, since ItemStack.matches is what
        // decides item equality.
        assertEquals(m, back);
        assertEquals(List.of(new BlockPos(2, 3, 4), DriveTier.ADVANCED, 3, 2, 1),
                List.of(back.size(), back.tier(), back.hashingFrames(), back.coolingUnits(), back.powerCouplers()));
        same(m.catalysts(), back.catalysts());
        same(m.outputs(), back.outputs());
        // An unknown tier name loads as BASIC, and a missing fingerprint is rebuilt equal to the
        // saved one.
        tag.putString("tier", "MYTHIC");
        tag.remove("recipe_fingerprint");
        back = QuantumRigManifest.load(tag, RegistryAccess.EMPTY);
        assertEquals(DriveTier.BASIC, back.tier());
        assertEquals(m.recipeFingerprint(), back.recipeFingerprint());

        var mi = Config.qrdMaintenanceItem;
        int mc = Config.qrdMaintenanceCount, fe = Config.qrdDecryptorFeTick;
        try {
            Config.qrdMaintenanceItem = "ae2:quantum_entangled_singularity";
            Config.qrdMaintenanceCount = 4;
            Config.qrdDecryptorFeTick = 40;
            // The maintenance item, a singularity with no id, merges into the matching catalyst in
            // the pattern inputs only, 5 + 4 = 9; catalysts() stays at 5.
            same(List.of(sing(0, 9), sing(9, 1)), m.patternInputs());
            same(List.of(sing(0, 5), sing(9, 1)), m.catalysts());
            assertEquals(100, m.maxEnergyPerTick());
            // Even with no parts and all counts zero, the limit is at least 1.
            assertEquals(1, new QuantumRigManifest(0, "", BlockPos.ZERO, DriveTier.BASIC, List.of(), List.of(), 0, 0, 0, 0, "").maxEnergyPerTick());
        } finally {
            Config.qrdMaintenanceItem = mi;
            Config.qrdMaintenanceCount = mc;
            Config.qrdDecryptorFeTick = fe;
        }
    }
}
