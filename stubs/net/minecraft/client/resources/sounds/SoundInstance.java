// Stand-in for the game's SoundInstance: a sound to play.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {}
