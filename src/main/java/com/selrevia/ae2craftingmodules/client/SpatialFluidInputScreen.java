/*
 * Draws a container screen with two three-column grids of fluid tanks, configured fluids on the
 * left and runtime fluids on the right, above the menu's ordinary item slots. Fluid contents are
 * read from the menu on every frame, and the screen holds no fluid state of its own. A left or
 * right click on a configured tank turns the carried item into a fluid stack, or EMPTY for an
 * empty cursor, and hands it to ModNetwork.sendSetFluidGhost with the block position and slot
 * index. slotX and slotY give one layout that drawing, hit-testing and the public coordinate
 * accessors all share.
 */
package com.selrevia.ae2craftingmodules.client;

import com.selrevia.ae2craftingmodules.blockentity.SpatialFluidInputBlockEntity;
import com.selrevia.ae2craftingmodules.menu.SpatialFluidInputMenu;
import com.selrevia.ae2craftingmodules.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

public class SpatialFluidInputScreen extends AbstractContainerScreen<SpatialFluidInputMenu> {
    /**
     * Offsets are relative to leftPos/topPos: each grid's first column starts at its LEFT value,
     * the top row starts at TANK_TOP, and neighbouring tanks are SLOT_SIZE apart.
     */
    private static final int CONFIG_LEFT = 20;
    private static final int RUNTIME_LEFT = 120;
    private static final int TANK_TOP = 36;
    private static final int SLOT_SIZE = 18;

