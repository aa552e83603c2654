/*
 * Builds a dependency graph from a campaign's chapters and quests and validates it in one pass
 * inside the constructor, collecting each problem as a ValidationIssue instead of throwing. Quests
 * are indexed by ID first. Each declared dependency then becomes an edge in two adjacency maps,
 * one for prerequisites and one for dependents. A depth-first search reports cycles over the
 * prerequisite edges, and actor, task and reward references are checked against the indexed quest
 * and actor IDs. The query methods read these indexes to answer lookups and to decide whether a
 * quest's prerequisites are met under AND, OR or minimum-count logic.
 */
package dev.albera.domain;

import com.google.gson.JsonObject;

import dev.albera.definition.ActorDefinition;
import dev.albera.definition.Campaign;
import dev.albera.definition.Quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Canonical campaign graph domain object.
 * Resolves quest dependencies and checks structural integrity (dangling refs & cycles).
 */
public class QuestGraph {

    /**
     * Namespaced ID: a lowercase namespace of letters, digits, "_", "." or "-", then a colon, then
     * a path that may also contain "/". "albera:intro/first" matches, but "Albera:intro" and
     * "intro" do not.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("^[a-z0-9_.-]+:[a-z0-9_./-]+$");

    private final Campaign campaign;
    /**
     * LinkedHashMap keeps quests in chapter order, so edge resolution and the cycle search visit
     * them in declaration order. On a duplicate ID the later quest replaces the earlier one but
     * keeps the first one's position.
     */
    private final Map<String, Quest> questsById = new LinkedHashMap<>();

    // Lookup index: questId -> List of questIds this quest depends on.
    private final Map<String, List<String>> incomingDependencies = new HashMap<>();
    
    // Lookup index: questId -> List of questIds that depend on this quest.
    private final Map<String, List<String>> outgoingDependencies = new HashMap<>();

    /**
     * Set once at the end of the constructor; both validation getters return this same object.
     */
    private final QuestValidationResult validationResult;

