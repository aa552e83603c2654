// Stand-in for the game's AdvancementProgress: whether a player has earned an advancement.
package net.minecraft.advancements;

public class AdvancementProgress {
    private boolean done;

    public boolean isDone() { return done; }
    public void grant() { done = true; }
}
