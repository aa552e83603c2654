// Stand-in for Fabric's SimpleSynchronousResourceReloadListener: reloads from the resource manager in one call.
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.resources.ResourceManager;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
