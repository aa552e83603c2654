/*
 * Runs /albera subcommands through GameFixture's console and checks the printed output and the
 * files on disk. Each test starts a game in a temporary directory holding one campaign built by
 * campaign(), runs commands or joins players, and matches substrings with has. Export and import
 * write under the working directory, so stop closes the game, removes those paths, and then prunes
 * the folders left empty.
 */
package dev.albera.command;

import dev.albera.AlberaMod;
import dev.albera.GameFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs C1–C10: the /albera commands run at the stand-in game's console. */
class AlberaCommandsTest {
    /** A campaign "t3:<name>" with one check quest and one village actor; %s is extra settings. */
    static String campaign(String name, String settings) {
        // Argument 1 fills both the id suffix and the title. Argument 2 is pasted inside the
        // settings object, so an empty string leaves the settings empty.
        return """
            { "id": "t3:%1$s", "title": "T %1$s", "settings": { %2$s },
              "actors": [ { "id": "t3:smith", "display_name": "Smith", "anchor_type": "structure", "anchor_target": "minecraft:igloo" } ],
              "chapters": [ { "id": "t3:ch", "title": "Ch", "quests": [
                { "id": "t3:q1", "title": "Q1", "tasks": [ { "id": "t3:t1", "type": "albera:check" } ] } ] } ] }
            """.formatted(name, settings);
    }

    @TempDir
    Path dir;
    /**
     * Stays null until a test starts a game, either through start or by building its own.
     */
    GameFixture game;

    GameFixture start() {
        game = new GameFixture(dir).campaign("one.json", campaign("one", "")).start();
        return game;
    }

    @AfterEach
    void stop() throws IOException {
        if (game != null) game.close();
        // export and import resolve against the working directory, as on a server
        for (String p : new String[] {"exports/albera/t3_one.campaign.json", "exports/albera/t3_one.albera.zip", "imports/albera/packages/t3_one",
                "exports/albera/asset.campaign.json", "exports/albera/asset.albera.zip", "imports/albera/packages/asset",
                "imports/albera/images/t3_dots.png", "imports/albera/images/t3_ch", "exports/albera/...albera.zip", "exports/albera/...campaign.json"}) {
            Path path = Path.of(p);
            if (Files.exists(path)) try (Stream<Path> s = Files.walk(path)) {
                // Reverse order lists children before parents, so each file or folder is deleted
                // before the folder holding it.
                for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
            }
        }
        for (String p : new String[] {"exports/albera", "exports", "imports/albera/packages", "imports/albera/images", "imports/albera", "imports"}) {
            // Folders are listed child first. A missing folder yields a one-element stream of
            // itself, so findAny finds something and no delete is tried.
            try (Stream<Path> s = Files.exists(Path.of(p)) ? Files.list(Path.of(p)) : Stream.of(Path.of(p))) {
                if (s.findAny().isEmpty()) Files.delete(Path.of(p));
            }
        }
    }

    static void has(String out, String... expected) {
        // The message supplier runs only on failure and prints the whole output next to the
        // missing text.
        for (String e : expected) assertTrue(out.contains(e), () -> "missing \"" + e + "\" in:\n" + out);
    }

    @Test
    void reloadReadsDatapackAndConfigCampaigns() throws IOException {
        // A datapack campaign under the world folder, read alongside the config ones. The reload
        // therefore finds three campaigns (pack, one and two), each with one quest.
        Path pack = dir.resolve("world/datapacks/pack/data/t3/campaigns/x.json");
        Files.createDirectories(pack.getParent());
        Files.writeString(pack, campaign("pack", ""));
        start();
        // Written after the start, so only the reload below picks it up.
        game.campaign("two.json", campaign("two", ""));
        has(game.run("/albera reload"), "[console] Reloaded 3 campaigns with 3 quests");
    }

    @Test
    void validateReportsBrokenGraph() {
        start();
        // Inserts a dependency on an absent quest just before the tasks key of q1.
        game.campaign("bad.json", campaign("bad", "").replace("\"tasks\"", "\"dependencies\": [\"t3:gone\"], \"tasks\""));
        String out = game.run("/albera reload", "/albera validate");
        has(out, "[ERROR] t3:q1: Quest references non-existent dependency: t3:gone", "[console] 1 issues found");
    }

    @Test
    void progressCompleteAndResetReachThePlayer() {
        start().run("join Alex");
        // Campaign and quest ids are quoted in the command. The progress sync sent to Alex carries
        // the completed state.
        has(game.run("/albera progress Alex complete \"t3:one\" \"t3:q1\""),
                "[console] Completed t3:q1 for Alex", "[payload -> Alex] albera:sync_progress", "\"t3:q1\":{\"state\":\"completed\"");
        has(game.run("/albera progress Alex reset \"t3:one\""),
                "[console] Reset progress of Alex in t3:one", "\"t3:q1\":{\"state\":\"available\"");
    }

    @Test
    void exportWritesJsonAndPackage() {
        has(start().run("/albera export \"t3:one\""), "[console] Exported t3:one to ");
        // Relative paths: the export lands under the working directory, not under the game
        // directory.
        assertTrue(Files.isRegularFile(Path.of("exports/albera/t3_one.campaign.json")));
        assertTrue(Files.isRegularFile(Path.of("exports/albera/t3_one.albera.zip")));
    }

