/*
 * Turns a texture path string into an Identifier that the texture manager can draw. If the path
 * leads to a file, the image is read and registered as a DynamicTexture in the albera_dyn
 * namespace, and the result is cached. Any other path is parsed as a resource identifier, and
 * blank or unparseable input gives the stone block texture. getTextureSize reports pixel
 * dimensions from the same file lookup, or from the resource manager, and shares SIZE_CACHE with
 * resolveTexture. clearCache releases every texture registered here and empties all three caches,
 * so later calls read from disk again.
 */
package dev.albera.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Cache and filesystem resolver for resource and game-directory textures. */
public class DynamicTextureHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTextureHelper.class);

    /** Maps texture path strings to registered dynamic texture IDs */
    private static final Map<String, Identifier> LOADED_CACHE = new HashMap<>();
    /** Maps normalized texture paths to their dimensions to calculate aspect ratios */
    private static final Map<String, TextureSize> SIZE_CACHE = new HashMap<>();

    /** Tracks all allocated dynamic textures so they can be released by clearCache */
    private static final Set<Identifier> REGISTERED_TEXTURES = new HashSet<>();

    /** Default fallback texture if loading fails */
    private static final Identifier FALLBACK_TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/block/stone.png");

    /** Resolve 'imports/...', Minecraft namespaces, or absolute game directory paths. */
    public static Identifier resolveTexture(String texturePath) {
        if (texturePath == null || texturePath.isBlank()) {
            return FALLBACK_TEXTURE;
        }

        String normPath = texturePath.replace('\\', '/').trim();

        // Only successful file loads are cached. A plain resource identifier redoes the file
        // lookup on every call.
        if (LOADED_CACHE.containsKey(normPath)) {
            return LOADED_CACHE.get(normPath);
        }

        try {
            Path gameDir = net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath();

            Path targetFile = resolveExternalFile(gameDir, texturePath, normPath);

            // resolveExternalFile can return a prefixed path that does not exist, so existence is
            // checked here.
            if (targetFile != null && Files.exists(targetFile) && Files.isRegularFile(targetFile)) {
                try (InputStream is = Files.newInputStream(targetFile)) {
                    // This image is not closed here; it is handed to the DynamicTexture, which is
                    // registered below.
                    NativeImage nativeImg = NativeImage.read(is);

                    SIZE_CACHE.put(normPath, new TextureSize(nativeImg.getWidth(), nativeImg.getHeight()));

                    // Lowercases the name and replaces every character outside a-z, 0-9, _, . and
                    // - with an underscore so it is a valid identifier path. For example, "My
                    // Pic.PNG" becomes "my_pic.png".
                    String baseName =
                            targetFile.getFileName().toString().toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
                    // The hash of the absolute path is added so that files with the same name in
                    // different folders usually get different ids.
                    String cleanName = "dyn_"
                            + (Math.abs(targetFile.toAbsolutePath().toString().hashCode()) % 100000) + "_" + baseName;

                    DynamicTexture dynTex = new DynamicTexture(() -> "albera_" + cleanName, nativeImg);

                    Identifier dynId = Identifier.fromNamespaceAndPath("albera_dyn", cleanName);

                    net.minecraft.client.Minecraft.getInstance()
                            .getTextureManager()
                            .register(dynId, dynTex);
                    REGISTERED_TEXTURES.add(dynId);

                    LOADED_CACHE.put(normPath, dynId);
                    // The raw path is stored as well, but lookups above use only the normalized
                    // key.
                    LOADED_CACHE.put(texturePath, dynId);

                    return dynId;
                }
            }
        } catch (Exception e) {
            // On a read or register failure, the code falls through and treats the path as an
            // identifier.
            LOGGER.warn("Failed to load dynamic texture for '{}': {}", texturePath, e.getMessage());
        }

        // tryParse rejects strings with characters not allowed in identifiers, such as spaces or
        // uppercase letters, and those fall back to stone.
        Identifier id = Identifier.tryParse(normPath);
        return id != null ? id : FALLBACK_TEXTURE;
    }

    public static Optional<TextureSize> getTextureSize(String texturePath) {
        if (texturePath == null || texturePath.isBlank()) return Optional.empty();

        String normPath = texturePath.replace('\\', '/').trim();
        TextureSize cached = SIZE_CACHE.get(normPath);
        if (cached != null) return Optional.of(cached);

        try {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            Path targetFile = resolveExternalFile(minecraft.gameDirectory.toPath(), texturePath, normPath);

            if (targetFile != null && Files.isRegularFile(targetFile)) {
                // Unlike resolveTexture, the image is closed after reading, since only its
                // dimensions are kept.
                try (InputStream stream = Files.newInputStream(targetFile);
                        NativeImage image = NativeImage.read(stream)) {
                    TextureSize size = new TextureSize(image.getWidth(), image.getHeight());
                    SIZE_CACHE.put(normPath, size);
                    return Optional.of(size);
                }
            }

            // If there is no file, the size is read from a resource pack entry with that
            // identifier.
            Identifier id = Identifier.tryParse(normPath);
            if (id != null) {
                Optional<net.minecraft.server.packs.resources.Resource> resource =
                        minecraft.getResourceManager().getResource(id);
                if (resource.isPresent()) {
                    try (InputStream stream = resource.get().open();
                            NativeImage image = NativeImage.read(stream)) {
                        TextureSize size = new TextureSize(image.getWidth(), image.getHeight());
                        SIZE_CACHE.put(normPath, size);
                        return Optional.of(size);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Could not read dimensions for texture '{}': {}", texturePath, e.getMessage());
        }

        return Optional.empty();
    }

    public static void clearCache() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // The null check lets clearCache run before the client exists, still emptying the maps.
        if (minecraft != null) {
            for (Identifier id : REGISTERED_TEXTURES) {
                minecraft.getTextureManager().release(id);
            }
        }
        REGISTERED_TEXTURES.clear();
        LOADED_CACHE.clear();
        SIZE_CACHE.clear();
    }

    /**
     * Lookup order is game-dir prefixes, then absolute or working-directory paths, then
     * imports/albera/images, then screenshots. Prefixed paths return without an existence check,
     * so callers must check. Returns null when nothing matches.
     */
    static Path resolveExternalFile(Path gameDir, String originalPath, String normalizedPath) {
        try {
            if (normalizedPath.startsWith("imports/")
                    || normalizedPath.startsWith("screenshots/")
                    || normalizedPath.startsWith("config/")) {
                return gameDir.resolve(normalizedPath).normalize();
            }

            // Path.of can throw on malformed input, and the catch below turns that into null. A
            // relative path that exists relative to the working directory is accepted here.
            Path supplied = Path.of(originalPath);
            if (supplied.isAbsolute() || Files.exists(supplied)) {
                return supplied.toAbsolutePath().normalize();
            }

            Path imported =
                    gameDir.resolve("imports/albera/images").resolve(normalizedPath).normalize();
            if (Files.exists(imported)) return imported;

            Path screenshot =
                    gameDir.resolve("screenshots").resolve(normalizedPath).normalize();
            return Files.exists(screenshot) ? screenshot : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public record TextureSize(int width, int height) {
        public double aspectRatio() {
            // A zero or negative height gives a ratio of 1 instead of dividing by zero.
            return height > 0 ? (double) width / (double) height : 1.0D;
        }
    }
}
