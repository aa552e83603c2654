package dev.albera.reward;

import dev.albera.definition.RewardDefinition;

import net.minecraft.server.level.ServerPlayer;

/**
 * Functional interface for custom quest reward implementations.
 * 
 * Implementations should return true if the reward was successfully granted,
 * and false if it failed.
 */
@FunctionalInterface
public interface RewardHandler {
    
    /**
     * Grants the quest reward to the specified player.
     * 
     * @param player the server player to grant the reward to
     * @param rewardDef the quest reward definition containing target and amount values
     * @return true if the reward was granted successfully, false otherwise
     */
    boolean grant(ServerPlayer player, RewardDefinition rewardDef);
}