    /**
     * Order matters here. Every quest is indexed and given empty adjacency lists before any edge
     * is resolved, because a dependency may name a quest from a later chapter. The lists must also
     * be filled before detectCycles walks them.
     */
    public QuestGraph(Campaign campaign) {
        this.campaign = Objects.requireNonNull(campaign, "campaign cannot be null");
        List<ValidationIssue> issues = new ArrayList<>();

        validateId(campaign.id(), "campaign", issues);

        Set<String> chapterIds = new HashSet<>();
        for (var chapter : campaign.chapters()) {
            validateId(chapter.id(), "chapter", issues);
            // Set.add returns false for an ID already seen, so each repeat adds an error while the
            // chapter's quests are still processed.
            if (!chapterIds.add(chapter.id())) {
                issues.add(ValidationIssue.error(chapter.id(), "Duplicate chapter ID detected: " + chapter.id()));
            }
            for (var quest : chapter.quests()) {
                validateId(quest.id(), "quest", issues);
                // put returns the quest already stored under this ID, which marks a duplicate.
                // validateQuest still runs for both copies, but only the later copy stays in the
                // index.
                if (questsById.put(quest.id(), quest) != null) {
                    issues.add(ValidationIssue.error(quest.id(), "Duplicate quest ID detected: " + quest.id()));
                }
                // Every quest gets empty lists here, so the get() calls during edge resolution
                // never return null, and a quest without dependencies still has entries.
                incomingDependencies.putIfAbsent(quest.id(), new ArrayList<>());
                outgoingDependencies.putIfAbsent(quest.id(), new ArrayList<>());
                validateQuest(quest, issues);
            }
        }

        // 1. Resolve edges and verify dangling refs.
        for (Quest quest : questsById.values()) {
            for (String depId : quest.dependencies()) {
                // Example: if quest B lists A, then A is added to B's prerequisites and B to A's
                // dependents. An unknown ID adds only an error and no edge, so it never reaches
                // the cycle search.
                if (!questsById.containsKey(depId)) {
                    issues.add(ValidationIssue.error(quest.id(), "Quest references non-existent dependency: " + depId));
                } else {
                    incomingDependencies.get(quest.id()).add(depId);
                    outgoingDependencies.get(depId).add(quest.id());
                }
            }
        }

        // 2. Cyclic Dependency Check (DFS coloring)
        detectCycles(issues);

        // Actor IDs collected here are used below to check task targets and claim_actor values, so
        // this loop must finish before the quest loop.
        Set<String> actorIds = new HashSet<>();
        for (ActorDefinition actor : campaign.actors()) {
            if (!actorIds.add(actor.id())) issues.add(ValidationIssue.error(actor.id(), "Duplicate actor ID: " + actor.id()));
            // A blank value means the field is unused and is skipped. Any other value must name an
            // indexed quest.
            if (!actor.protectedUntilQuest().isBlank() && !questsById.containsKey(actor.protectedUntilQuest()))
                issues.add(ValidationIssue.error(actor.id(), "Actor references missing protection quest: " + actor.protectedUntilQuest()));
            if (!actor.failQuestOnDeath().isBlank() && !questsById.containsKey(actor.failQuestOnDeath()))
                issues.add(ValidationIssue.error(actor.id(), "Actor references missing failure quest: " + actor.failQuestOnDeath()));
            actor.dialogues().forEach(dialogue -> { if (!dialogue.requiresQuest().isBlank() && !questsById.containsKey(dialogue.requiresQuest())) issues.add(ValidationIssue.error(actor.id(), "Dialogue references missing quest: " + dialogue.requiresQuest())); });
            // A village anchor needs a discovery index of at least 1, so 0 or a negative index is
            // rejected.
            if ("village".equals(actor.anchorType()) && actor.settlementDiscoveryIndex() <= 0) issues.add(ValidationIssue.error(actor.id(), "Village anchor requires a village discovery index >= 1"));
            // Structure, biome and dimension anchors need a non-blank anchor_target. Other anchor
            // types skip this check.
            if (Set.of("structure", "biome", "dimension").contains(actor.anchorType()) && actor.anchorTarget().isBlank()) issues.add(ValidationIssue.error(actor.id(), actor.anchorType() + " anchor requires an anchor_target ID"));
        }
        for (Quest quest : questsById.values()) {
            quest.tasks().forEach(task -> {
                // These four task types point at an actor, so their target must be one of the
                // actor IDs collected above.
                if (Set.of("albera:talk_to_actor", "albera:deliver_item", "albera:actor_dead", "albera:actor_state").contains(task.type()) && !actorIds.contains(task.target())) issues.add(ValidationIssue.error(task.id(), "Task references missing actor: " + task.target()));
                // Example: amount 2, or a story_id of "key" with no namespace, fails this check.
                if ("albera:deliver_item".equals(task.type()) && (task.amount() != 1 || !hasResourceId(task.config(), "story_id"))) issues.add(ValidationIssue.error(task.id(), "deliver_item requires amount 1 and config.story_id"));
            });
            quest.rewards().forEach(rewardDefinition -> {
                // hasResourceId is checked before getAsString(), so the value is read only when
                // claim_actor is a valid ID string. The reward must also name a known actor and
                // not be automatic.
                if (rewardDefinition.config() != null && rewardDefinition.config().has("claim_actor") && (!hasResourceId(rewardDefinition.config(), "claim_actor") || !actorIds.contains(rewardDefinition.config().get("claim_actor").getAsString()) || rewardDefinition.isAutomatic())) issues.add(ValidationIssue.error(rewardDefinition.id(), "claim_actor requires an existing actor and manual reward claim"));
                // Same rule as for deliver_item tasks: exactly one item and a namespaced story_id
                // string.
                if ("albera:story_item".equals(rewardDefinition.type()) && (rewardDefinition.amount() != 1 || !hasResourceId(rewardDefinition.config(), "story_id"))) issues.add(ValidationIssue.error(rewardDefinition.id(), "story_item reward requires amount 1 and config.story_id"));
            });
        }
        this.validationResult = new QuestValidationResult(issues);
    }

