// Stand-in for the game's Mob: goal and target selectors, target and AI switch.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    private LivingEntity target;
    private boolean noAi;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public GoalSelector getGoalSelector() { return goalSelector; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    /**
     * These four setters store nothing here, unlike the game's, so nothing can read back what they
     * set.
     */
    public void setAggressive(boolean aggressive) {}
    public void setDropChance(EquipmentSlot slot, float chance) {}
    public void setPersistenceRequired() {}

    public void setHomeTo(BlockPos pos, int radius) {}
}
