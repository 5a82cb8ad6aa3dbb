/*
 * Draws the decryptor's container screen: a window with two upper panels and a player-inventory
 * panel, a frame behind every menu slot, and a status light on each drive slot. It also draws an
 * energy bar and a duplication-progress bar, all read from the menu's values. A refresh button
 * sends a menu button id to the server. The labels show the section titles and the menu's total
 * resource units.
 */
package com.selrevia.ae2craftingmodules.qrd.client;

import com.selrevia.ae2craftingmodules.qrd.blockentity.QuantumDecryptorBlockEntity;
import com.selrevia.ae2craftingmodules.qrd.menu.QuantumDecryptorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class QuantumDecryptorScreen extends AbstractContainerScreen<QuantumDecryptorMenu> {
    public QuantumDecryptorScreen(QuantumDecryptorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The 176x186 window fits the lower panel at y 98, and the inventory label at y 93 sits
        // just above it.
        this.imageWidth = 176;
        this.imageHeight = 186;
        this.titleLabelX = 8;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 93;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.translatable("screen.ae2craftingmodules.refresh"), button -> {
            if (minecraft != null && minecraft.gameMode != null) {
                // The click goes to the server as an inventory button click carrying the container
                // id and BUTTON_REFRESH. The null checks skip it when no game mode is present.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, QuantumDecryptorMenu.BUTTON_REFRESH);
            }
        }).bounds(leftPos + 108, topPos + 78, 60, 16).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // The tooltip is drawn after super.render so it appears above the slots and labels.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        QRDGui.window(graphics, leftPos, topPos, imageWidth, imageHeight);
        QRDGui.panel(graphics, leftPos + 8, topPos + 18, 92, 72);
        QRDGui.panel(graphics, leftPos + 108, topPos + 18, 60, 72);
        QRDGui.panel(graphics, leftPos + 8, topPos + 98, 160, 84);

        // Every menu slot gets a frame, including the player inventory slots.
        for (Slot slot : menu.slots) {
            QRDGui.slot(graphics, leftPos + slot.x, topPos + slot.y);
        }

        // The first DRIVE_SLOTS menu slots are taken as the drive slots. Each gets a 4x4 dark
        // square in its bottom-right corner with a 2x2 status colour inside.
        for (int slot = 0; slot < QuantumDecryptorBlockEntity.DRIVE_SLOTS; slot++) {
            Slot driveSlot = menu.slots.get(slot);
            int color = statusColor(menu.slotStatus(slot));
            graphics.fill(leftPos + driveSlot.x + 12, topPos + driveSlot.y + 12, leftPos + driveSlot.x + 16, topPos + driveSlot.y + 16, 0xFF1F252B);
            graphics.fill(leftPos + driveSlot.x + 13, topPos + driveSlot.y + 13, leftPos + driveSlot.x + 15, topPos + driveSlot.y + 15, color);
        }

        QRDGui.bar(graphics, leftPos + 14, topPos + 55, 78, 8, menu.energy(), menu.maxEnergy(), QRDGui.ENERGY);
        // The second bar shows duplication energy against its target. The bar helper draws it
        // empty when the target is zero or less.
        QRDGui.bar(graphics, leftPos + 14, topPos + 68, 78, 8, menu.duplicationEnergy(), menu.duplicationTarget(), QRDGui.PROGRESS);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the window origin, because the container screen
        // translates to leftPos and topPos before calling renderLabels.
        graphics.drawString(font, title, titleLabelX, titleLabelY, QRDGui.TEXT, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, QRDGui.TEXT, false);
        graphics.drawString(font, Component.translatable("screen.ae2craftingmodules.rig_cells"), 16, 16, QRDGui.TEXT, false);
        graphics.drawString(font, Component.translatable("screen.ae2craftingmodules.outputs"), 118, 16, QRDGui.TEXT, false);
        graphics.drawString(font, Component.translatable("screen.ae2craftingmodules.hashing"), 14, 43, QRDGui.TEXT, false);
        // The hash-rate line formats the menu's total resource units into its translation, in a
        // dimmer grey.
        graphics.drawString(font, Component.translatable("screen.ae2craftingmodules.hash_rate", menu.totalResourceUnits()), 14, 79, 0xFF59616A, false);
    }

    /**
     * Maps each block-entity status constant to its light colour; an unknown status shows neutral
     * grey.
     */
    private static int statusColor(int status) {
        return switch (status) {
            case QuantumDecryptorBlockEntity.STATUS_INVALID -> 0xFFB64242;
            case QuantumDecryptorBlockEntity.STATUS_READY -> 0xFF44A15B;
            case QuantumDecryptorBlockEntity.STATUS_RUNNING -> 0xFF8A3FA0;
            case QuantumDecryptorBlockEntity.STATUS_BLOCKED -> 0xFFD08A2B;
            case QuantumDecryptorBlockEntity.STATUS_SCANNING -> 0xFF2F8DA8;
            default -> 0xFF9098A2;
        };
    }
}
