/*
 * Reserves a box in AE2's spatial storage level where a cell's contents can be placed and worked
 * on. acquire picks a lane from the provider position, lays out a frame shell one block beyond the
 * requested size on every side, and force-loads the chunks the box covers. close releases exactly
 * those chunks, so each acquire needs a matching close, which try-with-resources provides.
 * clearToEmptyFrame and transition both work on the frame bounds.
 */
package com.selrevia.ae2craftingmodules.spatial;

import appeng.core.definitions.AEBlocks;
import appeng.spatial.SpatialStoragePlotManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class SpatialExecutionArea implements AutoCloseable {
    /**
     * Origin of the lane grid; lanes extend from here in positive X and Z.
     */
    private static final BlockPos BASE = new BlockPos(16_000_000, 63, 16_000_000);
    /**
     * A frame up to 160 blocks across on X and Z, meaning a size up to 158, stays inside its own
     * lane.
     */
    private static final int LANE_SPACING = 160;
    private static final int LANES_PER_ROW = 64;

    private final ServerLevel level;
    private final BlockPos frameMin;
    private final BlockPos frameMax;
    private final BlockPos innerMin;
    private final BlockPos innerMax;
    private final List<ChunkPos> forcedChunks;

    private SpatialExecutionArea(ServerLevel level, BlockPos frameMin, BlockPos frameMax, BlockPos innerMin, BlockPos innerMax, List<ChunkPos> forcedChunks) {
        this.level = level;
        this.frameMin = frameMin;
        this.frameMax = frameMax;
        this.innerMin = innerMin;
        this.innerMax = innerMax;
        this.forcedChunks = forcedChunks;
    }

    public static SpatialExecutionArea acquire(BlockPos providerPos, BlockPos size) {
        return acquire(providerPos, size, 0);
    }

    public static SpatialExecutionArea acquire(BlockPos providerPos, BlockPos size, int laneOffset) {
        ServerLevel level = SpatialStoragePlotManager.INSTANCE.getLevel();
        // Picks one of 4096 lanes in a 64 by 64 grid, and floorMod keeps a negative hash in range.
        // Lane 130 gives laneX 2 and laneZ 2, so frameMin is BASE plus (320, 0, 320).
        int lane = Math.floorMod(providerPos.hashCode() * 31 + laneOffset, 4096);
        int laneX = lane % LANES_PER_ROW;
        int laneZ = lane / LANES_PER_ROW;
        BlockPos frameMin = BASE.offset(laneX * LANE_SPACING, 0, laneZ * LANE_SPACING);
        // For a size of (3,3,3), innerMin is frameMin + 1, innerMax is frameMin + 3 and frameMax
        // is frameMin + 4, which leaves one shell block on each side.
        BlockPos innerMin = frameMin.offset(1, 1, 1);
        BlockPos innerMax = innerMin.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
        BlockPos frameMax = frameMin.offset(size.getX() + 1, size.getY() + 1, size.getZ() + 1);
        List<ChunkPos> forced = forceChunks(level, frameMin, frameMax);
        return new SpatialExecutionArea(level, frameMin, frameMax, innerMin, innerMax, forced);
    }

    /**
     * Forces each chunk column the box touches and records it; close unforces the same list.
     */
    private static List<ChunkPos> forceChunks(ServerLevel level, BlockPos min, BlockPos max) {
        ChunkPos minChunk = new ChunkPos(min);
        ChunkPos maxChunk = new ChunkPos(max);
        List<ChunkPos> forced = new ArrayList<>();
        for (int x = minChunk.x; x <= maxChunk.x; x++) {
            for (int z = minChunk.z; z <= maxChunk.z; z++) {
                level.setChunkForced(x, z, true);
                forced.add(new ChunkPos(x, z));
            }
        }
        return forced;
    }

    public void clearToEmptyFrame() {
        // Shell of AE2 matrix frame blocks around an air-filled interior.
        BlockState frame = AEBlocks.MATRIX_FRAME.block().defaultBlockState();
        for (BlockPos pos : BlockPos.betweenClosed(frameMin, frameMax)) {
            // A position is shell when it lies on any of the six boundary planes, edges and
            // corners included.
            boolean framePos = pos.getX() == frameMin.getX() || pos.getX() == frameMax.getX()
                    || pos.getY() == frameMin.getY() || pos.getY() == frameMax.getY()
                    || pos.getZ() == frameMin.getZ() || pos.getZ() == frameMax.getZ();
            level.setBlock(pos, framePos ? frame : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Items the cleared blocks dropped (an endpoint's contents, say) go too, so a later
        // capture does not carry them into a cell.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(frameMin.getX(), frameMin.getY(), frameMin.getZ(),
                frameMax.getX() + 1, frameMax.getY() + 1, frameMax.getZ() + 1)).forEach(ItemEntity::discard);
    }

    /**
     * Passes the frame bounds, not the inner bounds, to the cell adapter.
     */
    public boolean transition(ItemStackAccess stackAccess, int playerId) {
        return SpatialCellAdapter.transition(stackAccess.stack(), level, frameMin, frameMax, playerId);
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos frameMin() {
        return frameMin;
    }

    public BlockPos frameMax() {
        return frameMax;
    }

    public BlockPos innerMin() {
        return innerMin;
    }

    public BlockPos innerMax() {
        return innerMax;
    }

    @Override
    public void close() {
        for (ChunkPos chunk : forcedChunks) {
            level.setChunkForced(chunk.x, chunk.z, false);
        }
    }

    /**
     * The stack is fetched at the moment transition runs.
     */
    public interface ItemStackAccess {
        ItemStack stack();
    }
}
