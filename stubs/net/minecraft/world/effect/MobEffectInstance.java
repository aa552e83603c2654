// Stand-in for the game's MobEffectInstance: an effect with duration and level on an entity.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public record MobEffectInstance(Holder<MobEffect> getEffect, int getDuration, int getAmplifier, boolean ambient, boolean visible) {
    @Override
    public String toString() {
        return getEffect.value().id() + " x" + (getAmplifier + 1) + " for " + getDuration;
    }
}
