// Stand-in for the game's DeltaTracker: the frame timing handed to HUD elements (the mod reads none of it).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};
}
