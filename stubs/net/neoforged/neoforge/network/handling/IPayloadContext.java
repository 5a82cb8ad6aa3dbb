// Stand-in for NeoForge: the context a payload handler runs with (the player it came from).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
