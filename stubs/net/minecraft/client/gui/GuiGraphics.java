// Stand-in for Minecraft: GUI drawing that paints nothing but records every fill, string, item and tooltip.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Records each call as data instead of painting, shifting coordinates by the offset that translate
 * builds up. Minecraft's GuiGraphics has no translate or record getters; it moves drawing through
 * its pose stack.
 */
public class GuiGraphics {
    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    public record Text(String text, int x, int y, int color, boolean shadow) {
    }

    public record DrawnItem(ItemStack stack, int x, int y) {
    }

    public record Tooltip(List<Component> lines, int x, int y) {
        public List<String> text() {
            return lines.stream().map(Component::getString).toList();
        }
    }

    private final List<Fill> fills = new ArrayList<>();
    private final List<Text> strings = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private final List<Tooltip> tooltips = new ArrayList<>();
    private int offsetX;
    private int offsetY;

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(Math.min(x1, x2) + offsetX, Math.min(y1, y2) + offsetY,
                Math.max(x1, x2) + offsetX, Math.max(y1, y2) + offsetY, color));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        strings.add(new Text(text, x + offsetX, y + offsetY, color, dropShadow));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            items.add(new DrawnItem(stack.copy(), x + offsetX, y + offsetY));
        }
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }

    /** Draws the stack size in the slot's lower-right corner when it is not 1. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is drawn here, while Minecraft also draws the durability bar and the
        // cooldown overlay.
        if (!stack.isEmpty() && stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            drawString(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
        }
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderComponentTooltip(font, List.of(text), x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        tooltips.add(new Tooltip(List.copyOf(lines), x + offsetX, y + offsetY));
    }

    /** Moves the origin of later drawing, as the real pose translation does. */
    public void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public List<Fill> fills() {
        return Collections.unmodifiableList(fills);
    }

    public List<Text> strings() {
        return Collections.unmodifiableList(strings);
    }

    public List<DrawnItem> items() {
        return Collections.unmodifiableList(items);
    }

    public List<Tooltip> tooltips() {
        return Collections.unmodifiableList(tooltips);
    }
}
