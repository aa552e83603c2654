/*
 * Tests import and export from the campaign editor. The campaign config lives under the temp dir,
 * but exports/albera and imports/albera are resolved against the working directory, so clean
 * deletes what the tests leave there after each one. Imports come either from clipboard text via
 * Paste or from a file chosen under Files; invalid input must leave Import inactive and send
 * nothing.
 */
package dev.albera.client.gui;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job G10: import (clipboard, files) and export from the campaign editor; the files live in the working directory. */
class ImportExportTest extends EditorSteps {
    /**
     * A minimal valid campaign with one chapter, one quest and one task; tests change its ids and
     * titles, or strip the task, to build their other cases.
     */
    static final String CLIP = """
        {"id": "t6:clip", "title": "Clip", "chapters": [{"id": "t6:cc", "title": "CC",
          "quests": [{"id": "t6:cq", "title": "CQ", "tasks": [{"id": "t6:ct", "type": "albera:check"}]}]}]}""";
    /**
     * Files come before their directories and child directories before their parents, so each
     * directory is already emptied when its turn comes.
     */
    static final String[] MADE = {"exports/albera/t6_one.campaign.json", "exports/albera/t6_one.albera.zip",
            "imports/albera/t6_file.json", "imports/albera/t6_bad.json", "exports/albera", "exports", "imports/albera", "imports"};

    @AfterEach
    void clean() throws IOException {
        for (String made : MADE) {
            Path p = Path.of(made);
            // A directory that still holds anything is skipped, since Files.deleteIfExists throws
            // on a non-empty directory.
            if (Files.isDirectory(p)) try (Stream<Path> s = Files.list(p)) {
                if (s.findAny().isPresent()) continue;
            }
            Files.deleteIfExists(p);
        }
    }

    @BeforeEach
    void openCampaignEditor() {
        start(CAMPAIGN);
        click("⚙");
    }

    @Test
    void exportWritesFilesAndClipboard() {
        click("📤 Exportar");
        assertTrue(Files.isRegularFile(Path.of("exports/albera/t6_one.campaign.json")));
        // A single export writes both a .campaign.json and a .albera.zip, named t6_one after the
        // id t6:one.
        assertTrue(Files.isRegularFile(Path.of("exports/albera/t6_one.albera.zip")));
        has(run("clipboard"), "Clipboard: {", "\"id\": \"t6:one\"", "\"skin\": \"steve_custom\"");
        has(run("toasts"), "\"Campaign exported\"", "\"T one\"");
    }

    @Test
    void exportOfAMissingImageFailsInChat() {
        // Closes the game that openCampaignEditor started, so start can set up a new one from the
        // changed campaign.
        game.close();
        // The added image's texture file doesn't exist, which is what makes the export fail.
        start(CAMPAIGN.replace("\"groups\"", "\"images\": [ { \"id\": \"t6:i\", \"texture\": \"imports/albera/images/gone.png\" } ], \"groups\""));
        click("⚙");
        has(click("📤 Exportar"), "[chat -> Player] Export failed: t6:one");
        // A failed export must leave no zip behind.
        assertFalse(Files.exists(Path.of("exports/albera/t6_one.albera.zip")));
    }

    @Test
    void importFromClipboard() {
        click("📥 Importar");
        // Newlines become spaces so the JSON fits on one clipboard command line.
        run("clipboard " + CLIP.replace("\n", " "));
        click("Paste");
        has(run("screen"), "\"Valid campaign\"", "\"ID: t6:clip\"");
        has(click("Import"), "message=albera.editor.saved");
        // the import closes the campaign editor too: the book shows the imported campaign
        has(run("screen"), "Screen QuestScreen", "\"Clip\"", "\"CC\"");
        has(run("toasts"), "\"Campaign imported\"");
        has(reloadAndJoinBob(), "\"id\": \"t6:one\"", "\"id\": \"t6:clip\"");
    }

    @Test
    void importFromFile() throws IOException {
        click("📥 Importar");
        // The file is written after the import dialog is open and before Files lists the folder.
        Files.writeString(Path.of("imports/albera/t6_file.json"), CLIP.replace("t6:clip", "t6:file").replace("Clip", "FromFile"));
        click("Files");
        click("t6_file.json");
        // The file list marks the picked file with ▶ and summarises it as one chapter and one
        // quest.
        has(run("screen"), "\"▶ t6_file.json\"", "\"✓ FromFile (1 cap, 1 quests)\"");
        has(click("Import"), "message=albera.editor.saved");
        assertTrue(Files.isRegularFile(dir.resolve("config/albera/campaigns/t6_file.json")));
        has(reloadAndJoinBob(), "\"title\": \"FromFile\"");
    }

    @Test
    void badImportsShowTheirError() throws IOException {
        click("📥 Importar");
        run("clipboard this is not json");
        click("Paste");
        has(run("screen"), "\"Not a valid campaign\"", "\"Import\" [inactive]");
        // An empty task list gives a campaign that parses but fails validation with the quest's id
        // in the message.
        run("clipboard " + CLIP.replace("[{\"id\": \"t6:ct\", \"type\": \"albera:check\"}]", "[]").replace("\n", " "));
        click("Paste");
        has(run("screen"), "\"Quest must have at least one task: t6:cq\"", "\"Import\" [inactive]");
        // The JSON lacks its closing brace, so the file cannot be parsed.
        Files.writeString(Path.of("imports/albera/t6_bad.json"), "{\"id\": \"t6:bad\"");
        click("Files");
        click("t6_bad.json");
        has(run("screen"), "\"Not a valid campaign\"", "\"Import\" [inactive]");
        // Clicking the inactive Import must send no update and report no save.
        hasNot(click("Import"), "update_campaign", "albera.editor.saved");
    }
}
