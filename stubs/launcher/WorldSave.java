// Stand-in game's world save: per level its time, marked boxes and entities, the advancements, and the players, in <world>/standin.json.
package launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Keeps the whole world in one pretty-printed JSON file instead of the game's region files and
 * level.dat, and holds only a few fields per entity and player. The constructor reads the file
 * into root. start calls loadWorld before the resources reload and loadEntities after
 * SERVER_STARTED. leave updates the players section, and save rewrites everything from the live
 * server.
 */
final class WorldSave {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private final JsonObject root;

    WorldSave(Path worldDir) throws IOException {
        file = worldDir.resolve("standin.json");
        root = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        for (String key : new String[]{"levels", "players"}) if (!root.has(key)) root.add(key, new JsonObject());
        if (!root.has("advancements")) root.add("advancements", new JsonArray());
    }

    /** Advancements, marked boxes and game time; run before the server starts. */
    void loadWorld(MinecraftServer server) {
        for (JsonElement e : root.getAsJsonArray("advancements")) addAdvancement(server, Identifier.parse(e.getAsString()));
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("levels").entrySet()) {
            ServerLevel level = server.getOrCreateLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(e.getKey())));
            JsonObject data = e.getValue().getAsJsonObject();
            level.setGameTime(data.get("game_time").getAsLong());
            for (JsonElement m : data.getAsJsonArray("marks")) {
                JsonObject mark = m.getAsJsonObject();
                JsonArray b = mark.getAsJsonArray("box");
                mark(server, level, mark.get("kind").getAsString(), Identifier.parse(mark.get("id").getAsString()),
                        new AABB(b.get(0).getAsDouble(), b.get(1).getAsDouble(), b.get(2).getAsDouble(), b.get(3).getAsDouble(), b.get(4).getAsDouble(), b.get(5).getAsDouble()));
            }
        }
    }

    /** The saved entities come back into their levels (firing ENTITY_LOAD); run after the server has started. */
    void loadEntities(MinecraftServer server) {
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("levels").entrySet()) {
            ServerLevel level = server.getOrCreateLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(e.getKey())));
            for (JsonElement element : e.getValue().getAsJsonObject().getAsJsonArray("entities")) {
                JsonObject json = element.getAsJsonObject();
                Entity entity = json.has("item") ? new ItemEntity(level, 0, 0, 0, stack(json.getAsJsonObject("item")))
                        : BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(json.get("type").getAsString())).create(level, EntitySpawnReason.NATURAL);
                if (entity == null) continue;
                entity.setUUID(UUID.fromString(json.get("uuid").getAsString()));
                entity.setPos(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble());
                entity.setYRot(json.get("yaw").getAsFloat());
                json.getAsJsonArray("tags").forEach(t -> entity.addTag(t.getAsString()));
                if (json.has("name")) entity.setCustomName(Component.literal(json.get("name").getAsString()));
                entity.setCustomNameVisible(json.get("name_visible").getAsBoolean());
                entity.setInvulnerable(json.get("invulnerable").getAsBoolean());
                if (entity instanceof LivingEntity living) living.setHealth(json.get("health").getAsFloat());
                if (entity instanceof Mob mob) mob.setNoAi(json.get("no_ai").getAsBoolean());
                if (json.has("villager")) {
                    JsonObject v = json.getAsJsonObject("villager");
                    VillagerData data = new VillagerData(
                            BuiltInRegistries.VILLAGER_TYPE.wrapAsHolder(BuiltInRegistries.VILLAGER_TYPE.getValue(Identifier.parse(v.get("type").getAsString()))),
                            BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(BuiltInRegistries.VILLAGER_PROFESSION.getValue(Identifier.parse(v.get("profession").getAsString()))),
                            v.get("level").getAsInt());
                    if (entity instanceof Villager villager) villager.setVillagerData(data);
                    if (entity instanceof ZombieVillager zombie) zombie.setVillagerData(data);
                }
                level.addFreshEntity(entity);
            }
        }
    }

    static void mark(MinecraftServer server, Level level, String kind, Identifier id, AABB box) {
        if (kind.equals("biome") && !server.biomes().containsKey(id)) server.biomes().register(id, new net.minecraft.world.level.biome.Biome());
        if (kind.equals("structure") && !server.structures().containsKey(id)) server.structures().register(id, new net.minecraft.world.level.levelgen.structure.Structure());
        level.marks.add(new Level.Mark(kind, id, box));
    }

    static AdvancementHolder addAdvancement(MinecraftServer server, Identifier id) {
        AdvancementHolder holder = server.getAdvancements().get(id);
        // An advancement that no data pack defines is made on the spot, with a book icon and the
        // last part of its path as title, so story/mine_stone becomes "mine stone". The game
        // instead rejects a grant of an unknown id.
        if (holder == null) {
            String title = id.getPath().substring(id.getPath().lastIndexOf('/') + 1).replace('_', ' ');
            holder = new AdvancementHolder(id, new Advancement(Optional.of(new DisplayInfo(new ItemStackTemplate(Items.BOOK, 1),
                    Component.literal(title), Component.empty()))));
            server.getAdvancements().add(holder);
        }
        return holder;
    }

    /** Puts a returning player where they left, with their inventory, experience and advancements; a new one at the spawn. */
    ServerLevel restorePlayer(MinecraftServer server, ServerPlayer player) {
        JsonObject json = root.getAsJsonObject("players").getAsJsonObject(player.getGameProfile().name());
        if (json == null) {
            // A new player starts at (0.5, SURFACE_Y, 0.5) in the overworld rather than at the
            // level's spawn point as in the game.
            player.setPos(0.5, ServerLevel.SURFACE_Y, 0.5);
            return server.overworld();
        }
        player.setPos(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble());
        player.giveExperiencePoints(json.get("xp").getAsInt());
        player.setHealth(json.get("health").getAsFloat());
        player.getInventory().setSelectedSlot(json.get("selected").getAsInt());
        for (JsonElement e : json.getAsJsonArray("inventory")) {
            JsonObject slot = e.getAsJsonObject();
            player.getInventory().setItem(slot.get("slot").getAsInt(), stack(slot));
        }
        for (JsonElement e : json.getAsJsonArray("advancements")) {
            player.getAdvancements().award(addAdvancement(server, Identifier.parse(e.getAsString())));
        }
        return server.getOrCreateLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(json.get("dimension").getAsString())));
    }

    void storePlayer(ServerPlayer player) {
        JsonObject json = new JsonObject();
        json.addProperty("dimension", player.level().dimension().identifier().toString());
        json.addProperty("x", player.getX());
        json.addProperty("y", player.getY());
        json.addProperty("z", player.getZ());
        json.addProperty("xp", player.totalExperience);
        json.addProperty("health", player.getHealth());
        json.addProperty("selected", player.getInventory().getSelectedSlot());
        JsonArray inventory = new JsonArray();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).isEmpty()) continue;
            JsonObject slot = stackJson(player.getInventory().getItem(i));
            slot.addProperty("slot", i);
            inventory.add(slot);
        }
        json.add("inventory", inventory);
        JsonArray advancements = new JsonArray();
        player.getAdvancements().all().forEach((id, progress) -> { if (progress.isDone()) advancements.add(id.toString()); });
        json.add("advancements", advancements);
        root.getAsJsonObject("players").add(player.getGameProfile().name(), json);
    }

    void save(MinecraftServer server) throws IOException {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) storePlayer(player);
        JsonArray advancements = new JsonArray();
        for (AdvancementNode node : server.getAdvancements().tree().nodes()) advancements.add(node.holder().id().toString());
        root.add("advancements", advancements);
        JsonObject levels = new JsonObject();
        for (ServerLevel level : server.getAllLevels()) {
            JsonObject data = new JsonObject();
            data.addProperty("game_time", level.getGameTime());
            JsonArray marks = new JsonArray();
            for (Level.Mark m : level.marks) {
                JsonObject mark = new JsonObject();
                mark.addProperty("kind", m.kind());
                mark.addProperty("id", m.id().toString());
                mark.add("box", GSON.toJsonTree(new double[]{m.box().minX, m.box().minY, m.box().minZ, m.box().maxX, m.box().maxY, m.box().maxZ}));
                marks.add(mark);
            }
            data.add("marks", marks);
            JsonArray entities = new JsonArray();
            for (Entity entity : level.getEntities()) if (!(entity instanceof Player)) entities.add(entityJson(entity));
            data.add("entities", entities);
            levels.add(level.dimension().identifier().toString(), data);
        }
        root.add("levels", levels);
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
    }

    private static JsonObject entityJson(Entity entity) {
        JsonObject json = new JsonObject();
        json.addProperty("type", entity.getType().toString());
        json.addProperty("uuid", entity.getStringUUID());
        json.addProperty("x", entity.getX());
        json.addProperty("y", entity.getY());
        json.addProperty("z", entity.getZ());
        json.addProperty("yaw", entity.getYRot());
        json.add("tags", GSON.toJsonTree(entity.entityTags()));
        if (entity.getCustomName() != null) json.addProperty("name", entity.getCustomName().getString());
        json.addProperty("name_visible", entity.isCustomNameVisible());
        json.addProperty("invulnerable", entity.isInvulnerable());
        if (entity instanceof LivingEntity living) json.addProperty("health", living.getHealth());
        if (entity instanceof Mob mob) json.addProperty("no_ai", mob.isNoAi());
        if (entity instanceof ItemEntity item) json.add("item", stackJson(item.getItem()));
        VillagerData data = entity instanceof Villager v ? v.getVillagerData() : entity instanceof ZombieVillager z ? z.getVillagerData() : null;
        if (data != null) {
            JsonObject v = new JsonObject();
            v.addProperty("type", BuiltInRegistries.VILLAGER_TYPE.getKey(data.type().value()).toString());
            v.addProperty("profession", BuiltInRegistries.VILLAGER_PROFESSION.getKey(data.profession().value()).toString());
            v.addProperty("level", data.level());
            json.add("villager", v);
        }
        return json;
    }

    private static JsonObject stackJson(ItemStack stack) {
        JsonObject json = new JsonObject();
        json.addProperty("id", stack.getItem().toString());
        json.addProperty("count", stack.getCount());
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) json.addProperty("custom_name", name.getString());
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            JsonObject tag = new JsonObject();
            CompoundTag copy = data.copyTag();
            // Custom data keeps only top-level keys, each read as a string, with "" for any tag
            // that is not a string. So numbers and nested tags do not survive as they would in the
            // game's NBT save.
            for (String key : copy.keySet()) tag.addProperty(key, copy.getStringOr(key, ""));
            json.add("custom_data", tag);
        }
        return json;
    }

    private static ItemStack stack(JsonObject json) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(json.get("id").getAsString())), json.get("count").getAsInt());
        if (json.has("custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(json.get("custom_name").getAsString()));
        if (json.has("custom_data")) {
            CompoundTag tag = new CompoundTag();
            json.getAsJsonObject("custom_data").entrySet().forEach(e -> tag.putString(e.getKey(), e.getValue().getAsString()));
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }
}
