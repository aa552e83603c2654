/*
 * Tests the chapter editor reached from the sidebar's New Chapter and from a chapter's gear, with
 * operator Alex at the client and Bob joined. The final state is checked by everywhere: in the
 * saved file, in Bob's last sync and in the reloaded campaign.
 */
package dev.albera.client.gui;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job G8: the chapter editor, from the sidebar's "New Chapter" and a chapter's gear. */
class ChapterEditorTest extends EditorSteps {
    @Test
    void operatorMakesAndDeletesChapters() {
        start(EditModeTest.CAMPAIGN, OPERATOR);
        click("New Chapter");
        fill("Título", "Three");
        click("Buscar");
        click("minecraft:apple");  // the icon pick keeps the typed title
        saved(click("Save"));
        // Clicks at x 150 on the row where Two is drawn, which the test expects to open that
        // chapter's editor.
        run("click 150 " + find("Two")[1]);
        click("Delete chapter");
        saved(click("Confirm"));
        click("New Chapter");  // two chapters again, but chapter_3 is taken
        saved(click("Save"));
        everywhere(c -> {
            assertEquals(List.of("t6:one One", "t6:c/chapter_3 Three", "t6:c/chapter_4 New Chapter"),
                    c.chapters().stream().map(ch -> ch.id() + " " + ch.title()).toList());
            assertEquals("t6:c/chapter_3/inicio", c.getChapter("t6:c/chapter_3").quests().get(0).id());
            // Deleting chapter Two removes the quest t6:two/dart, so quest_3's dependency on it is
            // expected to be gone too.
            assertEquals(List.of(), c.findQuest("t6:one/quest_3").dependencies());
        });
    }

    @Test
    void newChapterIdIsNormalisedAndAnEmptyTitleGetsTheEditorsOwn() {
        start(EditModeTest.CAMPAIGN, OPERATOR);
        click("New Chapter");
        fill("ID", "T6:Upper");
        click("Título");
        // Clearing the title leaves it empty, so the saved chapter is expected to carry the
        // editor's default title.
        run("key ctrl+A BACKSPACE");
        saved(click("Save"));
        everywhere(c -> assertEquals("Capítulo sin título", c.getChapter("t6:upper").title()));
    }
}
