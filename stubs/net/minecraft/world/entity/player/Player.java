// Stand-in for the game's Player: profile, inventory, hands and experience.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND);
    }

    /** Points needed to go from the given level to the next, as in the game. */
    public static int getXpNeededForLevel(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    public void giveExperiencePoints(int points) {
        totalExperience = Math.max(0, totalExperience + points);
        int left = totalExperience;
        experienceLevel = 0;
        while (left >= getXpNeededForLevel(experienceLevel)) left -= getXpNeededForLevel(experienceLevel++);
        experienceProgress = (float) left / getXpNeededForLevel(experienceLevel);
    }

    /** The client's own player: its chat lines are printed as the launcher prints the server's. */
    public void sendSystemMessage(Component message) {
        System.out.println("[chat -> " + gameProfile.name() + "] " + message.getString());
    }

    /** A player who dies respawns in place with full health. */
    @Override
    protected void die() {
        setHealth(getMaxHealth());
    }
}
