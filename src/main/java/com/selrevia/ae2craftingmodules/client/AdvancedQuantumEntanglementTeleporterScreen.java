/*
 * Client screen that shows teleporter entries as a scrolling column of editable label boxes, one
 * per visible row, with up and down buttons and wheel scrolling over the list panel. Text typed
 * into a box is sent through ModNetwork with scroll offset plus row as the entry index.
 * updateLabels pulls values back from the menu data whenever render sees the offset, the entry
 * count or the filled count change. While those refreshes write into the boxes, the updatingLabels
 * flag stops the writes from being sent back. A focused, visible, active label box gets key and
 * character input before the normal screen handling, so typing does not fire inventory shortcuts.
 */
package com.selrevia.ae2craftingmodules.client;

import com.selrevia.ae2craftingmodules.item.AdvancedTeleporterData;
import com.selrevia.ae2craftingmodules.menu.AdvancedQuantumEntanglementTeleporterMenu;
import com.selrevia.ae2craftingmodules.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

public class AdvancedQuantumEntanglementTeleporterScreen
        extends AbstractContainerScreen<AdvancedQuantumEntanglementTeleporterMenu> {
    /**
     * Row N's label box sits at ROW_TOP + N * ROW_HEIGHT - 1; for example row 2 is at 24 + 44 - 1
     * = 67 pixels below the window top.
     */
    private static final int ROW_TOP = 24;
    private static final int ROW_HEIGHT = 22;
    private static final int LABEL_X = 14;
    private static final int LABEL_WIDTH = 126;

    private final List<EditBox> labelBoxes = new ArrayList<>();
    /**
     * True only inside updateLabels, so the responder does not send values that came from the menu
     * back to the server.
     */
    private boolean updatingLabels;
    /**
     * Snapshot of the state that updateLabels last applied; render compares against it. The -1
     * start values differ from any real offset or count until the first update records them.
     */
    private int lastOffset = -1;
    private int lastEntryCount = -1;
    private int lastFilledCount = -1;

    public AdvancedQuantumEntanglementTeleporterScreen(AdvancedQuantumEntanglementTeleporterMenu menu,
            Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 206;
        this.imageHeight = 210;
        this.titleLabelX = 8;
        this.inventoryLabelX = 23;
        this.inventoryLabelY = 113;
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once for the same screen, for example on resize, so the old boxes
        // are dropped before new ones are added.
        labelBoxes.clear();
        for (int row = 0; row < AdvancedQuantumEntanglementTeleporterMenu.VISIBLE_ROWS; row++) {
            // The responder adds the scroll offset when it runs, not when the box is created, so a
            // box edits whichever entry its row shows at that moment.
            int visibleRow = row;
            EditBox label = new EditBox(font, leftPos + LABEL_X, topPos + ROW_TOP + row * ROW_HEIGHT - 1,
                    LABEL_WIDTH, 18,
                    Component.translatable("screen.ae2craftingmodules.advanced_teleporter.label"));
            label.setMaxLength(AdvancedTeleporterData.MAX_LABEL_LENGTH);
            label.setBordered(true);
            label.setResponder(value -> {
                // The grey default label is shown as a hint only while the typed value is blank.
                updateLabelSuggestion(label, menu.getScrollOffset() + visibleRow, value);
                if (!updatingLabels) {
                    ModNetwork.sendSetAdvancedTeleporterLabel(menu.getHand(), menu.getScrollOffset() + visibleRow, value);
                }
            });
            labelBoxes.add(addRenderableWidget(label));
        }
        // The up button scrolls by -1 and the down button by +1; the same scrollList handles the
        // mouse wheel.
        addRenderableWidget(Button.builder(Component.literal("^"), button -> scrollList(-1))
                .bounds(leftPos + 184, topPos + 24, 16, 18).build());
        addRenderableWidget(Button.builder(Component.literal("v"), button -> scrollList(1))
                .bounds(leftPos + 184, topPos + 90, 16, 18).build());
        updateLabels();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        AdvancedTeleporterData data = menu.getData();
        // The boxes are refreshed only when something that decides their contents or visibility
        // has changed since the last update, not on every frame.
        if (lastOffset != menu.getScrollOffset() || lastEntryCount != data.entries().size()
                || lastFilledCount != data.filledCount()) {
            updateLabels();
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        SpatialGuiStyle.drawWindow(graphics, leftPos, topPos, imageWidth, imageHeight);
        int panelWidth = 190;
        int panelHeight = 96;
        SpatialGuiStyle.drawPanel(graphics, leftPos + 8, topPos + 17, panelWidth, panelHeight, SpatialGuiStyle.GHOST_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + 23, topPos + 120,
                160, 86, SpatialGuiStyle.PLAYER_PANEL);
        for (int row = 0; row < AdvancedQuantumEntanglementTeleporterMenu.VISIBLE_ROWS; row++) {
            int y = topPos + ROW_TOP + row * ROW_HEIGHT - 2;
            graphics.fill(leftPos + LABEL_X - 2, y, leftPos + 180, y + 20, 0x44FFFFFF);
        }
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                SpatialGuiStyle.drawNeutralSlot(graphics, leftPos + slot.x, topPos + slot.y);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, Component.translatable("screen.ae2craftingmodules.advanced_teleporter.title"),
                titleLabelX, titleLabelY, SpatialGuiStyle.TEXT, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, SpatialGuiStyle.TEXT, false);
        AdvancedTeleporterData data = menu.getData();
        Component count = Component.translatable(
                "screen.ae2craftingmodules.advanced_teleporter.count",
                data.filledCount(), AdvancedTeleporterData.MAX_ENTRIES);
        graphics.drawString(font, count, imageWidth - 8 - font.width(count), 7,
                SpatialGuiStyle.TEXT, false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The hover area matches the list panel drawn in renderBg (8, 17, 190 by 96). A positive
        // scrollY (wheel up) moves the list up by one row.
        if (isHovering(8, 17, 190, 96,
                mouseX, mouseY) && scrollY != 0.0) {
            scrollList(scrollY > 0.0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        EditBox focusedLabel = focusedLabelBox();
        if (focusedLabel != null) {
            // Escape still closes the screen while a label is being edited
            if (keyCode == 256) {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
            // The box sees the key first. If the box does not use it, the inventory key, and any
            // key while the box is still focused, is reported as handled, so the default handler
            // does not close the screen while the player types.
            if (focusedLabel.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            return (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode))
                    || focusedLabel.isFocused();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        EditBox focusedLabel = focusedLabelBox();
        if (focusedLabel != null) {
            // Characters the box ignores are still reported as consumed while it is focused, so
            // they never reach the screen's own handling.
            return focusedLabel.charTyped(codePoint, modifiers) || focusedLabel.isFocused();
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Nullable
    private EditBox focusedLabelBox() {
        // Returns the first focused box that is also visible and active; a hidden row that still
        // holds focus is ignored.
        for (EditBox labelBox : labelBoxes) {
            if (labelBox.visible && labelBox.active && labelBox.isFocused()) {
                return labelBox;
            }
        }
        return null;
    }

    private void scrollList(int delta) {
        // menu.scroll reports whether the offset actually changed. Only then are the labels
        // refreshed and the scroll sent to the server-side menu as a container button click with
        // the up or down id.
        if (menu.scroll(delta)) {
            updateLabels();
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                        delta < 0 ? AdvancedQuantumEntanglementTeleporterMenu.BUTTON_SCROLL_UP : AdvancedQuantumEntanglementTeleporterMenu.BUTTON_SCROLL_DOWN);
            }
        }
    }

    private void updateLabels() {
        updatingLabels = true;
        AdvancedTeleporterData data = menu.getData();
        for (int row = 0; row < labelBoxes.size(); row++) {
            int entryIndex = menu.getScrollOffset() + row;
            EditBox box = labelBoxes.get(row);
            // Rows the menu reports as inactive are hidden and disabled, so they can neither be
            // seen nor focused.
            boolean active = menu.isRowActive(row);
            box.visible = active;
            box.active = active;
            box.setSuggestion(AdvancedTeleporterData.defaultLabel(entryIndex));
            // Rows past the end of the entry list show empty text.
            String value = entryIndex < data.entries().size() ? data.entryOrEmpty(entryIndex).label() : "";
            // Writing only when the text differs leaves the cursor and selection of a box alone
            // while the player is typing in it.
            if (!box.getValue().equals(value)) {
                box.setValue(value);
            }
            // This overrides the suggestion set a few lines above: it stays only when the box text
            // is blank.
            updateLabelSuggestion(box, entryIndex, box.getValue());
        }
        // Records what was applied, so render's change check stays false until the menu data or
        // the offset moves again.
        lastOffset = menu.getScrollOffset();
        lastEntryCount = data.entries().size();
        lastFilledCount = data.filledCount();
        updatingLabels = false;
    }

    private void updateLabelSuggestion(EditBox box, int entryIndex, String value) {
        // Blank or whitespace-only text shows defaultLabel(entryIndex) as a hint; any other text
        // removes the hint.
        box.setSuggestion((value == null || value.isBlank())
                ? AdvancedTeleporterData.defaultLabel(entryIndex) : null);
    }
}
