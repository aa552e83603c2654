// Stand-in for the game's EntityArgument: a player by name, or @s (the source) or @p (the nearest player).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') reader.skip();
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        // Only @s, @p and plain names resolve here; the game's selectors also take @a, @r, @e,
        // bracketed filters and UUIDs, and @p measures from the source's position.
        ServerPlayer found = switch (selector) {
            case "@s" -> source.getPlayer();
            case "@p" -> {
                Entity from = source.getEntity();
                yield source.getServer().getPlayerList().getPlayers().stream()
                        .filter(p -> from == null || p.level() == from.level())
                        .min(Comparator.comparingDouble(p -> from == null ? 0 : p.distanceToSqr(from))).orElse(null);
            }
            default -> selector.startsWith("@") ? null : source.getServer().getPlayerList().getPlayerByName(selector);
        };
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
