// Stand-in for Minecraft: a world of block states, block entities and entities, kept by chunk.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<BlockPos> neighborSignals = new HashSet<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        // This stub always returns the empty registry access, whereas a Minecraft level gives its
        // real registries.
        return RegistryAccess.EMPTY;
    }

    public int getMaxBuildHeight() {
        // This stub fixes the height at 320 for every dimension, whereas Minecraft reads the build
        // height from the dimension type.
        return 320;
    }

    // ---- chunks ----

    /** The loaded chunks, in load order. */
    public Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(new ChunkPos(pos));
    }

    public LevelChunk getChunk(ChunkPos pos) {
        return chunks.computeIfAbsent(pos, LevelChunk::new);
    }

    // ---- blocks ----

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /**
     * Sets the state. When the state changes the old state's onRemove runs (its block entity is
     * still present then); a changed block loses its old block entity, and a block that is an
     * EntityBlock gets a new one from newBlockEntity.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags argument is ignored here: unlike Minecraft, no neighbour updates, client sync,
        // build-height check or onPlace call of the new state happen.
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        LevelChunk chunk = getChunkAt(pos);
        chunk.setBlockState(pos, state);
        old.onRemove(this, pos, state, false);
        boolean sameBlock = old.getBlock() == state.getBlock();
        BlockEntity existing = chunk.getBlockEntity(pos);
        if (existing != null && !sameBlock) {
            removeBlockEntity(pos);
            existing = null;
        }
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) {
                setBlockEntity(created);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // This stub always places air and ignores isMoving, whereas Minecraft places the block
        // form of the fluid at pos, so a removed water block stays water there.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /** Puts the block entity at its position if the block there has one, replacing any old one. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        if (!(getBlockState(pos).getBlock() instanceof EntityBlock)) {
            return;
        }
        LevelChunk chunk = getChunkAt(pos);
        BlockEntity old = chunk.getBlockEntity(pos);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.setLevel(this);
        chunk.putBlockEntity(pos, blockEntity);
        blockEntity.clearRemoved();
        onBlockEntityAdded(blockEntity);
    }

    protected void onBlockEntityAdded(BlockEntity blockEntity) {
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        if (chunk != null) {
            BlockEntity removed = chunk.removeBlockEntity(pos);
            if (removed != null) {
                removed.setRemoved();
            }
        }
    }

    /** Every block entity in the loaded chunks, in chunk then placement order. */
    public List<BlockEntity> blockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : chunks.values()) {
            all.addAll(chunk.getBlockEntities().values());
        }
        return all;
    }

    // ---- redstone ----

    /** Host surface: sets whether the block at pos receives a redstone signal from a neighbour. */
    public void setNeighborSignal(BlockPos pos, boolean on) {
        if (on) {
            neighborSignals.add(pos.immutable());
        } else {
            neighborSignals.remove(pos);
        }
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        // Minecraft works this out from the redstone power of the neighbouring blocks; here it is
        // only what setNeighborSignal stored.
        return neighborSignals.contains(pos);
    }

    // ---- capabilities ----

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
                                  @Nullable BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        // This stub always accepts the entity, whereas Minecraft may refuse one, for example an
        // entity whose UUID is already present.
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return "Level[" + dimension.location() + "]";
    }
}
