// Stand-in for blaze3d's NativeImage: decodes a PNG for real with javax.imageio; like the game, other formats are refused.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        if (bytes.length < 8 || !java.util.Arrays.equals(bytes, 0, 8, sig, 0, 8)) throw new IOException("Bad PNG Signature");
        // Pixels sit in a heap BufferedImage, not native memory as in the game's NativeImage, so
        // close only drops the reference.
        BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("Not a readable image");
        return new NativeImage(img);
    }

    public int getWidth() { check(); return image.getWidth(); }

    public int getHeight() { check(); return image.getHeight(); }

    private void check() {
        if (image == null) throw new IllegalStateException("Image is not allocated.");
    }

    @Override
    public void close() { image = null; }
}
