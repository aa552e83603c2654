package dev.albera.progress;

/**
 * Represents the lifecycle state of a quest for a player.
 */
public enum QuestState {
    LOCKED("locked"),
    AVAILABLE("available"),
    IN_PROGRESS("in_progress"),
    COMPLETED("completed"),
    CLAIMABLE("claimable"),  // Completed, but manual rewards remain unclaimed
    CLAIMED("claimed"),      // Completed, and all rewards (including manual) claimed
    FAILED("failed");        // Player has failed/missed the quest objectives (e.g. actor death)

    /**
     * Lower-case form used when the state is stored.
     */
    private final String id;

    QuestState(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns true if the quest is finished (completed, claimable, claimed, or failed).
     */
    public boolean isFinished() {
        // Finished quests are skipped by manual checks, deliveries and failing.
        return this == COMPLETED || this == CLAIMABLE || this == CLAIMED || this == FAILED;
    }

    /**
     * Returns true if the quest has failed.
     */
    public boolean isFailed() {
        return this == FAILED;
    }

    /**
     * Case-insensitive. Null or unknown ids fall back to LOCKED.
     */
    public static QuestState fromId(String id) {
        if (id == null) return LOCKED;
        for (QuestState state : QuestState.values()) {
            if (state.id.equalsIgnoreCase(id)) {
                return state;
            }
        }
        return LOCKED;
    }
}
