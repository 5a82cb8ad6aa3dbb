// Stand-in for Minecraft: the client's player, sharing the server player's inventory in the one process.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        super(serverPlayer.level(), serverPlayer.getName().getString(), serverPlayer.getInventory());
        this.serverPlayer = serverPlayer;
    }

    /** Closes the server player's menu, then the client's menu and screen. */
    @Override
    public void closeContainer() {
        serverPlayer.closeContainer();
        containerMenu = null;
        Minecraft.getInstance().setScreen(null);
    }
}
