// Stand-in for the game's AbstractTexture: a texture the TextureManager holds.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    public void close() {}
}
