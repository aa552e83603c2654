/*
 * Holds the client settings as public fields that Gson turns into a pretty-printed client.json
 * under the albera config folder. One shared static instance is read through get or getInstance
 * and is replaced by load or setInstance. AlberaClientMod calls load during client initialization.
 * load writes a defaults file when none exists and passes parsed values through
 * validateAndSanitize. save always writes the shared instance, not an arbitrary object.
 */
package dev.albera.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlberaClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("albera-config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    /**
     * Built eagerly so get returns defaults even before load runs.
     */
    private static AlberaClientConfig instance = new AlberaClientConfig();

    public ToastCorner toastCorner = ToastCorner.TOP_RIGHT;
    public long toastDurationMs = 5000L;
    public boolean toastSound = true;
    
    public boolean hudEnabled = true;
    public HudCorner hudCorner = HudCorner.TOP_LEFT;
    public int hudOffsetX = 8;
    public int hudOffsetY = 8;
    public boolean hudRewardPulse = true;

    public boolean autoPinOnProgress = true;
    public String cableStyle = "straight";
    public double canvasBgParallax = 0.5;

    public boolean playCompletionSound = true;
    public boolean playTaskProgressSound = true;

    /**
     * Falls back to a fresh default instance if the field is null, so callers always get a
     * non-null object.
     */
    public static AlberaClientConfig get() {
        if (instance == null) {
            instance = new AlberaClientConfig();
        }
        return instance;
    }

    public static AlberaClientConfig getInstance() {
        return get();
    }

    /**
     * A null argument is ignored and the current instance stays. The passed config is not
     * sanitized here.
     */
    public static void setInstance(AlberaClientConfig config) {
        if (config != null) {
            instance = config;
        }
    }
    
    /**
     * Mirrors the field initializers above; a new setting needs its default in both places.
     */
    public void resetToDefaults() {
        this.toastCorner = ToastCorner.TOP_RIGHT;
        this.toastDurationMs = 5000L;
        this.toastSound = true;
        
        this.hudEnabled = true;
        this.hudCorner = HudCorner.TOP_LEFT;
        this.hudOffsetX = 8;
        this.hudOffsetY = 8;
        this.hudRewardPulse = true;

        this.autoPinOnProgress = true;
        this.cableStyle = "straight";
        this.canvasBgParallax = 0.5;

        this.playCompletionSound = true;
        this.playTaskProgressSound = true;
    }

    /**
     * If FabricLoader cannot be used, the Throwable is caught and a relative path
     * config/albera/client.json is returned instead, resolved against the working directory.
     */
    public static java.nio.file.Path getConfigFilePath() {
        try {
            return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                .resolve("albera").resolve("client.json");
        } catch (Throwable t) {
            return java.nio.file.Path.of("config", "albera", "client.json");
        }
    }

    /**
     * A missing file produces defaults that are also saved. A null parse result, as from an empty
     * file, produces defaults without saving. A read or parse error is logged, and the file on
     * disk is left as it was.
     */
    public static void load() {
        java.nio.file.Path path = getConfigFilePath();
        if (!java.nio.file.Files.exists(path)) {
            instance = new AlberaClientConfig();
            save();
            return;
        }

        try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(path)) {
            // Gson builds the object through the implicit no-argument constructor, so keys absent
            // from the file keep their field defaults.
            AlberaClientConfig loaded = GSON.fromJson(reader, AlberaClientConfig.class);
            if (loaded != null) {
                loaded.validateAndSanitize();
                instance = loaded;
                LOGGER.info("Albera client configuration loaded from {}", path);
            } else {
                instance = new AlberaClientConfig();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load Albera client configuration from {}, using defaults: {}", path, e.getMessage());
            instance = new AlberaClientConfig();
        }
    }

    public static void save() {
        java.nio.file.Path path = getConfigFilePath();
        try {
            if (path.getParent() != null) {
                java.nio.file.Files.createDirectories(path.getParent());
            }
            // Writing to client.json.tmp and then moving it over the target means an interrupted
            // write leaves the previous file intact.
            java.nio.file.Path temp = path.resolveSibling(path.getFileName().toString() + ".tmp");
            try (java.io.Writer writer = java.nio.file.Files.newBufferedWriter(temp)) {
                GSON.toJson(get(), writer);
            }
            java.nio.file.Files.move(temp, path,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            LOGGER.debug("Albera client configuration saved to {}", path);
        } catch (Exception e) {
            LOGGER.error("Failed to save Albera client configuration to {}: {}", path, e.getMessage());
        }
    }

    /**
     * Clamps ranges in place. toastDurationMs 500 becomes 1000 and 60000 becomes 30000. hudOffsetX
     * -5 becomes 0. cableStyle "Curved" becomes "curved", and any unknown value becomes
     * "straight". canvasBgParallax outside 0..1 is reset to 0.5 rather than clamped.
     */
    public void validateAndSanitize() {
        if (toastCorner == null) toastCorner = ToastCorner.TOP_RIGHT;
        if (toastDurationMs < 1000) toastDurationMs = 1000;
        else if (toastDurationMs > 30000) toastDurationMs = 30000;
        
        if (hudCorner == null) hudCorner = HudCorner.TOP_LEFT;
        if (hudOffsetX < 0) hudOffsetX = 0;
        else if (hudOffsetX > 300) hudOffsetX = 300;
        if (hudOffsetY < 0) hudOffsetY = 0;
        else if (hudOffsetY > 300) hudOffsetY = 300;
        
        if (cableStyle == null || (!cableStyle.equalsIgnoreCase("curved") && !cableStyle.equalsIgnoreCase("orthogonal") && !cableStyle.equalsIgnoreCase("straight"))) {
            cableStyle = "straight";
        } else {
            cableStyle = cableStyle.toLowerCase();
        }
        
        if (canvasBgParallax < 0.0 || canvasBgParallax > 1.0) {
            canvasBgParallax = 0.5;
        }
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * Returns null when Gson yields null, so callers must check. Unlike load, it does not touch
     * the shared instance.
     */
    public static AlberaClientConfig fromJson(String json) {
        AlberaClientConfig config = GSON.fromJson(json, AlberaClientConfig.class);
        if (config != null) {
            config.validateAndSanitize();
        }
        return config;
    }
}
