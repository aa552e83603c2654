/*
 * Shows one campaign in a full-screen window with three tabs. The first is a pannable, zoomable
 * dependency graph with an inspector for the selected quest. The second lists dependency and actor
 * problems next to live actor locations. The third is a sandbox where quest states can be cycled
 * to see which quests unlock and which actor dialogue line would show. The constructor derives
 * three pieces of shared state from the campaign field: layout positions, the issue list and the
 * simulated state map. Buttons are rebuilt through init on tab, filter or selection changes, while
 * node, inspector and list clicks are hit-tested by hand in mouseClicked with the same geometry as
 * the render methods.
 */
package dev.albera.client.gui;

import dev.albera.client.ClientQuestState;
import dev.albera.definition.ActorDefinition;
import dev.albera.definition.ActorDialogue;
import dev.albera.definition.Campaign;
import dev.albera.definition.Chapter;
import dev.albera.definition.Quest;
import dev.albera.definition.TaskDefinition;
import dev.albera.progress.QuestProgress;
import dev.albera.progress.QuestState;
import dev.albera.story.ActorServerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class CampaignGraphModal extends Screen {

    /**
     * Screen that onClose reopens, so closing returns to it instead of dropping back into the
     * game.
     */
    private final Screen parent;
    /**
     * Not final because the quest editor callback swaps in the updated campaign; layout,
     * diagnostics, simulation and every hit test read this field.
     */
    private Campaign campaign;

    // Tabs control
    private int activeTab = 0;
    /**
     * The tab ids double as positions: mouseClicked compares them with its loop index 0 to 2, and
     * both the tab buttons and the indicator sit at mx + 12 + id * 144, so the values must stay 0,
     * 1, 2 in button order.
     */
    private static final int TAB_GRAPH = 0;
    private static final int TAB_DIAGNOSTICS = 1;
    private static final int TAB_SIMULATOR = 2;

    // --- Tab 1: Graph Canvas ---
    private double panX = 0;
    /**
     * Screen-pixel offsets added to the canvas centre before any node is placed; dragging adds
     * mouse deltas to them and centerOnQuest overwrites them.
     */
    private double panY = 0;
    /**
     * Scale applied to layout positions and node size; the buttons step it by 0.15 and the wheel
     * by 0.12, both kept within 0.4 to 2.5.
     */
    private double zoom = 1.0;
    /**
     * Set only by a click on empty canvas and cleared on any mouse release; while set, drags pan
     * and the hover tooltip is hidden.
     */
    private boolean isDraggingCanvas = false;
    private double lastDragMouseX = 0;
    private double lastDragMouseY = 0;
    /**
     * Quest shown in the inspector and highlighted in the graph; matched by id, because after an
     * edit it is looked up again in the new campaign.
     */
    private Quest selectedQuest = null;
    /**
     * Quest id to unscaled [x, y] offset from the canvas centre; render, click and centring code
     * multiply it by zoom and add the pan.
     */
    private final Map<String, int[]> autoLayoutPositions = new HashMap<>();

    // --- Tab 2: Diagnostics ---
    private int diagScrollY = 0;
    private int diagFilter = 0; // 0: All, 1: Conflicts, 2: World Actors
    /**
     * Rebuilt from scratch by runDiagnostics; the filter buttons show its size, so it must be
     * filled before init runs.
     */
    private final List<DiagnosticIssue> detectedIssues = new ArrayList<>();

    // Status toast shown at the bottom of the modal
    private String statusToast = "";
    /**
     * Counts rendered frames; extractRenderState decrements it once per frame and hides the toast
     * at zero.
     */
    private int statusToastTimer = 0;

    // --- Tab 3: Simulator ---
    private final Map<String, QuestState> simulatedStates = new LinkedHashMap<>();
    /**
     * Vertical scroll offsets in pixels for the two simulator columns, bounded below by zero in
     * mouseScrolled.
     */
    private int simQuestScrollY = 0;
    private int simDiagScrollY = 0;
    /**
     * Kept outside the edit box because init creates a new box on every rebuild and restores its
     * text from here.
     */
    private String simSearchQuery = "";
    /**
     * Replaced on each simulator init; its responder writes the text back into simSearchQuery and
     * resets the list scroll.
     */
    private EditBox simSearchInput;

    /**
     * Severity is one of "ERROR", "CRITICAL" or "WARNING"; targetId holds a quest id, or an actor
     * id for selector warnings.
     */
    public record DiagnosticIssue(String severity, String title, String description, String targetId) {}

    /**
     * The three derivations read only the campaign and client progress, so their order here does
     * not matter, but all must run before init builds the diagnostics buttons that show their
     * counts.
     */
    public CampaignGraphModal(Screen parent, Campaign campaign) {
        super(Component.translatable("albera.graph.title", campaign.title()));
        this.parent = parent;
        this.campaign = campaign;
        computeAutoLayout();
        runDiagnostics();
        initSimulation();
    }

    /**
     * Seeds the sandbox from the player's real progress so experiments start from the current
     * situation; the reset button calls this again to discard them.
     */
    private void initSimulation() {
        simulatedStates.clear();
        for (Chapter ch : campaign.chapters()) {
            for (Quest q : ch.quests()) {
                QuestProgress qp = ClientQuestState.getInstance().getQuestProgress(campaign.id(), q.id());
                // A quest with no progress record, or a record with no state, starts LOCKED, the
                // same default the rest of the simulator uses for unknown ids.
                QuestState realState = qp != null ? qp.state() : QuestState.LOCKED;
                simulatedStates.put(q.id(), realState != null ? realState : QuestState.LOCKED);
            }
        }
    }

    /**
     * Runs four checks over the current campaign and appends one issue per finding; nothing stops
     * at the first problem, so a broken campaign can yield many entries.
     */
    private void runDiagnostics() {
        detectedIssues.clear();
        // Indexed by id for lookups; if two chapters reuse an id the later quest replaces the
        // earlier one here.
        Map<String, Quest> allQuests = new HashMap<>();
        for (Chapter ch : campaign.chapters()) {
            for (Quest q : ch.quests()) {
                allQuests.put(q.id(), q);
            }
        }

        // 1. Missing Dependencies
        for (Quest q : allQuests.values()) {
            for (String depId : q.dependencies()) {
                // A dependency is only missing when no quest in any chapter has that id, so
                // cross-chapter dependencies are accepted.
                if (!allQuests.containsKey(depId)) {
                    detectedIssues.add(new DiagnosticIssue("ERROR", "Dependencia Inexistente",
                            "La misión '" + q.title() + "' (" + q.id() + ") requiere la dependencia '" + depId + "' que no existe.", q.id()));
                }
            }
        }

        // 2. Deadlock Cycles (DFS)
        Set<String> visited = new HashSet<>();
        // visited is shared across every start node so each quest is expanded once overall;
        // recursionStack holds only the quests on the current DFS path, which is what marks a back
        // edge as a cycle.
        Set<String> recursionStack = new HashSet<>();

        // Start nodes come from HashMap key order, so which quest a cycle is reported under can
        // vary between runs.
        for (String qId : allQuests.keySet()) {
            if (!visited.contains(qId)) {
                List<String> cyclePath = new ArrayList<>();
                if (detectCycleDFS(qId, allQuests, visited, recursionStack, cyclePath)) {
                    // The path is built while the recursion unwinds, innermost quest first. With C
                    // depending on A, A on B and B on A, starting at C gives [A, B, A, C],
                    // reversed to "C -> A -> B -> A", so the chain leading into the loop is shown
                    // too.
                    Collections.reverse(cyclePath);
                    detectedIssues.add(new DiagnosticIssue("CRITICAL", "Bucle Circular de Dependencias",
                            "Se detectó un ciclo infinito entre misiones: " + String.join(" -> ", cyclePath), qId));
                }
            }
        }

        // 3. Missing Actor Bindings / Invalid Selector
        Set<String> validActorIds = new HashSet<>();
        for (ActorDefinition a : campaign.actors()) {
            validActorIds.add(a.id());
            // Selector problems are reported as warnings, while unknown actor references in tasks
            // are errors.
            if (!ActorServerService.selectorAvailable(a)) {
                detectedIssues.add(new DiagnosticIssue("WARNING", "Selector de Entidad Inválido",
                        "El actor '" + a.displayName() + "' usa el selector '" + a.entitySelector() + "' que no existe en el registro.", a.id()));
            }
        }

        // Check tasks referencing actors
        for (Quest q : allQuests.values()) {
            for (TaskDefinition t : q.tasks()) {
                // Only these four task types treat their target as an actor id; the inspector's
                // linked-actor list uses the same set.
                if (List.of("albera:talk_to_actor", "albera:deliver_item", "albera:actor_dead", "albera:actor_state").contains(t.type())) {
                    // Blank targets are skipped, so a task with no actor set is not reported here.
                    if (!t.target().isBlank() && !validActorIds.contains(t.target())) {
                        detectedIssues.add(new DiagnosticIssue("ERROR", "Actor No Definido",
                                "La tarea '" + t.type() + "' en la misión '" + q.title() + "' referencia al actor '" + t.target() + "' pero no existe en la campaña.", q.id()));
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk along dependency edges that returns true at the first back edge found and
     * stops exploring the remaining dependencies. On the way out, each level appends its own id to
     * path and leaves the recursion stack, so the stack is clean again for the next start node.
     * Dependencies with no matching quest are marked visited but have no outgoing edges.
     */
    private boolean detectCycleDFS(String current, Map<String, Quest> allQuests, Set<String> visited, Set<String> recStack, List<String> path) {
        visited.add(current);
        recStack.add(current);

        Quest q = allQuests.get(current);
        if (q != null) {
            for (String dep : q.dependencies()) {
                if (!visited.contains(dep)) {
                    if (detectCycleDFS(dep, allQuests, visited, recStack, path)) {
                        path.add(current);
                        recStack.remove(current);
                        return true;
                    }
                } else if (recStack.contains(dep)) {
                    // Hitting a quest that is still on the stack closes the loop: the repeated
                    // quest is recorded first, then the current one, so the reversed path begins
                    // and ends on the same id.
                    path.add(dep);
                    path.add(current);
                    recStack.remove(current);
                    return true;
                }
            }
        }
        // Removing on the normal exit means a quest reached again through a different branch later
        // counts as visited, not as a cycle.
        recStack.remove(current);
        return false;
    }

    /**
     * Positions are placed in chapter order, and quests keep the same column index within their
     * chapter whether or not they have a stored position.
     */
    private void computeAutoLayout() {
        autoLayoutPositions.clear();
        int chapterRow = 0;
        for (Chapter ch : campaign.chapters()) {
            int col = 0;
            for (Quest q : ch.quests()) {
                // Stored positions are in grid units of 48 px; the cast truncates toward zero, so
                // any coordinate with magnitude under 1/48 becomes 0.
                int px = (int) (q.position().x() * 48.0);
                int py = (int) (q.position().y() * 48.0);
                // A quest at (0, 0) is treated as unplaced and put on a fallback grid: the third
                // quest (col 2) of the second chapter (row 1) lands at (140, 90).
                if (px == 0 && py == 0) {
                    px = col * 70;
                    py = chapterRow * 90;
                }
                autoLayoutPositions.put(q.id(), new int[]{px, py});
                col++;
            }
            chapterRow++;
        }
    }

    @Override
    protected void init() {
        // The modal keeps a 20 px margin on every side; mouseClicked, mouseScrolled and
        // extractRenderState repeat these numbers, so the geometry has to change in all of them
        // together.
        super.init();
        int modalW = width - 40;
        int modalH = height - 40;
        int mx = 20;
        int my = 20;

        // Setup Tab headers at the top
        int tabW = 140;
        int tabH = 18;
        int tabY = my + 24;
        // Tab buttons are 140 px wide with a 4 px gap; mouseClicked hit-tests the same rectangles
        // itself.
        addRenderableWidget(Button.builder(Component.translatable("albera.graph.tab_graph"), b -> switchTab(TAB_GRAPH))
                .bounds(mx + 12, tabY, tabW, tabH).build());
        addRenderableWidget(Button.builder(Component.translatable("albera.graph.tab_diag"), b -> switchTab(TAB_DIAGNOSTICS))
                .bounds(mx + 12 + tabW + 4, tabY, tabW, tabH).build());
        addRenderableWidget(Button.builder(Component.translatable("albera.graph.tab_sim"), b -> switchTab(TAB_SIMULATOR))
                .bounds(mx + 12 + (tabW + 4) * 2, tabY, tabW, tabH).build());

        // Close Button
        addRenderableWidget(Button.builder(Component.literal("✕"), b -> onClose())
                .bounds(mx + modalW - 24, my + 4, 20, 16).build());

        // Only the active tab's controls exist, which is why switching tabs rebuilds every widget.
        if (activeTab == TAB_GRAPH) {
            initGraphWidgets(mx, my, modalW, modalH);
        } else if (activeTab == TAB_DIAGNOSTICS) {
            initDiagnosticsWidgets(mx, my, modalW, modalH);
        } else if (activeTab == TAB_SIMULATOR) {
            initSimulatorWidgets(mx, my, modalW, modalH);
        }
    }

    /**
     * rebuildWidgets clears the widgets and runs init again, so the new tab's buttons replace the
     * old ones while panning, zoom, scroll and search state stay in their fields.
     */
    private void switchTab(int tab) {
        activeTab = tab;
        rebuildWidgets();
    }

    private void initGraphWidgets(int mx, int my, int modalW, int modalH) {
        int canvasX = mx + 12;
        int canvasY = my + 48;

        // Zoom Controls
        addRenderableWidget(Button.builder(Component.literal("+"), b -> zoom = Math.min(2.5, zoom + 0.15))
                .bounds(canvasX + 8, canvasY + 8, 20, 18).build());
        // The zoom buttons keep the same 0.4 to 2.5 bounds as wheel zoom, so both input paths
        // agree on the range.
        addRenderableWidget(Button.builder(Component.literal("-"), b -> zoom = Math.max(0.4, zoom - 0.15))
                .bounds(canvasX + 30, canvasY + 8, 20, 18).build());
        // Resets the view to the layout origin at 1:1, the view a freshly opened window has.
        addRenderableWidget(Button.builder(Component.literal("🎯"), b -> {
            panX = 0; panY = 0; zoom = 1.0;
        }).bounds(canvasX + 52, canvasY + 8, 22, 18).build());

        // Edit Quest Button (if selected)
        if (selectedQuest != null) {
            // Equals the inspector's left edge in renderGraphTab (canvas width modalW - 230, plus
            // 8), so the button sits inside the inspector panel.
            int inspX = canvasX + (modalW - 230) + 8;
            int inspW = 200;
            addRenderableWidget(Button.builder(Component.translatable("albera.graph.edit_quest").withStyle(ChatFormatting.GOLD), b -> {
                Chapter ch = findChapterForQuest(selectedQuest.id());
                if (ch != null && minecraft != null) {
                    // After an edit, the new campaign replaces the local copy and is published to
                    // the client cache (the editor has already sent it to the server), and the
                    // selection moves to the quest's new copy (none once it is deleted). Layout and
                    // diagnostics are then recomputed because quest ids, positions and
                    // dependencies may have changed.
                    minecraft.gui.setScreen(new QuestEditorModal(this, campaign, ch, selectedQuest, updatedCamp -> {
                        this.campaign = updatedCamp;
                        selectedQuest = findQuestById(selectedQuest.id());
                        ClientQuestState.getInstance().putCampaign(updatedCamp);
                        computeAutoLayout();
                        runDiagnostics();
                    }));
                }
            }).bounds(inspX + 8, canvasY + modalH - 84, inspW - 16, 20).build());
        }
    }

    /**
     * Returns the first chapter whose quests include the id, or null; the edit button needs the
     * chapter to open the editor.
     */
    private Chapter findChapterForQuest(String questId) {
        for (Chapter ch : campaign.chapters()) {
            for (Quest q : ch.quests()) {
                if (q.id().equals(questId)) return ch;
            }
        }
        return null;
    }

    private void initDiagnosticsWidgets(int mx, int my, int modalW, int modalH) {
        int barY = my + 46;
        // "All" counts issues plus actors because filter 0 lists both kinds of row.
        addRenderableWidget(Button.builder(Component.literal("Todos (" + (detectedIssues.size() + campaign.actors().size()) + ")"), b -> { diagFilter = 0; diagScrollY = 0; rebuildWidgets(); })
                .bounds(mx + 12, barY, 90, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Problemas (" + detectedIssues.size() + ")"), b -> { diagFilter = 1; diagScrollY = 0; rebuildWidgets(); })
                .bounds(mx + 106, barY, 110, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Actores en Mundo (" + campaign.actors().size() + ")"), b -> { diagFilter = 2; diagScrollY = 0; rebuildWidgets(); })
                .bounds(mx + 220, barY, 140, 18).build());
        // Re-runs the checks and rebuilds so the count labels on the filter buttons match the new
        // list; the toast lasts 40 rendered frames.
        addRenderableWidget(Button.builder(Component.literal("🔄 Reanalizar"), b -> {
            runDiagnostics();
            statusToast = "¡Diagnóstico actualizado!";
            statusToastTimer = 40;
            rebuildWidgets();
        }).bounds(mx + modalW - 120, barY, 108, 18).build());
    }

    /**
     * The simulator buttons change only simulatedStates and rebuild so the search box is recreated
     * with its text.
     */
    private void initSimulatorWidgets(int mx, int my, int modalW, int modalH) {
        int barY = my + 46;
        addRenderableWidget(Button.builder(Component.translatable("albera.graph.sim_reset"), b -> {
            initSimulation();
            rebuildWidgets();
        }).bounds(mx + 12, barY, 160, 18).build());

        // Marks every quest COMPLETED directly; the cascade is not run because no LOCKED quest
        // remains.
        addRenderableWidget(Button.builder(Component.translatable("albera.graph.sim_complete_all").withStyle(ChatFormatting.GREEN), b -> {
            for (Chapter ch : campaign.chapters()) {
                for (Quest q : ch.quests()) simulatedStates.put(q.id(), QuestState.COMPLETED);
            }
            rebuildWidgets();
        }).bounds(mx + 176, barY, 120, 18).build());

        // Quests with no dependencies become AVAILABLE rather than LOCKED, since nothing could
        // ever unlock them in the cascade.
        addRenderableWidget(Button.builder(Component.translatable("albera.graph.sim_lock_all").withStyle(ChatFormatting.RED), b -> {
            for (Chapter ch : campaign.chapters()) {
                for (Quest q : ch.quests()) simulatedStates.put(q.id(), q.dependencies().isEmpty() ? QuestState.AVAILABLE : QuestState.LOCKED);
            }
            rebuildWidgets();
        }).bounds(mx + 300, barY, 110, 18).build());

        // Search filter
        simSearchInput = new EditBox(font, mx + modalW - 160, barY, 148, 18, Component.literal(""));
        // Restoring the saved query keeps the filter across rebuilds triggered by other buttons.
        simSearchInput.setValue(simSearchQuery);
        simSearchInput.setHint(Component.literal("Buscar misión...").withStyle(ChatFormatting.DARK_GRAY));
        // Resetting the scroll stops a short filtered list from being scrolled past its end.
        simSearchInput.setResponder(text -> { simSearchQuery = text; simQuestScrollY = 0; });
        addRenderableWidget(simSearchInput);
    }

    /**
     * Clicks on tabs, graph nodes, inspector links and simulator rows are resolved here by
     * recomputing the same rectangles the render methods draw; anything not claimed falls through
     * to the widgets via super.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        double mouseX = event.x();
        double mouseY = event.y();
        // Same modal geometry as init and extractRenderState.
        int modalW = width - 40;
        int modalH = height - 40;
        int mx = 20;
        int my = 20;

        // Check Tabs
        int tabY = my + 24;
        int tabH = 18;
        int tabW = 140;
        // Edges are inclusive, matching the button bounds; clicking the tab already active is left
        // to super, where its button handles it.
        if (mouseY >= tabY && mouseY <= tabY + tabH) {
            for (int t = 0; t < 3; t++) {
                int tx = mx + 12 + t * (tabW + 4);
                if (mouseX >= tx && mouseX <= tx + tabW) {
                    if (activeTab != t) { switchTab(t); return true; }
                }
            }
        }

        if (activeTab == TAB_GRAPH) {
            int canvasX = mx + 12;
            int canvasY = my + 48;
            int canvasW = modalW - 230;
            int canvasH = modalH - 56;

            // The widgets inside the canvas (zoom and centre buttons) take a click first. A click
            // on a node selects it. Any other click inside the canvas starts a pan drag and
            // consumes the event.
            if (mouseX >= canvasX && mouseX <= canvasX + canvasW && mouseY >= canvasY && mouseY <= canvasY + canvasH) {
                if (super.mouseClicked(event, isDouble)) return true;
                // Screen position of layout (0, 0): canvas centre shifted by the pan, as in
                // renderGraphTab.
                int cx = canvasX + canvasW / 2 + (int) panX;
                int cy = canvasY + canvasH / 2 + (int) panY;

                for (Chapter ch : campaign.chapters()) {
                    for (Quest q : ch.quests()) {
                        int[] pos = autoLayoutPositions.get(q.id());
                        if (pos == null) continue;
                        // Node squares are 28 * zoom px, centred on the scaled layout point. At
                        // zoom 1.5 and position (70, 90), nSize is 42 and the node spans cx + 84
                        // to cx + 126 horizontally.
                        int nx = cx + (int) (pos[0] * zoom) - (int) (28 * zoom) / 2;
                        int ny = cy + (int) (pos[1] * zoom) - (int) (28 * zoom) / 2;
                        int nSize = (int) (28 * zoom);

                        // Nodes are tested in chapter order and the first hit wins.
                        if (mouseX >= nx && mouseX <= nx + nSize && mouseY >= ny && mouseY <= ny + nSize) {
                            selectedQuest = q;
                            rebuildWidgets();
                            return true;
                        }
                    }
                }
                // Only a click on empty canvas arms panning; mouseDragged then applies deltas
                // until the button is released.
                isDraggingCanvas = true;
                lastDragMouseX = mouseX;
                lastDragMouseY = mouseY;
                return true;
            }

            // Click in Inspector
            if (selectedQuest != null) {
                // The inspector sits 8 px right of the canvas; only clicks inside its 200 px width
                // are tested.
                int inspX = canvasX + canvasW + 8;
                int inspW = 200;
                if (mouseX >= inspX && mouseX <= inspX + inspW) {
                    // Must match renderGraphTab: quest info starts at canvasY + 24, the
                    // prerequisites header follows 40 px later and rows start 12 px below it,
                    // giving canvasY + 76.
                    int iy = canvasY + 76;
                    // Check prereq clicks
                    for (String depId : selectedQuest.dependencies()) {
                        // Each link row takes a 14 px band, the same stride the render uses.
                        if (mouseY >= iy && mouseY <= iy + 14) {
                            Quest target = findQuestById(depId);
                            // A dependency that names no existing quest still occupies a row but
                            // does nothing when clicked.
                            if (target != null) {
                                centerOnQuest(target, canvasW, canvasH);
                                selectedQuest = target;
                                rebuildWidgets();
                                return true;
                            }
                        }
                        iy += 14;
                    }
                    // Skip the "no prerequisites" line
                    if (selectedQuest.dependencies().isEmpty()) iy += 14;
                    iy += 18; // offset for unlocks header
                    // Recomputed on each click, so the rows match what renderGraphTab drew from
                    // the same campaign.
                    List<Quest> downstream = findDownstreamQuests(selectedQuest.id());
                    for (Quest down : downstream) {
                        if (mouseY >= iy && mouseY <= iy + 14) {
                            centerOnQuest(down, canvasW, canvasH);
                            selectedQuest = down;
                            rebuildWidgets();
                            return true;
                        }
                        iy += 14;
                    }
                }
            }
        } else if (activeTab == TAB_SIMULATOR) {
            int listX = mx + 16;
            int listY = my + 72;
            // Approximates the quest column of renderSimulatorTab, which starts at the same listX
            // and listY.
            int listW = (modalW - 40) / 2;
            int listH = modalH - 84;

            if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
                // Rows start 22 px below the list top and move up as the list is scrolled.
                int rowY = listY + 22 - simQuestScrollY;
                for (Chapter ch : campaign.chapters()) {
                    for (Quest q : ch.quests()) {
                        // Title or id, compared in lower case with Locale.ROOT, so a match on
                        // either keeps the row; a blank query keeps all rows.
                        if (!simSearchQuery.isBlank() && !q.title().toLowerCase(Locale.ROOT).contains(simSearchQuery.toLowerCase(Locale.ROOT))
                                && !q.id().toLowerCase(Locale.ROOT).contains(simSearchQuery.toLowerCase(Locale.ROOT))) {
                            continue;
                        }
                        int cardY = rowY;
                        rowY += 24;
                        // Same 24 px row stride, search filter and hidden rows as renderSimulatorTab.
                        // Only rows that pass the filter take space.
                        if (cardY + 20 < listY + 20 || cardY > listY + listH - 4) continue;
                        
                        // Rows are 20 px tall with a 4 px gap, and only the card area reacts.
                        if (mouseY >= cardY && mouseY <= cardY + 20) {
                            // Toggle State cycle
                            QuestState cur = simulatedStates.getOrDefault(q.id(), QuestState.LOCKED);
                            // Each click advances one step through LOCKED, AVAILABLE, IN_PROGRESS,
                            // COMPLETED, FAILED and back to LOCKED; any other state falls back to
                            // LOCKED.
                            QuestState next = switch (cur) {
                                case LOCKED -> QuestState.AVAILABLE;
                                case AVAILABLE -> QuestState.IN_PROGRESS;
                                case IN_PROGRESS -> QuestState.COMPLETED;
                                case COMPLETED -> QuestState.FAILED;
                                case FAILED -> QuestState.LOCKED;
                                default -> QuestState.LOCKED;
                            };
                            simulatedStates.put(q.id(), next);
                            // The cascade runs after each change, so completing a dependency can
                            // unlock its dependents straight away.
                            cascadeSimulation();
                            return true;
                        }
                    }
                }
            }
        }
        // Reached for clicks no hand-made hit test claimed, including the tab row and the other
        // tabs, so the real widgets still get them.
        return super.mouseClicked(event, isDouble);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared on any button release and in any tab, so a drag cannot stay armed after
        // switching tabs.
        isDraggingCanvas = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Pan moves one screen pixel per pixel of mouse movement, independent of zoom.
        if (activeTab == TAB_GRAPH && isDraggingCanvas) {
            panX += deltaX;
            panY += deltaY;
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Same modal geometry as init and mouseClicked.
        int modalW = width - 40;
        int modalH = height - 40;
        int mx = 20;
        int my = 20;

        if (activeTab == TAB_GRAPH) {
            int canvasX = mx + 12;
            int canvasY = my + 48;
            int canvasW = modalW - 230;
            int canvasH = modalH - 56;
            if (mouseX >= canvasX && mouseX <= canvasX + canvasW && mouseY >= canvasY && mouseY <= canvasY + canvasH) {
                // One wheel notch changes zoom by 0.12 and is clamped to the button range; the
                // zoom pivots around layout (0, 0) plus the pan, not around the pointer.
                zoom = Math.clamp(zoom + verticalAmount * 0.12, 0.4, 2.5);
                return true;
            }
        } else if (activeTab == TAB_DIAGNOSTICS) {
            // 24 px per notch, held at zero from below so the list cannot scroll above its first
            // row.
            diagScrollY = Math.max(0, diagScrollY - (int) (verticalAmount * 24));
            return true;
        } else if (activeTab == TAB_SIMULATOR) {
            int listW = (modalW - 40) / 2;
            // The pointer's horizontal position picks the column: left of mx + listW + 20 scrolls
            // the quest list, anything to the right scrolls the dialogue column.
            if (mouseX < mx + listW + 20) {
                simQuestScrollY = Math.max(0, simQuestScrollY - (int) (verticalAmount * 24));
            } else {
                simDiagScrollY = Math.max(0, simDiagScrollY - (int) (verticalAmount * 24));
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Setting the pan to minus the scaled position puts that quest at the canvas centre, because
     * drawing adds the pan to the centre; the pan is computed for the current zoom only.
     */
    private void centerOnQuest(Quest q, int canvasW, int canvasH) {
        int[] pos = autoLayoutPositions.get(q.id());
        if (pos != null) {
            panX = -pos[0] * zoom;
            panY = -pos[1] * zoom;
        }
    }

    /**
     * Returns the first quest with the id in chapter order, or null, for example after an edit
     * deleted it.
     */
    private Quest findQuestById(String questId) {
        for (Chapter ch : campaign.chapters()) {
            for (Quest q : ch.quests()) {
                if (q.id().equals(questId)) return q;
            }
        }
        return null;
    }

    /**
     * Reverse lookup: quests that list the id among their dependencies, in chapter order; the
     * inspector draws and hit-tests this list in the same order.
     */
    private List<Quest> findDownstreamQuests(String questId) {
        List<Quest> result = new ArrayList<>();
        for (Chapter ch : campaign.chapters()) {
            for (Quest q : ch.quests()) {
                if (q.dependencies().contains(questId)) result.add(q);
            }
        }
        return result;
    }

    /**
     * Promotes LOCKED quests with at least one dependency to AVAILABLE when their dependencies are
     * met; it never lowers a state. One pass is enough, because a promotion yields only AVAILABLE
     * while a dependency counts only when COMPLETED, so one unlock cannot enable another.
     */
    private void cascadeSimulation() {
        for (Chapter ch : campaign.chapters()) {
            for (Quest q : ch.quests()) {
                QuestState cur = simulatedStates.getOrDefault(q.id(), QuestState.LOCKED);
                // Quests without dependencies are left alone, so a LOCKED root stays locked until
                // clicked.
                if (cur == QuestState.LOCKED && !q.dependencies().isEmpty()) {
                    boolean allMet = true;
                    boolean anyMet = false;
                    for (String dep : q.dependencies()) {
                        // Dependencies missing from the map count as LOCKED and therefore unmet.
                        QuestState ds = simulatedStates.getOrDefault(dep, QuestState.LOCKED);
                        if (ds == QuestState.COMPLETED) anyMet = true;
                        else allMet = false;
                    }
                    // "OR" (any case) needs one completed dependency; any other value needs all of
                    // them. With dependencies a COMPLETED and b AVAILABLE, an OR quest becomes
                    // AVAILABLE while an AND quest stays LOCKED.
                    boolean satisfied = "OR".equalsIgnoreCase(q.dependencyLogic()) ? anyMet : allMet;
                    if (satisfied) {
                        simulatedStates.put(q.id(), QuestState.AVAILABLE);
                    }
                }
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Dims the whole screen behind the modal.
        graphics.fill(0, 0, width, height, 0xDD000000);

        int modalW = width - 40;
        int modalH = height - 40;
        int mx = 20;
        int my = 20;

        graphics.fill(mx, my, mx + modalW, my + modalH, 0xFF14171F);
        graphics.outline(mx, my, modalW, modalH, 0xFF313848);

        graphics.fill(mx, my, mx + modalW, my + 22, 0xFF1C212C);
        graphics.centeredText(font, Component.translatable("albera.graph.title", campaign.title()).withStyle(ChatFormatting.BOLD), mx + modalW / 2, my + 7, 0xFFFFFFFF);

        // Draw Tab Indicators
        int tabW = 140;
        // Same x formula as the tab buttons, so the green bar sits under the active tab.
        int indX = mx + 12 + activeTab * (tabW + 4);
        graphics.fill(indX, my + 42, indX + tabW, my + 44, 0xFF10B981);

        if (activeTab == TAB_GRAPH) {
            renderGraphTab(graphics, mx, my, modalW, modalH, mouseX, mouseY);
        } else if (activeTab == TAB_DIAGNOSTICS) {
            renderDiagnosticsTab(graphics, mx, my, modalW, modalH, mouseX, mouseY);
        } else if (activeTab == TAB_SIMULATOR) {
            renderSimulatorTab(graphics, mx, my, modalW, modalH, mouseX, mouseY);
        }

        // Toast status rendering
        if (statusToastTimer > 0 && !statusToast.isBlank()) {
            // Decremented per rendered frame, so toast length depends on frame rate.
            statusToastTimer--;
            graphics.fill(mx + modalW / 2 - 140, my + modalH - 24, mx + modalW / 2 + 140, my + modalH - 6, 0xEE104520);
            graphics.outline(mx + modalW / 2 - 140, my + modalH - 24, 280, 18, 0xFF2ECC71);
            graphics.centeredText(font, Component.literal(statusToast).withStyle(ChatFormatting.GREEN), mx + modalW / 2, my + modalH - 19, 0xFFFFFFFF);
        }

        // Called last so the widgets are drawn over the tab content.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * Draws cables first, then nodes on top, then the hover tooltip, and finally the inspector
     * panel to the right of the canvas.
     */
    private void renderGraphTab(GuiGraphicsExtractor graphics, int mx, int my, int modalW, int modalH, int mouseX, int mouseY) {
        int canvasX = mx + 12;
        int canvasY = my + 48;
        int canvasW = modalW - 230;
        int canvasH = modalH - 56;

        graphics.fill(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, 0xFF0E1015);
        graphics.outline(canvasX, canvasY, canvasW, canvasH, 0xFF252B38);

        // Same origin as the click hit test; both must change together.
        int cx = canvasX + canvasW / 2 + (int) panX;
        int cy = canvasY + canvasH / 2 + (int) panY;

        // Draw Cables
        for (Chapter ch : campaign.chapters()) {
            for (Quest q : ch.quests()) {
                int[] qPos = autoLayoutPositions.get(q.id());
                if (qPos == null) continue;
                int qx = cx + (int) (qPos[0] * zoom);
                int qy = cy + (int) (qPos[1] * zoom);

                for (String depId : q.dependencies()) {
                    int[] depPos = autoLayoutPositions.get(depId);
                    if (depPos != null) {
                        int dx = cx + (int) (depPos[0] * zoom);
                        int dy = cy + (int) (depPos[1] * zoom);
                        // A cable is highlighted when the selected quest is at either end, showing
                        // both its prerequisites and what it unlocks.
                        boolean isRelated = selectedQuest != null && (selectedQuest.id().equals(q.id()) || selectedQuest.id().equals(depId));
                        int cableColor = isRelated ? 0xFF10B981 : 0xFF4B5563;
                        // Drawn from the dependency to the dependent quest; dependencies without a
                        // layout entry get no cable.
                        QuestScreen.drawCable(graphics, dx, dy, qx, qy, cableColor, isRelated, zoom, "straight");
                    }
                }
            }
        }

        // Draw nodes and tooltip
        Quest hoveredQuest = null;
        for (Chapter ch : campaign.chapters()) {
            for (Quest q : ch.quests()) {
                int[] pos = autoLayoutPositions.get(q.id());
                if (pos == null) continue;
                // Same size and centring as the click hit test in mouseClicked.
                int nSize = (int) (28 * zoom);
                int nx = cx + (int) (pos[0] * zoom) - nSize / 2;
                int ny = cy + (int) (pos[1] * zoom) - nSize / 2;

                // Nodes wholly outside the canvas are skipped, but nodes overlapping its edge are
                // drawn in full.
                if (nx + nSize < canvasX || nx > canvasX + canvasW || ny + nSize < canvasY || ny > canvasY + canvasH) continue;

                boolean isHovered = mouseX >= nx && mouseX <= nx + nSize && mouseY >= ny && mouseY <= ny + nSize;
                // When nodes overlap, the last one drawn wins the hover, which is also the one on
                // top.
                if (isHovered) hoveredQuest = q;

                boolean isSel = selectedQuest != null && selectedQuest.id().equals(q.id());
                int nodeBg = isSel ? 0xFF10B981 : isHovered ? 0xFF3B4860 : 0xFF1F2432;
                int borderColor = isSel ? 0xFF34D399 : isHovered ? 0xFF60A5FA : 0xFF374151;

                graphics.fill(nx, ny, nx + nSize, ny + nSize, nodeBg);
                graphics.outline(nx, ny, nSize, nSize, borderColor);

                // At zoom 0.6 the node is 28 * 0.6 = 16.8, truncated to 16 px, just big enough for
                // a 16 px item icon; below that the icon is left out.
                if (zoom >= 0.6) {
                    ItemStack iconStack = QuestModalDialog.resolveItemStack(q.icon());
                    graphics.item(iconStack, nx + (nSize - 16) / 2, ny + (nSize - 16) / 2);
                }
            }
        }

        // A blank title falls back to the quest id, as in the simulator list.
        if (hoveredQuest != null && !isDraggingCanvas) {
            String qTitle = hoveredQuest.title().isBlank() ? hoveredQuest.id() : hoveredQuest.title();
            int tw = font.width(qTitle) + 12;
            graphics.fill(mouseX + 8, mouseY - 14, mouseX + 8 + tw, mouseY + 4, 0xEE111827);
            graphics.outline(mouseX + 8, mouseY - 14, tw, 18, 0xFF3B82F6);
            graphics.text(font, Component.literal(qTitle), mouseX + 14, mouseY - 10, 0xFFFFFFFF);
        }

        // Draw Inspector Panel
        int inspX = canvasX + canvasW + 8;
        int inspW = 200;
        graphics.fill(inspX, canvasY, inspX + inspW, canvasY + canvasH, 0xFF161922);
        graphics.outline(inspX, canvasY, inspW, canvasH, 0xFF2A3142);
        graphics.centeredText(font, Component.translatable("albera.graph.inspector").withStyle(ChatFormatting.BOLD), inspX + inspW / 2, canvasY + 8, 0xFFF5A623);

        // Row offsets here are mirrored in mouseClicked; changing a spacing needs the same change
        // there.
        if (selectedQuest != null) {
            int iy = canvasY + 24;
            graphics.text(font, Component.literal("§6Misión: §f" + selectedQuest.title()), inspX + 8, iy, 0xFFFFFFFF);
            graphics.text(font, Component.literal("§7ID: §8" + selectedQuest.id()), inspX + 8, iy + 12, 0xFFCCCCCC);
            graphics.text(font, Component.literal("§7Tareas: §f" + selectedQuest.tasks().size() + "  §7Recompensas: §f" + selectedQuest.rewards().size()), inspX + 8, iy + 24, 0xFFCCCCCC);
            // Moves down to the prerequisites header at canvasY + 64.
            iy += 40;

            graphics.text(font, Component.translatable("albera.graph.prereqs").withStyle(ChatFormatting.YELLOW), inspX + 8, iy, 0xFFF5A623);
            iy += 12;
            if (selectedQuest.dependencies().isEmpty()) {
                graphics.text(font, Component.translatable("albera.graph.no_prereqs").withStyle(ChatFormatting.DARK_GRAY), inspX + 12, iy, 0xFF888888);
                iy += 14;
            } else {
                for (String depId : selectedQuest.dependencies()) {
                    Quest dep = findQuestById(depId);
                    String depTitle = dep != null ? dep.title() : depId;
                    // The hover highlight covers 12 px while the click band covers 14, so the last
                    // 2 px of a row click without highlighting.
                    boolean hoverPrereq = mouseX >= inspX && mouseX <= inspX + inspW && mouseY >= iy && mouseY <= iy + 12;
                    graphics.text(font, Component.literal("← " + depTitle).withStyle(hoverPrereq ? ChatFormatting.GREEN : ChatFormatting.AQUA), inspX + 12, iy, hoverPrereq ? 0xFF10B981 : 0xFF60A5FA);
                    iy += 14;
                }
            }
            iy += 6;

            graphics.text(font, Component.translatable("albera.graph.unlocks").withStyle(ChatFormatting.YELLOW), inspX + 8, iy, 0xFFF5A623);
            iy += 12;
            List<Quest> downstream = findDownstreamQuests(selectedQuest.id());
            if (downstream.isEmpty()) {
                graphics.text(font, Component.translatable("albera.graph.no_unlocks").withStyle(ChatFormatting.DARK_GRAY), inspX + 12, iy, 0xFF888888);
                iy += 14;
            } else {
                for (Quest down : downstream) {
                    boolean hoverDown = mouseX >= inspX && mouseX <= inspX + inspW && mouseY >= iy && mouseY <= iy + 12;
                    graphics.text(font, Component.literal("→ " + down.title()).withStyle(hoverDown ? ChatFormatting.GREEN : ChatFormatting.AQUA), inspX + 12, iy, hoverDown ? 0xFF10B981 : 0xFF60A5FA);
                    iy += 14;
                }
            }
            iy += 6;

            // Linked Actors
            graphics.text(font, Component.literal("§eActores vinculados:"), inspX + 8, iy, 0xFFF5A623);
            iy += 12;
            // Every actor-type task adds an entry, so an actor used by two tasks appears twice.
            List<String> linkedActors = new ArrayList<>();
            for (TaskDefinition t : selectedQuest.tasks()) {
                if (List.of("albera:talk_to_actor", "albera:deliver_item", "albera:actor_dead", "albera:actor_state").contains(t.type())) {
                    // Targets are added even when blank; findActor then decides between the
                    // display name and the raw id.
                    linkedActors.add(t.target());
                }
            }
            if (linkedActors.isEmpty()) {
                graphics.text(font, Component.literal("§8(Ninguno)"), inspX + 12, iy, 0xFF888888);
            } else {
                for (String actId : linkedActors) {
                    ActorDefinition act = campaign.findActor(actId);
                    String actLabel = act != null ? act.displayName() : actId;
                    graphics.text(font, Component.literal("• " + actLabel), inspX + 12, iy, 0xFFCCCCCC);
                    iy += 12;
                }
            }
        } else {
            graphics.centeredText(font, Component.translatable("albera.graph.inspector_hint").withStyle(ChatFormatting.GRAY), inspX + inspW / 2, canvasY + 60, 0xFF888888);
        }
    }

    /**
     * Draws a banner, then a scrolled list of issue cards and/or actor cards depending on
     * diagFilter; off-screen cards are skipped but still advance rowY so scroll offsets stay
     * consistent.
     */
    private void renderDiagnosticsTab(GuiGraphicsExtractor graphics, int mx, int my, int modalW, int modalH, int mouseX, int mouseY) {
        int diagX = mx + 16;
        int diagY = my + 72;
        int diagW = modalW - 32;
        int diagH = modalH - 80;

        int bannerH = 26;
        if (detectedIssues.isEmpty()) {
            graphics.fill(diagX, diagY, diagX + diagW, diagY + bannerH, 0xDD0D3B23);
            graphics.outline(diagX, diagY, diagW, bannerH, 0xFF10B981);
            graphics.text(font, Component.translatable("albera.graph.diag_healthy").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), diagX + 12, diagY + 8, 0xFFFFFFFF);
        } else {
            graphics.fill(diagX, diagY, diagX + diagW, diagY + bannerH, 0xDD3B1414);
            graphics.outline(diagX, diagY, diagW, bannerH, 0xFFEF4444);
            graphics.text(font, Component.translatable("albera.graph.diag_issues_found", detectedIssues.size()).withStyle(ChatFormatting.RED, ChatFormatting.BOLD), diagX + 12, diagY + 8, 0xFFFFFFFF);
        }

        // Cards start 10 px below the banner and move up as the list is scrolled.
        int rowY = diagY + bannerH + 10 - diagScrollY;
        if (diagFilter == 0 || diagFilter == 1) {
            for (DiagnosticIssue issue : detectedIssues) {
                int itemH = 34;
                // A card is hidden once its bottom is above the banner area or its top is past the
                // panel bottom.
                if (rowY + itemH < diagY + bannerH + 8 || rowY > diagY + diagH) {
                    rowY += itemH + 6;
                    continue;
                }
                // CRITICAL gets red styling; ERROR and WARNING share the amber style.
                int bg = "CRITICAL".equals(issue.severity()) ? 0xEE2D1515 : 0xEE2A1E16;
                int border = "CRITICAL".equals(issue.severity()) ? 0xFFEF4444 : 0xFFF59E0B;
                graphics.fill(diagX, rowY, diagX + diagW, rowY + itemH, bg);
                graphics.outline(diagX, rowY, diagW, itemH, border);
                graphics.text(font, Component.literal("§c[" + issue.severity() + "] §f" + issue.title()), diagX + 8, rowY + 5, 0xFFFFFFFF);
                graphics.text(font, Component.literal("§7" + issue.description()), diagX + 8, rowY + 19, 0xFFDDDDDD);
                rowY += itemH + 6;
            }
        }

        // Actor cards follow the issues under filter 0, so their positions depend on the number of
        // issues.
        if (diagFilter == 0 || diagFilter == 2) {
            for (int i = 0; i < campaign.actors().size(); i++) {
                ActorDefinition actor = campaign.actors().get(i);
                int itemH = 38;
                if (rowY + itemH < diagY + bannerH + 8 || rowY > diagY + diagH) {
                    rowY += itemH + 6;
                    continue;
                }
                graphics.fill(diagX, rowY, diagX + diagW, rowY + itemH, 0xFF191D26);
                graphics.outline(diagX, rowY, diagW, itemH, 0xFF31394B);

                ActorServerService.ActorLocationInfo loc = ActorServerService.getActorLocation(campaign.id(), actor.id());
                // Unbound actors show a placement hint instead of coordinates.
                String stateLabel = loc.bound() ? "§a" + loc.state().toUpperCase(Locale.ROOT) : "§7UNBOUND";
                String posLabel = loc.bound()
                        ? String.format("Pos: (%.0f, %.0f, %.0f) en %s", loc.x(), loc.y(), loc.z(), loc.dimension())
                        : "Guía: " + loc.hint();

                graphics.text(font, Component.literal("§e" + actor.displayName() + " §7(" + actor.id() + ")  [" + stateLabel + "§7]"), diagX + 8, rowY + 5, 0xFFFFFFFF);
                graphics.text(font, Component.literal("§b" + posLabel + "  §7|  Entidad: §f" + actor.entitySelector()), diagX + 8, rowY + 21, 0xFFCCCCCC);

                // Teleport command copy button
                int tpBtnX = diagX + diagW - 100;
                int tpBtnY = rowY + 8;
                // Drawn by hand rather than as a widget, so the hover test below is its only input
                // handling.
                boolean tpBtnHovered = mouseX >= tpBtnX && mouseX <= tpBtnX + 44 && mouseY >= tpBtnY && mouseY <= tpBtnY + 20;
                graphics.fill(tpBtnX, tpBtnY, tpBtnX + 44, tpBtnY + 20, tpBtnHovered ? 0xFF0284C7 : 0xFF0369A1);
                graphics.outline(tpBtnX, tpBtnY, 44, 20, 0xFF38BDF8);
                graphics.centeredText(font, Component.translatable("albera.graph.btn_copy_tp"), tpBtnX + 22, tpBtnY + 6, 0xFFFFFFFF);

                if (tpBtnHovered) {
                    // Reacts to the left button being held while rendering, not to a click event,
                    // so holding it rewrites the clipboard and restarts the toast on every frame.
                    if (minecraft != null && minecraft.mouseHandler.isLeftPressed()) {
                        // Locale.ROOT keeps the number format in the command independent of the
                        // user's locale; unbound actors get a locate command instead.
                        String cmd = loc.bound()
                                ? String.format(Locale.ROOT, "/tp @s %.0f %.0f %.0f", loc.x(), loc.y(), loc.z())
                                : "/albera locate " + actor.id();
                        minecraft.keyboardHandler.setClipboard(cmd);
                        statusToast = "¡Comando copiado: " + cmd + "!";
                        statusToastTimer = 50;
                    }
                }

                rowY += itemH + 6;
            }
        }
    }

    /**
     * Left column lists quests with their simulated state; right column shows, for each actor, the
     * dialogue line the simulated states would select.
     */
    private void renderSimulatorTab(GuiGraphicsExtractor graphics, int mx, int my, int modalW, int modalH, int mouseX, int mouseY) {
        int simW = modalW - 32;
        // Two equal columns with a 12 px gap: with modalW 600, simW is 568 and each column 278 px.
        int colW = (simW - 12) / 2;

        // Panel 1: Quest listing (Left)
        int listX = mx + 16;
        int listY = my + 72;
        int listH = modalH - 84;

        graphics.fill(listX, listY, listX + colW, listY + listH, 0xFF11141B);
        graphics.outline(listX, listY, colW, listH, 0xFF272F3E);
        graphics.text(font, Component.literal("§6Misiones en Simulación:"), listX + 8, listY + 6, 0xFFF5A623);

        // Same start and filter as the click handler, which relies on identical row positions.
        int rowY = listY + 22 - simQuestScrollY;
        for (Chapter ch : campaign.chapters()) {
            for (Quest q : ch.quests()) {
                if (!simSearchQuery.isBlank() && !q.title().toLowerCase(Locale.ROOT).contains(simSearchQuery.toLowerCase(Locale.ROOT))
                        && !q.id().toLowerCase(Locale.ROOT).contains(simSearchQuery.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                // Hidden rows still advance by the 24 px stride, just as in the click handler.
                if (rowY + 20 < listY + 20 || rowY > listY + listH - 4) { rowY += 24; continue; }

                QuestState state = simulatedStates.getOrDefault(q.id(), QuestState.LOCKED);
                int stateColor = switch (state) {
                    case AVAILABLE -> 0xFF3B82F6;
                    case IN_PROGRESS -> 0xFFF59E0B;
                    case COMPLETED -> 0xFF10B981;
                    case FAILED -> 0xFFEF4444;
                    default -> 0xFF6B7280;
                };

                boolean hovered = mouseX >= listX + 6 && mouseX <= listX + colW - 6 && mouseY >= rowY && mouseY <= rowY + 20;
                graphics.fill(listX + 6, rowY, listX + colW - 6, rowY + 20, hovered ? 0xFF232A38 : 0xFF191E28);
                graphics.outline(listX + 6, rowY, colW - 12, 20, hovered ? 0xFF60A5FA : 0xFF2D3546);

                String title = q.title().isBlank() ? q.id() : q.title();
                // Leaves about 100 px for the state tag: with 278 px columns, titles wider than
                // 178 px are cut to 168 px plus an ellipsis.
                if (font.width(title) > colW - 100) {
                    title = font.plainSubstrByWidth(title, colW - 110) + "…";
                }
                graphics.text(font, Component.literal(title), listX + 10, rowY + 6, 0xFFFFFFFF);

                // State tag
                int tagW = font.width(state.name()) + 8;
                int tagX = listX + colW - 10 - tagW;
                graphics.fill(tagX, rowY + 3, tagX + tagW, rowY + 17, stateColor);
                graphics.text(font, Component.literal(state.name()), tagX + 4, rowY + 5, 0xFFFFFFFF);

                rowY += 24;
            }
        }

        // Panel 2: Active NPC dialogues evaluation (Right)
        int diagColX = listX + colW + 12;
        graphics.fill(diagColX, listY, diagColX + colW, listY + listH, 0xFF11141B);
        graphics.outline(diagColX, listY, colW, listH, 0xFF272F3E);
        graphics.text(font, Component.translatable("albera.graph.sim_dialogues_header").withStyle(ChatFormatting.GOLD), diagColX + 8, listY + 6, 0xFFF5A623);

        // Dialogue cards are 32 px tall with a 4 px gap, starting 24 px below the column top.
        int dRowY = listY + 24 - simDiagScrollY;
        for (ActorDefinition act : campaign.actors()) {
            if (dRowY + 32 < listY + 20 || dRowY > listY + listH - 4) { dRowY += 36; continue; }

            // Evaluate active dialogue
            String actName = act.displayName().isBlank() ? act.id() : act.displayName();
            String activeLine = "§8(Sin diálogo activo)";
            // Dialogues are tried in list order and the first match wins; an entry with no
            // required quest matches at once, so later entries are never reached.
            for (ActorDialogue d : act.dialogues()) {
                if (d.requiresQuest().isBlank()) {
                    activeLine = "§f\"" + d.text() + "\"";
                    break;
                } else {
                    // Unknown quest ids count as LOCKED, and the state is compared by its
                    // lower-case enum name.
                    QuestState qs = simulatedStates.getOrDefault(d.requiresQuest(), QuestState.LOCKED);
                    String qsName = qs.name().toLowerCase(Locale.ROOT);
                    // "any" accepts every state of the required quest; otherwise the dialogue's
                    // questState must equal the lower-case name exactly.
                    if ("any".equals(d.questState()) || d.questState().equals(qsName)) {
                        activeLine = "§f\"" + d.text() + "\" §7(Misión: " + d.requiresQuest() + " = " + qsName + ")";
                        break;
                    }
                }
            }

            graphics.fill(diagColX + 6, dRowY, diagColX + colW - 6, dRowY + 32, 0xFF1A1F2B);
            graphics.outline(diagColX + 6, dRowY, colW - 12, 32, 0xFF2F384C);

            graphics.text(font, Component.literal("§e" + actName + ":"), diagColX + 10, dRowY + 4, 0xFFFBBF24);
            // Truncated lines get a closing quote after the ellipsis, since the cut removes the
            // original closing quote.
            if (font.width(activeLine) > colW - 24) {
                activeLine = font.plainSubstrByWidth(activeLine, colW - 32) + "…\"";
            }
            graphics.text(font, Component.literal(activeLine), diagColX + 10, dRowY + 18, 0xFFE5E7EB);

            dRowY += 36;
        }
    }

    /**
     * Returns to the parent screen rather than closing all screens.
     */
    @Override
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    /**
     * The game keeps running while this window is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
