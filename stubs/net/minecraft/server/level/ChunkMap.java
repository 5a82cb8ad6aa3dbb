// Stand-in for Minecraft: the holders of a server level's loaded chunks.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    private final Map<ChunkPos, ChunkHolder> holders = new HashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /**
     * Holders are made lazily from the level's loaded chunks here, whereas the game keeps them as
     * chunks load.
     */
    protected Iterable<ChunkHolder> getChunks() {
        return level.loadedChunks().stream()
                .map(chunk -> holders.computeIfAbsent(chunk.getPos(), pos -> new ChunkHolder(chunk)))
                .toList();
    }
}