    public SpatialFluidInputScreen(SpatialFluidInputMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The base class centres the window from imageWidth and imageHeight when it sets leftPos
        // and topPos, so these must be set before init runs.
        this.imageWidth = 194;
        this.imageHeight = 198;
        this.titleLabelX = 10;
        this.inventoryLabelX = 16;
        this.inventoryLabelY = 101;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The fluid tooltip is drawn after super.render so it sits above the tanks and slots, and
        // the item tooltip comes last.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderFluidTooltip(graphics, mouseX, mouseY);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        SpatialGuiStyle.drawWindow(graphics, leftPos, topPos, imageWidth, imageHeight);
        SpatialGuiStyle.drawPanel(graphics, leftPos + 10, topPos + 16, 74, 80, SpatialGuiStyle.GHOST_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + 110, topPos + 16, 74, 80, SpatialGuiStyle.RUNTIME_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + 10, topPos + 98, 174, 94, SpatialGuiStyle.PLAYER_PANEL);

        // Both grids use the same index, so configured tank n and runtime tank n sit at matching
        // places in their panels.
        for (int slot = 0; slot < SpatialFluidInputBlockEntity.CONFIG_SLOTS; slot++) {
            int configX = leftPos + slotX(CONFIG_LEFT, slot);
            int y = topPos + slotY(slot);
            SpatialGuiStyle.drawGhostSlot(graphics, configX, y);
            renderFluid(graphics, menu.getConfiguredFluid(slot), configX, y);

            int runtimeX = leftPos + slotX(RUNTIME_LEFT, slot);
            SpatialGuiStyle.drawRuntimeSlot(graphics, runtimeX, y);
            renderFluid(graphics, menu.getRuntimeFluid(slot), runtimeX, y);
        }

        // Slot frames belong in the background pass so the items that super.render draws later
        // appear on top of them.
        for (Slot slot : menu.slots) {
            SpatialGuiStyle.drawNeutralSlot(graphics, leftPos + slot.x, topPos + slot.y);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // Each label is centred over a 74-pixel panel at x 10 or 110, matching the panels drawn in
        // renderBg.
        drawCenteredLabel(graphics, Component.translatable("screen.ae2craftingmodules.configured_fluids"), 10, 74, 20);
        drawCenteredLabel(graphics, Component.translatable("screen.ae2craftingmodules.runtime_fluids"), 110, 74, 20);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int slot = hoveredConfiguredSlot(mouseX, mouseY);
        // With an empty cursor the click clears the tank, and with a fluid container it sets the
        // tank; either way the click stops here. A carried item with no fluid falls through to
        // normal slot handling.
        if (slot >= 0 && (button == 0 || button == 1)) {
            ItemStack carried = menu.getCarried();
            if (carried.isEmpty()) {
                acceptGhostFluid(slot, FluidStack.EMPTY);
                return true;
            }

            // copy() keeps the sent stack apart from the one FluidUtil returned for the carried
            // item.
            FluidStack contained = FluidUtil.getFluidContained(carried).orElse(FluidStack.EMPTY);
            if (!contained.isEmpty()) {
                acceptGhostFluid(slot, contained.copy());
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Public so other client code can set a configured tank through the same packet; slot is the
     * grid index from 0 to CONFIG_SLOTS - 1.
     */
    public void acceptGhostFluid(int slot, FluidStack stack) {
        ModNetwork.sendSetFluidGhost(menu.getBlockPos(), slot, stack);
    }

    public int screenLeft() {
        return leftPos;
    }

    public int screenTop() {
        return topPos;
    }

    /**
     * Returns a screen-relative offset; add screenLeft() and screenTop() to get absolute
     * coordinates.
     */
    public int configuredSlotX(int slot) {
        return slotX(CONFIG_LEFT, slot);
    }

    public int configuredSlotY(int slot) {
        return slotY(slot);
    }

    private void renderFluid(GuiGraphics graphics, FluidStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }

        IClientFluidTypeExtensions properties = IClientFluidTypeExtensions.of(stack.getFluid());
        // Keeps only the RGB part of the fluid tint and forces full alpha, so a tint of 0x803F76E4
        // is drawn as 0xFF3F76E4.
        int tint = 0xFF000000 | (properties.getTintColor() & 0x00FFFFFF);
        // Fills a 12x12 square inset 2 pixels into the 16-pixel tank, then adds a translucent
        // white strip near its top as a highlight.
        graphics.fill(x + 2, y + 2, x + 14, y + 14, tint);
        graphics.fill(x + 3, y + 3, x + 13, y + 6, 0x55FFFFFF);
    }

    private void renderFluidTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Configured tanks are checked first, but the grids cannot overlap: the configured grid
        // ends at x 72 (20 + 2*18 + 16) and the runtime grid starts at 120.
        int configSlot = hoveredConfiguredSlot(mouseX, mouseY);
        if (configSlot >= 0) {
            renderFluidTooltip(graphics, menu.getConfiguredFluid(configSlot), mouseX, mouseY);
            return;
        }

        int runtimeSlot = hoveredRuntimeSlot(mouseX, mouseY);
        if (runtimeSlot >= 0) {
            renderFluidTooltip(graphics, menu.getRuntimeFluid(runtimeSlot), mouseX, mouseY);
        }
    }

    private void renderFluidTooltip(GuiGraphics graphics, FluidStack stack, int mouseX, int mouseY) {
        if (stack.isEmpty()) {
            return;
        }
        Component tooltip = Component.literal(stack.getHoverName().getString() + " - " + stack.getAmount() + " mB");
        graphics.renderTooltip(font, tooltip, mouseX, mouseY);
    }

    private int hoveredConfiguredSlot(double mouseX, double mouseY) {
        return hoveredFluidSlot(CONFIG_LEFT, mouseX, mouseY);
    }

    private int hoveredRuntimeSlot(double mouseX, double mouseY) {
        return hoveredFluidSlot(RUNTIME_LEFT, mouseX, mouseY);
    }

    private int hoveredFluidSlot(int left, double mouseX, double mouseY) {
        for (int slot = 0; slot < SpatialFluidInputBlockEntity.CONFIG_SLOTS; slot++) {
            // isHovering takes screen-relative coordinates and adds leftPos/topPos itself. The
            // 16x16 area leaves the 2-pixel gaps between tanks unmatched, so the method returns -1
            // there.
            if (isHovering(slotX(left, slot), slotY(slot), 16, 16, mouseX, mouseY)) {
                return slot;
            }
        }
        return -1;
    }

    private int slotX(int left, int slot) {
        // Slots fill row by row, three per row; for example, configured slot 4 is column 1, row 1,
        // at x = 20 + 18 = 38 and y = 36 + 18 = 54.
        return left + (slot % 3) * SLOT_SIZE;
    }

    private int slotY(int slot) {
        return TANK_TOP + (slot / 3) * SLOT_SIZE;
    }

    private void drawCenteredLabel(GuiGraphics graphics, Component label, int panelX, int panelWidth, int y) {
        graphics.drawString(
            font,
            label,
            panelX + (panelWidth - font.width(label)) / 2,
            y,
            SpatialGuiStyle.TEXT,
            false
        );
    }
}
