// Stand-in for the game's Toast: a notification the ToastManager shows in a slot until it wants to hide.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.sounds.SoundEvent;

public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility getWantedVisibility();

    void update(ToastManager manager, long visibleTime);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long visibleTime);

    default SoundEvent getSoundEvent() { return null; }

    default int width() { return 160; }

    default int height() { return 32; }

    default float xPos(int screenWidth, float progress) { return screenWidth - width() * progress; }

    default float yPos(int slotIndex) { return slotIndex * height(); }
}
