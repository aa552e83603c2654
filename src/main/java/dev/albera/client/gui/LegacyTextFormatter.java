/*
 * Turns text containing § formatting codes into one styled component per line. parseLines walks
 * each line and collects plain characters; each recognised code first passes the pending text to
 * appendSegment under the old style, then updates the style.
 */
package dev.albera.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Converts legacy Minecraft {@code §} color codes in editor-provided text into styled
 * Minecraft components without modifying canonical quest data.
 */
public final class LegacyTextFormatter {
    private LegacyTextFormatter() {
    }

    public static List<Component> parseLines(String value) {
        String text = value == null ? "" : value;
        // A limit of -1 keeps trailing empty lines, so "a\n" gives two lines. Null is treated as
        // one empty line.
        String[] rawLines = text.split("\n", -1);
        List<Component> result = new ArrayList<>(rawLines.length);
        // Declared outside the line loop, so formatting carries over into the following lines.
        Style style = Style.EMPTY;
        for (String rawLine : rawLines) {
            MutableComponent line = Component.empty();
            StringBuilder segment = new StringBuilder();
            for (int i = 0; i < rawLine.length(); i++) {
                char current = rawLine.charAt(i);
                ChatFormatting formatting;
                // A § at the end of a line, or one followed by an unknown code, stays as literal
                // text.
                if (current == '§' && i + 1 < rawLine.length()
                        && (formatting = ChatFormatting.getByCode(rawLine.charAt(i + 1))) != null) {
                    appendSegment(line, segment, style);
                    style = style.applyLegacyFormat(formatting);
                    i++;
                } else {
                    segment.append(current);
                }
            }
            appendSegment(line, segment, style);
            result.add(line);
        }
        return result;
    }

    private static void appendSegment(MutableComponent target, StringBuilder segment, Style style) {
        // Skipping empty text means consecutive codes add no empty child components.
        if (!segment.isEmpty()) {
            target.append(Component.literal(segment.toString()).withStyle(style));
            segment.setLength(0);
        }
    }
}
