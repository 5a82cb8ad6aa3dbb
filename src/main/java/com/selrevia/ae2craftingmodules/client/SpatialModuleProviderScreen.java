/*
 * Draws the provider screen: a row of MACHINE_SLOTS disk slots, a matching row of output previews,
 * a two-line summary and the player slots. It reads every per-slot value from menu getters each
 * frame, including status id, issue, plot id, input and output counts, progress and the first
 * output preview. Two buttons send the menu's button ids through
 * gameMode.handleInventoryButtonClick. The screen changes no state directly, and the input-mode
 * label is re-read from the menu on every frame.
 */
package com.selrevia.ae2craftingmodules.client;

import com.selrevia.ae2craftingmodules.crafting.SpatialModuleIssue;
import com.selrevia.ae2craftingmodules.crafting.SpatialModuleStatus;
import com.selrevia.ae2craftingmodules.menu.SpatialModuleProviderMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SpatialModuleProviderScreen extends AbstractContainerScreen<SpatialModuleProviderMenu> {
    /**
     * SLOT_X is the x of the first disk and preview column, with each next column 18 pixels
     * further right. The status overlays assume the disk slots sit at SLOT_X and DISK_Y.
     */
    private static final int PANEL_X = 10;
    private static final int SLOT_X = 24;
    private static final int ROW_PANEL_WIDTH = 190;
    private static final int SUMMARY_WIDTH = 128;
    private static final int DISK_Y = 20;
    private static final int PREVIEW_Y = 59;

    /**
     * Kept so render can update its label; it stays null until init runs.
     */
    private Button inputModeButton;

    public SpatialModuleProviderScreen(SpatialModuleProviderMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 210;
        this.imageHeight = 222;
        this.titleLabelX = 14;
        this.inventoryLabelX = 24;
        this.inventoryLabelY = 127;
    }

    @Override
    protected void init() {
        super.init();
        // super.init must run first because the button bounds are derived from the leftPos and
        // topPos it computes.
        addRenderableWidget(Button.builder(Component.translatable("screen.ae2craftingmodules.refresh"), button -> {
                // Without a client or game mode the click does nothing.
                if (minecraft != null && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, SpatialModuleProviderMenu.BUTTON_REFRESH);
                }
            })
            .bounds(leftPos + 146, topPos + 83, 54, 16)
            .build());
        inputModeButton = addRenderableWidget(Button.builder(inputModeText(), button -> {
                if (minecraft != null && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, SpatialModuleProviderMenu.BUTTON_TOGGLE_INPUT_MODE);
                }
            })
            .bounds(leftPos + 146, topPos + 101, 54, 16)
            .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Overlays and previews are drawn after super.render so they cover the disk items, and
        // tooltips are drawn last so they sit above everything.
        renderDiskStatusOverlays(graphics);
        renderOutputPreviews(graphics);
        if (inputModeButton != null) {
            // The label follows the mode held by the menu rather than assuming the click toggled
            // it.
            inputModeButton.setMessage(inputModeText());
        }
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        SpatialGuiStyle.drawWindow(graphics, leftPos, topPos, imageWidth, imageHeight);
        SpatialGuiStyle.drawPanel(graphics, leftPos + PANEL_X, topPos + 16, ROW_PANEL_WIDTH, 28, SpatialGuiStyle.GHOST_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + PANEL_X, topPos + 46, ROW_PANEL_WIDTH, 32, SpatialGuiStyle.OUTPUT_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + PANEL_X, topPos + 80, SUMMARY_WIDTH, 22, SpatialGuiStyle.SUMMARY_PANEL);
        SpatialGuiStyle.drawPanel(graphics, leftPos + PANEL_X, topPos + 124, ROW_PANEL_WIDTH, 94, SpatialGuiStyle.PLAYER_PANEL);

        for (Slot slot : menu.slots) {
            SpatialGuiStyle.drawNeutralSlot(graphics, leftPos + slot.x, topPos + slot.y);
        }

        // These are drawn frames only, not menu slots; renderOutputPreviews draws the items inside
        // them.
        for (int slot = 0; slot < SpatialModuleProviderMenu.MACHINE_SLOTS; slot++) {
            SpatialGuiStyle.drawNeutralSlot(graphics, leftPos + SLOT_X + slot * 18, topPos + PREVIEW_Y);
        }

    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // EMPTY slots are counted nowhere, and INVALID and STUCK both count as issues. For
        // example, 2 available, 1 busy, 1 stuck and 5 empty slots give a top line of 2 and 1 and a
        // bottom line of 0 scanning and 1 issue.
        int available = 0;
        int busy = 0;
        int issues = 0;
        int scanning = 0;
        for (int slot = 0; slot < SpatialModuleProviderMenu.MACHINE_SLOTS; slot++) {
            SpatialModuleStatus status = SpatialModuleStatus.byId(menu.getStatusId(slot));
            if (status == SpatialModuleStatus.AVAILABLE) {
                available++;
            } else if (status == SpatialModuleStatus.BUSY) {
                busy++;
            } else if (status == SpatialModuleStatus.INVALID || status == SpatialModuleStatus.STUCK) {
                issues++;
            } else if (status == SpatialModuleStatus.SCANNING) {
                scanning++;
            }
        }

        // Coordinates here are relative to the window, because the base class offsets label
        // drawing by leftPos/topPos.
        graphics.drawString(
            font,
            Component.translatable("screen.ae2craftingmodules.output_preview"),
            SLOT_X,
            48,
            SpatialGuiStyle.TEXT,
            false
        );
        graphics.drawString(
            font,
            Component.translatable("screen.ae2craftingmodules.provider_summary_top", available, busy),
            14,
            82,
            SpatialGuiStyle.TEXT,
            false
        );
        int activeSlot = activeProgressSlot();
        // While a busy slot has expected progress, the second line shows its progress in place of
        // the scanning and issue counts.
        if (activeSlot >= 0) {
            graphics.drawString(
                font,
                progressText(activeSlot),
                14,
                92,
                SpatialGuiStyle.TEXT,
                false
            );
        } else {
            graphics.drawString(
                font,
                Component.translatable("screen.ae2craftingmodules.provider_summary_bottom", scanning, issues),
                14,
                92,
                SpatialGuiStyle.TEXT,
                false
            );
        }

    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // A disk slot shows the disk tooltip in place of the normal item tooltip, so the two are
        // not drawn over each other at the same position.
        int slot = hoveredDiskSlot();
        if (slot >= 0) {
            // hoveredDiskSlot does not check contents, so an empty disk slot also shows its status
            // tooltip.
            graphics.renderComponentTooltip(font, diskTooltip(slot), mouseX, mouseY);
        } else {
            super.renderTooltip(graphics, mouseX, mouseY);
        }
    }

    private void renderDiskStatusOverlays(GuiGraphics graphics) {
        for (int slot = 0; slot < SpatialModuleProviderMenu.MACHINE_SLOTS; slot++) {
            int x = leftPos + SLOT_X + slot * 18;
            int y = topPos + DISK_Y;
            // Draws a 4x4 status square at the item cell's bottom-right corner, running one pixel
            // past the 16-pixel cell onto the frame.
            int color = statusColor(SpatialModuleStatus.byId(menu.getStatusId(slot)));
            graphics.fill(x + 13, y + 13, x + 17, y + 17, color);
            SpatialModuleStatus status = SpatialModuleStatus.byId(menu.getStatusId(slot));
            if (status == SpatialModuleStatus.INVALID || status == SpatialModuleStatus.STUCK) {
                // Issue states get a shadowed "!" at the top left; scanning gets a lower,
                // unshadowed "...".
                graphics.drawString(font, Component.literal("!"), x + 2, y + 1, 0xFFFFFFFF, true);
            } else if (status == SpatialModuleStatus.SCANNING) {
                graphics.drawString(font, Component.literal("..."), x + 2, y + 5, 0xFF2D5368, false);
            }
        }
    }

    private void renderOutputPreviews(GuiGraphics graphics) {
        for (int slot = 0; slot < SpatialModuleProviderMenu.MACHINE_SLOTS; slot++) {
            ItemStack preview = menu.getFirstOutputPreview(slot);
            if (preview.isEmpty()) {
                continue;
            }

            int x = leftPos + SLOT_X + slot * 18;
            int y = topPos + PREVIEW_Y;
            // renderFakeItem only draws the item; these previews are not menu slots and cannot be
            // clicked or hovered as slots.
            graphics.renderFakeItem(preview, x, y);
            graphics.renderItemDecorations(font, preview, x, y);
            // Counts outputs beyond the first previewed one: 3 configured outputs show "+2", while
            // 0 or 1 show nothing.
            int extraOutputs = menu.getConfiguredOutputCount(slot) - 1;
            if (extraOutputs > 0) {
                graphics.drawString(font, Component.literal("+" + extraOutputs), x + 8, y + 9, 0xFFFFFFFF, true);
            }
        }
    }

    private int hoveredDiskSlot() {
        if (hoveredSlot == null) {
            return -1;
        }

        // The first nine menu slots hold the disks
        int menuSlot = menu.slots.indexOf(hoveredSlot);
        // indexOf gives -1 when the slot is not in the list, and any index at or above
        // MACHINE_SLOTS is not a disk, so both cases give -1.
        return menuSlot >= 0 && menuSlot < SpatialModuleProviderMenu.MACHINE_SLOTS ? menuSlot : -1;
    }

    private List<Component> diskTooltip(int slot) {
        List<Component> lines = new ArrayList<>();
        SpatialModuleStatus status = SpatialModuleStatus.byId(menu.getStatusId(slot));
        SpatialModuleIssue issue = menu.getIssue(slot);

        // Adds 1 so disk numbering shown to the player starts at 1.
        lines.add(Component.translatable("screen.ae2craftingmodules.disk_slot", slot + 1)
            .withStyle(ChatFormatting.WHITE));
        lines.add(Component.translatable(statusKey(status))
            .withStyle(statusFormatting(status)));

        int plotId = menu.getPlotId(slot);
        // A negative plot id means none, and the line is left out.
        if (plotId >= 0) {
            lines.add(Component.translatable("screen.ae2craftingmodules.tooltip.plot", plotId)
                .withStyle(ChatFormatting.GRAY));
        }

        lines.add(Component.translatable("screen.ae2craftingmodules.tooltip.inputs", menu.getConfiguredInputCount(slot))
            .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("screen.ae2craftingmodules.tooltip.outputs", menu.getConfiguredOutputCount(slot))
            .withStyle(ChatFormatting.GRAY));
        ItemStack preview = menu.getFirstOutputPreview(slot);
        if (!preview.isEmpty()) {
            lines.add(Component.translatable("screen.ae2craftingmodules.tooltip.primary_output", preview.getHoverName())
                .withStyle(ChatFormatting.GRAY));
        }

        int progressExpected = menu.getProgressExpected(slot);
        // The progress line depends only on expected progress, unlike the summary, which also
        // needs BUSY status.
        if (progressExpected > 0) {
            lines.add(progressText(slot)
                .withStyle(ChatFormatting.GRAY));
        }

        // The issue line is added only when an issue is set and the status is INVALID or STUCK.
        if (issue != SpatialModuleIssue.NONE && (status == SpatialModuleStatus.INVALID || status == SpatialModuleStatus.STUCK)) {
            lines.add(Component.translatable(issue.translationKey())
                .withStyle(ChatFormatting.RED));
        }

        return lines;
    }

    private int activeProgressSlot() {
        // Returns the lowest slot index that is BUSY with expected progress above zero, or -1 when
        // none is.
        for (int slot = 0; slot < SpatialModuleProviderMenu.MACHINE_SLOTS; slot++) {
            if (menu.getProgressExpected(slot) > 0
                && SpatialModuleStatus.byId(menu.getStatusId(slot)) == SpatialModuleStatus.BUSY) {
                return slot;
            }
        }
        return -1;
    }

    private MutableComponent progressText(int slot) {
        return Component.translatable(
            "screen.ae2craftingmodules.tooltip.progress",
            menu.getProgressDone(slot),
            menu.getProgressExpected(slot)
        );
    }

    private Component inputModeText() {
        return Component.translatable(menu.isBatchInputMode()
            ? "screen.ae2craftingmodules.input_mode.fill"
            : "screen.ae2craftingmodules.input_mode.step");
    }

    private String statusKey(SpatialModuleStatus status) {
        // Lower-cases with Locale.ROOT so the key does not depend on the user's locale; STUCK
        // gives screen.ae2craftingmodules.status.stuck.
        return "screen.ae2craftingmodules.status." + status.name().toLowerCase(Locale.ROOT);
    }

    private int statusColor(SpatialModuleStatus status) {
        // The switch expression has no default, so adding a status constant without a case here
        // stops compilation.
        return switch (status) {
            case EMPTY -> 0xFF8C9197;
            case AVAILABLE -> 0xFF2E8B57;
            case BUSY -> 0xFFD29F2A;
            case INVALID -> 0xFFC84C4C;
            case STUCK -> 0xFF8A3FA0;
            case SCANNING -> 0xFF2F8DA8;
        };
    }

    private ChatFormatting statusFormatting(SpatialModuleStatus status) {
        return switch (status) {
            case EMPTY -> ChatFormatting.GRAY;
            case AVAILABLE -> ChatFormatting.GREEN;
            case BUSY -> ChatFormatting.YELLOW;
            case INVALID -> ChatFormatting.RED;
            case STUCK -> ChatFormatting.LIGHT_PURPLE;
            case SCANNING -> ChatFormatting.AQUA;
        };
    }
}
