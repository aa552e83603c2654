package dev.albera.client.config;

import net.minecraft.network.chat.Component;

/**
 * The declaration order is the cycle order used by next(); TOP_LEFT, the default, comes first.
 * The constant names are what client.json stores. The display names share ToastCorner's keys.
 */
public enum HudCorner {
    TOP_LEFT("albera.config.corner.top_left"),
    TOP_RIGHT("albera.config.corner.top_right"),
    BOTTOM_LEFT("albera.config.corner.bottom_left"),
    BOTTOM_RIGHT("albera.config.corner.bottom_right");

    private final String translationKey;

    HudCorner(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public Component getDisplayName() {
        return Component.translatable(translationKey);
    }

    /**
     * Wraps around: BOTTOM_RIGHT goes to TOP_LEFT.
     */
    public HudCorner next() {
        HudCorner[] values = values();
        return values[(this.ordinal() + 1) % values.length];
    }
}
