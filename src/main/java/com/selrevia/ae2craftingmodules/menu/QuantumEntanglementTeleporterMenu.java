/*
 * Menu for a held basic teleporter: its one slot, menu index 0, is backed by an inventory built
 * from the held stack, and the player inventory follows at indices 1 to 36. Shift-clicking slot 0
 * returns its item through the base helper. Shift-clicking a player slot moves only valid
 * entangled singularities into slot 0.
 */
package com.selrevia.ae2craftingmodules.menu;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.item.QuantumEntanglementTeleporterItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemHandlerCopySlot;

public class QuantumEntanglementTeleporterMenu extends AbstractSpatialModuleMenu {
    private static final int MACHINE_SLOTS = 1;
    private final InteractionHand hand;

    public QuantumEntanglementTeleporterMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf data) {
        this(containerId, playerInventory, data.readEnum(InteractionHand.class));
    }

    public QuantumEntanglementTeleporterMenu(int containerId, Inventory playerInventory, InteractionHand hand) {
        super(Ae2craftingmodules.QUANTUM_ENTANGLEMENT_TELEPORTER_MENU.get(), containerId, ContainerLevelAccess.NULL);
        this.hand = hand;
        ItemStack stack = playerInventory.player.getItemInHand(hand);
        // The slot edits the held stack's contents through the inventory returned by
        // createInventory.
        addSlot(new ItemHandlerCopySlot(QuantumEntanglementTeleporterItem.createInventory(stack), 0, 80, 35));
        addPlayerInventory(playerInventory, 8, 84);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        if (slotIndex < MACHINE_SLOTS) {
            return quickMoveToPlayer(player, slotIndex, MACHINE_SLOTS);
        }

        Slot slot = this.slots.get(slotIndex);
        ItemStack stack = slot.getItem();
        if (!QuantumEntanglementTeleporterItem.isValidEntangledSingularity(stack)) {
            return ItemStack.EMPTY;
        }

        ItemStack original = stack.copy();
        // false means nothing fit, so the player's slot is left unchanged.
        if (!this.moveItemStackTo(stack, 0, MACHINE_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the hand that opened it no longer holds a teleporter.
        return player.getItemInHand(hand).is(Ae2craftingmodules.QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get());
    }
}
