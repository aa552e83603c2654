/*
 * Describes one quest reward. Type must be non-blank, amount is at least 1, claim is always stored
 * as lowercase "automatic" or "manual", and config may be null.
 */
package dev.albera.definition;

import com.google.gson.JsonObject;

/**
 * Definición de recompensa asociada a la finalización de una misión.
 */
public record RewardDefinition(String id, String type, String target, int amount, String claim, JsonObject config) {

    public RewardDefinition(String id, String type, String target, int amount, String claim) {
        this(id, type, target, amount, claim, null);
    }

    public RewardDefinition {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Reward id cannot be null or blank");
        if (type == null || type.isBlank()) throw new IllegalArgumentException("Reward type cannot be null or blank");
        if (amount <= 0) amount = 1;
        // Example: "AUTOMATIC" is stored as "automatic", while "auto", null or blank all become
        // "manual".
        claim = claim != null && (claim.equalsIgnoreCase("automatic") || claim.equalsIgnoreCase("manual")) ? claim.toLowerCase() : "manual";
    }

    /** Indica si la recompensa se reclama automáticamente. */
    public boolean isAutomatic() {
        return "automatic".equalsIgnoreCase(claim);
    }
}
