// Stand-in for the game's ToastManager: queues toasts, shows up to 5 at a time on a clock the client tick advances
// (50 ms a tick), and drops a toast once it wants to hide. Its sound goes to the SoundManager when it is shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class ToastManager {
    private static final int SLOTS = 5;

    /** A shown toast: its slot and the clock time it appeared. */
    public record Shown(Toast toast, int slot, long since) {}

    private final Minecraft minecraft;
    private final Deque<Toast> queued = new ArrayDeque<>();
    private final List<Shown> visible = new ArrayList<>();
    private long now;
    /** The "Notification Time" option. */
    public double notificationDisplayTimeMultiplier = 1.0;

    public ToastManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        queued.add(toast);
        showQueued();
    }

    public double getNotificationDisplayTimeMultiplier() { return notificationDisplayTimeMultiplier; }

    public void tick() {
        now += 50;
        for (Shown s : List.copyOf(visible)) {
            s.toast().update(this, now - s.since());
            if (s.toast().getWantedVisibility() == Toast.Visibility.HIDE) visible.remove(s);
        }
        showQueued();
    }

    private void showQueued() {
        while (!queued.isEmpty() && visible.size() < SLOTS) {
            int slot = 0;
            while (slot < SLOTS && isTaken(slot)) slot++;
            Toast toast = queued.poll();
            visible.add(new Shown(toast, slot, now));
            if (toast.getSoundEvent() != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(toast.getSoundEvent(), 1.0F));
        }
    }

    private boolean isTaken(int slot) {
        return visible.stream().anyMatch(s -> s.slot() == slot);
    }

    public List<Shown> visible() { return visible; }

    /** Draws the shown toasts at their resting place (fully slid in). */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        for (Shown s : visible) extractToast(graphics, s);
    }

    public void extractToast(GuiGraphicsExtractor graphics, Shown s) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(s.toast().xPos(minecraft.getWindow().getGuiScaledWidth(), 1.0F), s.toast().yPos(s.slot()));
        s.toast().extractRenderState(graphics, minecraft.font, now - s.since());
        graphics.pose().popMatrix();
    }
}
