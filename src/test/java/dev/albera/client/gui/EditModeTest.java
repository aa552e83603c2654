package dev.albera.client.gui;

import dev.albera.AlberaMod;
import dev.albera.GameFixture;
import dev.albera.definition.Campaign;
import dev.albera.definition.CampaignCodec;
import dev.albera.definition.Chapter;
import dev.albera.network.SyncCampaignsPayload;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Job G6: edit mode on the quest book's canvas, as an operator at the client with a plain player Bob online. */
class EditModeTest {
    /** Quest icons differ so each node can be found on screen by its item. */
    static final String CAMPAIGN = """
        { "id": "t6:c", "title": "T6", "actors": [ { "id": "t6:smith", "display_name": "Smith", "settlement_discovery_index": 1, "skin": "smith.png",
            "behavior": "guard", "stationary": true, "equipment": { "main_hand": "minecraft:iron_sword" } } ],
          "chapters": [ { "id": "t6:one", "title": "One", "quests": [
            { "id": "t6:one/quest_1", "title": "Apple", "icon": "minecraft:apple", "tasks": [ { "id": "t6:a", "type": "albera:check" } ] },
            { "id": "t6:one/quest_2", "title": "Bone", "icon": "minecraft:bone", "position": { "x": 3, "y": 0 },
              "tasks": [ { "id": "t6:b", "type": "albera:check" } ] },
            { "id": "t6:one/quest_3", "title": "Coal", "icon": "minecraft:coal", "position": { "x": 0, "y": 2 },
              "dependencies": [ "t6:two/dart" ], "tasks": [ { "id": "t6:c", "type": "albera:check" } ] } ] },
          { "id": "t6:two", "title": "Two", "quests": [
            { "id": "t6:two/dart", "title": "Dart", "icon": "minecraft:arrow", "tasks": [ { "id": "t6:d", "type": "albera:check" } ] } ] } ] }
        """;

    /** The stand-in game with Alex (operator) at the client, the book open in edit mode, and Bob (plain) joined. */
    static final class Book implements AutoCloseable {
        final GameFixture game;
        String bobSees = "";

        static final String[] OPERATOR = {"connect Alex op", "join Bob", "key key.albera.open", "key TAB"};

        Book(Path dir, String campaign, String... lines) {
            game = new GameFixture(dir).campaign("t6.json", campaign).start();
            var sink = ServerPlayNetworking.clientSink;
            ServerPlayNetworking.clientSink = (player, payload) -> {
                if (player.getGameProfile().name().equals("Bob") && payload instanceof SyncCampaignsPayload sync)
                    bobSees = String.join("\n", sync.campaignJsons());
                sink.accept(player, payload);
            };
            game.run(lines);
        }

        String run(String... lines) {
            return game.run(lines);
        }

        /** Centre of the widget with this message, else of the text or item drawn with it (top-left + 4). */
        int[] find(String label) {
            String screen = run("screen");
            Matcher m = Pattern.compile("widget \\S+ (-?\\d+),(-?\\d+) (\\d+)x(\\d+) \"" + Pattern.quote(label) + "\"").matcher(screen);
            if (m.find()) return new int[]{n(m, 1) + n(m, 3) / 2, n(m, 2) + n(m, 4) / 2};
            m = Pattern.compile("(?:text|item) (-?\\d+),(-?\\d+) \"?" + Pattern.quote(label) + "[\"\\n]").matcher(screen);
            if (m.find()) return new int[]{n(m, 1) + 4, n(m, 2) + 4};
            return fail("nothing shows " + label + " in:\n" + screen);
        }

        /** Opens the dropdown and clicks the option, scrolling its list down until the option shows. */
        void choose(String dropdown, String option) {
            int[] p = find(dropdown);
            run("click " + p[0] + " " + p[1]);
            for (int i = 0; i < 10 && !run("screen").contains("\"" + option + "\""); i++) run("scroll " + p[0] + " " + (p[1] + 30) + " -1");
            click(option);
        }

        /** Clicks what shows the label, with optional click words (right, shift, ctrl, alt). */
        String click(String label, String... words) {
            int[] p = find(label);
            return run("click " + p[0] + " " + p[1] + (words.length > 0 ? " " + String.join(" ", words) : ""));
        }

        /** Drags from what shows one label to what shows another (or by dx, dy when to is null). */
        String drag(String from, String to, int dx, int dy, String... words) {
            int[] a = find(from), b = to == null ? new int[]{a[0] + dx, a[1] + dy} : find(to);
            return run("drag " + a[0] + " " + a[1] + " " + b[0] + " " + b[1] + (words.length > 0 ? " " + String.join(" ", words) : ""));
        }

