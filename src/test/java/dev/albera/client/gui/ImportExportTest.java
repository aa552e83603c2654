package dev.albera.client.gui;

import dev.albera.GameFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static dev.albera.client.gui.EditorSteps.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job G10: import (clipboard, files) and export from the campaign editor; the files live in the working directory. */
class ImportExportTest {
    static final String CLIP = """
        {"id": "t6:clip", "title": "Clip", "chapters": [{"id": "t6:cc", "title": "CC",
          "quests": [{"id": "t6:cq", "title": "CQ", "tasks": [{"id": "t6:ct", "type": "albera:check"}]}]}]}""";
    static final String[] MADE = {"exports/albera/t6_one.campaign.json", "exports/albera/t6_one.albera.zip",
            "imports/albera/t6_file.json", "imports/albera/t6_bad.json", "exports/albera", "exports", "imports/albera", "imports"};

    @TempDir
    Path dir;
    GameFixture game;

    @AfterEach
    void stop() throws IOException {
        if (game != null) game.close();
        for (String made : MADE) {
            Path p = Path.of(made);
            if (Files.isDirectory(p)) try (Stream<Path> s = Files.list(p)) {
                if (s.findAny().isPresent()) continue;
            }
            Files.deleteIfExists(p);
        }
    }

    GameFixture openImport() {
        game = start(dir, EditorSteps.CAMPAIGN);
        click(game, "⚙");
        click(game, "📥 Importar");
        return game;
    }

    @Test
    void exportWritesFilesAndClipboard() {
        game = start(dir, EditorSteps.CAMPAIGN);
        click(game, "⚙");
        click(game, "📤 Exportar");
        assertTrue(Files.isRegularFile(Path.of("exports/albera/t6_one.campaign.json")));
        assertTrue(Files.isRegularFile(Path.of("exports/albera/t6_one.albera.zip")));
        has(game.run("clipboard"), "Clipboard: {", "\"id\": \"t6:one\"", "\"skin\": \"steve_custom\"");
        has(game.run("toasts"), "\"Campaign exported\"", "\"T one\"");
    }

    @Test
    void importFromClipboard() {
        openImport().run("clipboard " + CLIP.replace("\n", " "));
        click(game, "Paste");
        has(game.run("screen"), "\"Valid campaign\"", "\"ID: t6:clip\"");
        has(click(game, "Import"), "message=albera.editor.saved");
        // the import closes the campaign editor too: the book shows the imported campaign
        has(game.run("screen"), "Screen QuestScreen", "\"Clip\"", "\"CC\"");
        has(game.run("toasts"), "\"Campaign imported\"");
        has(reloadAndJoinBob(game), "\"id\": \"t6:one\"", "\"id\": \"t6:clip\"");
    }

    @Test
    void importFromFile() throws IOException {
        openImport();
        Files.writeString(Path.of("imports/albera/t6_file.json"), CLIP.replace("t6:clip", "t6:file").replace("Clip", "FromFile"));
        click(game, "Files");
        click(game, "t6_file.json");
        has(game.run("screen"), "\"▶ t6_file.json\"", "\"✓ FromFile (1 cap, 1 quests)\"");
        has(click(game, "Import"), "message=albera.editor.saved");
        assertTrue(Files.isRegularFile(dir.resolve("config/albera/campaigns/t6_file.json")));
        has(reloadAndJoinBob(game), "\"title\": \"FromFile\"");
    }

    @Test
    void badImportsShowTheirError() throws IOException {
        openImport().run("clipboard this is not json");
        click(game, "Paste");
        has(game.run("screen"), "\"Not a valid campaign\"", "\"Import\" [inactive]");
        game.run("clipboard " + CLIP.replace("[{\"id\": \"t6:ct\", \"type\": \"albera:check\"}]", "[]").replace("\n", " "));
        click(game, "Paste");
        has(game.run("screen"), "\"Quest must have at least one task: t6:cq\"", "\"Import\" [inactive]");
        Files.writeString(Path.of("imports/albera/t6_bad.json"), "{\"id\": \"t6:bad\"");
        click(game, "Files");
        click(game, "t6_bad.json");
        has(game.run("screen"), "\"Not a valid campaign\"", "\"Import\" [inactive]");
        hasNot(click(game, "Import"), "update_campaign", "albera.editor.saved");
    }
}
