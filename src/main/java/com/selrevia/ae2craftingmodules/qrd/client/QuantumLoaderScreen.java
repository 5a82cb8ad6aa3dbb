/*
 * Draws the loader's container screen: a window with an upper status panel and a player-inventory
 * panel, plus a frame behind every menu slot. Two bars show the menu's energy against its maximum,
 * and work energy against the per-unit target. The labels show the rate, the loaded units against
 * capacity, and an online or offline ME power line. Every value is read from the menu on each
 * frame.
 */
package com.selrevia.ae2craftingmodules.qrd.client;

import com.selrevia.ae2craftingmodules.qrd.menu.QuantumLoaderMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class QuantumLoaderScreen extends AbstractContainerScreen<QuantumLoaderMenu> {
    public QuantumLoaderScreen(QuantumLoaderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The 176x200 window is 14 pixels taller than the decryptor's, so the inventory panel
        // starts at y 112 with its label at y 107.
        this.imageWidth = 176;
        this.imageHeight = 200;
        this.titleLabelX = 8;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 107;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        QRDGui.window(graphics, leftPos, topPos, imageWidth, imageHeight);
        QRDGui.panel(graphics, leftPos + 8, topPos + 18, 160, 82);
        QRDGui.panel(graphics, leftPos + 8, topPos + 112, 160, 84);

        for (Slot slot : menu.slots) {
            QRDGui.slot(graphics, leftPos + slot.x, topPos + slot.y);
        }

        QRDGui.bar(graphics, leftPos + 50, topPos + 25, 110, 8, menu.energy(), menu.maxEnergy(), QRDGui.ENERGY);
        // The progress bar fills as work energy approaches the drive tier's FE per unit.
        QRDGui.bar(graphics, leftPos + 50, topPos + 38, 110, 8, menu.workEnergy(), menu.workTarget(), QRDGui.PROGRESS);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, QRDGui.TEXT, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, QRDGui.TEXT, false);
        graphics.drawString(font, Component.translatable("screen.ae2craftingmodules.energy"), 50, 16, QRDGui.TEXT, false);
        graphics.drawString(font, Component.translatable("screen.ae2craftingmodules.digitize_rate", menu.workRate()), 50, 49, QRDGui.TEXT, false);
        // Loaded units and capacity are passed as translation arguments, so the text decides how
        // they are shown.
        graphics.drawString(font, Component.translatable("screen.ae2craftingmodules.loaded", menu.loadedUnits(), menu.capacity()), 50, 59, QRDGui.TEXT, false);
        // The power state picks both the translation key and the text colour, green for online and
        // red for offline.
        graphics.drawString(font, Component.translatable(menu.networkPowered() ? "screen.ae2craftingmodules.me_power.online" : "screen.ae2craftingmodules.me_power.offline"), 50, 69, menu.networkPowered() ? 0xFF3E8F5A : 0xFF8F4C4C, false);
    }

}
