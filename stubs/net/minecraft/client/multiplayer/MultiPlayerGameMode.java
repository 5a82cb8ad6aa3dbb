// Stand-in for Minecraft: the client's game mode, sending menu clicks and item uses to the server player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Runs the click on the server menu (as the server does on the click packet), then syncs. */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        ServerPlayer serverPlayer = minecraft.getServerPlayer();
        AbstractContainerMenu menu = serverMenu(serverPlayer, containerId);
        if (menu != null) {
            menu.clicked(slotId, mouseButton, clickType, serverPlayer);
            menu.broadcastChanges();
        }
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer serverPlayer = minecraft.getServerPlayer();
        AbstractContainerMenu menu = serverMenu(serverPlayer, containerId);
        if (menu != null) {
            menu.clickMenuButton(serverPlayer, buttonId);
            menu.broadcastChanges();
        }
    }

    /** Uses the held item on the server player, as the server does on the use packet; refused while it cools down. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ServerPlayer serverPlayer = minecraft.getServerPlayer();
        ItemStack stack = serverPlayer.getItemInHand(hand);
        if (serverPlayer.getCooldowns().isOnCooldown(stack.getItem())) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.getItem().use(serverPlayer.level(), serverPlayer, hand);
        if (result.getObject() != stack) {
            serverPlayer.setItemInHand(hand, result.getObject());
        }
        return result.getResult();
    }

    /** The server ignores clicks for another container id or a menu that is no longer valid. */
    @Nullable
    private static AbstractContainerMenu serverMenu(@Nullable ServerPlayer serverPlayer, int containerId) {
        if (serverPlayer == null) {
            return null;
        }
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu == null || menu.containerId != containerId || !menu.stillValid(serverPlayer)) {
            return null;
        }
        return menu;
    }
}
