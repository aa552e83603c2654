// Stand-in for the game's FormattedCharSequence: one laid-out piece of text.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return new FormattedCharSequence() {
            @Override public String text() { return text; }
        };
    }
}
