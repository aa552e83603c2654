// Stand-in for the game's SimpleSoundInstance: a UI sound (event and pitch).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent event, float pitch) implements SoundInstance {
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return new SimpleSoundInstance(event, pitch);
    }
}
