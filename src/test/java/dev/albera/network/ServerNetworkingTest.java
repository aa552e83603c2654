/*
 * Exercises the server side of the networking: the payloads sent on a join, and the
 * client-to-server payloads for saving, deleting and resetting. Each test starts a game with one
 * campaign titled First. send hands a payload to the server as if it came from a joined player and
 * returns what was printed. Saves and deletes carry the revision the client last saw. An operator
 * with the current revision succeeds and the revision rises by one; a stale revision, a
 * non-operator or bad input is refused with a message key.
 */
package dev.albera.network;

import dev.albera.AlberaMod;
import dev.albera.GameFixture;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs N0 and N3–N5: a join, and payloads sent to the server as the client sends them. */
class ServerNetworkingTest {
    /**
     * The %s is the campaign title, the field the save payloads change.
     */
    static final String CAMPAIGN = """
        { "id": "t3:one", "title": "%s", "chapters": [ { "id": "t3:ch", "title": "Ch", "quests": [
          { "id": "t3:q1", "title": "Q1", "tasks": [ { "id": "t3:t1", "type": "albera:check" } ] } ] } ] }
        """;

    @TempDir
    Path dir;
    GameFixture game;

    @BeforeEach
    void start() {
        game = new GameFixture(dir).campaign("one.json", CAMPAIGN.formatted("First")).start();
    }

    @AfterEach
    void stop() {
        game.close();
    }

    /** The payload reaches the server from the named player's client; returns what was printed. */
    String send(String player, CustomPacketPayload payload) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Captures System.out, where payloads and chat are printed, while the server handles the
        // payload.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            ServerPlayNetworking.receive(game.game.server.getPlayerList().getPlayerByName(player), payload);
        } finally {
            // Restored in finally, so output returns to the console even if receive throws.
            System.setOut(out);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        // Reprints the captured text so it still shows in the test log.
        System.out.print(text);
        return text;
    }

    static void has(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "missing \"" + e + "\" in:\n" + out);
    }

    @Test
    void joinSendsEditorStateCampaignsAndProgress() {
        long revision = AlberaMod.getCampaignRevision();
        String out = game.run("join Alex op");
        // Checks the order editor_state, then sync_campaigns, then sync_progress. Since editor
        // must be at least 0, the two comparisons also prove the other two were found.
        int editor = out.indexOf("[payload -> Alex] albera:editor_state EditorStateS2CPayload[allowed=true, saving=false, success=true, message=, revision=" + revision + "]");
        int campaigns = out.indexOf("[payload -> Alex] albera:sync_campaigns SyncCampaignsPayload[campaignJsons=[{ \"schema_version\": 2, \"id\": \"t3:one\"");
        int progress = out.indexOf("[payload -> Alex] albera:sync_progress SyncProgressPayload[progressJson={\"campaign_id\":\"t3:one\"");
        assertTrue(editor >= 0 && editor < campaigns && campaigns < progress, out);
        // Bob joins without op, so his editor state says not allowed.
        has(game.run("join Bob"), "[payload -> Bob] albera:editor_state EditorStateS2CPayload[allowed=false");
    }

    @Test
    void operatorSaveIsAppliedAndBroadcast() throws IOException {
        game.run("join Alex op", "join Bob");
        long revision = AlberaMod.getCampaignRevision();
        // Sent with the current revision, so the save is applied and the reply carries revision +
        // 1.
        String out = send("Alex", new UpdateCampaignC2SPayload(CAMPAIGN.formatted("Second"), revision));
        has(out, "[payload -> Alex] albera:editor_state EditorStateS2CPayload[allowed=true, saving=false, success=true, message=albera.editor.saved, revision=" + (revision + 1) + "]",
                "[payload -> Bob] albera:sync_campaigns SyncCampaignsPayload[campaignJsons=[{ \"schema_version\": 2, \"id\": \"t3:one\", \"title\": \"Second\"");
        // The save rewrites the config file, so the reload below keeps the new title.
        assertTrue(Files.readString(dir.resolve("config/albera/campaigns/one.json")).contains("\"Second\""));
        has(game.run("/albera reload", "/albera validate"), "Reloaded 1 campaigns", "1 campaigns valid");
        assertTrue(AlberaMod.getLoadedCampaigns().get("t3:one").title().equals("Second"));
    }

    @Test
    void staleRevisionAndPlainPlayerAreRefused() {
        game.run("join Alex op", "join Bob");
        long revision = AlberaMod.getCampaignRevision();
        // One below the current revision is stale. The reply reports the current revision and
        // resends the campaigns to Alex.
        String stale = send("Alex", new UpdateCampaignC2SPayload(CAMPAIGN.formatted("Stale"), revision - 1));
        has(stale, "success=false, message=albera.editor.conflict, revision=" + revision, "[payload -> Alex] albera:sync_campaigns");
        // Bob sends the current revision yet is refused as a non-operator, and he still gets the
        // unchanged campaign list.
        String denied = send("Bob", new UpdateCampaignC2SPayload(CAMPAIGN.formatted("Bob's"), revision));
        has(denied, "[payload -> Bob] albera:editor_state EditorStateS2CPayload[allowed=false, saving=false, success=false, message=albera.editor.denied",
                "[payload -> Bob] albera:sync_campaigns SyncCampaignsPayload[campaignJsons=[{");
        has(send("Bob", new DeleteCampaignC2SPayload("t3:one", revision)), "message=albera.editor.denied");
        has(send("Alex", new DeleteCampaignC2SPayload("t3:none", revision)), "message=albera.editor.not_found");
        has(send("Alex", new UpdateCampaignC2SPayload("{ not json", revision)), "message=albera.editor.invalid");
        assertTrue(AlberaMod.getLoadedCampaigns().get("t3:one").title().equals("First"));
        // Neither refused title was echoed back in any payload.
        assertFalse(stale.contains("Stale") || denied.contains("Bob's"));
    }

    @Test
    void operatorDeleteReachesEveryone() {
        game.run("join Alex op", "join Bob");
        long revision = AlberaMod.getCampaignRevision();
        // The deleted campaign leaves an empty list for Bob, and a reload then finds none.
        has(send("Alex", new DeleteCampaignC2SPayload("t3:one", revision)), "success=true, message=albera.editor.deleted, revision=" + (revision + 1),
                "[payload -> Bob] albera:sync_campaigns SyncCampaignsPayload[campaignJsons=[]]");
        has(game.run("/albera reload"), "Reloaded 0 campaigns");
    }

    @Test
    void playerResetsOwnProgress() {
        // Completes the quest from the console first, so the reset has something to undo; Bob is
        // not an operator, yet his own reset goes through.
        game.run("join Bob", "/albera progress Bob complete \"t3:one\" \"t3:q1\"");
        has(send("Bob", new ResetCampaignProgressC2SPayload("t3:one")),
                "[payload -> Bob] albera:sync_progress", "\"t3:q1\":{\"state\":\"available\"", "[chat -> Bob] Reset progress of Bob in t3:one");
    }
}
