// Stand-in for the game's Whence: how MultilineTextField#seekCursor counts.
package net.minecraft.client.gui.components;

public enum Whence { ABSOLUTE, RELATIVE, END }
