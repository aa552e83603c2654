// Stand-in for the game's LivingEntity: health, effects, equipment; damage goes through Fabric's damage and death events.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private static final TagKey<EntityType<?>> UNDEAD = TagKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("undead"));
    private float health;
    /**
     * Every living entity starts at 20 health here, whatever its type; the game takes the maximum
     * from attributes.
     */
    private float maxHealth = 20.0f;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.health = maxHealth;
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, maxHealth)); }
    public float getMaxHealth() { return maxHealth; }

    public boolean isInvertedHealAndHarm() {
        return getType().builtInRegistryHolder().is(UNDEAD);
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Replaces any instance of the same effect, where the game merges the new one into the
        // old.
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return effects; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /** Damage as the game deals it: Fabric's ALLOW_DAMAGE may cancel it; at zero health the entity dies. */
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || health <= 0 || isInvulnerable()) return false;
        boolean fabric = level() instanceof ServerLevel server && server.getServer().modded;
        if (fabric && !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        // The full amount is taken, with no armor or hurt cooldown, unlike the game.
        setHealth(health - amount);
        if (health <= 0) {
            if (fabric) ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
            die();
        }
        return true;
    }

    /** After death the entity leaves its level. */
    protected void die() {
        discard();
    }
}
