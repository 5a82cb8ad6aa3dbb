// Stand-in for Minecraft: the screen factories per menu type, and opening a menu on server and client.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuScreens {
    private static final Logger LOGGER = LoggerFactory.getLogger(MenuScreens.class);
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();
    private static int containerCounter;

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) {
            throw new IllegalStateException("Duplicate registration for " + type);
        }
    }

    /**
     * Host: what ServerPlayer.openMenu does. Makes the server menu, then (when the client player is
     * this player's) the client menu from the written extra data, links the two and opens the screen.
     */
    public static OptionalInt openFromServer(ServerPlayer player, MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraData) {
        // A null containerMenu means no menu is open in this stub. In Minecraft the player's own
        // inventory menu fills that role, and openMenu closes whatever other menu is open.
        if (player.containerMenu != null) {
            player.closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        int containerId = containerCounter;
        AbstractContainerMenu serverMenu = provider.createMenu(containerId, player.getInventory(), player);
        if (serverMenu == null) {
            return OptionalInt.empty();
        }
        player.containerMenu = serverMenu;

        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(player.level().registryAccess());
        if (extraData != null) {
            extraData.accept(buffer);
        }

        // The screen opens within this call. In Minecraft the client opens it only when the
        // open-screen packet from the server arrives.
        Minecraft minecraft = Minecraft.getInstance();
        var clientPlayer = minecraft.player;
        // The client player shares its server player's inventory; any other player has no client here.
        if (clientPlayer == null || clientPlayer.getInventory() != player.getInventory()) {
            return OptionalInt.of(containerId);
        }
        @SuppressWarnings("unchecked")
        ScreenConstructor<AbstractContainerMenu, ?> factory = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(serverMenu.getType());
        if (factory == null) {
            LOGGER.warn("Failed to create screen for menu type: {}", serverMenu.getType());
            return OptionalInt.of(containerId);
        }
        AbstractContainerMenu clientMenu = serverMenu.getType().create(containerId, clientPlayer.getInventory(), buffer);
        clientPlayer.containerMenu = clientMenu;
        serverMenu.linkClientMenu(clientMenu);
        Component title = provider.getDisplayName();
        minecraft.setScreen(factory.create(clientMenu, clientPlayer.getInventory(), title));
        return OptionalInt.of(containerId);
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory playerInventory, Component title);
    }
}
