// Stand-in for the game's SoundEvent: a sound.
package net.minecraft.sounds;

public record SoundEvent() {
}
