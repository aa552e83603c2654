package dev.albera.client.gui;

import dev.albera.GameFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static dev.albera.client.gui.EditorSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job G11: the graph view (header 🗺 in edit mode): graph, diagnostics, simulator. */
class GraphViewTest {
    /** Q2 talks to an actor the campaign lacks. */
    static final String CAMPAIGN = EditorSteps.CAMPAIGN.replace("\"id\": \"t6:t2\", \"type\": \"albera:check\"",
            "\"id\": \"t6:t2\", \"type\": \"albera:talk_to_actor\", \"target\": \"t6:ghost\"");

    @TempDir
    Path dir;
    GameFixture game;

    @AfterEach
    void stop() {
        if (game != null) game.close();
    }

    GameFixture openGraph() {
        game = start(dir, CAMPAIGN);
        click(game, "🗺");
        has(game.run("screen"), "Screen CampaignGraphModal \"Campaign map: T one\"");
        return game;
    }

    @Test
    void selectZoomDiagnoseAndSimulate() {
        openGraph();
        // Q1 sits in the middle of the canvas (217,200), Q2 144 px to its right
        has(game.run("screen"), "item 353,192 minecraft:book");
        click(game, "+");
        has(game.run("screen"), "item 374,192 minecraft:book");
        click(game, "🎯");
        has(game.run("screen"), "item 353,192 minecraft:book");
        game.run("click 217 200");
        has(game.run("screen"), "\"ID: t6:q1\"", "\"→ Q2\"", "\"Edit quest\"");
        click(game, "Diagnostics");
        has(game.run("screen"), "\"[ERROR] Actor No Definido\"", "referencia al actor 't6:ghost'", "\"Smith (t6:smith)  [UNBOUND]\"");
        click(game, "Simulator");
        has(game.run("screen"), "\"AVAILABLE\"", "\"LOCKED\"");
        game.run("click 100 122", "click 100 122");
        String sim = game.run("screen");
        has(sim, "text 246,119 \"COMPLETED\"", "text 246,143 \"AVAILABLE\"");
    }

    @Test
    void questEditedFromGraphIsSavedOnce() {
        openGraph().run("click 217 200");
        click(game, "Edit quest");
        fill(game, "Title", "First");
        String saved = click(game, "Save");
        assertEquals(1, saved.split("message=albera.editor.saved", -1).length - 1, saved);
        hasNot(saved, "albera.editor.conflict");
        has(game.run("screen"), "Screen CampaignGraphModal");
        has(reloadAndJoinBob(game), "\"title\": \"First\"");
    }
}
