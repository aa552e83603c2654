// Stand-in for the game's EntityRenderState: the name tag an entity renderer would show.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class EntityRenderState {
    public Component nameTag;
}
