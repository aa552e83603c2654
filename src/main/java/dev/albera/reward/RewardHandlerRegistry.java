package dev.albera.reward;

import dev.albera.story.StoryItemService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central registry for mapping quest completion reward actions to implementation handlers.
 */
public class RewardHandlerRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(RewardHandlerRegistry.class);
    /**
     * Each reward type maps to one handler. Aliases reuse the same instance, because a type can
     * only be registered once.
     */
    private static final Map<String, RewardHandler> HANDLERS = new HashMap<>();

    static {
        // Story item reward handler
        register("albera:story_item", StoryItemService::grant);

        // Basic item reward handler
        register("albera:item", (player, rewardDef) -> {
            // The item handler reports failure on a null target, an unparsable identifier or no
            // registry entry. It never throws for these.
            if (rewardDef.target() == null) return false;
            net.minecraft.resources.Identifier itemId = net.minecraft.resources.Identifier.tryParse(rewardDef.target());
            if (itemId == null) return false;
            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(itemId);
            if (!net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(itemId)) return false;
            
            // The reward amount is used directly as the stack count.
            net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item, rewardDef.amount());
            // If the inventory does not accept the stack, it is dropped at the player instead, and
            // the reward still counts as granted.
            if (!player.getInventory().add(stack)) {
                // Drop if inventory is full
                player.drop(stack, false);
            }
            return true;
        });
        // Must come after "albera:item" is registered. Otherwise get returns null and register
        // throws on the null handler.
        register("minecraft:item", HANDLERS.get("albera:item"));

        // Basic XP reward handler
        register("albera:xp", (player, rewardDef) -> {
            player.giveExperiencePoints(rewardDef.amount());
            return true;
        });
        // Same ordering rule as the item alias. "albera:xp" must already exist.
        register("minecraft:xp", HANDLERS.get("albera:xp"));

        // Basic command reward handler
        register("albera:command", (player, rewardDef) -> {
            if (rewardDef.target() == null || rewardDef.target().isBlank()) return false;
            // Both "@s" and "<player>" become the player's name. So "give @s diamond" runs as give
            // followed by that name.
            String command = rewardDef.target()
                    .replace("@s", player.getName().getString())
                    .replace("<player>", player.getName().getString());
            // Only one leading slash is removed, e.g. "/say hi" becomes "say hi".
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            try {
                var server = player.level().getServer();
                if (server == null) return false;
                
                // Runs as the player, with output suppressed, but with the server source's
                // permissions rather than the player's own.
                net.minecraft.commands.CommandSourceStack source = player.createCommandSourceStack()
                        .withSuppressedOutput()
                        .withPermission(server.createCommandSourceStack().permissions());
                server.getCommands().performPrefixedCommand(source, command);
                return true;
            } catch (Exception e) {
                LOGGER.error("Failed to execute quest reward command: {}", command, e);
                return false;
            }
        });
    }

    /**
     * Registers a custom handler for the given reward type.
     * 
     * @param rewardType the unique reward type identifier (e.g. "mymod:special_reward")
     * @param handler the handler implementing the reward delivery
     * @throws IllegalStateException if the given reward type is already registered
     */
    public static void register(String rewardType, RewardHandler handler) {
        Objects.requireNonNull(rewardType, "rewardType");
        Objects.requireNonNull(handler, "handler");
        // A duplicate type throws instead of silently replacing the earlier handler.
        if (HANDLERS.putIfAbsent(rewardType, handler) != null) {
            throw new IllegalStateException("Reward handler already registered: " + rewardType);
        }
    }

    /**
     * Retrieves the reward handler registered for the specified type.
     */
    public static RewardHandler get(String rewardType) {
        // Returns null for an unregistered type.
        return HANDLERS.get(rewardType);
    }

    /**
     * Checks if a handler of the given reward type is registered.
     */
    public static boolean isRegistered(String rewardType) {
        return HANDLERS.containsKey(rewardType);
    }

    /**
     * Returns an unmodifiable view of the set of all registered reward types.
     */
    public static Set<String> registeredIds() {
        // A read-only live view, so types registered later also appear in it.
        return Collections.unmodifiableSet(HANDLERS.keySet());
    }
}