        /** The save reached the server, which answered saved and sent the new campaigns to Bob. */
        static String saved(String out) {
            assertTrue(out.contains("[payload -> Alex] albera:editor_state EditorStateS2CPayload[allowed=true, saving=false, success=true, message=albera.editor.saved"), out);
            assertTrue(out.contains("[payload -> Bob] albera:sync_campaigns"), out);
            return out;
        }

        Campaign bob() {
            return CampaignCodec.fromJson(bobSees);
        }

        /** The check holds for the file in config/albera/campaigns, for what Bob was last sent, and after /albera reload. */
        void everywhere(Consumer<Campaign> check) {
            try {
                check.accept(CampaignCodec.fromJson(Files.readString(game.dir.resolve("config/albera/campaigns/t6.json"))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            check.accept(bob());
            assertTrue(run("/albera reload").contains("Reloaded 1 campaigns"));
            check.accept(AlberaMod.getLoadedCampaigns().get("t6:c"));
        }

        @Override
        public void close() {
            game.close();
        }

        private static int n(Matcher m, int group) {
            return Integer.parseInt(m.group(group));
        }
    }

    @TempDir
    Path dir;
    Book book;

    @AfterEach
    void stop() {
        if (book != null) book.close();
    }

    @Test
    void operatorEditsTheCanvas() throws IOException {
        Files.createDirectories(dir.resolve("imports/albera/images"));
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("imports/albera/images/map.png").toFile());
        book = new Book(dir, CAMPAIGN, Book.OPERATOR);
        Book.saved(book.drag("minecraft:apple", "minecraft:bone", 0, 0, "ctrl"));
        assertEquals(List.of("t6:one/quest_1"), book.bob().findQuest("t6:one/quest_2").dependencies());
        Book.saved(book.drag("minecraft:apple", "minecraft:bone", 0, 0, "ctrl", "alt"));
        assertEquals(List.of(), book.bob().findQuest("t6:one/quest_2").dependencies());
        book.click("minecraft:apple", "shift");
        book.click("minecraft:bone", "shift");
        Book.saved(book.run("key G"));
        assertEquals(List.of("t6:one/quest_1", "t6:one/quest_2"), book.bob().getChapter("t6:one").groups().get(0).questIds());
        book.click("minecraft:bone", "shift");
        book.run("key X");
        Book.saved(book.click("Confirm"));
        book.run("click 420 200 right");
        assertTrue(book.run("screen").contains("Edit Quest: Nueva Quest"));
        Book.saved(book.click("Save"));
        Book.saved(book.click("minecraft:coal", "alt"));
        Book.saved(book.drag("minecraft:apple", null, 0, 67));
        Book.saved(book.drag("Two", "One", 0, 0));  // the press also selects Two, which gets the image and the text
        book.click("+ Image");
        book.click("map.png");
        Book.saved(book.click("Save"));
        book.click("+ Text");
        Book.saved(book.click("Save"));
        book.everywhere(c -> {
            assertEquals(List.of("t6:two", "t6:one"), c.chapters().stream().map(Chapter::id).toList());
            Chapter one = c.getChapter("t6:one");
            assertEquals(List.of("t6:one/quest_1:Apple", "t6:one/quest_3:Coal", "t6:one/quest_4:Nueva Quest", "Coal (Copia)"),
                    one.quests().stream().map(q -> q.title().endsWith("(Copia)") ? q.title() : q.id() + ":" + q.title()).toList());
            assertEquals(1.0, one.getQuest("t6:one/quest_1").position().y());
            assertEquals(List.of("t6:one/quest_1"), one.groups().get(0).questIds());
            Chapter two = c.getChapter("t6:two");
            assertEquals(1, two.images().size());
            assertEquals("imports/albera/images/map.png", two.images().get(0).texture());
            assertTrue(two.texts().get(0).text().contains("Nota"), two.texts().get(0).text());
        });
    }

    @Test
    void plainPlayerFindsTheEditorLocked() {
        book = new Book(dir, CAMPAIGN, "connect Bob", "key key.albera.open");
        String out = book.click("Editor locked") + book.run("key TAB") + book.click("minecraft:apple", "right") + book.click("minecraft:apple");
        String screen = book.run("screen");
        assertTrue(screen.contains("Screen QuestScreen") && screen.contains("\"Available\"") && screen.contains("\"Editor locked\""), screen);
        for (String editing : new String[]{"Editing: ON", "+ Image", "\"Edit\""}) assertFalse(screen.contains(editing), editing);
        assertFalse(out.contains("albera:editor_state"), out);
    }
}
