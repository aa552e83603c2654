// Stand-in for the game's ClientPacketListener: the client's side of a connection (registries, dimensions, advancements).
package net.minecraft.client.multiplayer;

import java.util.Set;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final Set<ResourceKey<Level>> levels;
    private final ClientAdvancements advancements;

    public ClientPacketListener(RegistryAccess registryAccess, Set<ResourceKey<Level>> levels, ClientAdvancements advancements) {
        this.registryAccess = registryAccess;
        this.levels = levels;
        this.advancements = advancements;
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public Set<ResourceKey<Level>> levels() { return levels; }

    public ClientAdvancements getAdvancements() { return advancements; }
}
