// Stand-in for the game's MobEffects: the effects the mod applies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> FIRE_RESISTANCE = Holder.direct(new MobEffect("minecraft:fire_resistance"));
    public static final Holder<MobEffect> GLOWING = Holder.direct(new MobEffect("minecraft:glowing"));
    public static final Holder<MobEffect> SLOWNESS = Holder.direct(new MobEffect("minecraft:slowness"));

    private MobEffects() {
    }
}
