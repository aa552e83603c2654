// Stand-in game's own commands that quest rewards and the console use: say, give, xp add.
package launcher;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;

final class GameCommands {
    /** An id such as minecraft:diamond (namespace optional). */
    static final ArgumentType<Identifier> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        Identifier id = Identifier.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw reader.error("Invalid id");
        }
        return id;
    };

    private GameCommands() {
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("say").requires(GameCommands::op)
                .then(Commands.argument("message", StringArgumentType.greedyString()).executes(ctx -> {
                    Component line = Component.literal("[" + ctx.getSource().getTextName() + "] " + StringArgumentType.getString(ctx, "message"));
                    ctx.getSource().getServer().consoleOutput.accept(line);
                    for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) p.sendSystemMessage(line);
                    return 1;
                })));
        // Takes one player and an item id with an optional count; vanilla give takes a selector
        // that can name several players.
        dispatcher.register(Commands.literal("give").requires(GameCommands::op)
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("item", ID).executes(ctx -> give(ctx, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count")))))));
        // Only the points form for one player exists here; vanilla xp add also takes several
        // players and a trailing levels or points word.
        dispatcher.register(Commands.literal("xp").requires(GameCommands::op)
                .then(Commands.literal("add").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(Integer.MIN_VALUE)).executes(ctx -> {
                            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            player.giveExperiencePoints(amount);
                            ctx.getSource().sendSuccess(() -> Component.literal("Gave " + amount + " experience points to "
                                    + player.getName().getString() + " (now " + player.totalExperience + " points, level " + player.experienceLevel + ")"), true);
                            return 1;
                        })))));
    }

    private static boolean op(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        Identifier id = ctx.getArgument("item", Identifier.class);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new CommandSyntaxException("Unknown item '" + id + "'");
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        String name = stack.getHoverName().getString();
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        ctx.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to " + player.getName().getString()), true);
        return 1;
    }
}
