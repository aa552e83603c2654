// Stand-in for the game's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

public final class SoundEvents {
    /**
     * All six compare equal, since this SoundEvent has no fields; the game's differ by id.
     */
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent();
    public static final SoundEvent ITEM_BREAK = new SoundEvent();
    public static final SoundEvent ITEM_PICKUP = new SoundEvent();
    public static final SoundEvent PLAYER_LEVELUP = new SoundEvent();
    public static final SoundEvent UI_BUTTON_CLICK = new SoundEvent();
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = new SoundEvent();

    private SoundEvents() {
    }
}
