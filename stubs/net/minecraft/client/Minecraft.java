// Stand-in for Minecraft: the client (player, screen, game mode, font, window) of the one-process game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    @Nullable
    public MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    public final Options options = new Options();
    // A 854x480 window at GUI scale 2.
    private final Window window = new Window(1L, 427, 240);
    @Nullable
    private ServerPlayer serverPlayer;
    private double mouseX;
    private double mouseY;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    /** Replaces the open screen; a new screen is initialised with the GUI-scaled window size. */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null && this.screen != screen) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * Host: the client joins the integrated server as the given player. The local player shares
     * the server player's inventory; clicks and payloads go to the server player.
     */
    public LocalPlayer joinAs(ServerPlayer serverPlayer) {
        setScreen(null);
        this.serverPlayer = serverPlayer;
        this.player = new LocalPlayer(serverPlayer);
        this.gameMode = new MultiPlayerGameMode(this);
        return player;
    }

    /** Host: the server player the client joined as (null before joinAs). */
    @Nullable
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    /** Host: moves the mouse to a point in GUI-scaled coordinates. */
    public void moveMouse(double x, double y) {
        this.mouseX = x;
        this.mouseY = y;
    }

    /**
     * Host: the mouse wheel turns at the mouse position. InputEvent.MouseScrollingEvent is posted on
     * the game bus; unless cancelled, an open screen gets mouseScrolled, and without a screen the
     * hotbar selection moves (up selects the slot to the left).
     */
    public void scroll(double scrollX, double scrollY) {
        InputEvent.MouseScrollingEvent event = NeoForge.EVENT_BUS.post(
                new InputEvent.MouseScrollingEvent(scrollY));
        if (event.isCanceled()) {
            return;
        }
        if (screen != null) {
            screen.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        } else if (player != null && scrollY != 0.0) {
            Inventory inventory = player.getInventory();
            inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(scrollY), 9);
        }
    }
}
