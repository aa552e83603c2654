/*
 * Drives the quest editor through the EditorSteps helpers as an operator would, then checks the
 * saved campaign. One test edits an existing quest end to end: one task of each kind, a reward and
 * dependency rules, plus an actor edit along the way. The other empties required fields and adds
 * and deletes tasks and rewards, to check the ids and defaults that a save produces. After each
 * save, everywhere runs the same assertions on each campaign c it supplies.
 */
package dev.albera.client.gui;

import dev.albera.definition.ActorDefinition;
import dev.albera.definition.ActorDialogue;
import dev.albera.definition.Quest;
import dev.albera.definition.RewardDefinition;
import dev.albera.definition.TaskDefinition;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job G7: the quest editor (general, a task of each kind with its picker, a reward, the rules). */
class QuestEditorTest extends EditorSteps {
    @Test
    void operatorEditsAQuest() {
        start(EditModeTest.CAMPAIGN, OPERATOR);
        // Selects the quest shown with the apple icon, which the assertions later read back as
        // t6:one/quest_1.
        click("minecraft:apple");
        click("Edit");  // the quest dialog's button: the editor must open on Apple, not on a new quest
        fill("Title", "Golden Apple");
        click("🔍");
        click("minecraft:apple");  // the icon pick keeps the typed title
        click("Tasks");
        click("🔍");
        click("Search...");
        run("type emerald");
        click("minecraft:emerald");
        click("+ Add task");
        // Choosing a kind and then calling pick fills the target and adds the task. Kinds without
        // a picker are added by the explicit "+ Add task" clicks that follow them.
        choose("Tipo de Tarea", "⚔ Cacería de Criaturas");
        pick("minecraft:creeper");
        choose("Tipo de Tarea", "💬 Hablar con Actor");
        click("➔");  // the actor editor saves a line for Smith, and the quest's save keeps it
        click("Dialogue");
        click("+ Nueva Línea");
        fill("Dialogue line", "Hello");
        saved(click("Save"));
        // Closes the actor editor so the talk task can be added. The talk, deliver, state and
        // death tasks are all expected to target t6:smith, although no actor is picked here.
        click("Cancel");
        click("+ Add task");
        choose("Tipo de Tarea", "📬 Entregar Objeto Narr…");
        click("+ Add task");
        choose("Tipo de Tarea", "❤️ Estado de Actor en …");
        click("+ Add task");
        choose("Tipo de Tarea", "💀 Muerte de Actor");
        click("+ Add task");
        choose("Tipo de Tarea", "📍 Ir a Lugar / Explora…");
        choose("Tipo de Ubicación", "📍 Coordenadas (X, Y, Z)");
        run("move Alex 12 70 -5", "tick");
        // Fills the coordinates from Alex's position after the move and tick. The expected
        // "location 12, 70, -5 (r=16)" carries a radius of 16 that the test never sets.
        click("📍 Mi Posición");
        click("+ Add task");
        choose("Tipo de Tarea", "🏛 Explorar Estructura");
        pick("minecraft:igloo");
        choose("Tipo de Tarea", "🌲 Explorar Bioma");
        pick("minecraft:desert");
        choose("Tipo de Tarea", "🌌 Viajar a Dimensión");
        pick("minecraft:the_end");
        choose("Tipo de Tarea", "✨ Experiencia (XP)");
        click("Target");
        // Clears the target, so the XP task is stored with an empty one. That is why its expected
        // entry has two spaces: "xp  x30".
        run("key ctrl+A BACKSPACE");
        fill("Amount", "30");
        click("+ Add task");
        choose("Tipo de Tarea", "🏆 Avance Vanilla");
        pick("minecraft:story/mine_diamond");
        choose("Tipo de Tarea", "✔ Casilla Manual (Chec…");
        // Adds the manual check task, which is the last "check " in the expected list; the first
        // is the task the quest already had.
        click("+ Add task");
        click("Rewards");
        click("🔍");
        click("minecraft:diamond");
        fill("Amount", "3");
        click("+ Add reward");
        click("Rules");
        choose("Lógica de Dependencias", "Mínimo N dependencias");
        // The two picks are saved as t6:one/quest_2 and t6:one/quest_3, in that order.
        click("+ Bone");
        click("+ Coal");
        // Clicking the toggle turns in-order tasks on, which is read back as sequentialTasks true.
        click("In order: No");
        choose("Regla de Visibilidad", "🔒 Oculta hasta cumplir dependencias previas");
        saved(click("Save"));
        everywhere(c -> {
            Quest q = c.findQuest("t6:one/quest_1");
            assertEquals("Golden Apple", q.title());
            // Each task becomes its type without the "albera:" prefix, a space and its target,
            // plus " xN" only when the amount is above 1. Single-count tasks therefore show no
            // amount.
            assertEquals(List.of("check ", "item minecraft:emerald", "kill minecraft:creeper", "talk_to_actor t6:smith", "deliver_item t6:smith",
                    "actor_state t6:smith", "actor_dead t6:smith", "location 12, 70, -5 (r=16)", "structure minecraft:igloo",
                    "biome minecraft:desert", "dimension minecraft:the_end", "xp  x30", "advancement minecraft:story/mine_diamond", "check "),
                    q.tasks().stream().map(t -> t.type().replace("albera:", "") + " " + t.target() + (t.amount() > 1 ? " x" + t.amount() : "")).toList());
            assertEquals("albera:item minecraft:diamond 3", q.rewards().get(0).type() + " " + q.rewards().get(0).target() + " " + q.rewards().get(0).amount());
            assertEquals(List.of("t6:one/quest_2", "t6:one/quest_3"), q.dependencies());
            assertEquals("MIN_N AFTER_DEPENDENCIES true", q.dependencyLogic() + " " + q.policy().visibility() + " " + q.policy().sequentialTasks());
            ActorDefinition smith = c.findActor("t6:smith");
            // Only the "Hello" line was set in the actor editor, so the skin, behaviour,
            // stationary flag and main-hand item must come through both saves unchanged.
            assertEquals("smith.png guard true minecraft:iron_sword [Hello]", smith.skin() + " " + smith.behavior() + " " + smith.stationary()
                    + " " + smith.equipment().mainHand() + " " + smith.dialogues().stream().map(ActorDialogue::text).toList());
        });
        assertTrue(run("/albera validate").contains("1 campaigns valid"));
    }

