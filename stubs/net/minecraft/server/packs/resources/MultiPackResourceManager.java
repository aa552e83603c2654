// Stand-in for the game's MultiPackResourceManager: pack roots (a data/ or assets/ folder each) laid over each other, the last wins.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> roots;

    /**
     * Takes plain folders, unlike the game's constructor, which takes a pack type and a list of
     * pack resources, so zipped packs are never read here.
     */
    public MultiPackResourceManager(List<Path> roots) {
        this.roots = List.copyOf(roots);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (Path root : roots.reversed()) {
            Path file = root.resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(file));
        }
        return Optional.empty();
    }

    /** Every file under <root>/<namespace>/<path>/ (recursively) whose id passes the filter. */
    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> result = new TreeMap<>();
        for (Path root : roots) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> namespaces = Files.list(root)) {
                for (Path nsDir : namespaces.filter(Files::isDirectory).toList()) {
                    Path base = nsDir.resolve(path);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            StringBuilder rel = new StringBuilder();
                            for (Path part : nsDir.relativize(file)) rel.append(rel.isEmpty() ? "" : "/").append(part);
                            Identifier id = Identifier.tryBuild(nsDir.getFileName().toString().replace("/", ""), rel.toString());
                            if (id != null && filter.test(id)) result.put(id, new Resource(file));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return result;
    }
}
