/*
 * Holds one validated, immutable actor definition. Every shorter constructor passes its arguments
 * down a chain that ends at the canonical constructor, filling the missing fields with fixed
 * defaults. The canonical constructor first turns null optional fields into defaults, then rejects
 * malformed or out-of-range values with IllegalArgumentException. Because withDialogues also
 * builds through the canonical constructor, a copied definition is checked again.
 */
package dev.albera.definition;

import java.util.List;
import java.util.Objects;

public record ActorDefinition(
    String id,
    String displayName,
    String entitySelector,
    int settlementDiscoveryIndex,
    String fallback,
    String lifePolicy,
    String protectedUntilQuest,
    String villagerProfession,
    List<ActorDialogue> dialogues,
    String anchorType,
    String anchorTarget,
    double anchorX,
    double anchorY,
    double anchorZ,
    double anchorRadius,
    /** Per-actor death branch designation. Empty string means none is registered for this actor. */
    String failQuestOnDeath,
    /** Skin reference. Empty means none. */
    String skin,
    /** Behavior DSL string. Empty means no custom behavior. */
    String behavior,
    /** Predefined equipment loadout. */
    ActorEquipment equipment,
    /** When true, the actor stays in place. */
    boolean stationary,
    /** Villager biome type. Empty means unset. */
    String villagerType
) {
    /**
     * Applies the defaults: no villager profession, a "village" anchor with an empty target,
     * coordinates 0,0,0, a radius of 32 and no death branch.
     */
    public ActorDefinition(
        String id,
        String displayName,
        String entitySelector,
        int settlementDiscoveryIndex,
        String fallback,
        String lifePolicy,
        String protectedUntilQuest,
        List<ActorDialogue> dialogues
    ) {
        // Delegates to the sixteen-argument constructor, which fills the remaining fields.
        this(id, displayName, entitySelector, settlementDiscoveryIndex, fallback, lifePolicy, protectedUntilQuest, "", dialogues,
            "village", "", 0.0D, 0.0D, 0.0D, 32.0D, "");
    }

    /** Convenience constructor with villager profession. */
    public ActorDefinition(
        String id,
        String displayName,
        String entitySelector,
        int settlementDiscoveryIndex,
        String fallback,
        String lifePolicy,
        String protectedUntilQuest,
        String villagerProfession,
        List<ActorDialogue> dialogues
    ) {
        // Uses the same defaults as the constructor above, but keeps the given profession.
        this(id, displayName, entitySelector, settlementDiscoveryIndex, fallback, lifePolicy, protectedUntilQuest, villagerProfession, dialogues,
            "village", "", 0.0D, 0.0D, 0.0D, 32.0D, "");
    }

    /** Convenience constructor with anchor fields. */
    public ActorDefinition(
        String id, String displayName, String entitySelector, int settlementDiscoveryIndex,
        String fallback, String lifePolicy, String protectedUntilQuest,
        String villagerProfession, List<ActorDialogue> dialogues,
        String anchorType, String anchorTarget
    ) {
        // Keeps the given anchor type and target, and uses the default coordinates, radius and
        // death branch.
        this(id, displayName, entitySelector, settlementDiscoveryIndex, fallback, lifePolicy, protectedUntilQuest,
            villagerProfession, dialogues, anchorType, anchorTarget, 0.0D, 0.0D, 0.0D, 32.0D, "");
    }

    /**
     * Completes the chain with an empty skin and behavior, ActorEquipment.EMPTY, not stationary,
     * and an empty villager type.
     */
    public ActorDefinition(
        String id, String displayName, String entitySelector, int settlementDiscoveryIndex,
        String fallback, String lifePolicy, String protectedUntilQuest,
        String villagerProfession, List<ActorDialogue> dialogues,
        String anchorType, String anchorTarget, double anchorX, double anchorY,
        double anchorZ, double anchorRadius, String failQuestOnDeath
    ) {
        this(id, displayName, entitySelector, settlementDiscoveryIndex, fallback, lifePolicy, protectedUntilQuest,
            villagerProfession, dialogues, anchorType, anchorTarget, anchorX, anchorY, anchorZ, anchorRadius,
            failQuestOnDeath, "", "", ActorEquipment.EMPTY, false, "");
    }

    /**
     * Reassigning a parameter here changes the value that is stored. Each null is defaulted before
     * its membership check, because contains(null) on a List.of list throws NullPointerException
     * instead of returning false.
     */
    public ActorDefinition {
        // Requires a lowercase namespace, a colon and a path, and only the path may contain '/'.
        // For example, "albera:npc/guide" passes, and "Albera:guide" and "guide" fail.
        if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid actor id: " + id);
        }
        if (displayName == null || displayName.isBlank() || displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
            throw new IllegalArgumentException("Invalid actor display name: " + displayName);
        }
        // Uses the same format as the id but allows one leading '#'. For example, "#a:b" and "a:b"
        // both pass.
        if (entitySelector == null || !entitySelector.matches("#?[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid actor entity selector: " + entitySelector);
        }
        // Accepts indices from 0 to 256, both inclusive.
        if (settlementDiscoveryIndex < 0 || settlementDiscoveryIndex > MAX_SETTLEMENT_DISCOVERY_INDEX) {
            throw new IllegalArgumentException("Invalid settlement discovery index");
        }
        // A null fallback becomes "wait", so the membership check below never sees null.
        fallback = fallback == null ? "wait" : fallback;
        if (!List.of("wait", "spawn").contains(fallback)) {
            throw new IllegalArgumentException("Invalid actor fallback: " + fallback);
        }
        lifePolicy = lifePolicy == null ? "mortal" : lifePolicy;
        if (!List.of("mortal", "protected", "protected_until", "downed", "replaceable", "recoverable", "scripted_death", "fail_on_death", "branch_on_death").contains(lifePolicy)) {
            throw new IllegalArgumentException("Invalid actor life policy: " + lifePolicy);
        }
        protectedUntilQuest = protectedUntilQuest == null ? "" : protectedUntilQuest;
        villagerProfession = villagerProfession == null ? "" : villagerProfession;
        // A blank profession skips the format check and is stored as given.
        if (!villagerProfession.isBlank() && !villagerProfession.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid villager profession: " + villagerProfession);
        }
        // Runs after null normalization, so a null quest id has already become "" and is rejected
        // here.
        if ("protected_until".equals(lifePolicy) && protectedUntilQuest.isBlank()) {
            throw new IllegalArgumentException("protected_until requires a quest id");
        }
        // Anchor validation
        anchorType = anchorType == null ? "village" : anchorType;
        if (!List.of("village", "structure", "biome", "dimension", "coordinates", "free", "near_player").contains(anchorType)) {
            throw new IllegalArgumentException("Invalid anchor type: " + anchorType);
        }
        anchorTarget = anchorTarget == null ? "" : anchorTarget;
        // Any radius of zero or below becomes 32. For example, -5 is stored as 32.0.
        if (anchorRadius <= 0) anchorRadius = 32.0;
        failQuestOnDeath = failQuestOnDeath == null ? "" : failQuestOnDeath;
        skin = skin == null ? "" : skin;
        behavior = behavior == null ? "" : behavior;
        equipment = equipment == null ? ActorEquipment.EMPTY : equipment;
        villagerType = villagerType == null ? "" : villagerType;
        // Stores an unmodifiable copy, so later changes to the caller's list do not reach the
        // record. The limit is checked on the copy, so 64 entries pass and 65 throw.
        dialogues = dialogues == null ? List.of() : List.copyOf(dialogues);
        if (dialogues.size() > MAX_DIALOGUES) {
            throw new IllegalArgumentException("Too many actor dialogues");
        }
        Objects.requireNonNull(dialogues);
    }

    /** Create a copy with different dialogues, preserving all other fields. */
    public ActorDefinition withDialogues(List<ActorDialogue> newDialogues) {
        // Passes every other stored field back through the canonical constructor, so the new list
        // is copied and its size is checked.
        return new ActorDefinition(id, displayName, entitySelector, settlementDiscoveryIndex, fallback, lifePolicy, protectedUntilQuest, villagerProfession, newDialogues, anchorType, anchorTarget, anchorX, anchorY, anchorZ, anchorRadius, failQuestOnDeath, skin, behavior, equipment, stationary, villagerType);
    }

    /**
     * These limits are inclusive. A 64-character display name passes, and a 65-character one
     * throws.
     */
    private static final int MAX_DISPLAY_NAME_LENGTH = 64;
    private static final int MAX_SETTLEMENT_DISCOVERY_INDEX = 256;
    private static final int MAX_DIALOGUES = 64;
}
