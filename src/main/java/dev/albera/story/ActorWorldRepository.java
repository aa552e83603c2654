/*
 * Loads and saves an ActorWorldState as one pretty-printed JSON document tagged schema_version 1.
 * load returns an empty state when the file is absent and rejects any other version. It then
 * rebuilds the anchors and the optional sections through the state's put and restore methods, so
 * their checks also guard data read from disk. save writes every section to a sibling draft file
 * and moves it over the target, atomically where the file system supports it.
 */
package dev.albera.story;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Atomic versioned persistence for actor world state. */
public final class ActorWorldRepository {
    /**
     * Serializes records both ways; pretty printing applies to the whole saved document because
     * save renders root through this instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path target;

    public ActorWorldRepository(Path worldDir) {
        // Stored at <world>/albera/actors.json.
        this.target = worldDir.resolve("albera").resolve("actors.json");
    }

    public ActorWorldState load() throws IOException {
        if (!Files.exists(target)) {
            return new ActorWorldState();
        }
        var root = com.google.gson.JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        // A file with no schema_version, or a different one, throws instead of being read in a
        // guessed format.
        if (!root.has("schema_version") || root.get("schema_version").getAsInt() != 1) {
            throw new IOException("Unsupported actor world state schema_version");
        }
        var state = new ActorWorldState();
        // anchors is read without a has check, so it is the one required section; put also throws
        // if two anchors claim the same live entity.
        for (var item : root.getAsJsonArray("anchors")) {
            state.put(GSON.fromJson(item, ActorAnchor.class));
        }
        if (root.has("settlements")) {
            for (var item : root.getAsJsonArray("settlements")) {
                state.restoreSettlement(GSON.fromJson(item, DiscoveredSettlement.class));
            }
        }
        if (root.has("issued_story_items")) {
            for (var entry : root.getAsJsonObject("issued_story_items").entrySet()) {
                state.restoreStoryItem(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // Deliveries are restored after issued_story_items on purpose, because restoreDelivery
        // throws for a receipt whose token has not been restored yet.
        if (root.has("deliveries")) {
            for (var item : root.getAsJsonArray("deliveries")) {
                state.restoreDelivery(GSON.fromJson(item, DeliveryReceipt.class));
            }
        }
        if (root.has("released_protections")) {
            for (var item : root.getAsJsonArray("released_protections")) {
                state.restoreReleasedProtection(item.getAsString());
            }
        }
        if (root.has("retired_incarnations")) {
            for (var entry : root.getAsJsonObject("retired_incarnations").entrySet()) {
                state.restoreRetiredIncarnation(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return state;
    }

    public void save(ActorWorldState state) throws IOException {
        Files.createDirectories(target.getParent());
        var root = new com.google.gson.JsonObject();
        root.addProperty("schema_version", 1);
        root.add("anchors", GSON.toJsonTree(state.snapshot().values()));
        root.add("settlements", GSON.toJsonTree(state.settlements()));
        root.add("issued_story_items", GSON.toJsonTree(state.issuedStoryItems()));
        root.add("deliveries", GSON.toJsonTree(state.deliveries().values()));
        root.add("released_protections", GSON.toJsonTree(state.releasedProtections()));
        root.add("retired_incarnations", GSON.toJsonTree(state.retiredIncarnations()));
        // Writing to a draft first means a failure during the write leaves the previous
        // actors.json untouched.
        Path draft = target.resolveSibling("actors.json.tmp");
        Files.writeString(draft, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            Files.move(draft, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
            // Used when the file system refuses an atomic move: it still replaces the target, but
            // with a plain move.
            Files.move(draft, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
