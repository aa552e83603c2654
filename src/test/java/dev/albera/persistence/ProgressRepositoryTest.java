/*
 * Checks that progress saved through ProgressRepository is written as JSON under the world folder
 * and read back unchanged by a new repository on the same folder. It also checks that
 * ProgressCodec fills fields absent from hand-written JSON with defaults and round-trips its own
 * output. The first test saves two campaigns for one player, and both must survive the restart.
 */
package dev.albera.persistence;

import dev.albera.progress.PlayerCampaignProgress;
import dev.albera.progress.ProgressCodec;
import dev.albera.progress.QuestProgress;
import dev.albera.progress.QuestState;
import dev.albera.progress.TaskProgress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgressRepositoryTest {
    private static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-000000000001");

    @Test
    void progressIsReadBackAfterARestart(@TempDir Path world) throws Exception {
        ProgressRepository repository = new ProgressRepository(world);
        // Before anything is saved, an unknown player and campaign read as the initial progress,
        // not as null.
        assertEquals(PlayerCampaignProgress.initial("test:c", PLAYER.toString()), repository.getProgress(PLAYER, "test:c"));

        // The instant keeps milliseconds, so the equality check after the restart also proves the
        // saved time is not truncated to whole seconds.
        QuestProgress running = new QuestProgress(QuestState.IN_PROGRESS, Instant.parse("2025-01-01T10:00:00.123Z"), null,
                Map.of("test:t", new TaskProgress(3, false)), Set.of("test:r"));
        PlayerCampaignProgress progress = PlayerCampaignProgress.initial("test:c", PLAYER.toString())
                .withQuest("test:a", QuestProgress.initial(QuestState.CLAIMED))
                .withQuest("test:b", running);
        repository.saveProgress(PLAYER, progress);
        // A second save for the same player but another campaign must not replace test:c; both are
        // read back below.
        repository.saveProgress(PLAYER, PlayerCampaignProgress.initial("test:other", PLAYER.toString()));

        Path file = world.resolve("albera/progress/" + PLAYER + ".json");
        // The state is written in lower case, so IN_PROGRESS appears as in_progress, while the
        // codec test below reads COMPLETED in upper case.
        assertTrue(Files.readString(file).contains("\"state\":\"in_progress\""));
        ProgressRepository restarted = new ProgressRepository(world);
        assertEquals(progress, restarted.getProgress(PLAYER, "test:c"));
        // Only test:a counts as completed: its CLAIMED state is included, and test:b, which is
        // IN_PROGRESS, is not.
        assertEquals(Set.of("test:a"), restarted.getProgress(PLAYER, "test:c").getCompletedQuestIds());
        assertEquals(PlayerCampaignProgress.initial("test:other", PLAYER.toString()), restarted.getProgress(PLAYER, "test:other"));
    }

    @Test
    void codecReadsMissingFieldsAsDefaults() {
        // test:b has an empty object and test:unknown is not in the JSON at all; both must read as
        // LOCKED.
        PlayerCampaignProgress p = ProgressCodec.fromJson("""
            { "campaign_id": "test:c", "quests": { "test:a": { "state": "COMPLETED" }, "test:b": {} } }
            """);
        assertEquals(Set.of("test:a"), p.getCompletedQuestIds());
        assertEquals(QuestState.LOCKED, p.getQuest("test:b").state());
        assertEquals(QuestState.LOCKED, p.getQuest("test:unknown").state());
        assertEquals(p, ProgressCodec.fromJson(ProgressCodec.toJson(p)));
    }
}
