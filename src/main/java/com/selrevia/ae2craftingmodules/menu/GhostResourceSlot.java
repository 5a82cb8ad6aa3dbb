/*
 * Display-only slot over a ModuleItemStorage entry that players can neither take from nor place
 * into; its contents change only through setGhost.
 */
package com.selrevia.ae2craftingmodules.menu;

import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public class GhostResourceSlot extends SlotItemHandler {
    public GhostResourceSlot(ModuleItemStorage storage, int slot, int x, int y) {
        super(storage, slot, x, y);
    }

    /**
     * Stores a copy, so later changes to the caller's stack do not alter the slot.
     */
    public void setGhost(ItemStack stack) {
        if (stack.isEmpty()) {
            set(ItemStack.EMPTY);
        } else {
            set(stack.copy());
        }
    }

    @Override
    public boolean mayPickup(Player player) {
        return false;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    public boolean isFake() {
        return true;
    }
}
