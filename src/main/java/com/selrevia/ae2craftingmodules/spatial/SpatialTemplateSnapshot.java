/*
 * Records the non-air blocks inside an execution area's inner box as a sorted list of relative
 * positions, block states and block-entity tags, plus an item cost and a digest, then rebuilds
 * them into another area. capture refuses areas holding entities, fluids or blocks without an item
 * form, and sums each block's item plus any item-handler contents into the cost. fingerprintOnly
 * builds the same digest with no checks and no cost, so it never throws. placeInto first writes
 * every block state, then loads block entities from copied tags moved to the target positions.
 */
package com.selrevia.ae2craftingmodules.spatial;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class SpatialTemplateSnapshot {
    /**
     * Sorted by compareBlockPos and relative to the capture area's innerMin, so placeInto can
     * offset each entry from any area's innerMin.
     */
    private final List<BlockEntry> blocks;
    private final SpatialCloneCost cost;
    private final String fingerprint;

    private SpatialTemplateSnapshot(List<BlockEntry> blocks, SpatialCloneCost cost, String fingerprint) {
        this.blocks = blocks;
        this.cost = cost;
        this.fingerprint = fingerprint;
    }

    /**
     * Stops at the first problem found: any entity anywhere in the box, then per block in
     * iteration order a fluid, a block with no item, or a fluid held by a block entity.
     */
    public static SpatialTemplateSnapshot capture(SpatialExecutionArea area, HolderLookup.Provider registries) throws SpatialCloneException {
        // innerBox extends to the far faces of the last blocks, so an entity standing inside an
        // edge block is caught too.
        if (!area.level().getEntitiesOfClass(Entity.class, innerBox(area)).isEmpty()) {
            throw new SpatialCloneException(SpatialCloneIssue.ENTITY_PRESENT);
        }

        List<BlockEntry> entries = new ArrayList<>();
        SpatialCloneCost cost = new SpatialCloneCost();
        for (BlockPos pos : BlockPos.betweenClosed(area.innerMin(), area.innerMax())) {
            BlockState state = area.level().getBlockState(pos);
            if (state.isAir()) {
                continue;
            }

            // A waterlogged block has a non-empty fluid state, so it is rejected here even though
            // the block itself is solid.
            if (!state.getFluidState().isEmpty()) {
                throw new SpatialCloneException(SpatialCloneIssue.FLUID_PRESENT);
            }

            // A block whose asItem gives air yields an empty default stack, and such blocks cannot
            // be priced, so capture fails.
            ItemStack blockItem = state.getBlock().asItem().getDefaultInstance();
            if (blockItem.isEmpty() || blockItem.is(Items.AIR)) {
                throw new SpatialCloneException(SpatialCloneIssue.UNCOPYABLE_BLOCK);
            }
            // One default item per block; block-entity contents are added separately below.
            cost.add(blockItem);

            BlockEntity blockEntity = area.level().getBlockEntity(pos);
            CompoundTag blockEntityTag = null;
            if (blockEntity != null) {
                if (hasNonEmptyFluidHandler(area, pos, state, blockEntity)) {
                    throw new SpatialCloneException(SpatialCloneIssue.FLUID_PRESENT);
                }

                // Only the first handler findItemHandler finds is counted, so contents are not
                // added twice through several sides.
                IItemHandler itemHandler = findItemHandler(area, pos, state, blockEntity);
                if (itemHandler != null) {
                    for (int slot = 0; slot < itemHandler.getSlots(); slot++) {
                        cost.add(itemHandler.getStackInSlot(slot));
                    }
                }

                // The saved tag carries the id and x, y, z of this position; fingerprint strips
                // the coordinates and placeInto overwrites them.
                blockEntityTag = blockEntity.saveWithFullMetadata(registries);
            }

            entries.add(new BlockEntry(relativePos(pos, area.innerMin()), state, blockEntityTag));
        }

        // Sorting makes the entry order, and so the digest, depend only on content and not on how
        // betweenClosed walks the box.
        entries.sort(Comparator.comparing(BlockEntry::relativePos, SpatialTemplateSnapshot::compareBlockPos));
        return new SpatialTemplateSnapshot(entries, cost, fingerprint(entries));
    }

    /**
     * Builds entries the same way as capture but skips the entity, fluid and item checks, so it
     * also hashes areas capture would reject.
     */
    public static String fingerprintOnly(SpatialExecutionArea area, HolderLookup.Provider registries) {
        List<BlockEntry> entries = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(area.innerMin(), area.innerMax())) {
            BlockState state = area.level().getBlockState(pos);
            if (state.isAir()) {
                continue;
            }

            BlockEntity blockEntity = area.level().getBlockEntity(pos);
            CompoundTag blockEntityTag = blockEntity == null ? null : blockEntity.saveWithFullMetadata(registries);
            entries.add(new BlockEntry(relativePos(pos, area.innerMin()), state, blockEntityTag));
        }

        entries.sort(Comparator.comparing(BlockEntry::relativePos, SpatialTemplateSnapshot::compareBlockPos));
        return fingerprint(entries);
    }

    public SpatialCloneCost cost() {
        return cost;
    }

    public String fingerprint() {
        return fingerprint;
    }

    /**
     * Block.UPDATE_ALL notifies neighbours and clients for each block set.
     */
    public void placeInto(SpatialExecutionArea area, HolderLookup.Provider registries) {
        for (BlockEntry entry : blocks) {
            BlockPos targetPos = absolutePos(area, entry.relativePos());
            area.level().setBlock(targetPos, entry.state(), Block.UPDATE_ALL);
        }

        // Runs after every state is set, replacing the default block entity setBlock created at
        // each position with one loaded from the stored tag.
        for (BlockEntry entry : blocks) {
            if (entry.blockEntityTag() == null) {
                continue;
            }

            BlockPos targetPos = absolutePos(area, entry.relativePos());
            // Copying keeps the stored tag unchanged, so the snapshot can be placed again
            // elsewhere.
            CompoundTag tag = entry.blockEntityTag().copy();
            tag.putInt("x", targetPos.getX());
            tag.putInt("y", targetPos.getY());
            tag.putInt("z", targetPos.getZ());
            BlockEntity blockEntity = BlockEntity.loadStatic(targetPos, entry.state(), tag, registries);
            // When loadStatic returns null, the block keeps whatever block entity setBlock gave
            // it.
            if (blockEntity != null) {
                area.level().setBlockEntity(blockEntity);
                blockEntity.setChanged();
            }
        }
    }

    /**
     * Checks the unsided handler, then each of the six sides; any handler with a non-empty tank
     * returns true.
     */
    private static boolean hasNonEmptyFluidHandler(SpatialExecutionArea area, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        IFluidHandler unsided = area.level().getCapability(Capabilities.FluidHandler.BLOCK, pos, state, blockEntity, null);
        if (hasFluidContents(unsided)) {
            return true;
        }

        for (Direction direction : Direction.values()) {
            IFluidHandler sided = area.level().getCapability(Capabilities.FluidHandler.BLOCK, pos, state, blockEntity, direction);
            if (hasFluidContents(sided)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasFluidContents(@Nullable IFluidHandler handler) {
        if (handler == null) {
            return false;
        }

        for (int tank = 0; tank < handler.getTanks(); tank++) {
            if (!handler.getFluidInTank(tank).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the unsided handler, then takes the first side in Direction.values() order that
     * exposes one; null if none.
     */
    @Nullable
    private static IItemHandler findItemHandler(SpatialExecutionArea area, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        IItemHandler unsided = area.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, state, blockEntity, null);
        if (unsided != null) {
            return unsided;
        }

        for (Direction direction : Direction.values()) {
            IItemHandler sided = area.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, state, blockEntity, direction);
            if (sided != null) {
                return sided;
            }
        }
        return null;
    }

    /**
     * Block coordinates name a cube's low corner, so max is pushed out by one: innerMin (0,0,0)
     * and innerMax (2,2,2) give a box from 0 to 3 on each axis.
     */
    private static AABB innerBox(SpatialExecutionArea area) {
        BlockPos min = area.innerMin();
        BlockPos max = area.innerMax().offset(1, 1, 1);
        return new AABB(min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ());
    }

    /**
     * For pos (5,6,7) and origin (3,4,5) the result is (2,2,2); absolutePos reverses this from the
     * target area's innerMin.
     */
    private static BlockPos relativePos(BlockPos pos, BlockPos origin) {
        return new BlockPos(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
    }

    private static BlockPos absolutePos(SpatialExecutionArea area, BlockPos relativePos) {
        return area.innerMin().offset(relativePos.getX(), relativePos.getY(), relativePos.getZ());
    }

    /**
     * Orders by y, then z, then x, so (5,0,0) comes before (0,1,0) and (0,0,1) comes after
     * (9,0,0).
     */
    private static int compareBlockPos(BlockPos left, BlockPos right) {
        int y = Integer.compare(left.getY(), right.getY());
        if (y != 0) {
            return y;
        }
        int z = Integer.compare(left.getZ(), right.getZ());
        if (z != 0) {
            return z;
        }
        return Integer.compare(left.getX(), right.getX());
    }

    /**
     * Each entry becomes one line of position, block key, state and tag joined by '|'; with x, y,
     * z removed, equal contents in different places hash the same.
     */
    private static String fingerprint(List<BlockEntry> entries) {
        StringBuilder builder = new StringBuilder();
        for (BlockEntry entry : entries) {
            builder.append(entry.relativePos().toShortString())
                    .append('|')
                    .append(BuiltInRegistries.BLOCK.getKey(entry.state().getBlock()))
                    .append('|')
                    .append(entry.state())
                    .append('|');
            if (entry.blockEntityTag() != null) {
                CompoundTag tag = entry.blockEntityTag().copy();
                tag.remove("x");
                tag.remove("y");
                tag.remove("z");
                builder.append(tag);
            }
            builder.append('\n');
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(builder.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            // Without SHA-256 the result is a 32-bit string hash in hex, much shorter than the 64
            // hex digits SHA-256 gives.
            return Integer.toHexString(builder.toString().hashCode());
        }
    }

    /**
     * The compact constructor stores an immutable position and a copy of the tag, so later changes
     * to the caller's objects or the reused betweenClosed position do not reach the snapshot.
     */
    private record BlockEntry(BlockPos relativePos, BlockState state, @Nullable CompoundTag blockEntityTag) {
        private BlockEntry {
            relativePos = relativePos.immutable();
            blockEntityTag = blockEntityTag == null ? null : blockEntityTag.copy();
        }

        @Override
        @Nullable
        public CompoundTag blockEntityTag() {
            return blockEntityTag;
        }
    }
}
