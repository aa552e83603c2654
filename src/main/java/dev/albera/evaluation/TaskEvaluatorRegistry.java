/*
 * Keeps a static map from task-type IDs to evaluators and fills it with the built-in types when
 * the class is loaded. Each evaluator inspects the player, the task definition, the current
 * progress and an optional context object, such as an actor interaction, a killed entity, an
 * advancement or a marker string. It returns a new TaskProgress when it finds a match or a change,
 * and null otherwise. register refuses a second evaluator for an existing ID, so built-in types
 * cannot be replaced. The remaining static methods only read the map.
 */
package dev.albera.evaluation;

import dev.albera.progress.TaskProgress;
import dev.albera.story.ActorInteraction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;

public class TaskEvaluatorRegistry {

    /**
     * Keyed by task type strings such as "albera:item". The static block below fills it, and
     * register can add more later.
     */
    private static final Map<String, TaskEvaluator> EVALUATORS = new HashMap<>();

    static {
        // --- albera:talk_to_actor ---
        register("albera:talk_to_actor", (player, taskDef, current, context) -> {
            // Completes only when the context is an ActorInteraction with this task's target
            // actor. If the task is already complete it returns null, so talking again produces no
            // update.
            if (context instanceof ActorInteraction interaction && taskDef.target().equals(interaction.actorId())) {
                return current.complete() ? null : new TaskProgress(1, true);
            }
            return null;
        });

        // --- albera:deliver_item (no-op) ---
        register("albera:deliver_item", (player, taskDef, current, context) -> null);

        // --- albera:actor_dead (no-op) ---
        register("albera:actor_dead", (player, taskDef, current, context) -> null);

        // --- albera:actor_state (no-op) ---
        register("albera:actor_state", (player, taskDef, current, context) -> null);

        // --- albera:structure ---
        register("albera:structure", (player, taskDef, current, context) -> {
            // With no target or no server level there is nothing to match, so null is returned.
            if (player == null || taskDef.target() == null || taskDef.target().isBlank()) return null;
            if (!(player.level() instanceof ServerLevel level)) return null;

            // tryParse returns null for a malformed ID string, which is treated as no match.
            Identifier targetId = Identifier.tryParse(taskDef.target());
            if (targetId == null) return null;

            // getAllStructuresAt returns all structures in which the player is currently inside
            var structures = level.structureManager().getAllStructuresAt(player.blockPosition());
            // Each structure around the player is mapped to its registry ID and compared with the
            // target. The first exact match completes the task; there is no partial progress.
            for (var entry : structures.entrySet()) {
                var holder = entry.getKey();
                Identifier structureId = level.registryAccess()
                        .lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                        .getKey(holder);
                if (structureId != null && structureId.equals(targetId)) {
                    return new TaskProgress(1, true);
                }
            }
            return null;
        });

        // --- albera:location ---
        register("albera:location", (player, taskDef, current, context) -> {
            if (player == null) return null;
            // The subtype is lowercased with the ROOT locale, so "Village" and "VILLAGE" pick the
            // same branch. It is empty when config or the key is absent.
            String subtype = taskDef.config() != null && taskDef.config().has("subtype")
                ? taskDef.config().get("subtype").getAsString().toLowerCase(java.util.Locale.ROOT) : "";
            String target = taskDef.target() != null ? taskDef.target().trim() : "";
            // When the task target is blank, config.target is used instead, so either place can
            // hold the target.
            if (target.isBlank() && taskDef.config() != null && taskDef.config().has("target")) target = taskDef.config().get("target").getAsString().trim();

            // Also taken when no subtype is given and the target itself is "village" in any case.
            // The level's own village check is tried first, then any structure whose ID path
            // contains "village" counts.
            if ("village".equals(subtype) || (subtype.isBlank() && "village".equalsIgnoreCase(target))) {
                if (player.level() instanceof ServerLevel level) {
                    if (level.isVillage(player.blockPosition())) return new TaskProgress(1, true);
                    var structures = level.structureManager().getAllStructuresAt(player.blockPosition());
                    for (var entry : structures.entrySet()) {
                        Identifier structureId = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).getKey(entry.getKey());
                        if (structureId != null && structureId.getPath().contains("village")) return new TaskProgress(1, true);
                    }
                }
                return null;
            }
            // Same exact structure-ID match as albera:structure, but the ID may come from
            // config.target.
            if ("structure".equals(subtype)) {
                if (player.level() instanceof ServerLevel level && !target.isBlank()) {
                    Identifier targetId = Identifier.tryParse(target);
                    if (targetId != null) {
                        var structures = level.structureManager().getAllStructuresAt(player.blockPosition());
                        for (var entry : structures.entrySet()) {
                            Identifier structureId = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).getKey(entry.getKey());
                            if (structureId != null && structureId.equals(targetId)) return new TaskProgress(1, true);
                        }
                    }
                }
                return null;
            }
            if ("biome".equals(subtype)) {
                if (!target.isBlank()) {
                    Identifier targetId = Identifier.tryParse(target);
                    // unwrapKey is empty for a biome without a registry key, and that counts as no
                    // match.
                    Optional<ResourceKey<Biome>> biomeKey = player.level().getBiome(player.blockPosition()).unwrapKey();
                    if (targetId != null && biomeKey.isPresent() && biomeKey.get().identifier().equals(targetId)) return new TaskProgress(1, true);
                }
                return null;
            }
            if ("dimension".equals(subtype)) {
                if (!target.isBlank()) {
                    Identifier targetId = Identifier.tryParse(target);
                    // Compares the full dimension ID with the parsed target.
                    if (targetId != null && player.level().dimension().identifier().equals(targetId)) return new TaskProgress(1, true);
                }
                return null;
            }
            // With no recognised subtype, a coordinate target applies only when config has x, y
            // and z. Otherwise this task never completes here.
            if (taskDef.config() != null && taskDef.config().has("x")
                    && taskDef.config().has("y") && taskDef.config().has("z")) {
                if (taskDef.config().has("dimension")) {
                    String dim = taskDef.config().get("dimension").getAsString();
                    // config.dimension must equal the full dimension ID string exactly, otherwise
                    // this call makes no progress.
                    if (!player.level().dimension().identifier().toString().equals(dim)) return null;
                }
                double x = taskDef.config().get("x").getAsDouble();
                double y = taskDef.config().get("y").getAsDouble();
                double z = taskDef.config().get("z").getAsDouble();
                // The radius defaults to 16 blocks, and a zero or negative radius is reset to 16.
                double radius = taskDef.config().has("radius") ? taskDef.config().get("radius").getAsDouble() : 16.0;
                if (radius <= 0) radius = 16;
                double dx = player.getX() - x, dy = player.getY() - y, dz = player.getZ() - z;
                // Compares squared distance with squared radius, so no square root is needed.
                // Example: target (0, 64, 0) and player at (3, 64, 4) give 9 + 0 + 16 = 25, which
                // is within 16 * 16 = 256.
                if (dx * dx + dy * dy + dz * dz <= radius * radius) return new TaskProgress(1, true);
            }
            return null;
        });

        // --- albera:check ---
        register("albera:check", (player, taskDef, current, context) -> {
            // Completes only when the context is exactly the string "manual_check". Calling equals
            // on the literal also copes with a null context.
            if ("manual_check".equals(context)) {
                return new TaskProgress(1, true);
            }
            return null;
        });

        // --- albera:item ---
        register("albera:item", (player, taskDef, current, context) -> {
            if (player == null || taskDef.target() == null) return null;
            // A leading "#" marks an item tag. The "#" is stripped before parsing, so the rest is
            // read as a tag ID.
            boolean tagTarget = taskDef.target().startsWith("#");
            Identifier targetId = Identifier.tryParse(tagTarget ? taskDef.target().substring(1) : taskDef.target());
            if (targetId == null) return null;
            net.minecraft.tags.TagKey<net.minecraft.world.item.Item> itemTag = tagTarget ? net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, targetId) : null;
            int count = 0;
            // Sums stack sizes of matching items across every inventory slot. Example: stacks of
            // 10 and 7 with amount 16 give count 17, so the task is complete.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                boolean matches = tagTarget ? stack.is(itemTag) : BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(targetId);
                if (!stack.isEmpty() && matches) count += stack.getCount();
            }
            int targetAmount = taskDef.amount();
            boolean isComplete = count >= targetAmount;
            // Returns null when neither count nor completion changed, so repeated polls with the
            // same inventory produce no update. The count is not capped, and if it falls below the
            // amount the task is reported as incomplete again.
            if (count == current.value() && isComplete == current.complete()) return null;
            return new TaskProgress(count, isComplete);
        });

        // --- albera:kill ---
        register("albera:kill", (player, taskDef, current, context) -> {
            if (taskDef.target() == null) return null;
            boolean tagTarget = taskDef.target().startsWith("#");
            Identifier targetId = Identifier.tryParse(tagTarget ? taskDef.target().substring(1) : taskDef.target());
            if (targetId == null) return null;

            // Only a killed entity passed as context counts. Any other context returns null.
            if (context instanceof Entity entity) {
                Identifier entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> entityTag = tagTarget ? net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, targetId) : null;
                // A tag target matches through the entity type's registry holder. A plain target
                // compares registry IDs.
                if ((tagTarget && entity.getType().builtInRegistryHolder().is(entityTag)) || (!tagTarget && entityId.equals(targetId))) {
                    // Each matching kill adds one, capped at the amount. Example: with amount 3
                    // and value 2 the new value is 3 and the task completes; later kills keep it
                    // at 3.
                    int newValue = Math.min(current.value() + 1, taskDef.amount());
                    return new TaskProgress(newValue, newValue >= taskDef.amount());
                }
            }
            return null;
        });

        // --- albera:advancement ---
        register("albera:advancement", (player, taskDef, current, context) -> {
            if (player == null || taskDef.target() == null) return null;
            Identifier targetAdvId = Identifier.tryParse(taskDef.target());
            if (targetAdvId == null) return null;

            // Advancement passed in as event context
            if (context instanceof net.minecraft.advancements.AdvancementHolder holder) {
                // With an advancement as context, only that event's ID is compared.
                if (holder.id().equals(targetAdvId)) {
                    return new TaskProgress(1, true);
                }
            } else {
                // Polling check: Check if player completed target advancement
                if (player.level().getServer() != null) {
                    // Without an advancement context, the target is looked up on the server and
                    // the player's progress is checked. This way an advancement earned before the
                    // task still completes it.
                    net.minecraft.advancements.AdvancementHolder serverAdvancement = player.level().getServer().getAdvancements().get(targetAdvId);
                    if (serverAdvancement != null && player.getAdvancements().getOrStartProgress(serverAdvancement).isDone()) {
                        return new TaskProgress(1, true);
                    }
                }
            }
            return null;
        });

        // --- albera:dimension ---
        register("albera:dimension", (player, taskDef, current, context) -> {
            if (player == null || taskDef.target() == null) return null;
            Identifier target = Identifier.tryParse(taskDef.target());
            // Completes while the player is in the target dimension. A malformed target never
            // matches.
            if (target != null && player.level().dimension().identifier().equals(target)) {
                return new TaskProgress(1, true);
            }
            return null;
        });

        // --- albera:biome ---
        register("albera:biome", (player, taskDef, current, context) -> {
            if (player == null || taskDef.target() == null) return null;
            Identifier target = Identifier.tryParse(taskDef.target());
            // Reads the biome at the player's block position. A biome with no key never matches.
            Optional<ResourceKey<Biome>> biomeKey = player.level().getBiome(player.blockPosition()).unwrapKey();
            if (target != null && biomeKey.isPresent() && biomeKey.get().identifier().equals(target)) {
                return new TaskProgress(1, true);
            }
            return null;
        });

        // --- albera:xp ---
        register("albera:xp", (player, taskDef, current, context) -> {
            if (player == null) return null;
            // The value is total experience capped at the amount. Example: amount 100 with 250
            // experience gives 100 and completes. Null is returned when neither value nor
            // completion changed.
            int value = Math.min(player.totalExperience, taskDef.amount());
            boolean complete = value >= taskDef.amount();
            return value == current.value() && complete == current.complete() ? null : new TaskProgress(value, complete);
        });
    }

    public static void register(String taskType, TaskEvaluator evaluator) {
        Objects.requireNonNull(taskType, "taskType");
        Objects.requireNonNull(evaluator, "evaluator");
        // putIfAbsent stores the evaluator only for a new type. A second registration throws
        // IllegalStateException and leaves the first evaluator in place.
        if (EVALUATORS.putIfAbsent(taskType, evaluator) != null) {
            throw new IllegalStateException("Task evaluator already registered: " + taskType);
        }
    }

    /**
     * Retrieves the registered evaluator for a task type.
     */
    public static TaskEvaluator get(String taskType) {
        // Returns null for a type that has no evaluator.
        return EVALUATORS.get(taskType);
    }

    /**
     * Checks if a task type is supported.
     */
    public static boolean isRegistered(String taskType) {
        return EVALUATORS.containsKey(taskType);
    }

    /**
     * Returns an unmodifiable view of all registered task types.
     */
    public static Set<String> registeredIds() {
        // Read-only view backed by the map, so later registrations also show up in it.
        return Collections.unmodifiableSet(EVALUATORS.keySet());
    }
}
