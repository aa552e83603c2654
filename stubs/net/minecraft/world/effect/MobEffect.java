// Stand-in for the game's MobEffect: an effect kind.
package net.minecraft.world.effect;

public record MobEffect(String id) {
}
