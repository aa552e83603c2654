/*
 * Tests edit mode on the quest book's canvas using this class's own CAMPAIGN, which
 * ChapterEditorTest reuses. Operator Alex links, groups, deletes, creates, copies and moves
 * quests, reorders chapters and adds an image and a text, using modifier clicks, drags and keys;
 * saved checks that each step reached the server and was synced to Bob. everywhere then checks the
 * end state in the file, in Bob's copy and in the reloaded campaign. A second test checks that a
 * plain player cannot enter edit mode.
 */
package dev.albera.client.gui;

import dev.albera.definition.Chapter;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job G6: edit mode on the quest book's canvas, as an operator at the client with a plain player Bob online. */
class EditModeTest extends EditorSteps {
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

    @Test
    void operatorEditsTheCanvas() throws IOException {
        Files.createDirectories(dir.resolve("imports/albera/images"));
        // A 4x2 PNG in imports/albera/images gives the image editor map.png to list later.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("imports/albera/images/map.png").toFile());
        start(CAMPAIGN, OPERATOR);
        // A ctrl-drag from Apple onto Bone makes quest_1 a dependency of quest_2; the same drag
        // with alt added removes the link again.
        saved(drag("minecraft:apple", "minecraft:bone", 0, 0, "ctrl"));
        assertEquals(List.of("t6:one/quest_1"), bob().findQuest("t6:one/quest_2").dependencies());
        saved(drag("minecraft:apple", "minecraft:bone", 0, 0, "ctrl", "alt"));
        assertEquals(List.of(), bob().findQuest("t6:one/quest_2").dependencies());
        click("minecraft:apple", "shift");
        click("minecraft:bone", "shift");
        // With Apple and Bone shift-selected, G groups both in that order.
        saved(run("key G"));
        assertEquals(List.of("t6:one/quest_1", "t6:one/quest_2"), bob().getChapter("t6:one").groups().get(0).questIds());
        click("minecraft:bone", "shift");
        run("key X");
        // The end checks expect Bone (quest_2) gone from both the chapter and the group after this
        // X and Confirm.
        saved(click("Confirm"));
        // A right click on empty canvas opens the editor for a new quest, which the end checks
        // expect to be saved as quest_4.
        run("click 420 200 right");
        assertTrue(run("screen").contains("Edit Quest: Nueva Quest"));
        saved(click("Save"));
        // Alt-clicking Coal makes a copy titled "Coal (Copia)"; its id isn't pinned, so the end
        // check compares it by title only.
        saved(click("minecraft:coal", "alt"));
        // A 67-pixel downward drag is expected to move Apple from y 0 to y 1.0.
        saved(drag("minecraft:apple", null, 0, 67));
        // Dropping Two on One puts Two first in the chapter order.
        saved(drag("Two", "One", 0, 0));  // the press also selects Two, which gets the image and the text
        click("+ Image");
        click("map.png");
        saved(click("Save"));
        click("+ Text");
        saved(click("Save"));
        everywhere(c -> {
            assertEquals(List.of("t6:two", "t6:one"), c.chapters().stream().map(Chapter::id).toList());
            Chapter one = c.getChapter("t6:one");
            assertEquals(List.of("t6:one/quest_1:Apple", "t6:one/quest_3:Coal", "t6:one/quest_4:Nueva Quest", "Coal (Copia)"),
                    one.quests().stream().map(q -> q.title().endsWith("(Copia)") ? q.title() : q.id() + ":" + q.title()).toList());
            assertEquals(1.0, one.getQuest("t6:one/quest_1").position().y());
            assertEquals(List.of("t6:one/quest_1"), one.groups().get(0).questIds());
            Chapter two = c.getChapter("t6:two");
            assertEquals(1, two.images().size());
            assertEquals("imports/albera/images/map.png", two.images().get(0).texture());
            // The new text's default content is expected to contain "Nota".
            assertTrue(two.texts().get(0).text().contains("Nota"), two.texts().get(0).text());
        });
    }

    @Test
    void plainPlayerFindsTheEditorLocked() {
        start(CAMPAIGN, "connect Bob", "key key.albera.open");
        // As plain player Bob, the locked button, TAB and both kinds of click on a quest must not
        // switch the canvas into edit mode.
        String out = click("Editor locked") + run("key TAB") + click("minecraft:apple", "right") + click("minecraft:apple");
        String screen = run("screen");
        assertTrue(screen.contains("Screen QuestScreen") && screen.contains("\"Available\"") && screen.contains("\"Editor locked\""), screen);
        for (String editing : new String[]{"Editing: ON", "+ Image", "\"Edit\""}) assertFalse(screen.contains(editing), editing);
        // None of those inputs may produce an editor_state payload.
        assertFalse(out.contains("albera:editor_state"), out);
    }
}
