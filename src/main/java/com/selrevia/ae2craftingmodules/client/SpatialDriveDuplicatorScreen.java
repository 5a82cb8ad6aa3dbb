/*
 * Client screen for a drive duplicator menu, with source and target slots, a clone button and a
 * one-line status. The button only sends button id 0 to the server through the standard container
 * button click; the cloning itself is done elsewhere. Status text and colour come from the menu:
 * after a successful clone a completion message is shown in green, otherwise the current issue's
 * translation is shown, green when the issue is NONE and red for any other issue. Hovering the top
 * panel adds a tooltip with the issue, the total cost and missing totals, and the first missing
 * stack when there is one.
 */
package com.selrevia.ae2craftingmodules.client;

import com.selrevia.ae2craftingmodules.menu.SpatialDriveDuplicatorMenu;
import com.selrevia.ae2craftingmodules.spatial.SpatialCloneIssue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SpatialDriveDuplicatorScreen extends AbstractContainerScreen<SpatialDriveDuplicatorMenu> {
    public SpatialDriveDuplicatorScreen(SpatialDriveDuplicatorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.titleLabelX = 8;
        this.inventoryLabelX = 8;
        // Places the inventory heading 93 pixels above the bottom edge: 166 - 93 = 73.
        this.inventoryLabelY = imageHeight - 93;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.translatable("screen.ae2craftingmodules.clone"), button -> {
                    if (minecraft != null && minecraft.gameMode != null) {
                        // Id 0 is the only button id this screen sends.
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                                0);
                    }
                })
                .bounds(leftPos + 120, topPos + 25, 46, 18)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        SpatialGuiStyle.drawWindow(graphics, leftPos, topPos, imageWidth, imageHeight);
        SpatialGuiStyle.drawPanel(graphics, leftPos + 8, topPos + 17, 160, 44, SpatialGuiStyle.GHOST_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + 8, topPos + imageHeight - 90, 160, 86, SpatialGuiStyle.PLAYER_PANEL);
        for (Slot slot : menu.slots) {
            SpatialGuiStyle.drawNeutralSlot(graphics, leftPos + slot.x, topPos + slot.y);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        graphics.drawString(font, Component.translatable("screen.ae2craftingmodules.source"), 24, 16,
                SpatialGuiStyle.TEXT, false);
        graphics.drawString(font, Component.translatable("screen.ae2craftingmodules.target"), 60, 16,
                SpatialGuiStyle.TEXT, false);
        Component status = menu.wasLastCloneSuccessful()
                ? Component.translatable("screen.ae2craftingmodules.clone_complete")
                : Component.translatable(menu.getIssue().translationKey());
        // Green when the last clone succeeded or when there is no issue, red otherwise.
        int color = menu.wasLastCloneSuccessful() || menu.getIssue() == SpatialCloneIssue.NONE
                ? 0xFF2E8B57 : 0xFFC84C4C;
        drawTrimmed(graphics, status, 12, 50, 152, color);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderTooltip(graphics, mouseX, mouseY);
        // The tooltip area is the same rectangle as the top panel drawn in renderBg.
        if (isHovering(8, 17, 160, 44, mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable(menu.getIssue().translationKey()).withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("screen.ae2craftingmodules.clone_cost",
                    menu.getCostTotal(), menu.getMissingTotal()).withStyle(ChatFormatting.DARK_GRAY));
            ItemStack missing = menu.getFirstMissingStack();
            // The line naming the first missing stack is added only when such a stack exists.
            if (!missing.isEmpty()) {
                lines.add(Component.translatable("screen.ae2craftingmodules.clone_missing_first",
                        missing.getCount(), missing.getHoverName()).withStyle(ChatFormatting.RED));
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    private void drawTrimmed(GuiGraphics graphics, Component component, int x, int y, int width, int color) {
        String text = component.getString();
        // Text wider than the space is cut to the width minus the width of "..." and then given
        // "..." at the end, so the result fits. Math.max keeps the cut width at zero when the
        // space is narrower than the ellipsis itself.
        if (font.width(text) > width) {
            text = font.plainSubstrByWidth(text, Math.max(0, width - font.width("...")))
                    + "...";
        }
        graphics.drawString(font, text, x, y, color, false);
    }
}
