/*
 * Static helpers draw the mod's flat GUI style from plain filled rectangles, and both screens call
 * them from renderBg. Every colour is ARGB with full alpha.
 */
package com.selrevia.ae2craftingmodules.qrd.client;

import net.minecraft.client.gui.GuiGraphics;

final class QRDGui {
    static final int TEXT = 0xFF30343A;
    static final int WINDOW = 0xFFF0F2F3;
    static final int PANEL = 0xFFDDE8EE;
    static final int DARK = 0xFF515862;
    static final int SLOT = 0xFFEAF0F3;
    static final int ENERGY = 0xFF2F8DA8;
    static final int PROGRESS = 0xFF8A3FA0;

    private QRDGui() {
    }

    /**
     * Draws a 2-pixel dark border, a light body, a white highlight line near the top and a grey
     * shadow line near the bottom.
     */
    static void window(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, DARK);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, WINDOW);
        graphics.fill(x + 3, y + 3, x + w - 3, y + 4, 0xFFFFFFFF);
        graphics.fill(x + 3, y + h - 4, x + w - 3, y + h - 3, 0xFF9AA2AA);
    }

    static void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0xFF8A929C);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
    }

    /**
     * Draws an 18x18 frame around the 16x16 item area, with lighter lines on its right and bottom
     * edges.
     */
    static void slot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF7D8791);
        graphics.fill(x, y, x + 16, y + 16, SLOT);
        graphics.fill(x + 15, y, x + 16, y + 16, 0xFFD0D6DC);
        graphics.fill(x, y + 15, x + 16, y + 16, 0xFFD0D6DC);
    }

    static void bar(GuiGraphics graphics, int x, int y, int w, int h, int value, int max, int color) {
        graphics.fill(x, y, x + w, y + h, 0xFF6C737D);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFCED5DC);
        // The fill is scaled to the inner width and capped at it, and math is done in long to
        // avoid overflow. For example, w = 110 gives an inner width of 108, and 500 of 1000 fills
        // 54 pixels. A max of zero or less leaves the bar empty.
        int inner = max <= 0 ? 0 : Math.min(w - 2, (int) ((long) (w - 2) * value / max));
        if (inner > 0) {
            graphics.fill(x + 1, y + 1, x + 1 + inner, y + h - 1, color);
        }
    }
}
