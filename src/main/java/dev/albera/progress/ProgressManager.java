/*
 * Drives each player's quest state for the loaded campaigns. updateCampaigns builds one QuestGraph
 * per campaign, and every other entry point looks the graph up by campaign id, checks campaign
 * access, loads progress through getOrInitProgress and writes the result back with saveProgress.
 * evaluatePlayerCampaign is the central pass: it resets repeatable quests whose cooldown has
 * passed, runs task evaluators, moves quests from AVAILABLE through IN_PROGRESS to a finished
 * state, grants automatic rewards, unlocks dependents, then saves and syncs. Manual check,
 * delivery, claim and fail operations change one quest, save, and in the check and delivery cases
 * call evaluatePlayerCampaign to finish the quest. Each with call returns a value that is rebound
 * to a local variable, so nothing reaches the repository until saveProgress runs.
 */
package dev.albera.progress;

import dev.albera.AlberaMod;
import dev.albera.definition.ActorDefinition;
import dev.albera.definition.Campaign;
import dev.albera.definition.Quest;
import dev.albera.definition.RewardDefinition;
import dev.albera.definition.TaskDefinition;
import dev.albera.domain.QuestGraph;
import dev.albera.evaluation.TaskEvaluator;
import dev.albera.evaluation.TaskEvaluatorRegistry;
import dev.albera.network.ServerNetworking;
import dev.albera.persistence.ProgressRepository;
import dev.albera.reward.RewardHandler;
import dev.albera.reward.RewardHandlerRegistry;
import dev.albera.story.ActorAnchor;
import dev.albera.story.ActorInteraction;
import dev.albera.story.ActorWorldState;
import dev.albera.story.DeliveryReceipt;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side orchestrator for evaluating quest progress,
 * checking requirements, and granting rewards.
 */
