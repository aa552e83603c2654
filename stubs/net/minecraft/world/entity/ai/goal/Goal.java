// Stand-in for the game's Goal: an AI behaviour (the stand-in game runs no AI).
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
