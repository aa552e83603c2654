package dev.albera.progress;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One player's progress on one campaign, keyed by quest id. Immutable: withQuest returns a copy.
 *
 * @param playerUuid free-form owner key: the player's UUID on a server, "local" or "client" in
 *                   client-only mode
 */
public record PlayerCampaignProgress(String campaignId, String playerUuid, Map<String, QuestProgress> quests) {

    /**
     * A null map becomes empty. The map is copied into an ordered read-only map, as QuestProgress
     * does.
     */
    public PlayerCampaignProgress {
        quests = quests == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(quests));
    }

    public static PlayerCampaignProgress initial(String campaignId, String playerUuid) {
        return new PlayerCampaignProgress(campaignId, playerUuid, Map.of());
    }

    /**
     * Never null: a quest with no entry reads as a fresh LOCKED quest. quests().get tells a
     * missing entry apart.
     */
    public QuestProgress getQuest(String questId) {
        QuestProgress qp = quests.get(questId);
        return qp != null ? qp : QuestProgress.initial(QuestState.LOCKED);
    }

    public PlayerCampaignProgress withQuest(String questId, QuestProgress qp) {
        Map<String, QuestProgress> newQuests = new LinkedHashMap<>(quests);
        newQuests.put(questId, qp);
        return new PlayerCampaignProgress(campaignId, playerUuid, newQuests);
    }

    /**
     * COMPLETED and CLAIMED count. CLAIMABLE does not, so a quest with unclaimed manual rewards
     * unlocks its dependents only once claimed; FAILED never counts.
     */
    public Set<String> getCompletedQuestIds() {
        Set<String> ids = new LinkedHashSet<>();
        quests.forEach((id, qp) -> {
            if (qp.state() == QuestState.COMPLETED || qp.state() == QuestState.CLAIMED) ids.add(id);
        });
        return Collections.unmodifiableSet(ids);
    }
}
