/*
 * Holds one dialogue line, with an optional required quest, a quest state and an actor state that
 * gate it. The shorter constructors default to no quest and "any" for both states, and the
 * canonical constructor checks every value.
 */
package dev.albera.definition;

import java.util.List;

public record ActorDialogue(
    String text,
    String requiresQuest,
    String questState,
    String requiresActorState
) {
    public ActorDialogue(String text, String requiresQuest, String questState) {
        this(text, requiresQuest, questState, "any");
    }

    public ActorDialogue(String text) {
        this(text, "", "any", "any");
    }

    /**
     * Text must be non-blank and at most 2048 characters. Null states become "any" before the
     * membership checks, which would throw on null.
     */
    public ActorDialogue {
        if (text == null || text.isBlank() || text.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("Invalid dialogue text");
        }
        requiresQuest = requiresQuest == null ? "" : requiresQuest;
        questState = questState == null ? "any" : questState;
        if (!List.of("any", "available", "in_progress", "completed", "claimable", "claimed", "failed")
            .contains(questState)) {
            throw new IllegalArgumentException("Invalid dialogue quest state: " + questState);
        }
        requiresActorState = requiresActorState == null ? "any" : requiresActorState;
        if (!List.of("any", "alive", "downed", "dead", "rebound").contains(requiresActorState)) {
            throw new IllegalArgumentException("Invalid dialogue actor state: " + requiresActorState);
        }
    }

    private static final int MAX_TEXT_LENGTH = 2048;
}
