// Stand-in for Minecraft: tracks one loaded chunk of a server level.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public class ChunkHolder {
    private final LevelChunk chunk;

    public ChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    /** Every loaded chunk here is a full, ticking chunk. */
    @Nullable
    public LevelChunk getTickingChunk() {
        return chunk;
    }

    @Nullable
    public LevelChunk getChunkToSend() {
        return chunk;
    }
}
