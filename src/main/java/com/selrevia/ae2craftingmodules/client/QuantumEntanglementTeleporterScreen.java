package com.selrevia.ae2craftingmodules.client;

import com.selrevia.ae2craftingmodules.menu.QuantumEntanglementTeleporterMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Shows the teleporter's single singularity slot over the player inventory. Everything it does
 * goes through ordinary slot clicks on the menu.
 */
public class QuantumEntanglementTeleporterScreen extends AbstractContainerScreen<QuantumEntanglementTeleporterMenu> {
    public QuantumEntanglementTeleporterScreen(QuantumEntanglementTeleporterMenu menu, Inventory inventory,
            Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.titleLabelX = 8;
        this.inventoryLabelX = 8;
        // With imageHeight 166, this puts the inventory label at 73, just above the player panel.
        this.inventoryLabelY = imageHeight - 93;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        SpatialGuiStyle.drawWindow(graphics, leftPos, topPos, imageWidth, imageHeight);
        // The top panel (8, 17, 160, 52) frames the singularity slot at (80, 35).
        SpatialGuiStyle.drawPanel(graphics, leftPos + 8, topPos + 17, 160, 52, SpatialGuiStyle.GHOST_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + 8, topPos + imageHeight - 90, 160, 86,
                SpatialGuiStyle.PLAYER_PANEL);
        for (Slot slot : menu.slots) {
            SpatialGuiStyle.drawNeutralSlot(graphics, leftPos + slot.x, topPos + slot.y);
        }
    }
}
