package com.selrevia.ae2craftingmodules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ModLoading;

/**
 * Plays the game's part for the tests: loads the mod once (as the client does), makes a fresh
 * server whose overworld holds one player standing at the origin, and joins the client as him.
 */
public class TestWorld {
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final LocalPlayer client;

    public TestWorld() {
        ModLoading.load(Dist.CLIENT);
        server = new MinecraftServer();
        level = server.overworld();
        player = server.spawnPlayer("Steve", level, 0.5, 64, 0.5);
        client = Minecraft.getInstance().joinAs(player);
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T place(BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), 3);
        return (T) level.getBlockEntity(pos);
    }

    /** The player uses the block with an empty hand, as a right click does. */
    public void use(BlockPos pos) {
        var hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
        level.getBlockState(pos).useWithoutItem(level, player, hit);
    }

    /** A click in the open screen, sent to the server as the client's game mode does. */
    public void click(int slot, int button, ClickType type) {
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(client.containerMenu.containerId, slot, button, type, client);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }
}
