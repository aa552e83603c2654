// Stand-in for Fabric's ResourceManagerHelper: the reload listeners of data packs (server) or resource packs (client).
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);
    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** Runs every registered listener, in order, over the given resources. */
    public void reload(ResourceManager manager) {
        for (IdentifiableResourceReloadListener listener : listeners) {
            if (listener instanceof SimpleSynchronousResourceReloadListener simple) simple.onResourceManagerReload(manager);
        }
    }
}
