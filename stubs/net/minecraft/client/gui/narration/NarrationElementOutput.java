// Stand-in for the game's NarrationElementOutput: a marker here (no narration in the stand-in game).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {}
