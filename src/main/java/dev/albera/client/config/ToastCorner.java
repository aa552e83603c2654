/*
 * Lists the four screen corners a toast can use, each with a translation key for its display name.
 * next cycles through them in declaration order.
 */
package dev.albera.client.config;

import net.minecraft.network.chat.Component;

public enum ToastCorner {
    TOP_RIGHT("albera.config.corner.top_right"),
    TOP_LEFT("albera.config.corner.top_left"),
    BOTTOM_RIGHT("albera.config.corner.bottom_right"),
    BOTTOM_LEFT("albera.config.corner.bottom_left");

    private final String translationKey;

    ToastCorner(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public Component getDisplayName() {
        return Component.translatable(translationKey);
    }

    /**
     * Wraps around at the end. For BOTTOM_LEFT, the ordinal is 3 and (3+1)%4 = 0, which gives
     * TOP_RIGHT.
     */
    public ToastCorner next() {
        ToastCorner[] values = values();
        return values[(this.ordinal() + 1) % values.length];
    }
}
