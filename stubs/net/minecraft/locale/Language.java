// Stand-in for the game's Language: en_us translations from assets/<mod id>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    /**
     * Only en_us files are ever read here, whatever language is chosen, while the game's client
     * uses the selected language.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load("minecraft");
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) instance.load(mod.getMetadata().getId());
        }
        return instance;
    }

    private void load(String namespace) {
        try {
            var urls = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
            for (URL url : java.util.Collections.list(urls)) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (Exception e) {
            System.err.println("Could not read the " + namespace + " lang file: " + e);
        }
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String getOrDefault(String key, String defaultValue) {
        return entries.getOrDefault(key, defaultValue);
    }
}
