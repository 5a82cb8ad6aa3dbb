// Stand-in for Minecraft: one loaded chunk column holding its block states and block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LevelChunk {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos blockPos) {
        return states.getOrDefault(blockPos, Blocks.AIR.defaultBlockState());
    }

    /**
     * This stub only stores the state; Minecraft's version returns the old state and itself calls
     * onRemove and onPlace, while here Level.setBlock calls onRemove instead.
     */
    public void setBlockState(BlockPos blockPos, BlockState state) {
        if (state.isAir()) {
            states.remove(blockPos);
        } else {
            states.put(blockPos.immutable(), state);
        }
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos blockPos) {
        return blockEntities.get(blockPos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void putBlockEntity(BlockPos blockPos, BlockEntity blockEntity) {
        blockEntities.put(blockPos.immutable(), blockEntity);
    }

    @Nullable
    public BlockEntity removeBlockEntity(BlockPos blockPos) {
        return blockEntities.remove(blockPos);
    }
}
