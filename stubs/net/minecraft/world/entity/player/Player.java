// Stand-in for Minecraft: a player with an inventory, an open menu, item cooldowns and received messages.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends Entity {
    private final String name;
    private final Inventory inventory;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final List<Component> actionBarMessages = new ArrayList<>();
    /** The open menu, or null when none is open. */
    @Nullable
    public AbstractContainerMenu containerMenu;

    /** A null sharedInventory gives the player its own; the client player passes the server player's. */
    protected Player(Level level, String name, @Nullable Inventory sharedInventory) {
        super(level, 0.6F, 1.8F);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = sharedInventory != null ? sharedInventory : new Inventory(this);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.items.set(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public Component getName() {
        return Component.literal(name);
    }

    /** Shows a message on the action bar (actionBar true) or in chat; action-bar ones are recorded. */
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            actionBarMessages.add(message);
        }
    }

    /** Host surface: the action-bar messages this player was shown, oldest first. */
    public List<Component> actionBarMessages() {
        return actionBarMessages;
    }

    public void closeContainer() {
        if (containerMenu != null) {
            containerMenu.removed(this);
            containerMenu = null;
        }
    }

    /** One game tick of the player: its item cooldowns count down. */
    public void tick() {
        cooldowns.tick();
    }
}
