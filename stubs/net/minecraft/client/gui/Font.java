// Stand-in for the game's Font: every character is 6 px wide (formatting codes take none), lines are 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return plainLength(text, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /** Visible characters among the first {@code end} chars (a '§' and the code after it count as none). */
    private static int plainLength(String s, int end) {
        int n = 0;
        for (int i = 0; i < end; i++) {
            if (s.charAt(i) == '§') i++;
            else if (!Character.isLowSurrogate(s.charAt(i))) n++;
        }
        return n;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length()) {
            int next = text.charAt(end) == '§' ? Math.min(end + 2, text.length()) : text.offsetByCodePoints(end, 1);
            if (plainLength(text, next) * CHAR_WIDTH > maxWidth) break;
            end = next;
        }
        return text.substring(0, end);
    }

    /** Word-wraps to lines of at most maxWidth (a word longer than a line is cut); '\n' starts a new line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) lines.add(FormattedCharSequence.forward(line));
                while (width(word) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String part = plainSubstrByWidth(word, maxWidth);
                    lines.add(FormattedCharSequence.forward(part));
                    word = word.substring(part.length());
                }
                line = word;
            }
            lines.add(FormattedCharSequence.forward(line));
        }
        return lines;
    }
}
