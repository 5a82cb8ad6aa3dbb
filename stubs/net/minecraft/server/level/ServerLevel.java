// Stand-in for Minecraft: a server-side level that ticks its block entities and keeps forced chunks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import appeng.api.networking.GridHelper;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private static final AABB INFINITE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final LongSet forcedChunks = new LongLinkedOpenHashSet();
    /** Block entities added since their last tick; GridHelper's first-tick work runs for them. */
    private final Set<BlockEntity> awaitingFirstTick = Collections.newSetFromMap(new IdentityHashMap<>());

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, INFINITE);
    }

    /** Forces (loads) or releases a chunk; returns whether the forced set changed. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (forced) {
            getChunk(pos);
            return forcedChunks.add(pos.toLong());
        }
        return forcedChunks.remove(pos.toLong());
    }

    @Override
    protected void onBlockEntityAdded(BlockEntity blockEntity) {
        awaitingFirstTick.add(blockEntity);
    }

    /** One tick: the game time advances and every block entity with a ticker ticks, after its first-tick work. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        // Only game time and block entities advance here; the game's level tick also runs
        // entities, weather, chunks and scheduled block updates.
        gameTime++;
        awaitingFirstTick.removeIf(BlockEntity::isRemoved);
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities())) {
            if (blockEntity.isRemoved() || getBlockEntity(blockEntity.getBlockPos()) != blockEntity) {
                continue;
            }
            if (awaitingFirstTick.remove(blockEntity)) {
                GridHelper.runFirstTick(blockEntity);
            }
            BlockState state = blockEntity.getBlockState();
            if (blockEntity.isRemoved() || !(state.getBlock() instanceof EntityBlock entityBlock)) {
                continue;
            }
            BlockEntityTicker ticker = entityBlock.getTicker(this, state, blockEntity.getType());
            if (ticker != null) {
                ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }
}
