// Stand-in for Minecraft: the integrated server with its levels, players and game tick.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();

    /** Host surface: starts a server with an overworld and makes it the current server. */
    public MinecraftServer() {
        createLevel(Level.OVERWORLD);
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    /** Host surface: the level for the key, made empty if it does not exist yet. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Host surface: a player joins and stands at (x, y, z) in the level. */
    public ServerPlayer spawnPlayer(String name, ServerLevel level, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(this, level, name);
        player.setPos(x, y, z);
        level.addFreshEntity(player);
        playerList.add(player);
        return player;
    }

    /**
     * Host surface: one game tick. Each level ticks its block entities, then each player ticks and
     * the menu it has open sends its changes to the client menu.
     */
    public void tickServer() {
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            player.tick();
            if (player.containerMenu != null) {
                player.containerMenu.broadcastChanges();
            }
        }
    }
}
