package dev.albera.client.gui;

import dev.albera.GameFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static dev.albera.client.gui.EditorSteps.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job G9: the campaign editor (header ⚙ in edit mode) as an operator uses it. */
class CampaignEditorTest {
    @TempDir
    Path dir;
    GameFixture game;

    @AfterEach
    void stop() {
        if (game != null) game.close();
    }

    GameFixture openEditor() {
        game = start(dir, CAMPAIGN);
        click(game, "⚙");
        has(game.run("screen"), "Screen CampaignEditorModal \"Edit Campaign\"");
        return game;
    }

    @Test
    void settingsSaveReachesEveryPlayer() {
        openEditor();
        fill(game, "Campaign title", "Renamed");
        click(game, "Lineal (LINEAR)");
        click(game, "Flexible (FLEXIBLE)");
        has(click(game, "Save"), "message=albera.editor.saved");
        has(game.run("screen"), "Screen QuestScreen", "\"Renamed\"");
        // the background, longer than an edit box's default 32 characters, is kept whole
        has(reloadAndJoinBob(game), "\"title\": \"Renamed\"", "\"progression_mode\": \"FLEXIBLE\"",
                "\"background\": \"minecraft:textures/block/deepslate_tiles.png\"");
    }

    @Test
    void newCampaignGetsStarterChapter() {
        openEditor();
        click(game, "➕ Nueva");
        has(game.run("screen"), "\"New Campaign\"", "\"📥 Importar Campaña\"");
        fill(game, "ID", "T6:Two");
        fill(game, "Campaign title", "Second");
        has(click(game, "Save"), "message=albera.editor.saved");
        assertTrue(Files.isRegularFile(dir.resolve("config/albera/campaigns/t6_two.json")));
        has(game.run("screen"), "\"Second\"", "\"Capítulo 1\"", "\"Switch campaign\"");
        has(reloadAndJoinBob(game), "\"id\": \"t6:one\"", "\"id\": \"t6:two\"", "\"t6:two/capitulo_1/inicio\"");
    }

    @Test
    void resetProgressThenDeleteCampaign() {
        openEditor().run("/albera progress Player complete \"t6:one\" \"t6:q1\"");
        click(game, "Reset progress");
        hasNot(game.run("screen"), "alpha 0");
        has(click(game, "Confirm"), "[chat -> Player] Reset progress of Player in t6:one", "\"t6:q1\":{\"state\":\"available\"");
        click(game, "⚙");
        click(game, "Delete");
        has(game.run("screen"), "Delete the campaign");
        has(click(game, "Confirm"), "message=albera.editor.deleted");
        has(game.run("screen"), "No campaigns loaded");
        hasNot(reloadAndJoinBob(game), "t6:one");
    }
}
