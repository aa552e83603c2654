package dev.albera.progress;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;

/**
 * Maps player progress to and from JSON. The same form is used by the progress sync, the world's
 * progress files and the client's local progress file. The codec holds only static state.
 */
public final class ProgressCodec {
    /**
     * The records are read and written by reflection, so a missing field reaches their constructors
     * as null and gets the constructor's default. Keys are snake_case (campaign_id, player_uuid,
     * started_at, claimed_rewards). Null timestamps are left out. Not pretty-printed, so toJson
     * equals one element of an array written with GSON.
     */
    public static final Gson GSON = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(QuestState.class, new QuestStateAdapter().nullSafe())
        .registerTypeAdapter(Instant.class, new InstantAdapter().nullSafe())
        .create();

    private ProgressCodec() {
    }

    public static String toJson(PlayerCampaignProgress progress) {
        return GSON.toJson(progress, PlayerCampaignProgress.class);
    }

    /**
     * Malformed JSON throws JsonParseException; a timestamp that is not ISO-8601 throws too.
     */
    public static PlayerCampaignProgress fromJson(String json) throws JsonParseException {
        return GSON.fromJson(json, PlayerCampaignProgress.class);
    }

    /**
     * Stored by the lower-case id. An unknown id reads back as LOCKED.
     */
    private static class QuestStateAdapter extends TypeAdapter<QuestState> {
        @Override
        public void write(JsonWriter out, QuestState value) throws IOException {
            out.value(value.getId());
        }

        @Override
        public QuestState read(JsonReader in) throws IOException {
            return QuestState.fromId(in.nextString());
        }
    }

    /**
     * ISO-8601 text, e.g. "2025-01-01T10:00:00Z".
     */
    private static class InstantAdapter extends TypeAdapter<Instant> {
        @Override
        public void write(JsonWriter out, Instant value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public Instant read(JsonReader in) throws IOException {
            return Instant.parse(in.nextString());
        }
    }
}
