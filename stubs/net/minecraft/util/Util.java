// Stand-in for the game's Util: the platform, used to open a folder or link.
package net.minecraft.util;

import java.net.URI;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.CURRENT;
    }

    public enum OS {
        CURRENT;

        /** The stand-in game opens nothing; it prints what would be opened. */
        public void openUri(URI uri) {
            System.out.println("[open] " + uri);
        }
    }
}
