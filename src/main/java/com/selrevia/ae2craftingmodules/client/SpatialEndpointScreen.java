/*
 * Shared base for the spatial input and output block screens: a fixed width of 194 pixels, three
 * styled panels, and slot backgrounds chosen by slot kind and position. A left or right click on
 * an active ghost slot goes straight to slotClicked as a PICKUP instead of the default click
 * handling. acceptGhostItem sends a stack for a ghost slot to the server, keyed by the block
 * position that menuBlockPos gets from either menu type. The nested Input and Output classes set
 * the height and the inventory heading position, and Output replaces the panel layout; each draws
 * its own headings.
 */
package com.selrevia.ae2craftingmodules.client;

import com.selrevia.ae2craftingmodules.menu.GhostResourceSlot;
import com.selrevia.ae2craftingmodules.menu.SpatialInputMenu;
import com.selrevia.ae2craftingmodules.menu.SpatialOutputMenu;
import com.selrevia.ae2craftingmodules.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class SpatialEndpointScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected SpatialEndpointScreen(T menu, Inventory inventory, Component title, int imageHeight) {
        super(menu, inventory, title);
        this.imageWidth = 194;
        this.imageHeight = imageHeight;
        this.titleLabelX = 10;
        this.inventoryLabelX = 16;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        SpatialGuiStyle.drawWindow(graphics, leftPos, topPos, imageWidth, imageHeight);
        renderEndpointPanels(graphics);
        for (Slot slot : menu.slots) {
            renderSlotBackground(graphics, slot);
        }
    }

    protected void renderEndpointPanels(GuiGraphics graphics) {
        SpatialGuiStyle.drawPanel(graphics, leftPos + 10, topPos + 16, 74, 80,
                SpatialGuiStyle.GHOST_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + 110, topPos + 16, 74, 80,
                SpatialGuiStyle.RUNTIME_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + 10, topPos + 98, 174, 94,
                SpatialGuiStyle.PLAYER_PANEL);
    }

    private void renderSlotBackground(GuiGraphics graphics, Slot slot) {
        if (slot instanceof GhostResourceSlot) {
            SpatialGuiStyle.drawGhostSlot(graphics, leftPos + slot.x, topPos + slot.y);
        } else if (slot.y >= inventoryLabelY) {
            SpatialGuiStyle.drawNeutralSlot(graphics, leftPos + slot.x, topPos + slot.y);
        } else {
            SpatialGuiStyle.drawRuntimeSlot(graphics, leftPos + slot.x, topPos + slot.y);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        Slot slot = findGhostSlot(mouseX, mouseY);
        // Only left (0) and right (1) clicks are taken over, and they are reported as handled so
        // the default handler does not process them as well.
        if (slot != null && (button == 0 || button == 1)) {
            // The slot's index in menu.slots is passed as the slot id.
            slotClicked(slot, menu.slots.indexOf(slot), button, ClickType.PICKUP);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private Slot findGhostSlot(double mouseX, double mouseY) {
        // Returns the first active ghost slot whose 16 by 16 area is under the cursor, or null
        // when there is none.
        for (Slot slot : menu.slots) {
            if (slot instanceof GhostResourceSlot && slot.isActive()
                    && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    public int screenLeft() {
        return leftPos;
    }

    public int screenTop() {
        return topPos;
    }

    public void acceptGhostItem(int menuSlotIndex, ItemStack stack) {
        BlockPos pos = menuBlockPos();
        // For a menu that is neither an input nor an output menu, menuBlockPos returns null and
        // nothing is sent.
        if (pos != null) {
            ModNetwork.sendSetItemGhost(pos, menuSlotIndex, stack);
        }
    }

    public BlockPos menuBlockPos() {
        if (menu instanceof SpatialInputMenu inputMenu) {
            return inputMenu.getBlockPos();
        }
        if (menu instanceof SpatialOutputMenu outputMenu) {
            return outputMenu.getBlockPos();
        }
        return null;
    }

    public static class Input extends SpatialEndpointScreen<SpatialInputMenu> {
        public Input(SpatialInputMenu menu, Inventory inventory, Component title) {
            // The input layout is 198 pixels high, with the player inventory heading at y 101.
            super(menu, inventory, title, 198);
            this.inventoryLabelY = 101;
        }

        @Override
        protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
            super.renderLabels(graphics, mouseX, mouseY);
            drawCenteredLabel(graphics, Component.translatable("screen.ae2craftingmodules.configured_inputs"), 10,
                    74, 20);
            drawCenteredLabel(graphics, Component.translatable("screen.ae2craftingmodules.runtime_input"), 110, 74,
                    20);
        }

        private void drawCenteredLabel(GuiGraphics graphics, Component label, int panelX, int panelWidth, int y) {
            // Centres the label inside its panel; for example a 40-pixel label in a panel at x 10,
            // 74 wide, starts at 10 + (74 - 40) / 2 = 27.
            graphics.drawString(font, label, panelX + (panelWidth - font.width(label)) / 2, y,
                    SpatialGuiStyle.TEXT, false);
        }
    }

    public static class Output extends SpatialEndpointScreen<SpatialOutputMenu> {
        public Output(SpatialOutputMenu menu, Inventory inventory, Component title) {
            // The output layout is taller, 218 pixels, with the inventory heading lower at y 123,
            // to fit its own panel layout.
            super(menu, inventory, title, 218);
            this.inventoryLabelY = 123;
        }

        @Override
        protected void renderEndpointPanels(GuiGraphics graphics) {
            SpatialGuiStyle.drawPanel(graphics, leftPos + 52, topPos + 16, 90, 36,
                    SpatialGuiStyle.GHOST_PANEL);
            SpatialGuiStyle.drawPanel(graphics, leftPos + 48, topPos + 56, 98, 64,
                    SpatialGuiStyle.RUNTIME_PANEL);
            SpatialGuiStyle.drawPanel(graphics, leftPos + 10, topPos + 120, 174, 92,
                    SpatialGuiStyle.PLAYER_PANEL);
        }

        @Override
        protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
            super.renderLabels(graphics, mouseX, mouseY);
            Component configured = Component.translatable("screen.ae2craftingmodules.configured_output");
            Component runtime = Component.translatable("screen.ae2craftingmodules.runtime_output");
            // Both headings are centred on the whole window rather than on a panel; a 60-pixel
            // label starts at (194 - 60) / 2 = 67.
            graphics.drawString(font, configured, (imageWidth - font.width(configured)) / 2, 20,
                    SpatialGuiStyle.TEXT, false);
            graphics.drawString(font, runtime, (imageWidth - font.width(runtime)) / 2, 58,
                    SpatialGuiStyle.TEXT, false);
        }
    }
}
