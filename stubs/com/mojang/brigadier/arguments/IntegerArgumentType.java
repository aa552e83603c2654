// Stand-in for Brigadier's IntegerArgumentType: a whole number.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        // Reads digits and '-' only; Brigadier also reads '.', so 1.5 gives 1 here but an
        // invalid-integer error there.
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '-')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            int value = Integer.parseInt(text);
            if (value < minimum) {
                reader.setCursor(start);
                throw reader.error("Integer must not be less than " + minimum + ", found " + value);
            }
            return value;
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw reader.error(text.isEmpty() ? "Expected integer" : "Invalid integer '" + text + "'");
        }
    }
}
