// Stand-in for the game's DeltaTracker: the frame timing handed to HUD elements.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = () -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
