// Stand-in for the game's KeyMapping: a named binding to a key code that counts its clicks; all mappings by name.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    public record Category() {
        public static Category register(Identifier id) {
            return new Category();
        }
    }

    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.key = key;
        ALL.put(name, this);
    }

    public int getKey() { return key; }

    public boolean matches(KeyEvent event) { return event.key() == key; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A press of the key with no screen open clicks every mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping m : ALL.values()) if (m.key == key) m.clickCount++;
    }
}
