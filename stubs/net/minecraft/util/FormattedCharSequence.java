// Stand-in for the game's FormattedCharSequence: one laid-out piece of styled text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String text();

    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override public String text() { return text; }
            @Override public Style style() { return style; }
            @Override public String toString() { return text; }
        };
    }
}
