// Stand-in for Minecraft: a player on the server, who opens menus and teleports between levels.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name, null);
        this.server = server;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return MenuScreens.openFromServer(this, provider, null);
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        return MenuScreens.openFromServer(this, provider, extraData);
    }

    /** Moves the player to (x, y, z) in the given level, changing level if needed; relative coordinates are added to the current ones. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double newX = relative.contains(RelativeMovement.X) ? getX() + x : x;
        double newY = relative.contains(RelativeMovement.Y) ? getY() + y : y;
        double newZ = relative.contains(RelativeMovement.Z) ? getZ() + z : z;
        float newYRot = relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot;
        float newXRot = relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot;
        // Here the level change is a direct move and the method always returns true; the game goes
        // through its dimension-change handling, whose events can cancel it.
        if (level != level()) {
            level().removeEntity(this);
            level.addFreshEntity(this);
        }
        setPos(newX, newY, newZ);
        setYRot(newYRot);
        setXRot(newXRot);
        return true;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot);
    }
}
