// Stand-in for Fabric Loader: the game and config directories, and the mods found as fabric.mod.json on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final List<JsonObject> modJsons = new ArrayList<>();
    private Path gameDir = Path.of(".").toAbsolutePath().normalize();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    modJsons.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read fabric.mod.json", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Set by the launcher before the mods start. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }

    /**
     * Lists only mods whose fabric.mod.json is on the classpath, while Fabric also lists built-in
     * mods such as minecraft and java.
     */
    public Collection<ModContainer> getAllMods() {
        List<ModContainer> mods = new ArrayList<>();
        for (JsonObject json : modJsons) {
            String id = json.get("id").getAsString();
            // A missing version becomes "0" here, while Fabric rejects a fabric.mod.json without
            // one.
            String version = json.has("version") ? json.get("version").getAsString() : "0";
            ModMetadata metadata = new ModMetadata() {
                @Override public String getId() { return id; }
                @Override public Version getVersion() { return () -> version; }
            };
            mods.add(() -> metadata);
        }
        return mods;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    /** Creates every entrypoint of the given key ("main", "client") named in the mods' fabric.mod.json. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (JsonObject json : modJsons) {
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    // Takes only a class name and its no-arg constructor; Fabric also accepts
                    // Class::member references and other language adapters.
                    result.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + className, e);
                }
            }
        }
        return result;
    }
}
