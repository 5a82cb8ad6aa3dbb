package com.selrevia.ae2craftingmodules.client;

import com.selrevia.ae2craftingmodules.crafting.SpatialDriveGatewayIssue;
import com.selrevia.ae2craftingmodules.menu.SpatialDriveGatewayMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Shows the drive slot, whether the pocket is active, the current issue and the plot id. There
 * are no buttons: the gateway acts on its own, and the values come from the menu's synced data.
 */
public class SpatialDriveGatewayScreen extends AbstractContainerScreen<SpatialDriveGatewayMenu> {
    public SpatialDriveGatewayScreen(SpatialDriveGatewayMenu menu, Inventory inventory, Component title) {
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
        // The top panel (8, 17, 160, 52) holds the drive slot at (80, 35) and the status lines.
        SpatialGuiStyle.drawPanel(graphics, leftPos + 8, topPos + 17, 160, 52, SpatialGuiStyle.GHOST_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + 8, topPos + imageHeight - 90, 160, 86,
                SpatialGuiStyle.PLAYER_PANEL);
        for (Slot slot : menu.slots) {
            SpatialGuiStyle.drawNeutralSlot(graphics, leftPos + slot.x, topPos + slot.y);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // Pocket state top left, green while a pocket is deployed.
        Component state = Component.translatable(menu.isActive()
                ? "screen.ae2craftingmodules.gateway.active"
                : "screen.ae2craftingmodules.gateway.inactive");
        graphics.drawString(font, state, 12, 21, menu.isActive() ? 0xFF2E8B57 : SpatialGuiStyle.TEXT, false);

        // A negative plot id means the drive has no plot, and nothing is drawn. Otherwise the id
        // is right-aligned on the same line, ending 4px inside the panel.
        int plotId = menu.getPlotId();
        if (plotId >= 0) {
            Component plot = Component.translatable("screen.ae2craftingmodules.gateway.plot", plotId);
            graphics.drawString(font, plot, 164 - font.width(plot), 21, SpatialGuiStyle.TEXT, false);
        }

        // The issue line sits below the drive slot. NONE is shown in the normal text colour, any
        // other issue in red.
        SpatialDriveGatewayIssue issue = menu.getIssue();
        drawTrimmed(graphics, Component.translatable(issue.translationKey()), 12, 57, 152,
                issue == SpatialDriveGatewayIssue.NONE ? SpatialGuiStyle.TEXT : 0xFFC84C4C);
    }

    private void drawTrimmed(GuiGraphics graphics, Component component, int x, int y, int width, int color) {
        String text = component.getString();
        if (font.width(text) > width) {
            // Room for "..." is reserved so the trimmed text plus the ellipsis fits within width.
            text = font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
        }
        graphics.drawString(font, text, x, y, color, false);
    }
}