public class ProgressManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressManager.class);

    /**
     * Every method reads progress through this repository and persists its changes back to it.
     */
    private final ProgressRepository repository;

    /**
     * Loaded active quest graphs, keyed by campaign id.
     */
    private final Map<String, QuestGraph> activeGraphs = new LinkedHashMap<>();

    public ProgressManager(ProgressRepository repository) {
        this.repository = repository;
    }

    /**
     * Register/rebuild loaded campaign graphs.
     */
    public void updateCampaigns(Collection<Campaign> campaigns) {
        // Clearing first means campaigns missing from the new collection stop being evaluated; if
        // two campaigns share an id, the later one replaces the earlier.
        activeGraphs.clear();
        for (Campaign c : campaigns) {
            activeGraphs.put(c.id(), new QuestGraph(c));
        }
    }

    public QuestGraph getGraph(String campaignId) {
        // Returns null for an unknown campaign id, which every caller in this class treats as "do
        // nothing".
        return activeGraphs.get(campaignId);
    }

    public Collection<QuestGraph> getActiveGraphs() {
        // A read-only view over the live map, so it reflects later calls to updateCampaigns.
        return Collections.unmodifiableCollection(activeGraphs.values());
    }

    /**
     * Retrieves or initializes a player's progress and syncs initial quest states.
     */
    public PlayerCampaignProgress getOrInitProgress(ServerPlayer player, String campaignId) {
        QuestGraph graph = activeGraphs.get(campaignId);
        PlayerCampaignProgress prog = repository.getProgress(player.getUUID(), campaignId);

        // With no loaded graph the stored progress is returned as is, without initialising any
        // quest states.
        if (graph == null) return prog;

        // Verify all quests have an initial state entry (initialize missing ones)
        boolean changed = false;
        // Taken once before the loop, which only ever writes LOCKED or AVAILABLE states.
        Set<String> completedIds = prog.getCompletedQuestIds();

        for (Quest quest : graph.getAllQuests()) {
            QuestProgress qp = prog.quests().get(quest.id());
            // A quest with no stored entry, for example in fresh progress, gets its first state
            // here from its dependencies.
            if (qp == null) {
                // Initialize missing quest state
                QuestState initialState = graph.areDependenciesMet(quest.id(), completedIds) 
                        ? QuestState.AVAILABLE : QuestState.LOCKED;
                prog = prog.withQuest(quest.id(), QuestProgress.initial(initialState));
                changed = true;
            } else {
                // Unlock quests whose dependencies are now met
                if (qp.state() == QuestState.LOCKED && graph.areDependenciesMet(quest.id(), completedIds)) {
                    prog = prog.withQuest(quest.id(), qp.withState(QuestState.AVAILABLE));
                    changed = true;
                }
            }
        }

        // Saves only when an entry was added or unlocked, so a plain read costs no write.
        if (changed) {
            repository.saveProgress(player.getUUID(), prog);
        }

        return prog;
    }

    /**
     * Trigger evaluation of all active campaigns for a specific player.
     */
    public void triggerEvaluation(ServerPlayer player, Object eventContext) {
        // Campaigns are visited in the map's insertion order, which is the order updateCampaigns
        // received them in.
        for (String campaignId : activeGraphs.keySet()) {
            evaluatePlayerCampaign(player, campaignId, eventContext);
        }
    }

    /**
     * Evaluates task progress, completes tasks/quests, and updates locked/available states.
     */
    public void evaluatePlayerCampaign(ServerPlayer player, String campaignId, Object eventContext) {
        // Actor interactions carry their own campaign id and are ignored by every other campaign;
        // any other event context is offered to all campaigns.
        if (eventContext instanceof ActorInteraction actorInteraction) {
            if (!campaignId.equals(actorInteraction.campaignId())) return;
        }
        QuestGraph graph = activeGraphs.get(campaignId);
        if (graph == null) return;
        // Access is checked before getOrInitProgress, so no progress is created for players who
        // cannot see the campaign.
        if (!ServerNetworking.canAccessCampaign(player, graph.getCampaign())) return;

        PlayerCampaignProgress prog = getOrInitProgress(player, campaignId);
        boolean changed = false;

        for (Quest quest : graph.getAllQuests()) {
            QuestProgress qp = prog.getQuest(quest.id());

            // Recomputed for each quest from the current prog, so a quest completed earlier in
            // this loop already counts for quests later in getAllQuests order.
            boolean dependenciesMet = graph.areDependenciesMet(quest.id(), prog.getCompletedQuestIds());
            // In FLEXIBLE mode a LOCKED quest still evaluates its tasks, but it stays LOCKED and
            // can only complete once its dependencies are met.
            boolean flexibleMode = "FLEXIBLE".equals(graph.getCampaign().settings().progressionMode());

            // Repeatability / Cooldown
            if (qp.state().isFinished() && quest.policy().repeatable() && qp.completedAt() != null) {
                long secondsSinceCompletion = Duration.between(qp.completedAt(), Instant.now()).getSeconds();
                if (secondsSinceCompletion >= quest.policy().repeatCooldownSeconds()) {
                    // Reset quest progress
                    QuestState resetState = dependenciesMet ? QuestState.AVAILABLE : QuestState.LOCKED;
                    // The reset clears task progress, claimed rewards and completedAt and restarts
                    // startedAt, so the next completion stamps a fresh completedAt.
                    qp = new QuestProgress(resetState, Instant.now(), null, Map.of(), Set.of());
                    prog = prog.withQuest(quest.id(), qp);
                    changed = true;
                }
            }

            // Skip if still locked, completed, claimed or failed
            if ((qp.state() == QuestState.LOCKED && !flexibleMode) || qp.state() == QuestState.FAILED ||
                    qp.state() == QuestState.CLAIMED || qp.state() == QuestState.COMPLETED) {
                continue;
            }

            // Evaluate each task
            boolean allTasksComplete = true;
            boolean anyTaskProgressed = false;

            for (TaskDefinition taskDef : quest.tasks()) {
                // Tasks are walked in definition order, which is what sequential mode relies on.
                TaskProgress tp = qp.getTask(taskDef.id());

                // Completed tasks are never re-evaluated, so a task cannot return to incomplete
                // within one quest run.
                if (tp.complete()) {
                    continue; // already finished
                }

                // An unregistered task type leaves tp unchanged; it then blocks completion unless
                // it was already complete.
                TaskEvaluator evaluator = TaskEvaluatorRegistry.get(taskDef.type());
                if (evaluator != null) {
                    TaskProgress updated = null;
                    // Actor tasks ignore the event context and read the persisted actor world
                    // state; their evaluator only has to be registered.
                    if ("albera:actor_dead".equals(taskDef.type())) {
                        var state = AlberaMod.getActorWorldState();
                        var anchor = state == null ? null : state.get(campaignId, taskDef.target());
                        // Any state other than "dead" returns null, which leaves the task
                        // unchanged.
                        updated = anchor != null && "dead".equals(anchor.state()) ? new TaskProgress(1, true) : null;
                    } else if ("albera:actor_state".equals(taskDef.type())) {
                        var state = AlberaMod.getActorWorldState();
                        var anchor = state == null ? null : state.get(campaignId, taskDef.target());
                        // Defaults to "active"; config keys are tried in the order expected_state,
                        // actor_state, then state.
                        String req = "active";
                        if (taskDef.config() != null) {
                            if (taskDef.config().has("expected_state")) {
                                req = taskDef.config().get("expected_state").getAsString();
                            } else if (taskDef.config().has("actor_state")) {
                                req = taskDef.config().get("actor_state").getAsString();
                            } else if (taskDef.config().has("state")) {
                                req = taskDef.config().get("state").getAsString();
                            }
                        }
                        // A missing anchor reads as "unbound", so a task expecting "unbound" is
                        // met when no actor is bound. "alive" and "active" match each other: a
                        // required "alive" with anchor state "active" passes.
                        String anchorState = anchor != null ? anchor.state() : "unbound";
                        boolean ok = req.equals(anchorState)
                                || ("alive".equals(req) && "active".equals(anchorState))
                                || ("active".equals(req) && "alive".equals(anchorState));
                        // A mismatch returns null, so once matched the task stays complete even if
                        // the actor's state later changes.
                        updated = ok ? new TaskProgress(1, true) : null;
                    } else {
                        updated = evaluator.evaluate(player, taskDef, tp, eventContext);
                    }
                    // Only a change in value or completion counts as progress, so an evaluator
                    // returning the same snapshot does not trigger a save.
                    if (updated != null && (updated.value() != tp.value() || updated.complete() != tp.complete())) {
                        qp = qp.withTaskProgress(taskDef.id(), updated);
                        anyTaskProgressed = true;
                        tp = updated;
                    }
                }

                if (!tp.complete()) {
                    allTasksComplete = false;
                    // In sequential mode the first incomplete task stops the walk, and
                    // allTasksComplete is already false.
                    if (quest.policy().sequentialTasks()) {
                        break; // Stop processing further tasks in sequential mode
                    }
                }
            }

            if (anyTaskProgressed) {
                changed = true;
                // Only AVAILABLE moves to IN_PROGRESS, which leaves flexible-mode LOCKED quests
                // LOCKED.
                if (qp.state() == QuestState.AVAILABLE) {
                    qp = qp.withState(QuestState.IN_PROGRESS);
                }
            }

            // If all tasks are complete, mark quest as COMPLETED or CLAIMABLE
            if (allTasksComplete && dependenciesMet) {
                changed = true;

                ActorWorldState actorState = AlberaMod.getActorWorldState();
                if (actorState != null) {
                    for (ActorDefinition actor : graph.getCampaign().actors()) {
                        // Releases protection for every actor guarded until this quest;
                        // releaseProtection returning true triggers a save of the actor world
                        // state.
                        if ("protected_until".equals(actor.lifePolicy())
                                && quest.id().equals(actor.protectedUntilQuest())
                                && actorState.releaseProtection(campaignId, actor.id())) AlberaMod.getInstance().saveActorWorldState();
                    }
                }

                // Grant automatic rewards
                for (RewardDefinition rewardDef : quest.rewards()) {
                    // Already-claimed rewards are skipped. A grant returning false leaves the id
                    // out of claimedRewards, and the state change below happens either way.
                    if (rewardDef.isAutomatic() && !qp.isRewardClaimed(rewardDef.id())) {
                        RewardHandler handler = RewardHandlerRegistry.get(rewardDef.type());
                        if (handler != null) {
                            boolean success = handler.grant(player, rewardDef);
                            if (success) {
                                qp = qp.withRewardClaimed(rewardDef.id());
                            }
                        }
                    }
                }

                // Update final quest state
                if (quest.hasManualRewards()) {
                    boolean allManualClaimed = true;
                    for (RewardDefinition r : quest.rewards()) {
                        if (!r.isAutomatic() && !qp.isRewardClaimed(r.id())) {
                            allManualClaimed = false;
                            break;
                        }
                    }
                    qp = qp.withState(allManualClaimed ? QuestState.CLAIMED : QuestState.CLAIMABLE);
                } else {
                    qp = qp.withState(QuestState.COMPLETED);
                }
            }

            // Written back on every iteration so the dependency check of later quests sees this
            // quest's new state.
            prog = prog.withQuest(quest.id(), qp);
        }

        // Recalculate locked/available states for quests that have had completions
        if (changed) {
            // A second unlock pass catches quests that come earlier in the order than their
            // dependency. Example: B depends on A and is listed first; B is skipped as LOCKED, A
            // then completes, and this pass makes B AVAILABLE.
            Set<String> completedIds = prog.getCompletedQuestIds();
            for (Quest quest : graph.getAllQuests()) {
                QuestProgress qp = prog.getQuest(quest.id());
                if (qp.state() == QuestState.LOCKED && graph.areDependenciesMet(quest.id(), completedIds)) {
                    prog = prog.withQuest(quest.id(), qp.withState(QuestState.AVAILABLE));
                }
            }
            
            repository.saveProgress(player.getUUID(), prog);
            // The client is synced only when this pass changed something.
            ServerNetworking.sendProgressSync(player, prog);
        }
    }

    /**
     * Manually completes a check task.
     */
    public boolean manualCheckTask(ServerPlayer player, String campaignId, String questId, String taskId) {
        QuestGraph graph = activeGraphs.get(campaignId);
        if (graph == null) return false;
        if (!ServerNetworking.canAccessCampaign(player, graph.getCampaign())) return false;

        Quest quest = graph.getQuest(questId);
        if (quest == null) return false;

        TaskDefinition taskDef = quest.getTask(taskId);
        // Only albera:check tasks can be completed by hand.
        if (taskDef == null || !"albera:check".equals(taskDef.type())) {
            return false; // Only check tasks can be manually completed
        }

        PlayerCampaignProgress prog = getOrInitProgress(player, campaignId);
        QuestProgress qp = prog.getQuest(questId);

        boolean flexibleMode = "FLEXIBLE".equals(graph.getCampaign().settings().progressionMode());

        // Can toggle on AVAILABLE, IN_PROGRESS, or LOCKED quests in FLEXIBLE mode
        if ((qp.state() == QuestState.LOCKED && !flexibleMode) || qp.state().isFinished()) {
            return false;
        }

        TaskProgress current = qp.getTask(taskId);
        if (current.complete()) {
            return false; // Already checked
        }

        // Sets the value to the task's full amount as well as marking it complete.
        qp = qp.withTaskProgress(taskId, new TaskProgress(taskDef.amount(), true));

        // Flip state to IN_PROGRESS if it was AVAILABLE
        if (qp.state() == QuestState.AVAILABLE) {
            qp = qp.withState(QuestState.IN_PROGRESS);
        }

        prog = prog.withQuest(questId, qp);
        // Saved before re-evaluating because evaluatePlayerCampaign reloads progress from the
        // repository; without this save the check would be lost.
        repository.saveProgress(player.getUUID(), prog);

        // Re-evaluate to see if the quest is now finished via this manual check
        evaluatePlayerCampaign(player, campaignId, null);
        // The explicit sync covers the case where the re-evaluation changed nothing and sent no
        // sync of its own.
        ServerNetworking.sendProgressSync(player, getOrInitProgress(player, campaignId));
        return true;
    }

    /**
     * Mark an actor delivery objective complete after the world delivery has been accepted.
     */
    public boolean completeActorDeliveryTask(ServerPlayer player,
                                             String campaignId,
                                             String questId,
                                             String taskId) {
        QuestGraph graph = activeGraphs.get(campaignId);
        if (graph == null || !ServerNetworking.canAccessCampaign(player, graph.getCampaign())) return false;
        Quest quest = graph.getQuest(questId);
        TaskDefinition task = quest == null ? null : quest.getTask(taskId);
        // Only albera:deliver_item tasks with an amount of exactly 1 can be completed this way.
        if (task == null || !"albera:deliver_item".equals(task.type()) || task.amount() != 1) return false;

        PlayerCampaignProgress prog = getOrInitProgress(player, campaignId);
        QuestProgress qp = prog.getQuest(questId);
        // A LOCKED quest is rejected even in FLEXIBLE mode. The already-complete check makes
        // repeated calls return false without writing.
        if (qp.state() == QuestState.LOCKED || qp.state().isFinished() || qp.getTask(taskId).complete()) return false;

        qp = qp.withTaskProgress(taskId, new TaskProgress(1, true));
        if (qp.state() == QuestState.AVAILABLE) qp = qp.withState(QuestState.IN_PROGRESS);
        // Saved before re-evaluating for the same reason as in manualCheckTask: the evaluation
        // reloads from the repository.
        repository.saveProgress(player.getUUID(), prog.withQuest(questId, qp));
        evaluatePlayerCampaign(player, campaignId, null);
        ServerNetworking.sendProgressSync(player, getOrInitProgress(player, campaignId));
        return true;
    }

    /**
     * Replays the recorded actor deliveries of a player into their quest progress.
     */
    public void replayActorDeliveries(ServerPlayer player) {
        ActorWorldState state = AlberaMod.getActorWorldState();
        if (state == null) return;
        // Scans every recorded receipt and keeps this player's. Because completeActorDeliveryTask
        // rejects tasks that are already complete, replaying again does not double-count. Returned
        // results are ignored.
        for (DeliveryReceipt receipt : state.deliveries().values()) {
            if (player.getUUID().equals(receipt.playerUuid())) {
                completeActorDeliveryTask(player, receipt.campaignId(), receipt.questId(), receipt.taskId());
            }
        }
    }

    /**
     * Claims manual rewards for a quest.
     */
    public boolean claimReward(ServerPlayer player, String campaignId, String questId, String rewardId) {
        QuestGraph graph = activeGraphs.get(campaignId);
        if (graph == null) return false;
        if (!ServerNetworking.canAccessCampaign(player, graph.getCampaign())) return false;

        Quest quest = graph.getQuest(questId);
        if (quest == null) return false;

        RewardDefinition rewardDef = quest.getReward(rewardId);
        if (rewardDef == null || rewardDef.isAutomatic()) {
            return false; // Invalid or automatic reward
        }

        // Rewards with claim_actor require the player to stand near that actor's live entity.
        if (rewardDef.config() != null && rewardDef.config().has("claim_actor")) {
            String actorId = rewardDef.config().get("claim_actor").getAsString();
            ActorWorldState state = AlberaMod.getActorWorldState();
            ActorAnchor anchor = state == null ? null : state.get(campaignId, actorId);
            // The anchor must be bound, "active" and in the player's current dimension, compared
            // as identifier strings.
            if (anchor == null || anchor.entityUuid() == null || !"active".equals(anchor.state())
                    || !player.level().dimension().identifier().toString().equals(anchor.dimension())) return false;
            Entity entity = player.level().getEntity(anchor.entityUuid());
            // 64 is the squared distance, so the limit is 8 blocks. Example: at 9 blocks, 81 > 64
            // and the claim is rejected.
            if (entity == null || player.distanceToSqr(entity) > 64.0) return false;
        }

        PlayerCampaignProgress prog = getOrInitProgress(player, campaignId);
        QuestProgress qp = prog.getQuest(questId);

        // Claims are only possible while the quest is CLAIMABLE, and each reward id only once.
        if (qp.state() != QuestState.CLAIMABLE || qp.isRewardClaimed(rewardId)) {
            return false;
        }

        RewardHandler handler = RewardHandlerRegistry.get(rewardDef.type());
        // With no handler, or when the grant fails, nothing is saved and false is returned.
        if (handler != null) {
            boolean success = handler.grant(player, rewardDef);
            if (success) {
                qp = qp.withRewardClaimed(rewardId);

                // Check if all manual rewards are claimed
                boolean allManualClaimed = true;
                for (RewardDefinition r : quest.rewards()) {
                    if (!r.isAutomatic() && !qp.isRewardClaimed(r.id())) {
                        allManualClaimed = false;
                        break;
                    }
                }

                // The quest stays CLAIMABLE until every manual reward has been claimed.
                if (allManualClaimed) {
                    qp = qp.withState(QuestState.CLAIMED);
                }

                prog = prog.withQuest(questId, qp);
                
                // Save and recalculate available/locked for children
                Set<String> completedIds = prog.getCompletedQuestIds();
                // One pass is enough because unlocking only writes AVAILABLE and never adds to the
                // completed set.
                for (Quest q : graph.getAllQuests()) {
                    QuestProgress childQp = prog.getQuest(q.id());
                    if (childQp.state() == QuestState.LOCKED && graph.areDependenciesMet(q.id(), completedIds)) {
                        prog = prog.withQuest(q.id(), childQp.withState(QuestState.AVAILABLE));
                    }
                }
                
                repository.saveProgress(player.getUUID(), prog);
                ServerNetworking.sendProgressSync(player, prog);
                return true;
            }
        }
        return false;
    }

    /**
     * Fails an active quest.
     */
    public boolean failQuest(ServerPlayer player, String campaignId, String questId) {
        QuestGraph graph = activeGraphs.get(campaignId);
        if (graph == null) return false;
        if (!ServerNetworking.canAccessCampaign(player, graph.getCampaign())) return false;

        PlayerCampaignProgress prog = getOrInitProgress(player, campaignId);
        QuestProgress qp = prog.getQuest(questId);
        // A null lookup or an already finished quest is rejected; the quest id is not checked
        // against the graph.
        if (qp == null || qp.state().isFinished()) return false;

        // withState stamps completedAt for FAILED, and that timestamp feeds the repeat cooldown in
        // evaluatePlayerCampaign.
        prog = prog.withQuest(questId, qp.withState(QuestState.FAILED));
        repository.saveProgress(player.getUUID(), prog);
        ServerNetworking.sendProgressSync(player, prog);
        return true;
    }

    /**
     * Fails the quest linked to an actor's death (either explicit quest or active quest with matching talk/delivery objective).
     */
    public void failQuestOnActorDeath(String campaignId, String actorId, String explicitQuestId) {
        QuestGraph graph = activeGraphs.get(campaignId);
        if (graph == null) return;

        MinecraftServer server = AlberaMod.getServerInstance();
        if (server == null) return;

        // Only online players are affected, and only those with access to the campaign.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!ServerNetworking.canAccessCampaign(player, graph.getCampaign())) continue;

            PlayerCampaignProgress prog = getOrInitProgress(player, campaignId);
            boolean changed = false;

            // explicitQuestId must not be null; a blank value switches to the search over all
            // quests.
            if (!explicitQuestId.isBlank()) {
                QuestProgress qp = prog.getQuest(explicitQuestId);
                if (qp != null && !qp.state().isFinished()) {
                    prog = prog.withQuest(explicitQuestId, qp.withState(QuestState.FAILED));
                    changed = true;
                }
            } else {
                // Fail any active quest with a task referencing this actor
                for (Quest quest : graph.getAllQuests()) {
                    QuestProgress qp = prog.getQuest(quest.id());
                    // Only AVAILABLE or IN_PROGRESS quests can fail this way; LOCKED ones are left
                    // alone.
                    if (qp != null && (qp.state() == QuestState.IN_PROGRESS || qp.state() == QuestState.AVAILABLE)) {
                        // A quest matches when any talk_to_actor or deliver_item task targets the
                        // dead actor.
                        boolean hasActorTask = quest.tasks().stream().anyMatch(t ->
                                List.of("albera:talk_to_actor", "albera:deliver_item").contains(t.type())
                                        && actorId.equals(t.target()));
                        if (hasActorTask) {
                            prog = prog.withQuest(quest.id(), qp.withState(QuestState.FAILED));
                            changed = true;
                        }
                    }
                }
            }

            if (changed) {
                repository.saveProgress(player.getUUID(), prog);
                ServerNetworking.sendProgressSync(player, prog);
            }
        }
    }

    /**
     * Reset a player's progress for a campaign completely.
     */
    public void resetProgress(UUID playerUuid, String campaignId) {
        // Overwrites the stored progress without syncing the client, and works for offline players
        // because it only needs the UUID.
        PlayerCampaignProgress initial = PlayerCampaignProgress.initial(campaignId, playerUuid.toString());
        repository.saveProgress(playerUuid, initial);
    }
}
