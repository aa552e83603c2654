/*
 * Converts a campaign definition to and from JSON through one shared Gson instance. Each
 * registered adapter handles one definition type and passes nested values back to the Gson
 * context, so reading a campaign descends through chapters, quests, tasks, rewards and actors.
 * Writers mostly leave out a field that holds its default, and readers restore that same default
 * when the key is missing, so written output stays short and still reads back with the same
 * values. Before the chapters are built, the campaign reader fills each reward that lacks a claim
 * with the campaign's default claim, working directly in the raw JSON tree.
 */
package dev.albera.definition;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class CampaignCodec {
    /**
     * Every adapter below is registered on this one instance, and the nested context.serialize and
     * context.deserialize calls inside them go back through these same registrations. The
     * underscore naming policy only affects types handled reflectively, such as the settings,
     * quest policy and chapter appearance; a field like serverVisible becomes the key
     * server_visible there. The adapters write their own keys by hand. Pretty printing makes
     * toJson emit indented, multi-line text.
     */
    public static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .setPrettyPrinting()
        .registerTypeAdapter(Campaign.class, new CampaignAdapter())
        .registerTypeAdapter(Chapter.class, new ChapterAdapter())
        .registerTypeAdapter(Quest.class, new QuestAdapter())
        .registerTypeAdapter(TaskDefinition.class, new TaskAdapter())
        .registerTypeAdapter(RewardDefinition.class, new RewardAdapter())
        .registerTypeAdapter(Position.class, new PositionAdapter())
        .registerTypeAdapter(ActorDefinition.class, new ActorAdapter())
        .registerTypeAdapter(ActorDialogue.class, new ActorDialogueAdapter())
        .create();

    private CampaignCodec() {
    }

    /**
     * Parses a whole campaign document. A missing required id or title, or a chapter, quest or
     * reward entry that is not a JSON object, makes the call fail instead of returning a partial
     * campaign. Empty input makes Gson return null rather than throw.
     */
    public static Campaign fromJson(String json) throws JsonParseException {
        return GSON.fromJson(json, Campaign.class);
    }

    /**
     * Passing Campaign.class as the declared type makes Gson pick CampaignAdapter. The result is
     * the indented text produced by the pretty-printing setting.
     */
    public static String toJson(Campaign campaign) {
        return GSON.toJson(campaign, Campaign.class);
    }

    /**
     * Positions are stored as a plain object with x and y. A missing coordinate reads as 0, so an
     * object holding only x = 3 becomes (3, 0).
     */
    private static class PositionAdapter implements JsonSerializer<Position>, JsonDeserializer<Position> {
        @Override
        public JsonElement serialize(Position src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("x", src.x());
            obj.addProperty("y", src.y());
            return obj;
        }

        @Override
        public Position deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            double x = obj.has("x") ? obj.get("x").getAsDouble() : 0;
            double y = obj.has("y") ? obj.get("y").getAsDouble() : 0;
            return new Position(x, y);
        }
    }

    /**
     * Id and type are always written. Target, amount and config are left out when they equal what
     * the reader substitutes: an empty target, amount 1, and an absent or empty config.
     */
    private static class TaskAdapter implements JsonSerializer<TaskDefinition>, JsonDeserializer<TaskDefinition> {
        @Override
        public JsonElement serialize(TaskDefinition src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", src.id());
            obj.addProperty("type", src.type());
            if (src.target() != null && !src.target().isEmpty()) {
                obj.addProperty("target", src.target());
            }
            // Amount is written only when it is above 1. A task with amount 1 produces no key, and
            // the reader's default of 1 restores it.
            if (src.amount() > 1) {
                obj.addProperty("amount", src.amount());
            }
            if (src.config() != null && !src.config().isEmpty()) {
                obj.add("config", src.config());
            }
            return obj;
        }

        @Override
        public TaskDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // Id and type are required: when either is absent, get returns null and the read
            // fails.
            String id = obj.get("id").getAsString();
            String type = obj.get("type").getAsString();
            String target = obj.has("target") ? obj.get("target").getAsString() : "";
            int amount = obj.has("amount") ? obj.get("amount").getAsInt() : 1;
            // A config that is present but is not a JSON object, such as a string or an array, is
            // dropped and read as null, just like an absent config.
            JsonObject config = obj.has("config") && obj.get("config").isJsonObject() ? obj.getAsJsonObject("config") : null;
            return new TaskDefinition(id, type, target, amount, config);
        }
    }

    /**
     * Follows the same pattern as tasks, plus a claim field. Id and type are always written;
     * target, amount and config are left out at their defaults.
     */
    private static class RewardAdapter implements JsonSerializer<RewardDefinition>, JsonDeserializer<RewardDefinition> {
        @Override
        public JsonElement serialize(RewardDefinition src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", src.id());
            obj.addProperty("type", src.type());
            if (src.target() != null && !src.target().isEmpty()) {
                obj.addProperty("target", src.target());
            }
            if (src.amount() > 1) {
                obj.addProperty("amount", src.amount());
            }
            // Always written: on read inside a campaign a missing claim is filled with the
            // campaign's default claim, which this adapter does not know.
            if (src.claim() != null) {
                obj.addProperty("claim", src.claim());
            }
            if (src.config() != null && !src.config().isEmpty()) {
                obj.add("config", src.config());
            }
            return obj;
        }

        @Override
        public RewardDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String id = obj.get("id").getAsString();
            String type = obj.get("type").getAsString();
            String target = obj.has("target") ? obj.get("target").getAsString() : "";
            int amount = obj.has("amount") ? obj.get("amount").getAsInt() : 1;
            // The manual fallback only takes effect for rewards read outside a campaign. Inside a
            // campaign, applyRewardClaimDefault has already put a claim key on every reward before
            // this runs.
            String claim = obj.has("claim") ? obj.get("claim").getAsString() : "manual";
            JsonObject config = obj.has("config") && obj.get("config").isJsonObject() ? obj.getAsJsonObject("config") : null;
            return new RewardDefinition(id, type, target, amount, claim, config);
        }
    }

    /**
     * Writes a quest's display fields, its board position, its dependencies and policy, and its
     * task and reward lists. Optional fields are left out when they match the values the
     * deserializer restores.
     */
    private static class QuestAdapter implements JsonSerializer<Quest>, JsonDeserializer<Quest> {
        @Override
        public JsonElement serialize(Quest src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", src.id());
            obj.addProperty("title", src.title());
            if (src.subtitle() != null && !src.subtitle().isEmpty()) {
                obj.addProperty("subtitle", src.subtitle());
            }
            if (src.description() != null && !src.description().isEmpty()) {
                obj.addProperty("description", src.description());
            }
            if (src.icon() != null && !src.icon().isEmpty()) {
                obj.addProperty("icon", src.icon());
            }
            // Circle is the read default, so it is not written. A null shape also writes no key
            // and therefore reads back as circle.
            if (src.shape() != null && !src.shape().equals("circle")) {
                obj.addProperty("shape", src.shape());
            }
            // Size is written only when it is above 0.1 and not 1.0. For example, 1.5 is stored,
            // while 1.0 is left out and restored as 1.0 on read.
            if (src.size() > 0.1 && src.size() != 1.0) {
                obj.addProperty("size", src.size());
            }
            // Position is always written, going through PositionAdapter via the context.
            obj.add("position", context.serialize(src.position()));

            if (src.dependencies() != null && !src.dependencies().isEmpty()) {
                JsonArray deps = new JsonArray();
                for (String dep : src.dependencies()) {
                    deps.add(dep);
                }
                obj.add("dependencies", deps);
            }

            // AND is the read default for the dependency logic, so only other values are written.
            if (src.dependencyLogic() != null && !src.dependencyLogic().equals("AND")) {
                obj.addProperty("dependency_logic", src.dependencyLogic());
            }

            if (src.optional()) {
                obj.addProperty("optional", true);
            }
            // The policy is compared with QuestPolicy.DEFAULT using equals and is written
            // reflectively only when it differs. A missing policy reads back as DEFAULT.
            if (!src.policy().equals(QuestPolicy.DEFAULT)) {
                obj.add("policy", context.serialize(src.policy()));
            }
            
            // Tasks are always written, even as an empty array. Rewards below are written only
            // when at least one exists.
            JsonArray tasks = new JsonArray();
            for (TaskDefinition task : src.tasks()) {
                tasks.add(context.serialize(task));
            }
            obj.add("tasks", tasks);

            if (src.rewards() != null && !src.rewards().isEmpty()) {
                JsonArray rewards = new JsonArray();
                for (RewardDefinition reward : src.rewards()) {
                    rewards.add(context.serialize(reward));
                }
                obj.add("rewards", rewards);
            }
            
            return obj;
        }

        @Override
        public Quest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String id = obj.get("id").getAsString();
            String title = obj.get("title").getAsString();
            String subtitle = obj.has("subtitle") ? obj.get("subtitle").getAsString() : "";
            String description = obj.has("description") ? obj.get("description").getAsString() : "";
            // Unlike subtitle and description, a missing icon reads as null rather than as an
            // empty string.
            String icon = obj.has("icon") ? obj.get("icon").getAsString() : null;
            String shape = obj.has("shape") ? obj.get("shape").getAsString() : "circle";
            double size = obj.has("size") ? obj.get("size").getAsDouble() : 1.0;
            // A quest with no position key is placed at Position.ZERO.
            Position pos = obj.has("position") ? context.deserialize(obj.get("position"), Position.class) : Position.ZERO;

            // Dependencies keep their document order and any duplicates. Each entry must be a
            // string.
            List<String> deps = new ArrayList<>();
            if (obj.has("dependencies")) {
                for (JsonElement e : obj.getAsJsonArray("dependencies")) {
                    deps.add(e.getAsString());
                }
            }

            String depLogic = obj.has("dependency_logic") ? obj.get("dependency_logic").getAsString() : "AND";
            boolean optional = obj.has("optional") && obj.get("optional").getAsBoolean();
            QuestPolicy policy = obj.has("policy")
                ? context.deserialize(obj.get("policy"), QuestPolicy.class)
                : QuestPolicy.DEFAULT;
            
            List<TaskDefinition> tasks = new ArrayList<>();
            if (obj.has("tasks")) {
                for (JsonElement e : obj.getAsJsonArray("tasks")) {
                    tasks.add(context.deserialize(e, TaskDefinition.class));
                }
            }

            // Each reward goes through RewardAdapter, which sees any claim key the campaign reader
            // inserted beforehand.
            List<RewardDefinition> rewards = new ArrayList<>();
            if (obj.has("rewards")) {
                for (JsonElement e : obj.getAsJsonArray("rewards")) {
                    rewards.add(context.deserialize(e, RewardDefinition.class));
                }
            }
            
            return new Quest(id, title, subtitle, description, icon, shape, size, pos, deps, depLogic, optional, policy, tasks, rewards);
        }
    }

    /**
     * Chapters hold their quests plus three lists written inline without adapters of their own:
     * groups, images and texts. Each of these lists is omitted when empty and read back as an
     * empty list.
     */
    private static class ChapterAdapter implements JsonSerializer<Chapter>, JsonDeserializer<Chapter> {
        @Override
        public JsonElement serialize(Chapter src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", src.id());
            obj.addProperty("title", src.title());
            if (src.description() != null && !src.description().isEmpty()) {
                obj.addProperty("description", src.description());
            }
            // The book icon is the read default, so it is omitted. A null or empty icon is also
            // omitted and therefore reads back as the book icon, not as empty.
            if (src.icon() != null && !src.icon().isEmpty() && !src.icon().equals("minecraft:book")) {
                obj.addProperty("icon", src.icon());
            }
            // Appearance is written reflectively only when it differs from
            // ChapterAppearance.DEFAULT, which is the value substituted on read.
            if (!src.appearance().equals(ChapterAppearance.DEFAULT)) {
                obj.add("appearance", context.serialize(src.appearance()));
            }
            
            JsonArray quests = new JsonArray();
            for (Quest quest : src.quests()) {
                quests.add(context.serialize(quest));
            }
            obj.add("quests", quests);

            // Grupos
            if (src.groups() != null && !src.groups().isEmpty()) {
                // Group id, title and color are always written, and the quest ids keep their
                // order.
                JsonArray groupsArr = new JsonArray();
                for (QuestGroup g : src.groups()) {
                    JsonObject gObj = new JsonObject();
                    gObj.addProperty("id", g.id());
                    gObj.addProperty("title", g.title());
                    gObj.addProperty("color", g.color());
                    
                    JsonArray qIds = new JsonArray();
                    for (String qId : g.questIds()) qIds.add(qId);
                    gObj.add("quest_ids", qIds);
                    
                    groupsArr.add(gObj);
                }
                obj.add("groups", groupsArr);
            }

            // Imagens
            if (src.images() != null && !src.images().isEmpty()) {
                JsonArray imagesArr = new JsonArray();
                for (ChapterImage img : src.images()) {
                    JsonObject iObj = new JsonObject();
                    iObj.addProperty("id", img.id());
                    iObj.addProperty("x", img.x());
                    iObj.addProperty("y", img.y());
                    iObj.addProperty("width", img.width());
                    iObj.addProperty("height", img.height());
                    iObj.addProperty("texture", img.texture());
                    // Rotation 0 and alpha 1.0 match the read defaults and are omitted. A blank
                    // hover text is dropped and reads back as empty.
                    if (img.rotation() != 0) {
                        iObj.addProperty("rotation", img.rotation());
                    }
                    if (img.alpha() != 1.0) {
                        iObj.addProperty("alpha", img.alpha());
                    }
                    if (img.hoverText() != null && !img.hoverText().isBlank()) {
                        iObj.addProperty("hover_text", img.hoverText());
                    }
                    imagesArr.add(iObj);
                }
                obj.add("images", imagesArr);
            }

            // Textos
            if (src.texts() != null && !src.texts().isEmpty()) {
                JsonArray textsArr = new JsonArray();
                for (ChapterText txt : src.texts()) {
                    JsonObject tObj = new JsonObject();
                    tObj.addProperty("id", txt.id());
                    tObj.addProperty("x", txt.x());
                    tObj.addProperty("y", txt.y());
                    tObj.addProperty("width", txt.width());
                    tObj.addProperty("height", txt.height());
                    tObj.addProperty("text", txt.text());
                    // Book is the read default background, and scale 1.0 is the read default
                    // scale, so both are omitted.
                    if (!"book".equals(txt.background())) {
                        tObj.addProperty("background", txt.background());
                    }
                    if (txt.scale() != 1.0) {
                        tObj.addProperty("scale", txt.scale());
                    }
                    textsArr.add(tObj);
                }
                obj.add("texts", textsArr);
            }

            return obj;
        }

        @Override
        public Chapter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String id = obj.get("id").getAsString();
            String title = obj.get("title").getAsString();
            String description = obj.has("description") ? obj.get("description").getAsString() : "";
            String icon = obj.has("icon") ? obj.get("icon").getAsString() : "minecraft:book";
            ChapterAppearance appearance = obj.has("appearance")
                ? context.deserialize(obj.get("appearance"), ChapterAppearance.class)
                : ChapterAppearance.DEFAULT;
            
            List<Quest> quests = new ArrayList<>();
            if (obj.has("quests")) {
                for (JsonElement e : obj.getAsJsonArray("quests")) {
                    quests.add(context.deserialize(e, Quest.class));
                }
            }

            List<QuestGroup> groups = new ArrayList<>();
            if (obj.has("groups")) {
                for (JsonElement e : obj.getAsJsonArray("groups")) {
                    JsonObject gObj = e.getAsJsonObject();
                    String gId = gObj.get("id").getAsString();
                    // Title and color have read defaults (Grupo and blue) even though the writer
                    // always emits them, so hand-written files may leave them out. The group id is
                    // required.
                    String gTitle = gObj.has("title") ? gObj.get("title").getAsString() : "Grupo";
                    String gColor = gObj.has("color") ? gObj.get("color").getAsString() : "blue";
                    
                    List<String> qIds = new ArrayList<>();
                    if (gObj.has("quest_ids")) {
                        for (JsonElement qe : gObj.getAsJsonArray("quest_ids")) qIds.add(qe.getAsString());
                    }
                    groups.add(new QuestGroup(gId, gTitle, gColor, qIds));
                }
            }

            List<ChapterImage> images = new ArrayList<>();
            if (obj.has("images")) {
                for (JsonElement e : obj.getAsJsonArray("images")) {
                    JsonObject iObj = e.getAsJsonObject();
                    String imgId = iObj.get("id").getAsString();
                    double x = iObj.has("x") ? iObj.get("x").getAsDouble() : 0.0;
                    double y = iObj.has("y") ? iObj.get("y").getAsDouble() : 0.0;
                    // A missing size reads as 2.0 by 2.0 with a stone texture. These differ from
                    // the text-box defaults below, which are 6.0 by 4.0.
                    double width = iObj.has("width") ? iObj.get("width").getAsDouble() : 2.0;
                    double height = iObj.has("height") ? iObj.get("height").getAsDouble() : 2.0;
                    String texture = iObj.has("texture") ? iObj.get("texture").getAsString() : "minecraft:textures/block/stone.png";
                    double rotation = iObj.has("rotation") ? iObj.get("rotation").getAsDouble() : 0.0;
                    double alpha = iObj.has("alpha") ? iObj.get("alpha").getAsDouble() : 1.0;
                    // A missing hover text reads as an empty string, which the writer treats as
                    // blank and omits again.
                    String hoverText = iObj.has("hover_text") ? iObj.get("hover_text").getAsString() : "";
                    images.add(new ChapterImage(imgId, x, y, width, height, texture, rotation, alpha, hoverText));
                }
            }

            List<ChapterText> texts = new ArrayList<>();
            if (obj.has("texts")) {
                for (JsonElement e : obj.getAsJsonArray("texts")) {
                    JsonObject tObj = e.getAsJsonObject();
                    String txtId = tObj.get("id").getAsString();
                    double x = tObj.has("x") ? tObj.get("x").getAsDouble() : 0.0;
                    double y = tObj.has("y") ? tObj.get("y").getAsDouble() : 0.0;
                    double width = tObj.has("width") ? tObj.get("width").getAsDouble() : 6.0;
                    double height = tObj.has("height") ? tObj.get("height").getAsDouble() : 4.0;
                    String text = tObj.has("text") ? tObj.get("text").getAsString() : "";
                    String background = tObj.has("background") ? tObj.get("background").getAsString() : "book";
                    // Missing x, y, text, background and scale read as 0.0, 0.0, empty, book and
                    // 1.0. Only the text id is required.
                    double scale = tObj.has("scale") ? tObj.get("scale").getAsDouble() : 1.0;
                    texts.add(new ChapterText(txtId, x, y, width, height, text, background, scale));
                }
            }
            
            // Quests are built before groups, images and texts, but the groups only hold quest
            // ids. Nothing here checks that those ids match quests in this chapter.
            return new Chapter(id, title, description, icon, appearance, quests, groups, images, texts);
        }
    }

    /**
     * Top-level adapter. It writes the schema version, the header fields, the settings, the
     * chapters and the actors. When reading, it prepares reward claims in the raw tree before
     * handing each chapter to ChapterAdapter.
     */
    private static class CampaignAdapter implements JsonSerializer<Campaign>, JsonDeserializer<Campaign> {
        @Override
        public JsonElement serialize(Campaign src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            // The schema version is always written. On read, a missing one defaults to 1.
            obj.addProperty("schema_version", src.schemaVersion());
            obj.addProperty("id", src.id());
            obj.addProperty("title", src.title());
            if (src.description() != null && !src.description().isEmpty()) {
                obj.addProperty("description", src.description());
            }
            // Settings are always written, through Gson's reflective handling under the underscore
            // naming policy.
            obj.add("settings", context.serialize(src.settings()));
            
            JsonArray chapters = new JsonArray();
            for (Chapter chapter : src.chapters()) {
                chapters.add(context.serialize(chapter));
            }
            obj.add("chapters", chapters);
            // The actors key appears only when at least one actor exists. A missing key reads back
            // as an empty list.
            if (!src.actors().isEmpty()) {
                obj.add("actors", context.serialize(src.actors()));
            }
            
            return obj;
        }

        @Override
        public Campaign deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            int schemaVersion = obj.has("schema_version") ? obj.get("schema_version").getAsInt() : 1;
            String id = obj.get("id").getAsString();
            String title = obj.get("title").getAsString();
            String description = obj.has("description") ? obj.get("description").getAsString() : "";
            CampaignSettings settings;
            if (obj.has("settings")) {
                JsonObject settingsObject = obj.getAsJsonObject("settings");
                settings = context.deserialize(settingsObject, CampaignSettings.class);
                // A settings object without server_visible is treated as visible: the value from
                // the reflective read is replaced by true. When the settings object is missing
                // entirely, CampaignSettings.DEFAULT is used and this override does not run.
                if (!settingsObject.has("server_visible")) {
                    settings = settings.withServerVisible(true);
                }
            } else {
                settings = CampaignSettings.DEFAULT;
            }
            
            List<Chapter> chapters = new ArrayList<>();
            if (obj.has("chapters")) {
                for (JsonElement e : obj.getAsJsonArray("chapters")) {
                    // This must run before the chapter is deserialized. It writes the campaign's
                    // default claim into every reward object that has none, so RewardAdapter reads
                    // that value instead of its own manual fallback. The parsed tree is edited in
                    // place.
                    applyRewardClaimDefault(e.getAsJsonObject(), settings.defaultRewardClaim());
                    chapters.add(context.deserialize(e, Chapter.class));
                }
            }
            List<ActorDefinition> actors = new ArrayList<>();
            if (obj.has("actors")) {
                for (JsonElement e : obj.getAsJsonArray("actors")) {
                    // Each actor is read through ActorAdapter, in document order.
                    actors.add(context.deserialize(e, ActorDefinition.class));
                }
            }
            
            return new Campaign(schemaVersion, id, title, description, settings, chapters, actors);
        }

        /**
         * Walks chapter, then quests, then rewards in the raw JSON and adds a claim property to
         * each reward object that lacks one. Rewards that already name a claim keep it, and
         * chapters without quests or quests without rewards are skipped. For example, with default
         * claim X, a reward holding only id and type gains claim X, while one with claim manual
         * stays manual.
         */
        private static void applyRewardClaimDefault(JsonObject chapter, String claimDefault) {
            if (!chapter.has("quests")) {
                return;
            }

            for (JsonElement questElement : chapter.getAsJsonArray("quests")) {
                JsonObject quest = questElement.getAsJsonObject();
                if (!quest.has("rewards")) {
                    continue;
                }

                for (JsonElement rewardElement : quest.getAsJsonArray("rewards")) {
                    JsonObject reward = rewardElement.getAsJsonObject();
                    if (!reward.has("claim")) {
                        reward.addProperty("claim", claimDefault);
                    }
                }
            }
        }
    }

    /**
     * Text is always written. The required quest and the two state conditions are left out when
     * blank or any, which are the values the reader substitutes.
     */
    private static class ActorDialogueAdapter implements JsonSerializer<ActorDialogue>, JsonDeserializer<ActorDialogue> {
        @Override
        public JsonElement serialize(ActorDialogue src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("text", src.text());
            if (src.requiresQuest() != null && !src.requiresQuest().isBlank()) {
                obj.addProperty("requires_quest", src.requiresQuest());
            }
            if (src.questState() != null && !src.questState().equals("any")) {
                obj.addProperty("quest_state", src.questState());
            }
            if (src.requiresActorState() != null && !src.requiresActorState().equals("any")) {
                obj.addProperty("requires_actor_state", src.requiresActorState());
            }
            return obj;
        }

        @Override
        public ActorDialogue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            // Every dialogue field is optional on read; a missing text becomes an empty string.
            String text = obj.has("text") ? obj.get("text").getAsString() : "";
            String requiresQuest = obj.has("requires_quest") ? obj.get("requires_quest").getAsString() : "";
            String questState = obj.has("quest_state") ? obj.get("quest_state").getAsString() : "any";
            String requiresActorState = obj.has("requires_actor_state") ? obj.get("requires_actor_state").getAsString() : "any";
            return new ActorDialogue(text, requiresQuest, questState, requiresActorState);
        }
    }

    /**
     * Writes an actor's identity, its placement anchor, its lifecycle rules, its appearance and
     * its dialogues. Most keys are omitted when they equal the default that deserialize applies.
     */
    private static class ActorAdapter implements JsonSerializer<ActorDefinition>, JsonDeserializer<ActorDefinition> {
        @Override
        public JsonElement serialize(ActorDefinition src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", src.id());
            obj.addProperty("display_name", src.displayName());
            // The entity selector is always written, so the villager default on read only matters
            // for hand-written files.
            obj.addProperty("entity_selector", src.entitySelector());
            // The discovery index is written only when above 0. A missing index reads back as 0.
            if (src.settlementDiscoveryIndex() > 0) {
                obj.addProperty("settlement_discovery_index", src.settlementDiscoveryIndex());
            }
            if (!"wait".equals(src.fallback())) {
                obj.addProperty("fallback", src.fallback());
            }
            if (!"mortal".equals(src.lifePolicy())) {
                obj.addProperty("life_policy", src.lifePolicy());
            }
            if (src.protectedUntilQuest() != null && !src.protectedUntilQuest().isBlank()) {
                obj.addProperty("protected_until_quest", src.protectedUntilQuest());
            }
            if (src.villagerProfession() != null && !src.villagerProfession().isBlank()) {
                obj.addProperty("villager_profession", src.villagerProfession());
            }
            if (!"village".equals(src.anchorType())) {
                obj.addProperty("anchor_type", src.anchorType());
            }
            if (src.anchorTarget() != null && !src.anchorTarget().isBlank()) {
                obj.addProperty("anchor_target", src.anchorTarget());
            }
            // The three anchor coordinates are written together whenever any one is non-zero; for
            // example, (0, 64, 0) writes all three keys. At the origin none are written, and each
            // reads back as 0.
            if (src.anchorX() != 0 || src.anchorY() != 0 || src.anchorZ() != 0) {
                obj.addProperty("anchor_x", src.anchorX());
                obj.addProperty("anchor_y", src.anchorY());
                obj.addProperty("anchor_z", src.anchorZ());
            }
            // The radius is written only when positive and not 32.0. A missing radius reads back
            // as 32.0.
            if (src.anchorRadius() > 0 && src.anchorRadius() != 32.0) {
                obj.addProperty("anchor_radius", src.anchorRadius());
            }
            if (src.failQuestOnDeath() != null && !src.failQuestOnDeath().isBlank()) {
                obj.addProperty("fail_quest_on_death", src.failQuestOnDeath());
            }
            if (src.skin() != null && !src.skin().isBlank()) {
                obj.addProperty("skin", src.skin());
            }
            if (src.behavior() != null && !src.behavior().isBlank()) {
                obj.addProperty("behavior", src.behavior());
            }
            if (src.villagerType() != null && !src.villagerType().isBlank()) {
                obj.addProperty("villager_type", src.villagerType());
            }
            if (src.stationary()) {
                obj.addProperty("stationary", true);
            }
            // Equipment is written only when not isEmpty, and inside it each slot appears only
            // when non-blank. A slot left out reads back as an empty string.
            if (src.equipment() != null && !src.equipment().isEmpty()) {
                JsonObject eq = new JsonObject();
                if (!src.equipment().mainHand().isBlank()) eq.addProperty("main_hand", src.equipment().mainHand());
                if (!src.equipment().offHand().isBlank()) eq.addProperty("off_hand", src.equipment().offHand());
                if (!src.equipment().head().isBlank()) eq.addProperty("head", src.equipment().head());
                if (!src.equipment().chest().isBlank()) eq.addProperty("chest", src.equipment().chest());
                if (!src.equipment().legs().isBlank()) eq.addProperty("legs", src.equipment().legs());
                if (!src.equipment().feet().isBlank()) eq.addProperty("feet", src.equipment().feet());
                // The drop chance is written only when above 0, matching the read default of 0.
                if (src.equipment().dropChance() > 0) eq.addProperty("drop_chance", src.equipment().dropChance());
                obj.add("equipment", eq);
            }
            if (src.dialogues() != null && !src.dialogues().isEmpty()) {
                JsonArray dialogues = new JsonArray();
                for (ActorDialogue d : src.dialogues()) {
                    dialogues.add(context.serialize(d));
                }
                obj.add("dialogues", dialogues);
            }
            return obj;
        }

        @Override
        public ActorDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            String id = obj.get("id").getAsString();
            // Id and display name are required. Every other key has a default on read.
            String displayName = obj.get("display_name").getAsString();
            String entitySelector = obj.has("entity_selector") ? obj.get("entity_selector").getAsString() : "minecraft:villager";
            int settlementDiscoveryIndex = obj.has("settlement_discovery_index") ? obj.get("settlement_discovery_index").getAsInt() : 0;
            String fallback = obj.has("fallback") ? obj.get("fallback").getAsString() : "wait";
            String lifePolicy = obj.has("life_policy") ? obj.get("life_policy").getAsString() : "mortal";
            String protectedUntilQuest = obj.has("protected_until_quest") ? obj.get("protected_until_quest").getAsString() : "";
            String villagerProfession = obj.has("villager_profession") ? obj.get("villager_profession").getAsString() : "";
            String anchorType = obj.has("anchor_type") ? obj.get("anchor_type").getAsString() : "village";
            String anchorTarget = obj.has("anchor_target") ? obj.get("anchor_target").getAsString() : "";
            double anchorX = obj.has("anchor_x") ? obj.get("anchor_x").getAsDouble() : 0;
            double anchorY = obj.has("anchor_y") ? obj.get("anchor_y").getAsDouble() : 0;
            double anchorZ = obj.has("anchor_z") ? obj.get("anchor_z").getAsDouble() : 0;
            double anchorRadius = obj.has("anchor_radius") ? obj.get("anchor_radius").getAsDouble() : 32.0;
            String failQuestOnDeath = obj.has("fail_quest_on_death") ? obj.get("fail_quest_on_death").getAsString() : "";
            String skin = obj.has("skin") ? obj.get("skin").getAsString() : "";
            String behavior = obj.has("behavior") ? obj.get("behavior").getAsString() : "";
            String villagerType = obj.has("villager_type") ? obj.get("villager_type").getAsString() : "";
            boolean stationary = obj.has("stationary") && obj.get("stationary").getAsBoolean();
            ActorEquipment equipment = ActorEquipment.EMPTY;
            // An equipment value that is not a JSON object is ignored, and the actor gets
            // ActorEquipment.EMPTY.
            if (obj.has("equipment") && obj.get("equipment").isJsonObject()) {
                JsonObject eq = obj.getAsJsonObject("equipment");
                String mainHand = eq.has("main_hand") ? eq.get("main_hand").getAsString() : "";
                String offHand = eq.has("off_hand") ? eq.get("off_hand").getAsString() : "";
                String head = eq.has("head") ? eq.get("head").getAsString() : "";
                String chest = eq.has("chest") ? eq.get("chest").getAsString() : "";
                String legs = eq.has("legs") ? eq.get("legs").getAsString() : "";
                String feet = eq.has("feet") ? eq.get("feet").getAsString() : "";
                float dropChance = eq.has("drop_chance") ? eq.get("drop_chance").getAsFloat() : 0f;
                equipment = new ActorEquipment(mainHand, offHand, head, chest, legs, feet, dropChance);
            }
            List<ActorDialogue> dialogues = new ArrayList<>();
            if (obj.has("dialogues")) {
                for (JsonElement e : obj.getAsJsonArray("dialogues")) {
                    dialogues.add(context.deserialize(e, ActorDialogue.class));
                }
            }
            // The constructor argument order differs from the reading order above. Dialogues come
            // right after the villager profession, and stationary comes before villager type, so
            // arguments must be matched by position against ActorDefinition.
            return new ActorDefinition(id, displayName, entitySelector, settlementDiscoveryIndex, fallback, lifePolicy, protectedUntilQuest, villagerProfession, dialogues, anchorType, anchorTarget, anchorX, anchorY, anchorZ, anchorRadius, failQuestOnDeath, skin, behavior, equipment, stationary, villagerType);
        }
    }
}