    @Test
    void newIdsStayUniqueAndEmptyRequiredFieldsGetTheEditorsOwn() {
        start(EditModeTest.CAMPAIGN, OPERATOR);
        click("minecraft:bone", "right");  // tasks: t6:b, add t_2, delete t6:b, add (t_2 taken); rewards alike
        for (String field : new String[]{"Title", "Icon"}) {
            click(field);
            run("key ctrl+A BACKSPACE");
        }
        click("Tasks");
        click("+ Add task");
        click("✕");
        click("+ Add task");
        click("Rewards");
        click("+ Add reward");
        click("+ Add reward");
        click("✕");
        click("+ Add reward");
        saved(click("Save"));
        everywhere(c -> {
            Quest q = c.findQuest("t6:one/quest_2");
            // Title and icon were emptied before the save, so these values are the ones the editor
            // supplies on its own.
            assertEquals("Misión sin título minecraft:book", q.title() + " " + q.icon());
            // Numbering does not follow the list size: after the deletion only one task is left,
            // yet the added task gets t_3.
            assertEquals(List.of("t6:one/quest_2/t_2", "t6:one/quest_2/t_3"), q.tasks().stream().map(TaskDefinition::id).toList());
            assertEquals(List.of("t6:one/quest_2/r_2", "t6:one/quest_2/r_3"), q.rewards().stream().map(RewardDefinition::id).toList());
        });
    }

    /** Opens the picker next to the target, picks the entry shown with this id, and adds the task. */
    void pick(String id) {
        click("🔍");
        click(id);
        // Each pick adds its task, so a choose that comes right after a pick starts the next task
        // rather than changing the one just added.
        click("+ Add task");
    }
}
