// Stand-in for Minecraft: a one-line text field; every edit runs its responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/**
 * There is no selection, editable flag, text filter or horizontal scroll, unlike Minecraft's
 * EditBox, so edits act at the cursor alone and the text always draws from the box's left edge.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int cursorPos;
    @Nullable
    private String suggestion;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setSuggestion(@Nullable String suggestion) {
        this.suggestion = suggestion;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the max length), puts the cursor at the end and runs the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    /** Inserts text at the cursor, dropping disallowed characters and what exceeds the max length. */
    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        StringBuilder filtered = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) {
                filtered.append(c);
            }
        }
        String inserted = filtered.length() > room ? filtered.substring(0, room) : filtered.toString();
        value = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
        cursorPos += inserted.length();
        onValueChange();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChatCharacter(codePoint)) {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Only single-character deletes and cursor moves are handled, while Minecraft also handles
        // word jumps with control, shift selection and the select-all, copy, cut and paste
        // shortcuts.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Clicking puts the cursor at the clicked character. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int textX = getX() + (bordered ? 4 : 0);
        cursorPos = font.plainSubstrByWidth(value, (int) Math.floor(mouseX) - textX).length();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No cursor is drawn here, unlike Minecraft, which blinks one while the box is focused.
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1,
                    isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int textX = getX() + (bordered ? 4 : 0);
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        int end = textX;
        if (!value.isEmpty()) {
            end = graphics.drawString(font, value, textX, textY, 0xFFE0E0E0, true);
        }
        if (suggestion != null && cursorPos == value.length() && value.length() < maxLength) {
            graphics.drawString(font, suggestion, end - (value.isEmpty() ? 0 : 1), textY, 0xFF808080, true);
        }
    }

    private void deleteChars(int count) {
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(cursorPos, target);
        int end = Math.max(cursorPos, target);
        if (start == end) {
            return;
        }
        value = value.substring(0, start) + value.substring(end);
        cursorPos = start;
        onValueChange();
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}
