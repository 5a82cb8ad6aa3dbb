/*
 * Checks a stored spatial cell's execution area for a working rig and, when every check passes,
 * packs what it found into a QuantumRigManifest. scan derives a DriveTier from the cell's maximum
 * stored dimension, then visits each inner position once. At each position it counts hashing
 * frames, cooling units and power couplers, adds up a per-frame hash value that coolingBoostScaled
 * raises, and collects the configured stacks from input and output endpoints. The collected stacks
 * are aggregated and checked in a fixed order, and the first failed check decides the returned
 * issue.
 */
package com.selrevia.ae2craftingmodules.qrd.rig;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.Config;
import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialOutputBlockEntity;
import com.selrevia.ae2craftingmodules.qrd.item.DriveTier;
import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;
import com.selrevia.ae2craftingmodules.spatial.SpatialExecutionArea;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class QuantumRigScanner {
    private QuantumRigScanner() {
    }

    /**
     * Reads blocks and block entities from area.level() over innerMin to innerMax inclusive, so
     * the area has to be populated before the call.
     */
    public static QuantumRigScanResult scan(ItemStack cell, SpatialExecutionArea area) {
        DriveTier tier = DriveTier.fromSpatialDimension(SpatialCellAdapter.getMaxStoredDim(cell));
        // The tier is resolved before any block is read, so a cell without a usable tier returns
        // NOT_STORED_SPATIAL_CELL without scanning.
        if (tier == null) {
            return QuantumRigScanResult.invalid(QuantumRigIssue.NOT_STORED_SPATIAL_CELL);
        }

        int frames = 0;
        int coolingUnits = 0;
        int couplers = 0;
        int boostedFrameHashScaled = 0;
        List<ItemStack> catalysts = new ArrayList<>();
        List<ItemStack> outputs = new ArrayList<>();

        for (BlockPos pos : BlockPos.betweenClosed(area.innerMin(), area.innerMax())) {
            BlockState state = area.level().getBlockState(pos);
            if (state.is(Ae2craftingmodules.HASHING_FRAME.get())) {
                frames++;
                // Each frame contributes one HASH_SCALE plus its cooling boost; a frame touching
                // two cooling units adds HASH_SCALE + 50.
                boostedFrameHashScaled += QuantumRigManifest.HASH_SCALE + coolingBoostScaled(area, pos);
            } else if (state.is(Ae2craftingmodules.CRYPTO_COOLING_UNIT.get())) {
                coolingUnits++;
            } else if (state.is(Ae2craftingmodules.POWER_COUPLER.get())) {
                couplers++;
            }

            BlockEntity blockEntity = area.level().getBlockEntity(pos);
            if (blockEntity instanceof SpatialInputBlockEntity input) {
                catalysts.addAll(input.getConfiguredInputStacks());
            } else if (blockEntity instanceof SpatialOutputBlockEntity output) {
                ItemStack stack = output.getConfiguredOutput();
                if (!stack.isEmpty()) {
                    outputs.add(stack);
                }
            }
        }
        // Both lists are aggregated before any check runs, so the checks and the manifest see the
        // aggregated lists.
        catalysts = QuantumRigManifest.aggregateStacks(catalysts);
        outputs = QuantumRigManifest.aggregateStacks(outputs);

        // First failure wins, in this order: frames, couplers, catalyst presence, each catalyst
        // against Config, then outputs.
        if (frames <= 0) {
            return QuantumRigScanResult.invalid(QuantumRigIssue.NO_HASHING_FRAMES);
        }
        if (couplers <= 0) {
            return QuantumRigScanResult.invalid(QuantumRigIssue.NO_POWER_COUPLERS);
        }
        if (catalysts.isEmpty()) {
            return QuantumRigScanResult.invalid(QuantumRigIssue.NO_CATALYST_INPUTS);
        }
        for (ItemStack catalyst : catalysts) {
            if (!Config.isQrdResourceAllowed(catalyst)) {
                return QuantumRigScanResult.invalid(QuantumRigIssue.INVALID_CATALYST);
            }
        }
        if (outputs.isEmpty()) {
            return QuantumRigScanResult.invalid(QuantumRigIssue.NO_OUTPUTS);
        }

        // Each coupler caps throughput at eight unboosted frames. For example, 10 uncooled frames
        // with one coupler give min(10, 8) × HASH_SCALE, and that result is then multiplied by
        // tier.speedMultiplier().
        int couplerCapScaled = couplers * 8 * QuantumRigManifest.HASH_SCALE;
        int effectiveScaled = Math.min(boostedFrameHashScaled, couplerCapScaled) * tier.speedMultiplier();

        // The size is the inclusive inner extent per axis, so innerMin (0,0,0) to innerMax (4,2,4)
        // gives (5,3,5).
        QuantumRigManifest manifest = new QuantumRigManifest(
                SpatialCellAdapter.getPlotId(cell),
                SpatialCellAdapter.getDiskIdentity(cell),
                new BlockPos(
                        area.innerMax().getX() - area.innerMin().getX() + 1,
                        area.innerMax().getY() - area.innerMin().getY() + 1,
                        area.innerMax().getZ() - area.innerMin().getZ() + 1
                ),
                tier,
                catalysts,
                outputs,
                frames,
                coolingUnits,
                couplers,
                effectiveScaled,
                ""
        );
        return QuantumRigScanResult.valid(manifest);
    }

    /**
     * Checks all six faces, even when a neighbour lies outside the inner box, at 25 per cooling
     * unit up to four, so five neighbours still give 100.
     */
    private static int coolingBoostScaled(SpatialExecutionArea area, BlockPos framePos) {
        int adjacentCooling = 0;
        for (Direction direction : Direction.values()) {
            if (area.level().getBlockState(framePos.relative(direction)).is(Ae2craftingmodules.CRYPTO_COOLING_UNIT.get())) {
                adjacentCooling++;
            }
        }
        return Math.min(adjacentCooling, 4) * 25;
    }
}
