// Stand-in for NeoForge: the context a payload handler runs with (the player it came from).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    /** Runs the task on the game thread; in this one-thread host that is now. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
