// Stand-in for the game's Registry: a lookup table between ids and entries.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.Set;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    boolean containsKey(Identifier id);

    Identifier getKey(T value);

    T getValue(Identifier id);

    Set<Identifier> keySet();

    Holder<T> wrapAsHolder(T value);
}
