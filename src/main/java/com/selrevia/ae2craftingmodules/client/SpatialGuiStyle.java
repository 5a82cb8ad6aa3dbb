/*
 * Holds the shared colour palette and drawing helpers for the spatial screens, building every
 * bevelled window, panel and slot frame from stacked solid fills. Each fill paints over the
 * previous ones, so the order of the calls inside each helper sets which colour wins at the edges.
 * The class is package-private and cannot be instantiated.
 */
package com.selrevia.ae2craftingmodules.client;

import net.minecraft.client.gui.GuiGraphics;

final class SpatialGuiStyle {
    /**
     * Screens in this package pass these opaque ARGB colours as panel fills or text colour.
     */
    static final int TEXT = 0xFF30343A;
    static final int WINDOW = 0xFFF0F2F3;
    static final int PLAYER_PANEL = 0xFFE7EAED;
    static final int GHOST_PANEL = 0xFFDDE8EE;
    static final int RUNTIME_PANEL = 0xFFE1EADC;
    static final int OUTPUT_PANEL = 0xFFE7E2D8;
    static final int SUMMARY_PANEL = 0xFFE5E8EA;

    /**
     * Border, highlight and shadow colours are used only inside the helpers below.
     */
    private static final int OUTER = 0xFF525A62;
    private static final int OUTER_MID = 0xFF7A828C;
    private static final int HIGHLIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF8D949C;
    private static final int PANEL_BORDER = 0xFF8A929C;
    private static final int PANEL_HIGHLIGHT = 0xFFFFFFFF;
    private static final int PANEL_SHADOW = 0xFFB4BBC2;

    private static final int GHOST_SLOT_BORDER = 0xFF4E728D;
    private static final int RUNTIME_SLOT_BORDER = 0xFF5B735B;
    private static final int NEUTRAL_SLOT_BORDER = 0xFF7D8791;

    private static final int GHOST_SLOT = 0xFFF6FAFC;
    private static final int RUNTIME_SLOT = 0xFFF5FAF2;
    private static final int NEUTRAL_SLOT = 0xFFEAF0F3;

    private SpatialGuiStyle() {
    }

    static void drawWindow(GuiGraphics graphics, int x, int y, int width, int height) {
        // Draws a 1-pixel OUTER rim, an OUTER_MID ring and a WINDOW body inset by 3. It then adds
        // 1-pixel highlight lines on the top and left and shadow lines on the bottom and right at
        // inset 2, over the ring. For a 194-wide window the body spans x+3 to x+191.
        graphics.fill(x, y, x + width, y + height, OUTER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, OUTER_MID);
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, WINDOW);
        graphics.fill(x + 2, y + 2, x + width - 2, y + 3, HIGHLIGHT);
        graphics.fill(x + 2, y + 2, x + 3, y + height - 2, HIGHLIGHT);
        graphics.fill(x + 2, y + height - 3, x + width - 2, y + height - 2, SHADOW);
        graphics.fill(x + width - 3, y + 2, x + width - 2, y + height - 2, SHADOW);
    }

    static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height, int fill) {
        // Uses the same layering with a 1-pixel border: the caller's fill first, then highlight
        // and shadow lines just inside the border.
        graphics.fill(x, y, x + width, y + height, PANEL_BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, PANEL_HIGHLIGHT);
        graphics.fill(x + 1, y + 1, x + 2, y + height - 1, PANEL_HIGHLIGHT);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, PANEL_SHADOW);
        graphics.fill(x + width - 2, y + 1, x + width - 1, y + height - 1, PANEL_SHADOW);
    }

    static void drawGhostSlot(GuiGraphics graphics, int itemX, int itemY) {
        drawSlot(graphics, itemX, itemY, GHOST_SLOT_BORDER, GHOST_SLOT);
    }

    static void drawRuntimeSlot(GuiGraphics graphics, int itemX, int itemY) {
        drawSlot(graphics, itemX, itemY, RUNTIME_SLOT_BORDER, RUNTIME_SLOT);
    }

    static void drawNeutralSlot(GuiGraphics graphics, int itemX, int itemY) {
        drawSlot(graphics, itemX, itemY, NEUTRAL_SLOT_BORDER, NEUTRAL_SLOT);
    }

    /**
     * itemX/itemY is where the 16x16 item draws, and the 18x18 frame starts one pixel up and left.
     * For example, an item at (20, 36) gets a border from (19, 35) to (37, 53).
     */
    private static void drawSlot(GuiGraphics graphics, int itemX, int itemY, int border, int fill) {
        int x = itemX - 1;
        int y = itemY - 1;
        graphics.fill(x, y, x + 18, y + 18, border);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, HIGHLIGHT);
        graphics.fill(itemX, itemY, itemX + 16, itemY + 16, fill);
        // A fixed grey on the cell's last column and row gives the slot an inset look whatever the
        // fill colour.
        graphics.fill(itemX + 15, itemY, itemX + 16, itemY + 16, 0xFFD0D6DC);
        graphics.fill(itemX, itemY + 15, itemX + 16, itemY + 16, 0xFFD0D6DC);
    }
}
