package dev.albera.client.gui;

import dev.albera.definition.ActorDefinition;
import dev.albera.definition.Quest;
import dev.albera.definition.RewardDefinition;
import dev.albera.definition.TaskDefinition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static dev.albera.client.gui.EditModeTest.CAMPAIGN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job G7: the quest editor (general, a task of each kind with its picker, a reward, the rules). */
class QuestEditorTest {
    @TempDir
    Path dir;
    EditModeTest.Book book;

    @AfterEach
    void stop() {
        if (book != null) book.close();
    }

    @Test
    void operatorEditsAQuest() {
        book = new EditModeTest.Book(dir, CAMPAIGN, EditModeTest.Book.OPERATOR);
        book.click("minecraft:apple");
        book.click("Edit");  // the quest dialog's button: the editor must open on Apple, not on a new quest
        book.click("Title");
        book.run("key ctrl+A BACKSPACE", "type Golden Apple");
        book.click("Tasks");
        book.click("🔍");
        book.click("Search...");
        book.run("type emerald");
        book.click("minecraft:emerald");
        book.click("+ Add task");
        book.choose("Tipo de Tarea", "⚔ Cacería de Criaturas");
        pick("minecraft:creeper");
        book.choose("Tipo de Tarea", "💬 Hablar con Actor");
        book.click("+ Add task");
        book.choose("Tipo de Tarea", "📬 Entregar Objeto Narr…");
        book.click("+ Add task");
        book.choose("Tipo de Tarea", "❤️ Estado de Actor en …");
        book.click("+ Add task");
        book.choose("Tipo de Tarea", "💀 Muerte de Actor");
        book.click("+ Add task");
        book.choose("Tipo de Tarea", "📍 Ir a Lugar / Explora…");
        book.choose("Tipo de Ubicación", "📍 Coordenadas (X, Y, Z)");
        book.run("move Alex 12 70 -5", "tick");
        book.click("📍 Mi Posición");
        book.click("+ Add task");
        book.choose("Tipo de Tarea", "🏛 Explorar Estructura");
        pick("minecraft:igloo");
        book.choose("Tipo de Tarea", "🌲 Explorar Bioma");
        pick("minecraft:desert");
        book.choose("Tipo de Tarea", "🌌 Viajar a Dimensión");
        pick("minecraft:the_end");
        book.choose("Tipo de Tarea", "✨ Experiencia (XP)");
        book.click("Target");
        book.run("key ctrl+A BACKSPACE");
        book.click("Amount");
        book.run("key ctrl+A BACKSPACE", "type 30");
        book.click("+ Add task");
        book.choose("Tipo de Tarea", "🏆 Avance Vanilla");
        pick("minecraft:story/mine_diamond");
        book.choose("Tipo de Tarea", "✔ Casilla Manual (Chec…");
        book.click("+ Add task");
        book.click("Rewards");
        book.click("🔍");
        book.click("minecraft:diamond");
        book.click("Amount");
        book.run("key ctrl+A BACKSPACE", "type 3");
        book.click("+ Add reward");
        book.click("Rules");
        book.choose("Lógica de Dependencias", "Mínimo N dependencias");
        book.click("+ Bone");
        book.click("+ Coal");
        book.click("In order: No");
        book.choose("Regla de Visibilidad", "🔒 Oculta hasta cumplir dependencias previas");
        EditModeTest.Book.saved(book.click("Save"));
        book.everywhere(c -> {
            Quest q = c.findQuest("t6:one/quest_1");
            assertEquals("Golden Apple", q.title());
            assertEquals(List.of("check ", "item minecraft:emerald", "kill minecraft:creeper", "talk_to_actor t6:smith", "deliver_item t6:smith",
                    "actor_state t6:smith", "actor_dead t6:smith", "location 12, 70, -5 (r=16)", "structure minecraft:igloo",
                    "biome minecraft:desert", "dimension minecraft:the_end", "xp  x30", "advancement minecraft:story/mine_diamond", "check "),
                    q.tasks().stream().map(t -> t.type().replace("albera:", "") + " " + t.target() + (t.amount() > 1 ? " x" + t.amount() : "")).toList());
            assertEquals("albera:item minecraft:diamond 3", q.rewards().get(0).type() + " " + q.rewards().get(0).target() + " " + q.rewards().get(0).amount());
            assertEquals(List.of("t6:one/quest_2", "t6:one/quest_3"), q.dependencies());
            assertEquals("MIN_N AFTER_DEPENDENCIES true", q.dependencyLogic() + " " + q.policy().visibility() + " " + q.policy().sequentialTasks());
            ActorDefinition smith = c.findActor("t6:smith");
            assertEquals("smith.png guard true minecraft:iron_sword",
                    smith.skin() + " " + smith.behavior() + " " + smith.stationary() + " " + smith.equipment().mainHand());
        });
        assertTrue(book.run("/albera validate").contains("1 campaigns valid"));
    }

    @Test
    void newIdsStayUniqueAndEmptyRequiredFieldsGetTheEditorsOwn() {
        book = new EditModeTest.Book(dir, CAMPAIGN, EditModeTest.Book.OPERATOR);
        book.click("minecraft:bone", "right");  // tasks: t6:b, add t_2, delete t6:b, add (t_2 taken); rewards alike
        for (String field : new String[]{"Title", "Icon"}) {
            book.click(field);
            book.run("key ctrl+A BACKSPACE");
        }
        book.click("Tasks");
        book.click("+ Add task");
        book.click("✕");
        book.click("+ Add task");
        book.click("Rewards");
        book.click("+ Add reward");
        book.click("+ Add reward");
        book.click("✕");
        book.click("+ Add reward");
        EditModeTest.Book.saved(book.click("Save"));
        book.everywhere(c -> {
            Quest q = c.findQuest("t6:one/quest_2");
            assertEquals("Misión sin título minecraft:book", q.title() + " " + q.icon());
            assertEquals(List.of("t6:one/quest_2/t_2", "t6:one/quest_2/t_3"), q.tasks().stream().map(TaskDefinition::id).toList());
            assertEquals(List.of("t6:one/quest_2/r_2", "t6:one/quest_2/r_3"), q.rewards().stream().map(RewardDefinition::id).toList());
        });
    }

    /** Opens the picker next to the target, picks the entry shown with this id, and adds the task. */
    void pick(String id) {
        book.click("🔍");
        book.click(id);
        book.click("+ Add task");
    }
}
