// Stand-in for blaze3d's InputConstants: key types, and key-held queries answered from the stand-in Window.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM }

    public static boolean isKeyDown(Window window, int key) {
        return window.heldKeys.contains(key);
    }
}
