/*
 * Holds campaign-wide settings. The compact constructor replaces null or blank strings with
 * defaults and rejects unsupported modes, claim styles and grid scales, so every instance, DEFAULT
 * included, holds checked values.
 */
package dev.albera.definition;

/**
 * Configuración global de la campaña.
 */
public record CampaignSettings(
        String progressionMode,
        String defaultQuestShape,
        String background,
        double gridScale,
        String defaultRewardClaim,
        boolean serverVisible
) {
    /**
     * These literals match the fallbacks in the compact constructor, so DEFAULT equals an instance
     * built from all-null strings and a zero scale.
     */
    public static final CampaignSettings DEFAULT = new CampaignSettings(
            "LINEAR",
            "circle",
            "minecraft:textures/block/deepslate_tiles.png",
            1.0D,
            "manual",
            true
    );

    public CampaignSettings {
        progressionMode = normalize(progressionMode, "LINEAR");
        // The comparison is case-sensitive, so "linear" is rejected rather than normalized.
        if (!progressionMode.equals("LINEAR") && !progressionMode.equals("FLEXIBLE")) {
            throw new IllegalArgumentException("progression_mode must be LINEAR or FLEXIBLE");
        }
        defaultQuestShape = normalize(defaultQuestShape, "circle");
        background = normalize(background, "minecraft:textures/block/deepslate_tiles.png");
        // A zero scale counts as unset and becomes 1.0 before the range check. For example, 0.0
        // becomes 1.0, 0.1 throws, and 4.0 is accepted.
        if (gridScale == 0.0D) gridScale = 1.0D;
        if (gridScale < 0.25D || gridScale > 4.0D) throw new IllegalArgumentException("grid_scale must be between 0.25 and 4.0");
        defaultRewardClaim = normalize(defaultRewardClaim, "manual");
        if (!defaultRewardClaim.equals("manual") && !defaultRewardClaim.equals("automatic")) {
            throw new IllegalArgumentException("default_reward_claim must be manual or automatic");
        }
    }

    public CampaignSettings(String progressionMode, String defaultQuestShape, String background,
                            double gridScale, String defaultRewardClaim) {
        // Older five-argument callers get campaigns that are visible on the server by default.
        this(progressionMode, defaultQuestShape, background, gridScale, defaultRewardClaim, true);
    }

    private static String normalize(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Creates a copy of these settings with an updated server visibility flag.
     *
     * @param visible true to make this campaign visible on the server
     * @return a new settings instance with the updated visibility
     */
    public CampaignSettings withServerVisible(boolean visible) {
        // This goes back through the compact constructor. The stored values already passed
        // validation, so only the flag changes.
        return new CampaignSettings(progressionMode, defaultQuestShape, background,
                gridScale, defaultRewardClaim, visible);
    }
}
