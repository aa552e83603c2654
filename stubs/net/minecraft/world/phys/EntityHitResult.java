// Stand-in for the game's EntityHitResult: the entity a player aims at.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult {
    public EntityHitResult(Entity entity) {
    }
}
