/*
 * Runs the mod on a client whose server lacks it: start(false) starts that server, campaigns come
 * from files GameFixture writes into the config directory, and console lines drive the client's
 * book, ticks and toasts. Assertions read both the printed screen and the client's own progress
 * file. That file is read as raw text, so the checks depend on ProgressCodec's exact form:
 * snake_case keys, lower-case state ids and no pretty-printing.
 */
package dev.albera.client;

import dev.albera.GameFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static dev.albera.client.QuestBookTest.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job G14: a server without the mod, so the client shows its local campaigns, evaluates and saves progress itself. */
class ClientOnlyModeTest {
    /**
     * Neither quest has dependencies. l:gem completes once Bob holds two diamonds. l:lost carries
     * a manual emerald reward, which the third test tries to claim after the quest has been stored
     * as failed.
     */
    static final String LOCAL = """
        { "id": "l:local", "title": "Local", "chapters": [ { "id": "l:c", "title": "Mine", "quests": [
          { "id": "l:gem", "title": "Gems", "tasks": [ { "id": "l:t", "type": "albera:item", "target": "minecraft:diamond", "amount": 2 } ] },
          { "id": "l:lost", "title": "Lost", "position": { "x": 3, "y": 0 }, "tasks": [ { "id": "l:t", "type": "albera:check" } ],
            "rewards": [ { "id": "l:prize", "type": "albera:item", "target": "minecraft:emerald", "claim": "manual" } ] } ] } ] }
        """;
    /**
     * l:next depends on l:open, so it must stay Locked while l:open is merely Available.
     */
    static final String CHAIN = """
        { "id": "l:chain", "title": "Chain", "chapters": [ { "id": "l:c", "title": "Steps", "quests": [
          { "id": "l:open", "title": "Open", "tasks": [ { "id": "l:t", "type": "albera:check" } ] },
          { "id": "l:next", "title": "Next", "position": { "x": 3, "y": 0 }, "dependencies": [ "l:open" ], "tasks": [ { "id": "l:t", "type": "albera:check" } ] } ] } ] }
        """;

    @TempDir
    Path dir;

    /**
     * The assertions read this file directly, so a test fails if the client saves progress
     * elsewhere or in another form.
     */
    Path progressFile() {
        return dir.resolve("config/albera/client_progress/server_localhost.json");
    }

    @Test
    void localCampaignsAreShownAndAnItemTaskCompletesIntoTheLocalProgressFile() throws IOException {
        try (GameFixture fx = new GameFixture(dir).campaign("local.json", LOCAL).start(false)) {
            fx.run("connect Bob", "key key.albera.open");
            has(fx.run("hover 305 197", "screen"), "text 10,23 \"Local\"", "text 34,58 \"Mine\"", "tooltip 305,197 \"Gems | Status: Locked\"");
            // ESC closes the book. The 20 ticks give the client's own evaluation a pass to count
            // the diamonds, and the chapter counter moves to 1/2 because one of its two quests is
            // done.
            fx.run("key ESC", "give Bob minecraft:diamond 2", "tick 20", "key key.albera.open");
            has(fx.run("hover 305 197", "screen"), "tooltip 305,197 \"Gems | Status: Completed\"", "text 34,69 \"1/2\"");
            String saved = Files.readString(progressFile());
            // The quest map is keyed by quest id with the state as its lower-case id; there are no
            // spaces because GSON output is not pretty-printed.
            assertTrue(saved.contains("\"l:gem\":{\"state\":\"completed\""), saved);
        }
    }

    /** Issue-9 slip: local quests get the server's states, so a quest without dependencies is available and its check is saved. */
    @Test
    void aQuestWithoutDependenciesIsAvailableAndItsCheckTaskIsSavedWhileADependentStaysLocked() throws IOException {
        try (GameFixture fx = new GameFixture(dir).campaign("chain.json", CHAIN).start(false)) {
            // The tick comes before the book opens, so the states it shows are the evaluated ones
            // rather than the default Locked.
            fx.run("connect Bob", "tick 20", "key key.albera.open");
            has(fx.run("hover 305 197", "screen"), "tooltip 305,197 \"Open | Status: Available\"");
            has(fx.run("hover 532 197", "screen"), "tooltip 532,197 \"Next | Status: Locked");
            // The first click opens the dialog and the second ticks the check; with no rewards the
            // quest goes straight to Completed rather than Reward ready.
            has(fx.run("click 305 197", "click 227 123", "screen"), "text 166,59 \"Completed\"");
            assertTrue(Files.readString(progressFile()).contains("\"l:open\":{\"state\":\"completed\""));
        }
    }

    /** Issue-5 slips: the Notification Time multiplier keeps its fraction; a failed quest's rewards cannot be claimed. */
    @Test
    void toastTimeMultiplierAndFailedQuestRewards() throws IOException {
        // The seeded progress is written before the game starts, so the client loads l:lost
        // already marked failed.
        Files.createDirectories(progressFile().getParent());
        Files.writeString(progressFile(), """
            [{"campaign_id":"l:local","player_uuid":"00000000-0000-0000-0000-000000000001","quests":{"l:lost":{"state":"failed","tasks":{},"claimed_rewards":[]}}}]""");
        try (GameFixture fx = new GameFixture(dir).campaign("local.json", LOCAL).start(false)) {
            fx.run("connect Bob", "toast-time 1.5");
            ClientQuestState.getInstance().setSuppressToastsWindow(0);
            has(fx.run("give Bob minecraft:diamond 2", "tick 20", "tick 110", "toasts"), "Toast QuestToast in slot 0");
            // Together with the line above, this bounds the toast's lifetime to between about 130
            // and 180 ticks after the give.
            has(fx.run("tick 50", "toasts"), "No toast is shown");

            String out = fx.run("key key.albera.open", "click 532 197", "click 405 120", "screen");
            has(out, "text 166,47 \"Lost\"", "text 166,59 \"Failed\"");
            // A claimable reward would show "!", and a claim would add l:prize to the file, so
            // neither may appear for a failed quest.
            assertFalse(out.contains("\"!\""), out);
            assertFalse(Files.readString(progressFile()).contains("l:prize"));
        }
    }
}
