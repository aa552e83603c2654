// Stand-in for the game's Resource: one file of a pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
    private final Path path;

    /**
     * Only a path, unlike the game's, which also takes the source pack.
     */
    public Resource(Path path) {
        this.path = path;
    }

    public InputStream open() throws IOException {
        return Files.newInputStream(path);
    }

    public BufferedReader openAsReader() throws IOException {
        return Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }
}
