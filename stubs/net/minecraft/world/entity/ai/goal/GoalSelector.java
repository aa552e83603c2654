// Stand-in for the game's GoalSelector: a mob's goals (the stand-in game runs no AI, so it keeps none).
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

public class GoalSelector {
    public void addGoal(int priority, Goal goal) {
    }

    public void removeAllGoals(Predicate<Goal> filter) {
    }
}
