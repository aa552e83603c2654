// Stand-in for the game's CompoundTag: named string values (the only kind the mod stores).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    private final Map<String, String> strings = new LinkedHashMap<>();

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public String getStringOr(String key, String defaultValue) {
        return strings.getOrDefault(key, defaultValue);
    }

    public Set<String> keySet() {
        return strings.keySet();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.strings.putAll(strings);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && strings.equals(other.strings);
    }

    @Override
    public int hashCode() {
        return strings.hashCode();
    }

    /**
     * Prints the map as Java does, {key=value}, not in the game's SNBT form.
     */
    @Override
    public String toString() {
        return strings.toString();
    }
}
