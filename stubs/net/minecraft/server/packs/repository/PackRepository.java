// Stand-in for the game's PackRepository: the mods' own data (pack "fabric") and the world's datapacks ("file/<name>").
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class PackRepository {
    private final List<Path> modDataRoots;
    private final Path datapacksDir;

    public PackRepository(List<Path> modDataRoots, Path datapacksDir) {
        this.modDataRoots = List.copyOf(modDataRoots);
        this.datapacksDir = datapacksDir;
    }

    /** The packs found now: each datapack folder with a data/ folder counts as selected. */
    public Collection<String> getSelectedIds() {
        List<String> ids = new ArrayList<>(List.of("vanilla", "fabric"));
        if (Files.isDirectory(datapacksDir)) {
            try (Stream<Path> packs = Files.list(datapacksDir)) {
                packs.filter(p -> Files.isDirectory(p.resolve("data"))).map(p -> "file/" + p.getFileName()).sorted().forEach(ids::add);
            } catch (IOException ignored) {
            }
        }
        return ids;
    }

    /** The data/ folders of the given packs, in order. */
    public List<Path> dataRoots(Collection<String> ids) {
        List<Path> roots = new ArrayList<>();
        for (String id : ids) {
            if (id.equals("fabric")) roots.addAll(modDataRoots);
            else if (id.startsWith("file/")) roots.add(datapacksDir.resolve(id.substring(5)).resolve("data"));
        }
        return roots;
    }
}