    /**
     * True only when the key exists, holds a JSON string primitive and that string matches
     * RESOURCE_ID. A null config, a missing key, a number or a nested object gives false, and the
     * ordered checks mean getAsString is only reached for strings.
     */
    private static boolean hasResourceId(JsonObject config, String key) { return config != null && config.has(key) && config.get(key).isJsonPrimitive() && config.get(key).getAsJsonPrimitive().isString() && RESOURCE_ID.matcher(config.get(key).getAsString()).matches(); }

    /**
     * A null ID is reported under the target "null" through String.valueOf, so a missing ID
     * becomes one more issue instead of an exception.
     */
    private static void validateId(String id, String kind, List<ValidationIssue> issues) {
        if (id == null || !RESOURCE_ID.matcher(id).matches()) issues.add(ValidationIssue.error(String.valueOf(id), "Invalid namespaced " + kind + " ID"));
    }

    /**
     * Checks one quest without looking at any other quest, which is why it can run while the index
     * is still being filled.
     */
    private static void validateQuest(Quest quest, List<ValidationIssue> issues) {
        if (!Set.of("circle", "gear", "square", "diamond").contains(quest.shape())) issues.add(ValidationIssue.error(quest.id(), "Unsupported quest shape: " + quest.shape()));
        // The range is inclusive: 0.5 and 3.0 pass, while 0.49 and 3.01 fail.
        if (quest.size() < 0.5 || quest.size() > 3.0) issues.add(ValidationIssue.error(quest.id(), "Quest size must be between 0.5 and 3.0"));
        // Case is ignored, so "and" and "Or" are accepted. MIN_N uses the policy's minimum.
        if (!quest.dependencyLogic().equalsIgnoreCase("AND") && !quest.dependencyLogic().equalsIgnoreCase("OR") && !quest.dependencyLogic().equalsIgnoreCase("MIN_N")) issues.add(ValidationIssue.error(quest.id(), "dependency_logic must be AND, OR or MIN_N"));
        // Counts declared dependencies, including ones later found dangling. For example, a
        // minimum of 3 with two dependencies fails.
        if (quest.policy().minRequiredDependencies() > quest.dependencies().size()) issues.add(ValidationIssue.error(quest.id(), "min_required_dependencies exceeds dependency count"));
        // Tasks and rewards share one set, so a task and a reward with the same ID in one quest
        // collide. IDs only have to be unique within the quest.
        Set<String> childIds = new HashSet<>();
        quest.tasks().forEach(task -> { validateId(task.id(), "task", issues); if (!childIds.add(task.id())) issues.add(ValidationIssue.error(quest.id(), "Duplicate task/reward ID: " + task.id())); });
        quest.rewards().forEach(reward -> { validateId(reward.id(), "reward", issues); if (!childIds.add(reward.id())) issues.add(ValidationIssue.error(quest.id(), "Duplicate task/reward ID: " + reward.id())); });
    }

    /**
     * WHITE means not yet visited, GRAY means on the current search path, and BLACK means fully
     * explored. Reaching a GRAY node again closes a cycle.
     */
    private enum NodeColor {
        WHITE, GRAY, BLACK
    }

    /**
     * Every quest starts WHITE. A search starts from each quest still WHITE, in map order, so
     * disconnected parts are covered too. All searches share one color map and one path list.
     */
    private void detectCycles(List<ValidationIssue> issues) {
        Map<String, NodeColor> colors = new HashMap<>();
        for (String id : questsById.keySet()) {
            colors.put(id, NodeColor.WHITE);
        }

        List<String> path = new ArrayList<>();
        for (String id : questsById.keySet()) {
            if (colors.get(id) == NodeColor.WHITE) {
                dfsCycle(id, colors, path, issues);
            }
        }
    }

