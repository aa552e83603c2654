package dev.albera.definition;

/**
 * Predefined equipment loadout for a Albera actor.
 * Each slot holds the namespace:item_id of the desired equipment.
 * Empty string = no equipment for that slot.
 */
public record ActorEquipment(
    /** Main hand weapon or tool. */
    String mainHand,
    /** Off hand (shield, torch, etc.). */
    String offHand,
    /** Head armor slot. */
    String head,
    /** Chest armor slot. */
    String chest,
    /** Legs armor slot. */
    String legs,
    /** Feet armor slot. */
    String feet,
    /** Probability (0.0–1.0) that equipment drops on death. 0 = never drops. */
    float dropChance
) {
    /** Empty equipment — no items. */
    public static final ActorEquipment EMPTY = new ActorEquipment("", "", "", "", "", "", 0f);

    /**
     * Null slots become "" so isEmpty can call isBlank without null checks. The drop chance is
     * clamped, e.g. -0.5 becomes 0 and 1.5 becomes 1.
     */
    public ActorEquipment {
        mainHand = mainHand == null ? "" : mainHand;
        offHand = offHand == null ? "" : offHand;
        head = head == null ? "" : head;
        chest = chest == null ? "" : chest;
        legs = legs == null ? "" : legs;
        feet = feet == null ? "" : feet;
        if (dropChance < 0) dropChance = 0;
        if (dropChance > 1) dropChance = 1;
    }

    /**
     * Returns true if no slot has equipment assigned.
     */
    public boolean isEmpty() {
        // Whitespace-only slots also count as empty. The drop chance has no effect on this result.
        return mainHand.isBlank() && offHand.isBlank()
            && head.isBlank() && chest.isBlank()
            && legs.isBlank() && feet.isBlank();
    }
}
