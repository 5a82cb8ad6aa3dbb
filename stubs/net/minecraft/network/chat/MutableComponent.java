// Stand-in for Minecraft: a text component that can be styled.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Objects;

public class MutableComponent implements Component {
    @Nullable
    private final String literal;
    @Nullable
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;

    MutableComponent(@Nullable String literal, @Nullable String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    @Override
    public String getString() {
        if (literal != null) {
            return literal;
        }
        Language language = Language.getInstance();
        if (!language.has(key)) {
            return key;
        }
        return format(language.getOrDefault(key), args);
    }

    /** Fills %s and %n$s with the arguments; %% is a percent sign. A bad format shows unfilled. */
    static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                j++;
            }
            Integer position = null;
            if (j > i + 1) {
                if (j >= pattern.length() || pattern.charAt(j) != '$') {
                    return pattern;
                }
                position = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                j++;
            }
            if (j >= pattern.length()) {
                return pattern;
            }
            char conversion = pattern.charAt(j);
            if (conversion == '%' && position == null) {
                out.append('%');
            } else if (conversion == 's') {
                int index = position != null ? position : next++;
                if (index < 0 || index >= args.length) {
                    return pattern;
                }
                Object arg = args[index];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                return pattern;
            }
            i = j + 1;
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof MutableComponent other
                && Objects.equals(literal, other.literal)
                && Objects.equals(key, other.key)
                && Arrays.equals(args, other.args)
                && style.equals(other.style));
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), style);
    }

    @Override
    public String toString() {
        String contents = literal != null ? "literal{" + literal + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        return contents + (style.isEmpty() ? "" : "[" + style + "]");
    }
}