    /**
     * Follows prerequisite edges from the current quest. An edge to a GRAY quest is reported as a
     * cycle, an edge to a WHITE quest is searched recursively, and BLACK quests are passed over
     * because they were explored earlier.
     */
    private void dfsCycle(String current, Map<String, NodeColor> colors, List<String> path, List<ValidationIssue> issues) {
        colors.put(current, NodeColor.GRAY);
        path.add(current);

        // Edges run from a quest to the quests it depends on. getOrDefault only matters for IDs
        // without a list, and every indexed quest already has one.
        var deps = incomingDependencies.getOrDefault(current, List.of());
        for (String dep : deps) {
            NodeColor depColor = colors.get(dep);
            if (depColor == NodeColor.GRAY) {
                // Found cycle! Extract cycle portion of path
                int cycleStart = path.indexOf(dep);
                // Example: with path [A, B, C] and C depending on A, cycleStart is 0, the cycle
                // becomes [A, B, C, A], and the message "A -> B -> C -> A" is filed under C.
                List<String> cycle = new ArrayList<>(path.subList(cycleStart, path.size()));
                cycle.add(dep);
                issues.add(ValidationIssue.error(current,
                        "Cyclic dependency detected: " + String.join(" -> ", cycle)));
            } else if (depColor == NodeColor.WHITE) {
                dfsCycle(dep, colors, path, issues);
            }
        }

        // Removing the quest from the path before coloring it BLACK keeps the path equal to the
        // GRAY quests, which path.indexOf relies on.
        path.remove(path.size() - 1);
        colors.put(current, NodeColor.BLACK);
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public QuestValidationResult getValidationResult() {
        return validationResult;
    }

    public boolean isValid() {
        return validationResult.isValid();
    }

    public QuestValidationResult validationResult() { return validationResult; }

    /**
     * Returns null for an ID that is not in the index.
     */
    public Quest getQuest(String questId) {
        return questsById.get(questId);
    }

    /**
     * Read-only view backed by the index, in declaration order.
     */
    public Collection<Quest> getAllQuests() {
        return Collections.unmodifiableCollection(questsById.values());
    }

    /**
     * Lists only resolved edges, so dangling dependency IDs never appear. An unknown quest ID
     * gives an empty list.
     */
    public List<String> getPrerequisites(String questId) {
        return Collections.unmodifiableList(incomingDependencies.getOrDefault(questId, List.of()));
    }

    public List<String> getDependents(String questId) {
        return Collections.unmodifiableList(outgoingDependencies.getOrDefault(questId, List.of()));
    }

    /**
     * Rules are tried in this order: a positive minimum count wins whatever the logic string says,
     * then OR, and otherwise every prerequisite must be complete. The last case covers AND, and
     * also MIN_N with a minimum of 0.
     */
    public boolean areDependenciesMet(String questId, Set<String> completedQuestIds) {
        var prerequisites = incomingDependencies.get(questId);
        // A quest with no resolved prerequisites, or an ID not in the graph, counts as met.
        if (prerequisites == null || prerequisites.isEmpty()) {
            return true;
        }
        var quest = questsById.get(questId);
        int minimum = quest == null ? 0 : quest.policy().minRequiredDependencies();
        if (minimum > 0) {
            int completed = 0;
            for (String prereq : prerequisites) {
                // Example: minimum 2 with prerequisites [A, B, C] and completed {A, C} returns
                // true on reaching C. With only {A} the loop ends and gives false.
                if (completedQuestIds.contains(prereq) && ++completed >= minimum) return true;
            }
            return false;
        }
        if (quest != null && "OR".equalsIgnoreCase(quest.dependencyLogic())) {
            // OR needs just one completed prerequisite. The comparison ignores case.
            for (String prereq : prerequisites) if (completedQuestIds.contains(prereq)) return true;
            return false;
        }
        for (String prereq : prerequisites) {
            if (!completedQuestIds.contains(prereq)) {
                return false;
            }
        }
        return true;
    }
}