    @Test
    void importExportedJsonAndPackage() {
        // The export files outlive the delete. They are then imported twice, once by JSON file
        // name and once by package name.
        start().run("/albera export \"t3:one\"", "/albera delete \"t3:one\"");
        assertFalse(AlberaMod.getLoadedCampaigns().containsKey("t3:one"));
        has(game.run("/albera import t3_one.campaign.json"), "[console] Imported T one (t3:one)");
        game.run("/albera delete \"t3:one\"");
        // The campaign is still there after the reload that follows, so the package import
        // persists it.
        has(game.run("/albera import t3_one", "/albera reload"), "[console] Imported T one (t3:one)", "Reloaded 1 campaigns");
        assertTrue(Files.isDirectory(Path.of("imports/albera/packages/t3_one")));
    }

    @Test
    void packageOfAnIdOfDotsInstallsInItsOwnFolder() throws IOException {
        Path pic = Path.of("imports/albera/images/t3_dots.png");
        Files.createDirectories(pic.getParent());
        // A blank 2x2 image is enough to give the campaign's image entry a texture file.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", pic.toFile());
        // "..:_" reduces to ".." as a file name
        game = new GameFixture(dir).campaign("dots.json", campaign("one", "").replace("\"t3:one\"", "\"..:_\"")
                .replace("\"quests\"", "\"images\": [ { \"id\": \"t3:i\", \"texture\": \"imports/albera/images/t3_dots.png\" } ], \"quests\"")).start();
        game.run("/albera export \"..:_\"", "/albera delete \"..:_\"");
        // The package exported for this id is imported under the name asset.
        has(game.run("/albera import asset"), "[console] Imported T one (..:_)");
        // The image goes inside the package's own folder, in a t3_ch subfolder, and not into the
        // shared images folder.
        assertTrue(Files.isRegularFile(Path.of("imports/albera/packages/asset/images/t3_ch/1_t3_i.png")));
        assertFalse(Files.exists(Path.of("imports/albera/images/t3_ch")));
    }

    @Test
    void deleteRestoreAndReload() throws IOException {
        has(start().run("/albera delete \"t3:one\"", "/albera reload"), "[console] Deleted T one (t3:one)", "Reloaded 0 campaigns");
        // Delete records the id in disabled_campaigns.json, which is why the reload finds none;
        // restore then takes the id off that list again.
        assertTrue(Files.readString(dir.resolve("config/albera/disabled_campaigns.json")).contains("t3:one"));
        has(game.run("/albera restore \"t3:one\"", "/albera reload"), "restaurada de exclusiones", "Reloaded 1 campaigns");
    }

    @Test
    void publishAndUnpublishForPlainPlayer() {
        // The campaign is not server-visible, so a joining non-operator gets an empty campaign
        // list until it is published.
        game = new GameFixture(dir).campaign("one.json", campaign("one", "\"server_visible\": false")).start();
        has(game.run("join Bob"), "[payload -> Bob] albera:sync_campaigns SyncCampaignsPayload[campaignJsons=[]]");
        String published = game.run("/albera publish \"t3:one\"");
        has(published, "[console] Published T one (t3:one)", "[payload -> Bob] albera:sync_campaigns SyncCampaignsPayload[campaignJsons=[{");
        has(game.run("/albera unpublish \"t3:one\""), "[console] Unpublished T one (t3:one)",
                "[payload -> Bob] albera:sync_campaigns SyncCampaignsPayload[campaignJsons=[]]");
    }

    @Test
    void locateAnswersNotBoundThenWhereTheBoundActorStands() {
        start();
        // Both command forms print the same report while the actor is unbound.
        for (String cmd : new String[] {"/albera locate \"t3:smith\"", "/albera actor locate \"t3:smith\""}) {
            has(game.run(cmd), "Smith (t3:smith)", "SIN VINCULAR EN MUNDO", "Estructura: minecraft:igloo");
        }
        // Marks an igloo area, spawns a villager inside it near Alex, and ticks so the actor can
        // be bound.
        game.run("join Alex", "mark structure minecraft:igloo 100 60 100 120 70 120", "spawn minecraft:villager 110.5 64 110.5",
                "move Alex 108 64 108", "tick 20");
        Locale locale = Locale.getDefault();
        // a server whose locale writes decimal commas still suggests a teleport command that parses
        Locale.setDefault(Locale.GERMANY);
        try {
            // The teleport command must use decimal points even under Germany's comma decimals.
            has(game.run("/albera locate \"t3:smith\""), "Smith (t3:smith)", "ACTIVE", "/tp @s 110.5 64.0 110.5");
        } finally {
            // Restored in finally, so later tests keep the original locale even when the assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    void mistypedCommandsAndUnknownIds() {
        start().run("join Bob");
        has(game.run("/albera relaod"), "Incorrect argument for command", "albera relaod<--[HERE]");
        // Run as the non-operator Bob. The command is refused with the same message a typo gets,
        // and nothing reloads.
        String denied = game.run("as Bob albera reload");
        has(denied, "[chat -> Bob] Incorrect argument for command");
        assertFalse(denied.contains("Reloaded"), denied);
        // Each subcommand that takes a campaign id reports an unknown one in the same way.
        for (String sub : new String[] {"export", "delete", "publish", "unpublish"}) {
            has(game.run("/albera " + sub + " \"t3:none\""), "[console] Campaign not found: t3:none");
        }
        has(game.run("/albera import nothing"), "Import file not found: nothing");
        has(game.run("/albera restore \"t3:none\""), "no estaba en la lista de exclusiones");
        has(game.run("/albera locate \"t3:none\""), "No se encontró ningún actor con ID: t3:none");
        // Nobody never joined, so no player matches the name.
        has(game.run("/albera progress Nobody reset \"t3:one\""), "No player was found");
    }
}
