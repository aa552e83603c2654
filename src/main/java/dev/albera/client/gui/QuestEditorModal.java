/*
 * Provides a four-tab modal editor for one quest of a campaign chapter, either a loaded quest or a
 * new one. The constructor copies the quest, or defaults, into working fields and lists. init
 * rebuilds every widget from those fields on each tab switch, page flip, list change and return
 * from a child screen. Text boxes are read back by syncInputsToWorkingState, or when a task or
 * reward is added or saved, while dropdowns and toggles write their fields directly. Saving builds
 * a new Quest, Chapter and Campaign, folds in dialogue lines drafted for actors, sends the result
 * through submitCampaignToServer, passes it to the callback and the client state, and returns to
 * the parent screen.
 */
package dev.albera.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Runs as a full Screen drawn over a darkened backdrop. The pickers, the actor editor and the
 * confirmation dialog are all built with this screen as their parent. onClose sets the parent
 * screen again instead of closing to the game.
 */
public class QuestEditorModal extends Screen {
    /**
     * Screen shown again by onClose, whether the editor ends with a save, a delete or a cancel.
     */
    private final Screen parent;
    /**
     * Not final: takeActorEditorResult replaces it with the actor editor's result, so later actor
     * lookups, the actor dropdowns, saving and deleting all build on the newer campaign.
     */
    private dev.albera.definition.Campaign campaign;
    /**
     * Never replaced, even when the campaign is. Its quest list and other fields are copied into
     * the chapter that saveAndClose and deleteQuestAndClose rebuild, and its id finds that chapter
     * in the campaign's chapter list.
     */
    private final dev.albera.definition.Chapter chapter;
    /**
     * Also decides whether the template chips and the delete button appear, which id the saved
     * quest and its new tasks and rewards use, and which quest the Rules tab leaves out of the
     * dependency candidates.
     */
    private final dev.albera.definition.Quest originalQuest; // null if new quest
    /**
     * The id a new quest is saved under, chosen once when the editor opens, so dialogue lines
     * drafted before the save already name it.
     */
    private String newQuestId;
    /**
     * Called with the rebuilt campaign after a save or a delete, before the client state is
     * updated and the screen closes. When it is null the call is skipped.
     */
    private final Consumer<dev.albera.definition.Campaign> onSaveCallback;

    // Internal working states
    private int activeTab = TAB_GENERAL; // 0=General, 1=Tareas, 2=Recompensas, 3=Reglas

    // Tab Indexes
    public static final int TAB_GENERAL = 0;
    /**
     * These indexes also place the green underline drawn in extractRenderState at mx + 16 + index
     * * tabW. Their order must therefore match the left-to-right order of the tab buttons built in
     * init.
     */
    public static final int TAB_TASKS = 1;
    public static final int TAB_REWARDS = 2;
    public static final int TAB_RULES = 3;

    // Pagination for Tasks & Rewards & Dependencies
    private static final int TASKS_PER_PAGE = 3;
    /**
     * Three rows 24 pixels apart fit between the list top at my + 62 and the form header at my +
     * 138. Rewards use the same row layout, so both page sizes are 3.
     */
    private static final int REWARDS_PER_PAGE = 3;
    /**
     * Candidates are laid out two per row, so six fill three rows of 22 pixels starting at my +
     * 112.
     */
    private static final int DEPS_PER_PAGE = 6;

    // ===== Working Variables (Tab 1: General) =====
    private String questTitle;
    /**
     * Like questTitle, these hold the trimmed text of the General tab boxes between rebuilds.
     * syncInputsToWorkingState writes them, and init refills the boxes from them.
     */
    private String questSubtitle;
    private String questIcon;
    private String questDesc;
    /**
     * Used for new quests and for loaded quests whose shape is null. The shape dropdown offers
     * circle, gear, square and diamond and writes this field when an option is chosen.
     */
    private String selectedShape = "circle";
    /**
     * Size multiplier. A loaded size of zero or less falls back to 1.0. The size dropdown offers
     * 0.75, 1.0, 1.25 and 1.5.
     */
    private double selectedSize = 1.0;
    /**
     * Map position is copied from the loaded quest into the saved one unchanged, because no widget
     * here edits it. New quests are placed at 0, 0.
     */
    private double posX, posY;
    private boolean optional;
    private boolean repeatable = false;
    /**
     * Saved into the policy whether or not repeatable is set. It can be typed only while
     * repeatable is on, and parsing clamps it to zero or more.
     */
    private int repeatCooldownSeconds = 0;

    // ===== Working Variables (Tab 2: Tareas) =====
    private final List<dev.albera.definition.TaskDefinition> currentTasks = new ArrayList<>();

    // Working Variables (Tab 3: Recompensas)
    private final List<dev.albera.definition.RewardDefinition> currentRewards = new ArrayList<>();

    // Working Variables (Tab 4: Reglas / Dependencias)
    private final List<String> currentDependencies = new ArrayList<>();
    /**
     * One of AND, OR or MIN_N when chosen in the Rules tab dropdown. A loaded null becomes AND.
     */
    private String dependencyLogic = "AND";
    /**
     * Copied from the loaded policy and written back on save. No widget in this editor changes it,
     * so new quests keep 0.
     */
    private int minRequiredDependencies = 0;
    /**
     * One of ALWAYS, AFTER_DEPENDENCIES or AFTER_COMPLETION when chosen in the visibility
     * dropdown. A loaded null becomes ALWAYS.
     */
    private String visibility = "ALWAYS";
    private boolean sequentialTasks = false;

    // Pagination states
    private int taskPage = 0;
    /**
     * Zero-based pages for the task, reward and dependency lists. The init methods pull each one
     * back to the last page when its list shrinks.
     */
    private int rewardPage = 0;
    private int depPage = 0;

    // UI text input widgets
    private EditBox titleInput;
    /**
     * Box fields are set only while their tab is being built, and every init nulls them first. A
     * null box therefore means its tab is not on screen. syncInputsToWorkingState and the add and
     * save methods fall back to the working fields in that case.
     */
    private EditBox subtitleInput;
    private EditBox iconInput;
    private EditBox descInput;
    private EditBox repeatCooldownInput;

    // Builder target variables
    public static final String[] TASK_TYPES = {
        "albera:item", "albera:kill", "albera:talk_to_actor", "albera:deliver_item",
        "albera:actor_state", "albera:actor_dead", "albera:location", "albera:structure",
        "albera:biome", "albera:dimension", "albera:xp", "albera:advancement", "albera:check"
    };
    /**
     * Task type being drafted in the form under the list. It decides which target, amount and
     * second-row inputs initTasksTab builds.
     */
    private String selectedTaskType = "albera:item";
    /**
     * Target for task types that are not actor types. The type dropdown, the subtype dropdown and
     * the pickers write it, and the target boxes are refilled from it on each rebuild.
     */
    private String newTaskTarget = "minecraft:diamond";
    /**
     * Drafted amount; the amount box shows it as at least 1.
     */
    private int newTaskAmount = 1;
    /**
     * Also set from a task's target when editing starts. It is the saved target of every actor
     * task type, because add and save read it instead of a text box.
     */
    private String newTaskActorId = ""; // For actor tasks dropdown selection
    private EditBox newTaskTargetInput;
    private EditBox newTaskAmountInput;

    // Narrative item states (Tab 2)
    private String newTaskStoryId = "";
    private EditBox newTaskStoryIdInput;

    // Actor State Task settings
    private String newTaskActorState = "alive";
    // Structured Location Task inputs
    private String newLocationSubtype = "coordinates";
    /**
     * Coordinates are kept as strings so the boxes can be refilled as typed. They are parsed to
     * doubles only when a coordinates task is added or saved. A value that fails to parse falls
     * back to 0, 64, 0 or 16 respectively.
     */
    private String newLocationXDraft = "0";
    private String newLocationYDraft = "64";
    private String newLocationZDraft = "0";
    private String newLocationRadiusDraft = "16";
    private EditBox newLocationXInput;
    private EditBox newLocationYInput;
    private EditBox newLocationZInput;
    private EditBox newLocationRadiusInput;
    private DropdownWidget<String> locationSubtypeDropdown;

    // Builder target variables (Tab 3: Recompensas)
    public static final String[] REWARD_TYPES = {
        "albera:item", "albera:xp", "albera:command", "albera:story_item"
    };
    /**
     * Reward type being drafted. Both item types get an item picker, and story_item also adds a
     * story id box on the second row.
     */
    private String selectedRewardType = "albera:item";
    private String newRewardTarget = "minecraft:iron_ingot";
    private int newRewardAmount = 1;
    private EditBox newRewardTargetInput;
    private EditBox newRewardAmountInput;
    /**
     * Claim mode, manual or automatic as offered by the claim dropdown. A loaded null becomes
     * manual.
     */
    private String newRewardClaim = "manual";
    /**
     * Story id for story_item rewards. If it is blank when the reward tab is built, it is filled
     * with the campaign id plus /story_item.
     */
    private String newRewardStoryId = "";
    /**
     * Id of the actor who hands out the reward, or empty for none. A non-empty value is saved
     * under claim_actor in the reward config.
     */
    private String newRewardClaimActor = "";
    private EditBox newRewardStoryIdInput;

    // Task editing states
    private int editingTaskIndex = -1;
    // Reward editing states
    private int editingRewardIndex = -1;

    // ============================================================
    // LIVE ACTOR DIALOGUE DRAFTS
    // ============================================================
    private static final List<String> ACTOR_STATES = List.of("alive", "downed", "dead", "rebound", "any");
    /**
     * Working dialogue lists keyed by actor id, each seeded with a copy of that actor's dialogues.
     * The talk-to-actor form appends lines here, takeActorEditorResult rebases the lists on the
     * actor editor's result, and saveAndClose writes each list back onto its actor.
     */
    private final Map<String, List<dev.albera.definition.ActorDialogue>> actorDialogueDrafts = new java.util.HashMap<>();
    /**
     * Text for the next dialogue line; cleared after the line is added.
     */
    private String newTaskDialogueText = "";
    /**
     * Quest state the next drafted dialogue line is tied to, chosen in the dialogue state
     * dropdown.
     */
    private String newTaskDialogueQuestState = "available";
    private EditBox newTaskDialogueTextInput;

    // Customizable Dropdown UI States
    private DropdownWidget<String> shapeDropdown;
    /**
     * Kept as fields because extractRenderState draws their popups after the other widgets, and
     * mouseClicked and mouseScrolled offer them events first. Each one is nulled in init and set
     * only when its own tab is built.
     */
    private DropdownWidget<Double> sizeDropdown;
    private DropdownWidget<String> taskTypeDropdown;
    private DropdownWidget<String> taskActorDropdown;
    private DropdownWidget<String> taskActorStateDropdown;
    private DropdownWidget<String> taskDialogueQuestStateDropdown;
    private DropdownWidget<String> rewardTypeDropdown;
    private DropdownWidget<String> rewardClaimDropdown;
    private DropdownWidget<String> rewardClaimActorDropdown;
    private DropdownWidget<String> depLogicDropdown;
    private DropdownWidget<String> visibilityDropdown;

    /**
     * Opens on the General tab with no task or reward preselected for editing.
     */
    public QuestEditorModal(Screen parent, dev.albera.definition.Campaign campaign, dev.albera.definition.Chapter chapter, dev.albera.definition.Quest quest, Consumer<dev.albera.definition.Campaign> onSaveCallback) {
        this(parent, campaign, chapter, quest, TAB_GENERAL, -1, onSaveCallback);
    }

    /**
     * initialTab picks the starting tab. With TAB_TASKS or TAB_REWARDS and an initialSubIndex
     * inside that list, the entry is loaded into the form in edit mode and its page is shown. Any
     * other index opens the tab in add mode.
     */
    public QuestEditorModal(Screen parent, dev.albera.definition.Campaign campaign, dev.albera.definition.Chapter chapter, dev.albera.definition.Quest quest, int initialTab, int initialSubIndex, Consumer<dev.albera.definition.Campaign> onSaveCallback) {
        // The title key differs between edit and new. The loaded title, or an empty string, is
        // passed as the translation argument.
        super(Component.translatable(quest != null ? "albera.editor.title_edit" : "albera.editor.title_new",
                quest != null ? quest.title() : ""));
        this.parent = parent;
        this.campaign = campaign;
        this.chapter = chapter;
        this.originalQuest = quest;
        this.activeTab = initialTab;
        this.onSaveCallback = onSaveCallback;

        // Initialize actor dialogue drafts from campaign actors
        for (dev.albera.definition.ActorDefinition a : campaign.actors()) {
            // Each actor gets its own ArrayList copy, so drafting lines does not touch the lists
            // held by the campaign's actors before a save.
            actorDialogueDrafts.put(a.id(), new ArrayList<>(a.dialogues()));
        }

        // Loaded values are copied into working fields. A null shape, dependency logic or
        // visibility falls back to the same default a new quest gets.
        if (quest != null) {
            this.questTitle = quest.title();
            this.questSubtitle = quest.subtitle();
            this.questIcon = quest.icon();
            this.questDesc = quest.description();
            this.selectedShape = quest.shape() != null ? quest.shape() : "circle";
            this.selectedSize = quest.size() > 0 ? quest.size() : 1.0;
            this.posX = quest.position().x();
            this.posY = quest.position().y();
            this.optional = quest.optional();
            
            // The working lists are new ArrayLists, so adding, moving and deleting entries leaves
            // the loaded quest's own lists untouched until save builds a new Quest.
            this.currentTasks.addAll(quest.tasks());
            this.currentRewards.addAll(quest.rewards());
            this.currentDependencies.addAll(quest.dependencies());
            this.dependencyLogic = quest.dependencyLogic() != null ? quest.dependencyLogic() : "AND";
            this.minRequiredDependencies = quest.policy().minRequiredDependencies();
            this.visibility = quest.policy().visibility() != null ? quest.policy().visibility() : "ALWAYS";
            this.repeatable = quest.policy().repeatable();
            this.repeatCooldownSeconds = quest.policy().repeatCooldownSeconds();
            this.sequentialTasks = quest.policy().sequentialTasks();
        } else {
            // Editor Defaults for brand new quest
            this.questTitle = "Nueva Misión";
            this.questSubtitle = "";
            this.questIcon = "minecraft:book";
            this.questDesc = "";
            this.selectedShape = "circle";
            this.selectedSize = 1.0;
            this.posX = 0;
            this.posY = 0;
            this.optional = false;
            this.repeatable = false;
            this.repeatCooldownSeconds = 0;
            
            // Example: chapter intro with a millisecond clock ending in 58021 gives intro/q_8021,
            // and one ending in 00042 gives intro/q_42.
            this.newQuestId = chapter.id() + "/q_" + (System.currentTimeMillis() % 10000);
            // Prepopulate with one manual task so the task list does not start empty
            String newId = chapter.id() + "/quest_" + (System.currentTimeMillis() % 10000);
            this.currentTasks.add(new dev.albera.definition.TaskDefinition(
                    newId + "/t1", "albera:check", "", 1));
            this.dependencyLogic = "AND";
            this.minRequiredDependencies = 0;
            this.visibility = "ALWAYS";
            this.sequentialTasks = false;
        }

        // Default actor selection
        if (!campaign.actors().isEmpty()) {
            // Preselects the first actor, so an actor task type has a target before any choice is
            // made. With no actors the id stays empty.
            this.newTaskActorId = campaign.actors().getFirst().id();
        }

        // Example: initialSubIndex 4 on the task tab gives taskPage 4 / 3 = 1, the second page,
        // where index 4 is the second row.
        if (initialTab == TAB_TASKS && initialSubIndex >= 0 && initialSubIndex < currentTasks.size()) {
            this.taskPage = initialSubIndex / TASKS_PER_PAGE;
            dev.albera.definition.TaskDefinition t = currentTasks.get(initialSubIndex);
            this.editingTaskIndex = initialSubIndex;
            this.selectedTaskType = t.type();
            // Null targets become empty strings, so the target boxes and the string checks in the
            // dropdown callbacks get a non-null value.
            this.newTaskTarget = t.target() != null ? t.target() : "";
            this.newTaskAmount = Math.max(1, t.amount());
            // Actor task types store the actor id as their target, so the target becomes the
            // preselected actor.
            this.newTaskActorId = t.target() != null ? t.target() : "";
            if (t.config() != null) {
                if (t.config().has("story_id")) {
                    this.newTaskStoryId = t.config().get("story_id").getAsString();
                }
                if (t.config().has("actor_state")) {
                    this.newTaskActorState = t.config().get("actor_state").getAsString();
                }
                // Subtype order: an explicit subtype key wins, then a target of village in any
                // letter case, then the presence of an x key. Otherwise the default coordinates
                // stays.
                if (t.config().has("subtype")) {
                    this.newLocationSubtype = t.config().get("subtype").getAsString();
                } else if ("village".equalsIgnoreCase(t.target())) {
                    this.newLocationSubtype = "village";
                } else if (t.config().has("x")) {
                    this.newLocationSubtype = "coordinates";
                }
                if (t.config().has("x")) {
                    // The cast truncates toward zero, so a stored 12.9 shows as 12 and -3.7 as -3.
                    this.newLocationXDraft = String.valueOf((int) t.config().get("x").getAsDouble());
                }
                if (t.config().has("y")) {
                    this.newLocationYDraft = String.valueOf((int) t.config().get("y").getAsDouble());
                }
                if (t.config().has("z")) {
                    this.newLocationZDraft = String.valueOf((int) t.config().get("z").getAsDouble());
                }
                if (t.config().has("radius")) {
                    this.newLocationRadiusDraft = String.valueOf((int) t.config().get("radius").getAsDouble());
                }
            }
        } else if (initialTab == TAB_REWARDS && initialSubIndex >= 0 && initialSubIndex < currentRewards.size()) {
            // Same paging as tasks: reward index 5 opens rewardPage 5 / 3 = 1.
            this.rewardPage = initialSubIndex / REWARDS_PER_PAGE;
            dev.albera.definition.RewardDefinition r = currentRewards.get(initialSubIndex);
            this.editingRewardIndex = initialSubIndex;
            this.selectedRewardType = r.type();
            this.newRewardTarget = r.target() != null ? r.target() : "";
            // Amounts below 1 show as 1, matching the clamp applied when the form is saved.
            this.newRewardAmount = Math.max(1, r.amount());
            this.newRewardClaim = r.claim() != null ? r.claim() : "manual";
            // Only story_id and claim_actor are read from the reward config, the two keys the
            // reward form writes.
            if (r.config() != null) {
                if (r.config().has("story_id")) {
                    this.newRewardStoryId = r.config().get("story_id").getAsString();
                }
                if (r.config().has("claim_actor")) {
                    this.newRewardClaimActor = r.config().get("claim_actor").getAsString();
                }
            }
        }
    }

    @Override
    protected void init() {
        // init runs again on every rebuildWidgets call and on every return to this screen, so all
        // widget fields are cleared first. A field left from another tab would otherwise let the
        // sync, add and save methods or the popup handlers reach a widget that is no longer on
        // screen.
        super.init();
        this.titleInput = null;
        this.subtitleInput = null;
        this.iconInput = null;
        this.descInput = null;
        this.repeatCooldownInput = null;
        this.newTaskTargetInput = null;
        this.newTaskAmountInput = null;
        this.newTaskStoryIdInput = null;
        this.newTaskDialogueTextInput = null;
        this.newRewardTargetInput = null;
        this.newRewardAmountInput = null;
        this.newRewardStoryIdInput = null;
        this.locationSubtypeDropdown = null;
        this.newLocationXInput = null;
        this.newLocationYInput = null;
        this.newLocationZInput = null;
        this.newLocationRadiusInput = null;
        this.shapeDropdown = null;
        this.sizeDropdown = null;
        this.taskTypeDropdown = null;
        this.taskActorDropdown = null;
        this.taskActorStateDropdown = null;
        this.taskDialogueQuestStateDropdown = null;
        this.rewardTypeDropdown = null;
        this.rewardClaimDropdown = null;
        this.rewardClaimActorDropdown = null;
        this.depLogicDropdown = null;
        this.visibilityDropdown = null;

        // The modal is a fixed 560 by 340 box centred on screen. extractRenderState and
        // mouseScrolled repeat this arithmetic, so a size change must be made in all three. On an
        // 854 by 480 screen mx is 147 and my is 70.
        int modalW = 560;
        int modalH = 340;
        int mx = (this.width - modalW) / 2;
        int my = (this.height - modalH) / 2;

        // Navigation Tabs Buttons at top
        int tabW = (modalW - 32) / 4;
        // Four tabs share the width minus 16-pixel margins, (560 - 32) / 4 = 132 pixels each,
        // drawn 4 pixels narrower for a gap. The active tab is green and the others gray; since
        // every switch rebuilds, the colours follow activeTab.
        this.addRenderableWidget(Button.builder(
                Component.translatable("albera.editor.tab.general").withStyle(activeTab == TAB_GENERAL ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                b -> switchTab(TAB_GENERAL)
        ).bounds(mx + 16, my + 24, tabW - 4, 18).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("albera.editor.tab.tasks").withStyle(activeTab == TAB_TASKS ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                b -> switchTab(TAB_TASKS)
        ).bounds(mx + 16 + tabW, my + 24, tabW - 4, 18).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("albera.editor.tab.rewards").withStyle(activeTab == TAB_REWARDS ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                b -> switchTab(TAB_REWARDS)
        ).bounds(mx + 16 + tabW * 2, my + 24, tabW - 4, 18).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("albera.editor.tab.rules").withStyle(activeTab == TAB_RULES ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                b -> switchTab(TAB_RULES)
        ).bounds(mx + 16 + tabW * 3, my + 24, tabW - 4, 18).build());

        // Dynamic templates chips row under tabs for new quests
        if (originalQuest == null && activeTab == TAB_GENERAL) {
            // The template row at my + 44 appears only for a new quest on the General tab. It is
            // why the General form starts at my + 64 instead of my + 50, a shift
            // extractRenderState repeats for the labels.
            int tY = my + 44;
            // Six chips of (560 - 32) / 6 = 88 pixels, each drawn 2 pixels narrower to leave a
            // gap.
            int bW = (modalW - 32) / 6;
            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal("💬 Diálogo"), b -> applyTemplate("talk"))
                    .bounds(mx + 16, tY, bW - 2, 15).build());
            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal("📦 Entrega"), b -> applyTemplate("deliver"))
                    .bounds(mx + 16 + bW, tY, bW - 2, 15).build());
            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal("⚔ Combate"), b -> applyTemplate("kill"))
                    .bounds(mx + 16 + bW * 2, tY, bW - 2, 15).build());
            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal("🎒 Ítems"), b -> applyTemplate("item"))
                    .bounds(mx + 16 + bW * 3, tY, bW - 2, 15).build());
            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal("🏛 Estructura"), b -> applyTemplate("structure"))
                    .bounds(mx + 16 + bW * 4, tY, bW - 2, 15).build());
            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal("📜 Manual"), b -> applyTemplate("check"))
                    .bounds(mx + 16 + bW * 5, tY, bW - 2, 15).build());
        }

        // Render specific tab elements
        switch (activeTab) {
            case TAB_GENERAL -> initGeneralTab(mx, my, modalW);
            case TAB_TASKS -> initTasksTab(mx, my, modalW);
            case TAB_REWARDS -> initRewardsTab(mx, my, modalW);
            case TAB_RULES -> initRulesTab(mx, my, modalW);
        }

        // Footer Save / Delete / Cancel Buttons
        int botY = my + modalH - 24;
        // The footer row sits 24 pixels above the bottom edge, at my + 316, on every tab.
        this.addRenderableWidget(Button.builder(
                Component.translatable("albera.editor.btn_save").withStyle(ChatFormatting.GREEN),
                b -> saveAndClose()
        ).bounds(mx + 16, botY, 120, 18).build());

        // Delete appears only for a loaded quest. Confirming runs deleteQuestAndClose. Declining
        // sets this screen again, which runs init and rebuilds the widgets from the working
        // fields.
        if (originalQuest != null) {
            this.addRenderableWidget(Button.builder(
                    Component.translatable("albera.editor.btn_delete").withStyle(ChatFormatting.RED),
                    b -> {
                        if (this.minecraft != null) {
                            this.minecraft.gui.setScreen(new dev.albera.client.gui.QuestConfirmationDialog(
                                    this,
                                    net.minecraft.network.chat.Component.translatable("albera.editor.delete_confirm", originalQuest.title()),
                                    this::deleteQuestAndClose,
                                    () -> this.minecraft.gui.setScreen(this)
                            ));
                        }
                    }
            ).bounds(mx + 142, botY, 90, 18).build());
        }

        this.addRenderableWidget(Button.builder(
                Component.translatable("albera.editor.btn_cancel"),
                b -> this.onClose()
        ).bounds(mx + modalW - 96, botY, 80, 18).build());
    }

    /**
     * The boxes are synced before the rebuild because init recreates every box from the working
     * fields. Without the sync, text typed on the General tab would be lost.
     */
    private void switchTab(int newTab) {
        syncInputsToWorkingState();
        this.activeTab = newTab;
        this.rebuildWidgets();
    }

    /**
     * Reads only the General tab boxes. Task and reward boxes are read when their add or save
     * button is pressed. A null box means its tab is not built, and the field keeps its value.
     */
    private void syncInputsToWorkingState() {
        if (titleInput != null) this.questTitle = titleInput.getValue().trim();
        if (subtitleInput != null) this.questSubtitle = subtitleInput.getValue().trim();
        if (iconInput != null) this.questIcon = iconInput.getValue().trim();
        if (descInput != null) this.questDesc = descInput.getValue().trim();
        if (repeatCooldownInput != null) {
            try {
                // Negative numbers become 0. Text that does not parse as an int, such as an empty
                // box or 1.5, leaves the previous cooldown in place.
                this.repeatCooldownSeconds = Math.max(0, Integer.parseInt(repeatCooldownInput.getValue().trim()));
            } catch (Exception ignored) {}
        }
    }

    // ============================================================
    // TAB 1: GENERAL INFORMATION SETUP
    // ============================================================
    private void initGeneralTab(int mx, int my, int modalW) {
        // extractRenderState draws the labels from mx + 16, and the inputs start at mx + 140, so
        // inputW = 560 - 140 - 32 = 388.
        int labelOffset = 140;
        int inputW = modalW - labelOffset - 32;

        // Same formula as in extractRenderState, so each label stays on the row of its box.
        int formStartY = originalQuest == null ? my + 64 : my + 50;

        titleInput = new EditBox(this.font, mx + labelOffset, formStartY, inputW, 16,
                Component.translatable("albera.editor.field.title"));
        titleInput.setMaxLength(128);
        titleInput.setValue(questTitle);
        addRenderableWidget(titleInput);

        subtitleInput = new EditBox(this.font, mx + labelOffset, formStartY + 22, inputW, 16,
                Component.translatable("albera.editor.field.subtitle"));
        subtitleInput.setMaxLength(256);
        subtitleInput.setValue(questSubtitle);
        addRenderableWidget(subtitleInput);

        // The icon box is 36 pixels shorter, leaving room for the picker button at mx + modalW -
        // 48.
        iconInput = new EditBox(this.font, mx + labelOffset, formStartY + 44, inputW - 36, 16,
                Component.translatable("albera.editor.field.icon"));
        iconInput.setMaxLength(128);
        iconInput.setValue(questIcon);
        addRenderableWidget(iconInput);

        // Invoke Icon Picker Modal
        addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
            if (this.minecraft != null) {
                // The picker's return runs init again, which rebuilds the boxes from the working
                // fields, so the text typed so far is synced first.
                syncInputsToWorkingState();
                // The picker's callback writes the chosen item id to the working field and, when a
                // box exists, to the box as well.
                this.minecraft.gui.setScreen(new dev.albera.client.gui.ItemPickerModal(this, item -> {
                    this.questIcon = item;
                    if (iconInput != null) iconInput.setValue(item);
                }));
            }
        }).bounds(mx + modalW - 48, formStartY + 44, 32, 16).build());

        // --- Forma y Tamaño Dropdowns ---
        int halfW = (inputW - 8) / 2;

        // Shape and size share one row, each (388 - 8) / 2 = 190 pixels wide. The dropdowns write
        // their working field when an option is chosen, so they need no sync.
        shapeDropdown = new DropdownWidget<>(mx + labelOffset, formStartY + 66, halfW, 18,
                Component.literal("Forma de Misión"), this.font, selectedShape, s -> this.selectedShape = s);
        shapeDropdown.addOption("circle", Component.literal("Círculo (Estándar)"));
        shapeDropdown.addOption("gear", Component.literal("Engranaje (Principal)"));
        shapeDropdown.addOption("square", Component.literal("Cuadrado"));
        shapeDropdown.addOption("diamond", Component.literal("Rombo (Desafío)"));
        addRenderableWidget(shapeDropdown);

        sizeDropdown = new DropdownWidget<>(mx + labelOffset + halfW + 8, formStartY + 66, halfW, 18,
                Component.literal("Tamaño"), this.font, selectedSize, sz -> this.selectedSize = sz);
        sizeDropdown.addOption(0.75, Component.literal("0.75x (Secundaria)"));
        sizeDropdown.addOption(1.0, Component.literal("1.0x (Normal)"));
        sizeDropdown.addOption(1.25, Component.literal("1.25x (Destacada)"));
        sizeDropdown.addOption(1.5, Component.literal("1.5x (Principal / Jefe)"));
        addRenderableWidget(sizeDropdown);

        // A taller box for the quest's description text, up to 2048 characters.
        descInput = new EditBox(this.font, mx + labelOffset, formStartY + 90, inputW, 36,
                Component.translatable("albera.editor.field.desc"));
        descInput.setMaxLength(2048);
        descInput.setValue(questDesc);
        addRenderableWidget(descInput);

        // Optional flag & Repeatable flag toggles, side by side
        addRenderableWidget(Button.builder(
                Component.translatable(optional ? "albera.editor.optional.yes" : "albera.editor.optional.no"),
                b -> {
                    // Flips the field and relabels this button in place without a rebuild.
                    optional = !optional;
                    b.setMessage(Component.translatable(optional ? "albera.editor.optional.yes" : "albera.editor.optional.no"));
                }
        ).bounds(mx + labelOffset, formStartY + 132, halfW, 18).build());

        addRenderableWidget(Button.builder(
                Component.translatable(repeatable ? "albera.editor.repeatable.yes" : "albera.editor.repeatable.no"),
                b -> {
                    // The cooldown box is built from the value of repeatable at init time. This
                    // toggle does not rebuild, so the box appears or goes away at the next init.
                    repeatable = !repeatable;
                    b.setMessage(Component.translatable(repeatable ? "albera.editor.repeatable.yes" : "albera.editor.repeatable.no"));
                }
        ).bounds(mx + labelOffset + halfW + 8, formStartY + 132, halfW, 18).build());

        // Built only while repeatable is on. When it is absent, syncInputsToWorkingState leaves
        // repeatCooldownSeconds as it was.
        if (repeatable) {
            repeatCooldownInput = new EditBox(this.font, mx + labelOffset, formStartY + 154, 80, 16,
                    Component.translatable("albera.editor.cooldown"));
            repeatCooldownInput.setMaxLength(8);
            repeatCooldownInput.setValue(Integer.toString(repeatCooldownSeconds));
            addRenderableWidget(repeatCooldownInput);
        }
    }

    /**
     * Replaces the draft's title, icon, tasks and rewards with one of six presets. Subtitle,
     * description, shape, size, flags and rules are kept. An unknown template name changes nothing
     * but still syncs and rebuilds.
     */
    private void applyTemplate(String template) {
        syncInputsToWorkingState();
        // Template task and reward ids start from this clock-based prefix, read separately from
        // newQuestId. Chapter intro at a clock ending in 58021 gives intro/q_8021/talk and
        // intro/q_8021/xp.
        String baseId = chapter.id() + "/q_" + (System.currentTimeMillis() % 10000);
        // With no actors, actor templates point at "albera:actor" with the name "Personaje".
        String firstActorId = campaign.actors().isEmpty() ? "albera:actor" : campaign.actors().getFirst().id();
        String firstActorName = campaign.actors().isEmpty() ? "Personaje" : campaign.actors().getFirst().displayName();

        switch (template) {
            // Talk: one talk_to_actor task aimed at the first actor and a 15-point xp reward
            // claimed manually.
            case "talk" -> {
                this.questTitle = "Hablar con " + firstActorName;
                this.questIcon = "minecraft:emerald";
                this.currentTasks.clear();
                this.currentTasks.add(new dev.albera.definition.TaskDefinition(
                        baseId + "/talk", "albera:talk_to_actor", firstActorId, 1));
                this.currentRewards.clear();
                this.currentRewards.add(new dev.albera.definition.RewardDefinition(
                        baseId + "/xp", "albera:xp", "", 15, "manual"));
            }
            // Deliver: one deliver_item task to the first actor. Its config names the campaign's
            // default story id, so campaign main gives main/story_item.
            case "deliver" -> {
                this.questTitle = "Entrega para " + firstActorName;
                this.questIcon = "minecraft:chest";
                this.currentTasks.clear();
                com.google.gson.JsonObject conf = new com.google.gson.JsonObject();
                conf.addProperty("story_id", campaign.id() + "/story_item");
                this.currentTasks.add(new dev.albera.definition.TaskDefinition(
                        baseId + "/deliver", "albera:deliver_item", firstActorId, 1, conf));
                this.currentRewards.clear();
                this.currentRewards.add(new dev.albera.definition.RewardDefinition(
                        baseId + "/xp", "albera:xp", "", 25, "manual"));
            }
            // Kill: five zombies for four iron ingots, both with a manual claim.
            case "kill" -> {
                this.questTitle = "Cacería de Criaturas";
                this.questIcon = "minecraft:iron_sword";
                this.currentTasks.clear();
                this.currentTasks.add(new dev.albera.definition.TaskDefinition(
                        baseId + "/kill", "albera:kill", "minecraft:zombie", 5));
                this.currentRewards.clear();
                this.currentRewards.add(new dev.albera.definition.RewardDefinition(
                        baseId + "/item", "albera:item", "minecraft:iron_ingot", 4, "manual"));
            }
            case "item" -> {
                this.questTitle = "Recolección de Recursos";
                this.questIcon = "minecraft:diamond";
                this.currentTasks.clear();
                this.currentTasks.add(new dev.albera.definition.TaskDefinition(
                        baseId + "/items", "albera:item", "minecraft:diamond", 3));
                this.currentRewards.clear();
                this.currentRewards.add(new dev.albera.definition.RewardDefinition(
                        baseId + "/xp", "albera:xp", "", 50, "manual"));
            }
            case "structure" -> {
                this.questTitle = "Explorar Estructura";
                this.questIcon = "minecraft:compass";
                this.currentTasks.clear();
                this.currentTasks.add(new dev.albera.definition.TaskDefinition(
                        baseId + "/struct", "albera:structure", "minecraft:village_plains", 1));
                this.currentRewards.clear();
                this.currentRewards.add(new dev.albera.definition.RewardDefinition(
                        baseId + "/xp", "albera:xp", "", 30, "manual"));
            }
            // Check: a single manual checkbox task, the same type as the seed task a new quest
            // starts with.
            case "check" -> {
                this.questTitle = "Introducción e Instrucciones";
                this.questIcon = "minecraft:writable_book";
                this.currentTasks.clear();
                this.currentTasks.add(new dev.albera.definition.TaskDefinition(
                        baseId + "/check", "albera:check", "", 1));
                this.currentRewards.clear();
                this.currentRewards.add(new dev.albera.definition.RewardDefinition(
                        baseId + "/xp", "albera:xp", "", 10, "manual"));
            }
        }
        // Shows the template's fields. The chips exist only on the General tab, whose boxes were
        // synced above; switchTab would sync them again and put their old title and icon back.
        this.rebuildWidgets();
    }

    // ============================================================
    // TAB 2: QUEST TASKS GENERATOR
    // ============================================================
    private void initTasksTab(int mx, int my, int modalW) {
        // Page count rounds up with a minimum of one: 0 tasks give 1 page and 7 give ceil(7 / 3) =
        // 3. A page left past the end by a removal is pulled back to the last page.
        int totalPages = Math.max(1, (int) Math.ceil(currentTasks.size() / (double) TASKS_PER_PAGE));
        if (taskPage >= totalPages) taskPage = totalPages - 1;

        // Navigation buttons for page flips
        this.addRenderableWidget(Button.builder(Component.literal("◀"), b -> {
            // The page count captured here comes from this init. Each flip rebuilds, so it is
            // recomputed before it could go stale.
            if (taskPage > 0) { taskPage--; this.rebuildWidgets(); }
        }).bounds(mx + modalW - 68, my + 44, 22, 16).build());

        this.addRenderableWidget(Button.builder(Component.literal("▶"), b -> {
            if (taskPage < totalPages - 1) { taskPage++; this.rebuildWidgets(); }
        }).bounds(mx + modalW - 42, my + 44, 22, 16).build());

        // Example: with 7 tasks on taskPage 2, startIndex is 6 and endIndex is min(7, 9) = 7, so a
        // single row is shown.
        int startIndex = taskPage * TASKS_PER_PAGE;
        int endIndex = Math.min(currentTasks.size(), startIndex + TASKS_PER_PAGE);

        int listY = my + 62;
        for (int i = startIndex; i < endIndex; i++) {
            // Copied to a final local so each row's button lambdas act on their own index. Rows
            // sit 24 pixels apart from my + 62, matching the row boxes drawn in
            // extractRenderState.
            final int index = i;
            int itemY = listY + (i - startIndex) * 24;

            // Edit button
            this.addRenderableWidget(Button.builder(Component.literal("✏").withStyle(editingTaskIndex == index ? ChatFormatting.GREEN : ChatFormatting.AQUA), b -> startEditingTask(index))
                    .bounds(mx + modalW - 90, itemY + 2, 22, 18).build());

            // Reorder up/down buttons
            this.addRenderableWidget(Button.builder(Component.literal("▲").withStyle(ChatFormatting.GRAY), b -> moveTaskUp(index))
                    .bounds(mx + modalW - 66, itemY + 2, 16, 18).build());
            // Move buttons appear on every row. moveTaskUp and moveTaskDown ignore a move past
            // either end.
            this.addRenderableWidget(Button.builder(Component.literal("▼").withStyle(ChatFormatting.GRAY), b -> moveTaskDown(index))
                    .bounds(mx + modalW - 48, itemY + 2, 16, 18).build());

            // Delete button
            if (currentTasks.size() > 1) {
                // Hidden while only one task remains. deleteTask checks the same rule, so this
                // form never takes a quest below one task.
                this.addRenderableWidget(Button.builder(Component.literal("✕").withStyle(ChatFormatting.RED), b -> deleteTask(index))
                        .bounds(mx + modalW - 30, itemY + 2, 18, 18).build());
            }
        }

        // Form for adding/editing a task
        int formY = my + 138;
        // The short name without the albera: prefix drives every layout choice below.
        String shortTypeName = selectedTaskType.replace("albera:", "");

        // Choosing a type keeps a target that contains a colon and fills a default only when the
        // target is blank or has none. Switching from item with minecraft:diamond to kill keeps
        // minecraft:diamond. Actor types keep a valid actor id or take the first actor. Every
        // choice rebuilds the form.
        taskTypeDropdown = new DropdownWidget<>(mx + 16, formY + 12, 150, 18, Component.literal("Tipo de Tarea"), this.font, selectedTaskType, t -> {
            this.selectedTaskType = t;
            String nextShort = t.replace("albera:", "");
            // Pre-assign sensible default targets to guarantee valid registry targets are pre-selected
            if (nextShort.equals("item") && (newTaskTarget.isBlank() || !newTaskTarget.contains(":"))) {
                newTaskTarget = "minecraft:diamond";
            } else if (nextShort.equals("kill") && (newTaskTarget.isBlank() || !newTaskTarget.contains(":"))) {
                newTaskTarget = "minecraft:zombie";
            } else if (nextShort.equals("biome") && (newTaskTarget.isBlank() || !newTaskTarget.contains(":"))) {
                newTaskTarget = "minecraft:plains";
            } else if (nextShort.equals("dimension") && (newTaskTarget.isBlank() || !newTaskTarget.contains(":"))) {
                newTaskTarget = "minecraft:the_nether";
            } else if (nextShort.equals("structure") && (newTaskTarget.isBlank() || !newTaskTarget.contains(":"))) {
                newTaskTarget = "minecraft:village_plains";
            } else if (nextShort.equals("advancement") && (newTaskTarget.isBlank() || !newTaskTarget.contains(":"))) {
                newTaskTarget = "minecraft:story/mine_stone";
            } else if (nextShort.equals("location")) {
                // Location needs a subtype. A blank one becomes village, whose target is the
                // literal word village.
                if (newLocationSubtype == null || newLocationSubtype.isBlank()) newLocationSubtype = "village";
                if (newLocationSubtype.equals("village")) newTaskTarget = "village";
            } else if (List.of("talk_to_actor", "deliver_item", "actor_state", "actor_dead").contains(nextShort)
                    && !campaign.actors().isEmpty()) {
                // An id that no campaign actor has, such as a target carried over from another
                // type, is replaced by the first actor.
                if (newTaskActorId.isBlank() || campaign.findActor(newTaskActorId) == null) {
                    newTaskActorId = campaign.actors().getFirst().id();
                }
                newTaskTarget = newTaskActorId;
            }
            this.rebuildWidgets();
        });
        taskTypeDropdown.addOption("albera:item", Component.literal("📦 Recolección de Ítems"));
        taskTypeDropdown.addOption("albera:kill", Component.literal("⚔ Cacería de Criaturas"));
        taskTypeDropdown.addOption("albera:talk_to_actor", Component.literal("💬 Hablar con Actor"));
        taskTypeDropdown.addOption("albera:deliver_item", Component.literal("📬 Entregar Objeto Narrativo"));
        taskTypeDropdown.addOption("albera:actor_state", Component.literal("❤️ Estado de Actor en Mundo"));
        taskTypeDropdown.addOption("albera:actor_dead", Component.literal("💀 Muerte de Actor"));
        taskTypeDropdown.addOption("albera:location", Component.literal("📍 Ir a Lugar / Exploración"));
        taskTypeDropdown.addOption("albera:structure", Component.literal("🏛 Explorar Estructura"));
        taskTypeDropdown.addOption("albera:biome", Component.literal("🌲 Explorar Bioma"));
        taskTypeDropdown.addOption("albera:dimension", Component.literal("🌌 Viajar a Dimensión"));
        taskTypeDropdown.addOption("albera:xp", Component.literal("✨ Experiencia (XP)"));
        taskTypeDropdown.addOption("albera:advancement", Component.literal("🏆 Avance Vanilla"));
        taskTypeDropdown.addOption("albera:check", Component.literal("✔ Casilla Manual (Check)"));
        addRenderableWidget(taskTypeDropdown);

        // These four task types name a campaign actor. They take the selected actor id as their
        // target instead of a typed one.
        boolean isActorTask = List.of("talk_to_actor", "deliver_item", "actor_state", "actor_dead").contains(shortTypeName);

        if (isActorTask) {
            // Actor Selector Dropdown
            taskActorDropdown = new DropdownWidget<>(mx + 172, formY + 12, 160, 18,
                    Component.literal("Seleccionar Actor"), this.font, newTaskActorId,
                    actId -> {
                        // Keeping the target equal to the actor id means a later switch to another
                        // actor type still names this actor.
                        this.newTaskActorId = actId;
                        this.newTaskTarget = actId;
                    });
            // With no actors the dropdown gets a single empty-id entry, so it has an option to
            // show.
            if (campaign.actors().isEmpty()) {
                taskActorDropdown.addOption("", Component.literal("(Sin actores en campaña)"));
            } else {
                for (dev.albera.definition.ActorDefinition act : campaign.actors()) {
                    taskActorDropdown.addOption(act.id(), Component.literal(act.displayName().isBlank() ? act.id() : act.displayName()));
                }
            }
            addRenderableWidget(taskActorDropdown);

            // Add 'Configure Actor' (➔) button
            addRenderableWidget(Button.builder(Component.literal("➔"), b -> {
                // Opens the actor editor on the selected actor. The loop keeps the last index
                // whose id matches, and 0 when none matches.
                if (this.minecraft != null && !this.newTaskActorId.isBlank()) {
                    int actIdx = 0;
                    for (int i = 0; i < campaign.actors().size(); i++) {
                        if (campaign.actors().get(i).id().equals(this.newTaskActorId)) actIdx = i;
                    }
                    // The actor editor's result goes through takeActorEditorResult, so dialogue
                    // lines drafted here are kept on top of it.
                    this.minecraft.gui.setScreen(new dev.albera.client.gui.ActorEditorModal(this, campaign, actIdx, updated -> {
                        takeActorEditorResult(updated);
                    }));
                }
            }).bounds(mx + 334, formY + 12, 20, 18).build());
        } else if (shortTypeName.equals("location")) {
            // Each subtype resets the target to fit it. Village sets the word village and
            // coordinates clears the target. Structure, biome and dimension put in an example id
            // only when the current target is blank, has no colon or is village. The rebuild swaps
            // the second-row inputs.
            locationSubtypeDropdown = new DropdownWidget<>(mx + 172, formY + 12, 216, 18,
                    Component.literal("Tipo de Ubicación"), this.font, newLocationSubtype, st -> {
                        this.newLocationSubtype = st;
                        if (st.equals("village")) {
                            this.newTaskTarget = "village";
                        } else if (st.equals("structure")) {
                            if (newTaskTarget.isBlank() || !newTaskTarget.contains(":") || newTaskTarget.equals("village")) {
                                newTaskTarget = "minecraft:village_plains";
                            }
                        } else if (st.equals("biome")) {
                            if (newTaskTarget.isBlank() || !newTaskTarget.contains(":") || newTaskTarget.equals("village")) {
                                newTaskTarget = "minecraft:plains";
                            }
                        } else if (st.equals("dimension")) {
                            if (newTaskTarget.isBlank() || !newTaskTarget.contains(":") || newTaskTarget.equals("village")) {
                                newTaskTarget = "minecraft:the_nether";
                            }
                        } else if (st.equals("coordinates")) {
                            newTaskTarget = ""; // Clear target for coordinates
                        }
                        this.rebuildWidgets();
                    });
            locationSubtypeDropdown.addOption("village", Component.literal("🏘 Aldea (Cualquier aldea)"));
            locationSubtypeDropdown.addOption("structure", Component.literal("🏛 Estructura (ID)"));
            locationSubtypeDropdown.addOption("biome", Component.literal("🌲 Bioma (ID)"));
            locationSubtypeDropdown.addOption("dimension", Component.literal("🌌 Dimensión (ID)"));
            locationSubtypeDropdown.addOption("coordinates", Component.literal("📍 Coordenadas (X, Y, Z)"));
            addRenderableWidget(locationSubtypeDropdown);
        } else if (!shortTypeName.equals("check")) {
            // xp has no picker, so its box takes the extra width. The other types stop short,
            // leaving room for the picker button at mx + 330.
            int targetW = shortTypeName.equals("xp") ? 180 : 156;
            newTaskTargetInput = new EditBox(this.font, mx + 172, formY + 12, targetW, 18,
                    Component.translatable("albera.editor.field.target"));
            newTaskTargetInput.setMaxLength(256);
            // The box shows newTaskTarget, which pickers and selections update. Typed text is read
            // from the box only when the task is added or saved.
            newTaskTargetInput.setValue(newTaskTarget);
            
            switch (shortTypeName) {
                case "item" -> newTaskTargetInput.setHint(Component.translatable("albera.editor.hint.target_item"));
                case "kill" -> newTaskTargetInput.setHint(Component.translatable("albera.editor.hint.target_mob"));
                case "biome" -> newTaskTargetInput.setHint(Component.translatable("albera.editor.hint.target_biome"));
                case "dimension" -> newTaskTargetInput.setHint(Component.translatable("albera.editor.hint.target_dim"));
                case "structure" -> newTaskTargetInput.setHint(Component.translatable("albera.editor.hint.target_struct"));
                case "advancement" -> newTaskTargetInput.setHint(Component.translatable("albera.editor.hint.target_adv"));
                case "xp" -> newTaskTargetInput.setHint(Component.literal("Puntos / Niveles"));
            }
            addRenderableWidget(newTaskTargetInput);

            // Registry auto-discovery picker buttons
            if (shortTypeName.equals("item")) {
                // Each picker writes the chosen id to newTaskTarget and, when it exists, to the
                // target box. The item picker is its own screen; the others come from
                // RegistryPickerModal factory methods.
                addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
                    if (this.minecraft != null) {
                        this.minecraft.gui.setScreen(new dev.albera.client.gui.ItemPickerModal(this, item -> {
                            this.newTaskTarget = item;
                            if (newTaskTargetInput != null) newTaskTargetInput.setValue(item);
                        }));
                    }
                }).bounds(mx + 330, formY + 12, 24, 18).build());
            } else if (shortTypeName.equals("kill")) {
                addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
                    if (this.minecraft != null) {
                        this.minecraft.gui.setScreen(dev.albera.client.gui.RegistryPickerModal.createEntityPicker(this, entity -> {
                            this.newTaskTarget = entity;
                            if (newTaskTargetInput != null) newTaskTargetInput.setValue(entity);
                        }));
                    }
                }).bounds(mx + 330, formY + 12, 24, 18).build());
            } else if (shortTypeName.equals("biome")) {
                addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
                    if (this.minecraft != null) {
                        this.minecraft.gui.setScreen(dev.albera.client.gui.RegistryPickerModal.createBiomePicker(this, biome -> {
                            this.newTaskTarget = biome;
                            if (newTaskTargetInput != null) newTaskTargetInput.setValue(biome);
                        }));
                    }
                }).bounds(mx + 330, formY + 12, 24, 18).build());
            } else if (shortTypeName.equals("dimension")) {
                addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
                    if (this.minecraft != null) {
                        this.minecraft.gui.setScreen(dev.albera.client.gui.RegistryPickerModal.createDimensionPicker(this, dim -> {
                            this.newTaskTarget = dim;
                            if (newTaskTargetInput != null) newTaskTargetInput.setValue(dim);
                        }));
                    }
                }).bounds(mx + 330, formY + 12, 24, 18).build());
            } else if (shortTypeName.equals("advancement")) {
                addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
                    if (this.minecraft != null) {
                        this.minecraft.gui.setScreen(dev.albera.client.gui.RegistryPickerModal.createAdvancementPicker(this, adv -> {
                            this.newTaskTarget = adv;
                            if (newTaskTargetInput != null) newTaskTargetInput.setValue(adv);
                        }));
                    }
                }).bounds(mx + 330, formY + 12, 24, 18).build());
            } else if (shortTypeName.equals("structure")) {
                addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
                    if (this.minecraft != null) {
                        this.minecraft.gui.setScreen(dev.albera.client.gui.RegistryPickerModal.createStructurePicker(this, struct -> {
                            this.newTaskTarget = struct;
                            if (newTaskTargetInput != null) newTaskTargetInput.setValue(struct);
                        }));
                    }
                }).bounds(mx + 330, formY + 12, 24, 18).build());
            }
        }

        // Amount field (only for item, kill and xp tasks)
        boolean hasAmount = List.of("item", "kill", "xp").contains(shortTypeName);
        if (hasAmount) {
            // The amount box sits on the first row at mx + 358. Add and save read it only for
            // item, kill and xp and use 1 for every other type.
            newTaskAmountInput = new EditBox(this.font, mx + 358, formY + 12, 32, 18,
                    Component.translatable("albera.editor.field.amount"));
            newTaskAmountInput.setHint(Component.translatable("albera.editor.hint.amount"));
            newTaskAmountInput.setValue(String.valueOf(Math.max(1, newTaskAmount)));
            addRenderableWidget(newTaskAmountInput);
        }

        // Add or Save Edit buttons
        if (editingTaskIndex >= 0 && editingTaskIndex < currentTasks.size()) {
            // In edit mode the row offers save and cancel; otherwise there is a single add button.
            // The bounds check stops a stale index from showing edit mode.
            addRenderableWidget(Button.builder(Component.translatable("albera.editor.task.btn_save_changes").withStyle(ChatFormatting.GREEN), b -> saveCurrentTaskEdit())
                    .bounds(mx + 394, formY + 12, 106, 18).build());
            addRenderableWidget(Button.builder(Component.translatable("albera.editor.task.btn_cancel").withStyle(ChatFormatting.GRAY), b -> cancelTaskEditing())
                    .bounds(mx + 504, formY + 12, 40, 18).build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("albera.editor.task.btn_add").withStyle(ChatFormatting.YELLOW), b -> addNewTask())
                    .bounds(mx + 394, formY + 12, 150, 18).build());
        }

        // ============================================================
        // NARRATIVE TASK CUSTOM INPUTS SUB-ROW (Y + 34)
        // ============================================================
        int subRowY = formY + 34;
        // The second row at formY + 34 holds inputs that only some types need: coordinates or an
        // id for location, the story id for deliver_item, the state for actor_state, and dialogue
        // drafting for talk_to_actor.
        if (shortTypeName.equals("location")) {
            switch (newLocationSubtype) {
                case "coordinates" -> {
                    // The coordinate boxes are filled from the drafts, so values set by the
                    // position button or loaded from a task appear here.
                    newLocationXInput = new EditBox(this.font, mx + 16, subRowY, 60, 16, Component.literal("X"));
                    newLocationXInput.setHint(Component.literal("X"));
                    newLocationXInput.setValue(newLocationXDraft);
                    addRenderableWidget(newLocationXInput);

                    newLocationYInput = new EditBox(this.font, mx + 80, subRowY, 50, 16, Component.literal("Y"));
                    newLocationYInput.setHint(Component.literal("Y"));
                    newLocationYInput.setValue(newLocationYDraft);
                    addRenderableWidget(newLocationYInput);

                    newLocationZInput = new EditBox(this.font, mx + 134, subRowY, 60, 16, Component.literal("Z"));
                    newLocationZInput.setHint(Component.literal("Z"));
                    newLocationZInput.setValue(newLocationZDraft);
                    addRenderableWidget(newLocationZInput);

                    newLocationRadiusInput = new EditBox(this.font, mx + 198, subRowY, 50, 16, Component.literal("Rango"));
                    newLocationRadiusInput.setHint(Component.literal("Rango"));
                    newLocationRadiusInput.setValue(newLocationRadiusDraft);
                    addRenderableWidget(newLocationRadiusInput);

                    // Helper button to fill current coordinates
                    addRenderableWidget(Button.builder(Component.literal("📍 Mi Posición").withStyle(ChatFormatting.AQUA), b -> {
                        // Fills the drafts and boxes with the player's block position and leaves
                        // the radius as it is. Does nothing when there is no player.
                        if (this.minecraft != null && this.minecraft.player != null) {
                            this.newLocationXDraft = String.valueOf(this.minecraft.player.blockPosition().getX());
                            this.newLocationYDraft = String.valueOf(this.minecraft.player.blockPosition().getY());
                            this.newLocationZDraft = String.valueOf(this.minecraft.player.blockPosition().getZ());
                            if (newLocationXInput != null) newLocationXInput.setValue(newLocationXDraft);
                            if (newLocationYInput != null) newLocationYInput.setValue(newLocationYDraft);
                            if (newLocationZInput != null) newLocationZInput.setValue(newLocationZDraft);
                        }
                    }).bounds(mx + 254, subRowY, 95, 16).build());
                }
                case "structure" -> {
                    // Structure, biome and dimension subtypes put their full-width target box here
                    // rather than on the first row. A blank or village target shows an example id
                    // instead.
                    newTaskTargetInput = new EditBox(this.font, mx + 16, subRowY, modalW - 64, 16,
                            Component.translatable("albera.editor.field.target"));
                    newTaskTargetInput.setMaxLength(256);
                    newTaskTargetInput.setValue(newTaskTarget.isBlank() || newTaskTarget.equals("village") ? "minecraft:village_plains" : newTaskTarget);
                    newTaskTargetInput.setHint(Component.literal("minecraft:village_plains, etc."));
                    addRenderableWidget(newTaskTargetInput);

                    addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
                        if (this.minecraft != null) {
                            this.minecraft.gui.setScreen(dev.albera.client.gui.RegistryPickerModal.createStructurePicker(this, struct -> {
                                this.newTaskTarget = struct;
                                if (newTaskTargetInput != null) newTaskTargetInput.setValue(struct);
                            }));
                        }
                    }).bounds(mx + modalW - 44, subRowY, 28, 16).build());
                }
                case "biome" -> {
                    newTaskTargetInput = new EditBox(this.font, mx + 16, subRowY, modalW - 64, 16,
                            Component.translatable("albera.editor.field.target"));
                    newTaskTargetInput.setMaxLength(256);
                    newTaskTargetInput.setValue(newTaskTarget.isBlank() || newTaskTarget.equals("village") ? "minecraft:plains" : newTaskTarget);
                    newTaskTargetInput.setHint(Component.literal("minecraft:plains, etc."));
                    addRenderableWidget(newTaskTargetInput);

                    addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
                        if (this.minecraft != null) {
                            this.minecraft.gui.setScreen(dev.albera.client.gui.RegistryPickerModal.createBiomePicker(this, biome -> {
                                this.newTaskTarget = biome;
                                if (newTaskTargetInput != null) newTaskTargetInput.setValue(biome);
                            }));
                        }
                    }).bounds(mx + modalW - 44, subRowY, 28, 16).build());
                }
                case "dimension" -> {
                    newTaskTargetInput = new EditBox(this.font, mx + 16, subRowY, modalW - 64, 16,
                            Component.translatable("albera.editor.field.target"));
                    newTaskTargetInput.setMaxLength(256);
                    newTaskTargetInput.setValue(newTaskTarget.isBlank() || newTaskTarget.equals("village") ? "minecraft:the_nether" : newTaskTarget);
                    newTaskTargetInput.setHint(Component.literal("minecraft:the_nether, etc."));
                    addRenderableWidget(newTaskTargetInput);

                    addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
                        if (this.minecraft != null) {
                            this.minecraft.gui.setScreen(dev.albera.client.gui.RegistryPickerModal.createDimensionPicker(this, dim -> {
                                this.newTaskTarget = dim;
                                if (newTaskTargetInput != null) newTaskTargetInput.setValue(dim);
                            }));
                        }
                    }).bounds(mx + modalW - 44, subRowY, 28, 16).build());
                }
                // Village has no inputs. The target is set so add and save record village.
                case "village" -> {
                    this.newTaskTarget = "village";
                }
            }
        } else if (shortTypeName.equals("deliver_item")) {
            // A blank story id is filled with the campaign default before the box shows it, so
            // campaign main gives main/story_item.
            if (newTaskStoryId.isBlank()) {
                newTaskStoryId = campaign.id() + "/story_item";
            }
            newTaskStoryIdInput = new EditBox(this.font, mx + 16, subRowY, modalW - 32, 16,
                    Component.translatable("albera.editor.story_id"));
            newTaskStoryIdInput.setMaxLength(128);
            newTaskStoryIdInput.setHint(Component.translatable("albera.editor.hint.story_id"));
            newTaskStoryIdInput.setValue(newTaskStoryId);
            addRenderableWidget(newTaskStoryIdInput);
        } else if (shortTypeName.equals("actor_state")) {
            // Offers alive, downed, dead and rebound, and writes newTaskActorState directly.
            taskActorStateDropdown = new DropdownWidget<>(mx + 16, subRowY, 220, 16,
                    Component.literal("Estado Requerido"), this.font, newTaskActorState, st -> newTaskActorState = st);
            taskActorStateDropdown.addOption("alive", Component.literal("Vivo / Activo (Alive)"));
            taskActorStateDropdown.addOption("downed", Component.literal("Incapacitado / Caído (Downed)"));
            taskActorStateDropdown.addOption("dead", Component.literal("Fallecido (Dead)"));
            taskActorStateDropdown.addOption("rebound", Component.literal("Re-vinculado (Rebound)"));
            addRenderableWidget(taskActorStateDropdown);
        } else if (shortTypeName.equals("talk_to_actor")) {
            // Dialogue drafting for the selected actor
            newTaskDialogueTextInput = new EditBox(this.font, mx + 16, subRowY, modalW - 200, 16,
                    Component.translatable("albera.editor.field.dialogue"));
            newTaskDialogueTextInput.setMaxLength(512);
            newTaskDialogueTextInput.setHint(Component.translatable("albera.editor.field.dialogue"));
            newTaskDialogueTextInput.setValue(newTaskDialogueText);
            addRenderableWidget(newTaskDialogueTextInput);

            // Quest state for the drafted line; the add button passes it along with the text.
            taskDialogueQuestStateDropdown = new DropdownWidget<>(mx + modalW - 180, subRowY, 96, 16,
                    Component.literal("Estado"), this.font, newTaskDialogueQuestState, qst -> newTaskDialogueQuestState = qst);
            taskDialogueQuestStateDropdown.addOption("available", Component.literal("Disponible"));
            taskDialogueQuestStateDropdown.addOption("in_progress", Component.literal("En curso"));
            taskDialogueQuestStateDropdown.addOption("completed", Component.literal("Completada"));
            taskDialogueQuestStateDropdown.addOption("failed", Component.literal("Fallida"));
            taskDialogueQuestStateDropdown.addOption("any", Component.literal("Cualquiera"));
            addRenderableWidget(taskDialogueQuestStateDropdown);

            // Adds the typed line to the selected actor's draft list, creating the list when
            // absent. The line is tied to this quest's id: the loaded id, or newQuestId for a new
            // quest. Blank text does nothing. saveAndClose writes lists back only for actors in
            // the campaign, so a line filed under an id no actor has is not saved.
            addRenderableWidget(Button.builder(Component.translatable("albera.editor.btn.add_dialogue").withStyle(ChatFormatting.AQUA), b -> {
                String dText = newTaskDialogueTextInput != null ? newTaskDialogueTextInput.getValue().trim() : newTaskDialogueText;
                if (!dText.isBlank()) {
                    String actId = this.newTaskActorId;
                    List<dev.albera.definition.ActorDialogue> list = actorDialogueDrafts.computeIfAbsent(actId, k -> new ArrayList<>());
                    String qId = originalQuest != null ? originalQuest.id() : newQuestId;
                    list.add(new dev.albera.definition.ActorDialogue(dText, qId, newTaskDialogueQuestState, "any"));
                    this.newTaskDialogueText = "";
                    if (newTaskDialogueTextInput != null) {
                        newTaskDialogueTextInput.setValue("");
                    }
                    this.rebuildWidgets();
                }
            }).bounds(mx + modalW - 80, subRowY, 64, 16).build());
        }
    }

    /**
     * Loads the chosen task into the form and marks it as edited. Story id and actor state are
     * reset before the config is read, so values from an earlier draft do not carry over. The
     * location subtype and coordinate drafts change only for keys that are present.
     */
    private void startEditingTask(int index) {
        if (index < 0 || index >= currentTasks.size()) return;
        editingTaskIndex = index;
        dev.albera.definition.TaskDefinition task = currentTasks.get(index);
        this.selectedTaskType = task.type();
        this.newTaskTarget = task.target() != null ? task.target() : "";
        this.newTaskAmount = Math.max(1, task.amount());
        // For actor task types this preselects the task's actor in the actor dropdown.
        this.newTaskActorId = task.target() != null ? task.target() : "";
        this.newTaskStoryId = "";
        this.newTaskActorState = "alive";
        if (task.config() != null) {
            if (task.config().has("story_id")) this.newTaskStoryId = task.config().get("story_id").getAsString();
            if (task.config().has("actor_state")) this.newTaskActorState = task.config().get("actor_state").getAsString();
            if (task.config().has("subtype")) {
                this.newLocationSubtype = task.config().get("subtype").getAsString();
            } else if ("village".equalsIgnoreCase(task.target())) {
                this.newLocationSubtype = "village";
            } else if (task.config().has("x")) {
                this.newLocationSubtype = "coordinates";
            }
            if (task.config().has("x")) this.newLocationXDraft = String.valueOf((int) task.config().get("x").getAsDouble());
            if (task.config().has("y")) this.newLocationYDraft = String.valueOf((int) task.config().get("y").getAsDouble());
            if (task.config().has("z")) this.newLocationZDraft = String.valueOf((int) task.config().get("z").getAsDouble());
            if (task.config().has("radius")) this.newLocationRadiusDraft = String.valueOf((int) task.config().get("radius").getAsDouble());
        }
        this.rebuildWidgets();
    }

    /**
     * Leaves edit mode and resets the form to an item task for minecraft:diamond, amount 1, with
     * default location drafts. The actor selection and dialogue text are kept.
     */
    private void cancelTaskEditing() {
        editingTaskIndex = -1;
        this.selectedTaskType = "albera:item";
        this.newTaskTarget = "minecraft:diamond";
        this.newTaskAmount = 1;
        this.newTaskStoryId = "";
        this.newTaskActorState = "alive";
        this.newLocationSubtype = "coordinates";
        this.newLocationXDraft = "0";
        this.newLocationYDraft = "64";
        this.newLocationZDraft = "0";
        this.newLocationRadiusDraft = "16";
        this.rebuildWidgets();
    }

    /**
     * Rebuilds the edited entry from the form. The config is built from scratch, so any type other
     * than deliver_item, actor_state and location is saved with a null config.
     */
    private void saveCurrentTaskEdit() {
        if (editingTaskIndex < 0 || editingTaskIndex >= currentTasks.size()) return;
        String shortType = selectedTaskType.replace("albera:", "");
        boolean isActorTask = List.of("talk_to_actor", "deliver_item", "actor_state", "actor_dead").contains(shortType);
        // Actor types take the selected actor. Other types take the target box when it exists,
        // else newTaskTarget. Check tasks always get an empty target.
        String target = isActorTask ? newTaskActorId : (newTaskTargetInput != null ? newTaskTargetInput.getValue().trim() : newTaskTarget);
        if (!isActorTask && shortType.equals("check")) {
            target = "";
        }

        int amount = 1;
        if (newTaskAmountInput != null && List.of("item", "kill", "xp").contains(shortType)) {
            // Text that is not an int keeps 1. Parsed values below 1 become 1, so 0 or -3 are
            // saved as 1.
            try { amount = Math.max(1, Integer.parseInt(newTaskAmountInput.getValue().trim())); } catch (NumberFormatException ignored) {}
        }

        com.google.gson.JsonObject config = null;
        // deliver_item and location tasks always count once, whatever the amount box held. A blank
        // story id falls back to the campaign's default story id.
        if (shortType.equals("deliver_item")) {
            config = new com.google.gson.JsonObject();
            String sId = newTaskStoryIdInput != null ? newTaskStoryIdInput.getValue().trim() : newTaskStoryId;
            config.addProperty("story_id", sId.isBlank() ? campaign.id() + "/story_item" : sId);
            amount = 1;
        } else if (shortType.equals("actor_state")) {
            config = new com.google.gson.JsonObject();
            config.addProperty("actor_state", newTaskActorState);
        } else if (shortType.equals("location")) {
            config = new com.google.gson.JsonObject();
            config.addProperty("subtype", newLocationSubtype);
            // Only the coordinates subtype reads the four number boxes. When the boxes are absent,
            // the string drafts are parsed instead.
            if (newLocationSubtype.equals("coordinates")) {
                double x = 0.0, y = 64.0, z = 0.0, r = 16.0;
                // Each value is parsed on its own, so one bad box resets only that value: x of abc
                // and y of 70 give x 0 and y 70.
                try { x = Double.parseDouble(newLocationXInput != null ? newLocationXInput.getValue().trim() : newLocationXDraft); } catch (Exception ignored) {}
                try { y = Double.parseDouble(newLocationYInput != null ? newLocationYInput.getValue().trim() : newLocationYDraft); } catch (Exception ignored) {}
                try { z = Double.parseDouble(newLocationZInput != null ? newLocationZInput.getValue().trim() : newLocationZDraft); } catch (Exception ignored) {}
                try { r = Double.parseDouble(newLocationRadiusInput != null ? newLocationRadiusInput.getValue().trim() : newLocationRadiusDraft); } catch (Exception ignored) {}

                config.addProperty("x", x);
                config.addProperty("y", y);
                config.addProperty("z", z);
                config.addProperty("radius", r);
                // Stores a readable target, so x 100.4, y 64, z -20, radius 16 give 100, 64, -20
                // (r=16). The root locale keeps the number format independent of the player's
                // locale.
                target = String.format(java.util.Locale.ROOT, "%.0f, %.0f, %.0f (r=%.0f)", x, y, z, r);
            } else if (newLocationSubtype.equals("village")) {
                target = "village";
            } else {
                // Structure, biome and dimension subtypes take the id from the second-row target
                // box.
                target = newTaskTargetInput != null ? newTaskTargetInput.getValue().trim() : newTaskTarget;
            }
            amount = 1;
        }

        // The edited entry keeps its id. Only type, target, amount and config come from the form.
        String taskId = currentTasks.get(editingTaskIndex).id();
        currentTasks.set(editingTaskIndex, new dev.albera.definition.TaskDefinition(taskId, selectedTaskType, target, amount, config));
        // Returns the form to add mode once the edit is stored.
        editingTaskIndex = -1;
        this.rebuildWidgets();
    }

    /**
     * Builds a task from the form the same way as saveCurrentTaskEdit, appends it under a fresh
     * id, and shows the page that holds it.
     */
    private void addNewTask() {
        String shortType = selectedTaskType.replace("albera:", "");
        boolean isActorTask = List.of("talk_to_actor", "deliver_item", "actor_state", "actor_dead").contains(shortType);
        String target = isActorTask ? newTaskActorId : (newTaskTargetInput != null ? newTaskTargetInput.getValue().trim() : newTaskTarget);
        if (!isActorTask && shortType.equals("check")) {
            target = "";
        }

        int amount = 1;
        if (newTaskAmountInput != null && List.of("item", "kill", "xp").contains(shortType)) {
            try { amount = Math.max(1, Integer.parseInt(newTaskAmountInput.getValue().trim())); } catch (NumberFormatException ignored) {}
        }

        // Task ids are the quest id (or chapter.id() + "/q" for a quest not yet saved), then
        // "/t_", then the list size plus one, raised until no task has it. The third task of quest
        // "ch1/q_42" becomes "ch1/q_42/t_3".
        String taskIdPrefix = (originalQuest != null ? originalQuest.id() : chapter.id() + "/q") + "/t_";
        // If the first candidate is taken, the loop moves on. Example: after t_1 of t_1, t_2, t_3
        // is deleted, size 2 gives t_3, which exists, so the new task becomes t_4.
        int taskNumber = currentTasks.size() + 1;
        while (currentTasks.stream().map(dev.albera.definition.TaskDefinition::id).toList().contains(taskIdPrefix + taskNumber)) taskNumber++;
        String newTaskId = taskIdPrefix + taskNumber;
        com.google.gson.JsonObject config = null;
        if (shortType.equals("deliver_item")) {
            config = new com.google.gson.JsonObject();
            String sId = newTaskStoryIdInput != null ? newTaskStoryIdInput.getValue().trim() : newTaskStoryId;
            config.addProperty("story_id", sId.isBlank() ? campaign.id() + "/story_item" : sId);
            amount = 1;
        } else if (shortType.equals("actor_state")) {
            config = new com.google.gson.JsonObject();
            config.addProperty("actor_state", newTaskActorState);
        } else if (shortType.equals("location")) {
            config = new com.google.gson.JsonObject();
            config.addProperty("subtype", newLocationSubtype);
            if (newLocationSubtype.equals("coordinates")) {
                double x = 0.0, y = 64.0, z = 0.0, r = 16.0;
                try { x = Double.parseDouble(newLocationXInput != null ? newLocationXInput.getValue().trim() : newLocationXDraft); } catch (Exception ignored) {}
                try { y = Double.parseDouble(newLocationYInput != null ? newLocationYInput.getValue().trim() : newLocationYDraft); } catch (Exception ignored) {}
                try { z = Double.parseDouble(newLocationZInput != null ? newLocationZInput.getValue().trim() : newLocationZDraft); } catch (Exception ignored) {}
                try { r = Double.parseDouble(newLocationRadiusInput != null ? newLocationRadiusInput.getValue().trim() : newLocationRadiusDraft); } catch (Exception ignored) {}

                config.addProperty("x", x);
                config.addProperty("y", y);
                config.addProperty("z", z);
                config.addProperty("radius", r);
                target = String.format(java.util.Locale.ROOT, "%.0f, %.0f, %.0f (r=%.0f)", x, y, z, r);
            } else if (newLocationSubtype.equals("village")) {
                target = "village";
            } else {
                target = newTaskTargetInput != null ? newTaskTargetInput.getValue().trim() : newTaskTarget;
            }
            amount = 1;
        }

        currentTasks.add(new dev.albera.definition.TaskDefinition(newTaskId, selectedTaskType, target, amount, config));
        // Example: the fourth task has index 3, so the page becomes 3 / 3 = 1.
        this.taskPage = (currentTasks.size() - 1) / TASKS_PER_PAGE; // Jump to the page holding the new task
        this.rebuildWidgets();
    }

    /**
     * Swaps the task with the one above it. The edit index follows the entry it pointed at:
     * editing task 2 and moving it up leaves editing at 1, while moving task 2 up when task 1 is
     * being edited shifts editing to 2.
     */
    private void moveTaskUp(int index) {
        if (index <= 0 || index >= currentTasks.size()) return;
        dev.albera.definition.TaskDefinition t = currentTasks.remove(index);
        currentTasks.add(index - 1, t);
        if (editingTaskIndex == index) {
            editingTaskIndex = index - 1;
        } else if (editingTaskIndex == index - 1) {
            editingTaskIndex = index;
        }
        this.rebuildWidgets();
    }

    /**
     * Mirror of moveTaskUp. The last index cannot move down, and the call returns without change.
     */
    private void moveTaskDown(int index) {
        if (index < 0 || index >= currentTasks.size() - 1) return;
        dev.albera.definition.TaskDefinition t = currentTasks.remove(index);
        currentTasks.add(index + 1, t);
        if (editingTaskIndex == index) {
            editingTaskIndex = index + 1;
        } else if (editingTaskIndex == index + 1) {
            editingTaskIndex = index;
        }
        this.rebuildWidgets();
    }

    /**
     * Refuses to remove the only remaining task. An edit index above the removed one shifts down
     * by one, and removing the edited task ends edit mode.
     */
    private void deleteTask(int index) {
        if (currentTasks.size() <= 1 || index < 0 || index >= currentTasks.size()) return;
        if (editingTaskIndex == index) {
            editingTaskIndex = -1;
        } else if (editingTaskIndex > index) {
            editingTaskIndex--;
        }
        currentTasks.remove(index);
        // Example: with 4 tasks and page 1 showing the fourth, deleting it leaves 3 tasks and one
        // page, so taskPage returns to 0.
        int totalPages = Math.max(1, (int) Math.ceil(currentTasks.size() / (double) TASKS_PER_PAGE));
        if (taskPage >= totalPages) taskPage = totalPages - 1;
        this.rebuildWidgets();
    }

    // ============================================================
    // TAB 3: QUEST REWARDS EDITOR
    // ============================================================
    private void initRewardsTab(int mx, int my, int modalW) {
        // Same paging as the task list. Unlike tasks, every reward row has a delete button, and
        // the reward list may become empty.
        int totalPages = Math.max(1, (int) Math.ceil(currentRewards.size() / (double) REWARDS_PER_PAGE));
        if (rewardPage >= totalPages) rewardPage = totalPages - 1;

        // Navigation
        this.addRenderableWidget(Button.builder(Component.literal("◀"), b -> {
            if (rewardPage > 0) { rewardPage--; this.rebuildWidgets(); }
        }).bounds(mx + modalW - 68, my + 44, 22, 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("▶"), b -> {
            if (rewardPage < totalPages - 1) { rewardPage++; this.rebuildWidgets(); }
        }).bounds(mx + modalW - 42, my + 44, 22, 16).build());

        int startIndex = rewardPage * REWARDS_PER_PAGE;
        int endIndex = Math.min(currentRewards.size(), startIndex + REWARDS_PER_PAGE);

        int listY = my + 62;
        for (int i = startIndex; i < endIndex; i++) {
            final int index = i;
            int itemY = listY + (i - startIndex) * 24;

            // Edit button
            this.addRenderableWidget(Button.builder(Component.literal("✏").withStyle(editingRewardIndex == index ? ChatFormatting.GREEN : ChatFormatting.AQUA), b -> startEditingReward(index))
                    .bounds(mx + modalW - 90, itemY + 2, 22, 18).build());

            // Reorder up/down buttons
            this.addRenderableWidget(Button.builder(Component.literal("▲").withStyle(ChatFormatting.GRAY), b -> moveRewardUp(index))
                    .bounds(mx + modalW - 66, itemY + 2, 16, 18).build());
            this.addRenderableWidget(Button.builder(Component.literal("▼").withStyle(ChatFormatting.GRAY), b -> moveRewardDown(index))
                    .bounds(mx + modalW - 48, itemY + 2, 16, 18).build());

            // Delete button
            this.addRenderableWidget(Button.builder(Component.literal("✕").withStyle(ChatFormatting.RED), b -> deleteReward(index))
                    .bounds(mx + modalW - 30, itemY + 2, 18, 18).build());
        }

        // Form for adding a new reward
        int formY = my + 138;
        String shortTypeName = selectedRewardType.replace("albera:", "");

        // Choosing a type puts in a matching example target. Item replaces a blank target or one
        // starting with say. Command replaces a blank target or a minecraft: id. story_item
        // replaces anything not starting with minecraft:. xp keeps the target as it is.
        rewardTypeDropdown = new DropdownWidget<>(mx + 16, formY + 12, 140, 18, Component.literal("Tipo Recompensa"), this.font, selectedRewardType, r -> {
            this.selectedRewardType = r;
            String nextShort = r.replace("albera:", "");
            if (nextShort.equals("item") && (newRewardTarget.isBlank() || newRewardTarget.startsWith("say"))) {
                newRewardTarget = "minecraft:iron_ingot";
            } else if (nextShort.equals("command") && (newRewardTarget.isBlank() || newRewardTarget.startsWith("minecraft:"))) {
                newRewardTarget = "say ¡Misión completada!";
            } else if (nextShort.equals("story_item")) {
                if (!newRewardTarget.startsWith("minecraft:")) newRewardTarget = "minecraft:diamond_pickaxe";
            }
            this.rebuildWidgets();
        });
        rewardTypeDropdown.addOption("albera:item", Component.literal("🎁 Ítems"));
        rewardTypeDropdown.addOption("albera:xp", Component.literal("⭐ Experiencia (XP)"));
        rewardTypeDropdown.addOption("albera:command", Component.literal("⚡ Comando"));
        rewardTypeDropdown.addOption("albera:story_item", Component.literal("📜 Objeto Narrativo"));
        addRenderableWidget(rewardTypeDropdown);

        // The two item types get a narrower box and a picker at mx + 304. Other types take 168
        // pixels.
        boolean isItemType = shortTypeName.equals("item") || shortTypeName.equals("story_item");
        int targetW = isItemType ? 140 : 168;
        newRewardTargetInput = new EditBox(this.font, mx + 160, formY + 12, targetW, 18,
                Component.translatable("albera.editor.field.target"));
        newRewardTargetInput.setMaxLength(256);
        if (isItemType) {
            newRewardTargetInput.setHint(Component.translatable("albera.editor.hint.target_item"));
        } else if (shortTypeName.equals("command")) {
            newRewardTargetInput.setHint(Component.translatable("albera.editor.hint.command"));
        }
        newRewardTargetInput.setValue(newRewardTarget);
        addRenderableWidget(newRewardTargetInput);

        if (isItemType) {
            addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
                if (this.minecraft != null) {
                    this.minecraft.gui.setScreen(new dev.albera.client.gui.ItemPickerModal(this, item -> {
                        this.newRewardTarget = item;
                        if (newRewardTargetInput != null) newRewardTargetInput.setValue(item);
                    }));
                }
            }).bounds(mx + 304, formY + 12, 24, 18).build());
        }

        // The amount box is built for every reward type, but story_item rewards are still saved
        // with amount 1.
        newRewardAmountInput = new EditBox(this.font, mx + 332, formY + 12, 34, 18,
                Component.translatable("albera.editor.field.amount"));
        newRewardAmountInput.setHint(Component.translatable("albera.editor.hint.amount"));
        newRewardAmountInput.setValue(String.valueOf(Math.max(1, newRewardAmount)));
        addRenderableWidget(newRewardAmountInput);

        // The dropdown writes the claim mode straight to newRewardClaim.
        rewardClaimDropdown = new DropdownWidget<>(mx + 370, formY + 12, 84, 18, Component.literal("Entrega"), this.font, newRewardClaim, cm -> newRewardClaim = cm);
        rewardClaimDropdown.addOption("manual", Component.literal("🖐 Manual"));
        rewardClaimDropdown.addOption("automatic", Component.literal("⚡ Auto"));
        addRenderableWidget(rewardClaimDropdown);

        // Edit mode shows save and cancel side by side; otherwise a single add button.
        if (editingRewardIndex >= 0 && editingRewardIndex < currentRewards.size()) {
            // Edit Mode: Save Changes (Save + Cancel)
            addRenderableWidget(Button.builder(Component.translatable("albera.editor.reward.btn_save_changes").withStyle(ChatFormatting.GREEN), b -> saveCurrentRewardEdit())
                    .bounds(mx + 458, formY + 12, 62, 18).build());
            addRenderableWidget(Button.builder(Component.translatable("albera.editor.reward.btn_cancel").withStyle(ChatFormatting.GRAY), b -> cancelRewardEditing())
                    .bounds(mx + 524, formY + 12, 20, 18).build());
        } else {
            // Insertion Mode: Add Reward (larger button, no cancel)
            addRenderableWidget(Button.builder(Component.translatable("albera.editor.reward.btn_add").withStyle(ChatFormatting.YELLOW), b -> addNewReward())
                    .bounds(mx + 458, formY + 12, 86, 18).build());
        }

        // ============================================================
        // NARRATIVE REWARD CUSTOM INPUTS SUB-ROW (Y + 34)
        // ============================================================
        int subY = formY + 34;
        // story_item rewards share the second row between the story id box and a narrower claiming
        // actor dropdown. Other types give the dropdown the full row. In both, the empty option
        // stands for no claiming actor.
        if (shortTypeName.equals("story_item")) {
            if (newRewardStoryId.isBlank()) {
                newRewardStoryId = campaign.id() + "/story_item";
            }
            newRewardStoryIdInput = new EditBox(this.font, mx + 16, subY, 180, 16,
                    Component.translatable("albera.editor.story_id"));
            newRewardStoryIdInput.setMaxLength(128);
            newRewardStoryIdInput.setHint(Component.translatable("albera.editor.hint.story_id"));
            newRewardStoryIdInput.setValue(newRewardStoryId);
            addRenderableWidget(newRewardStoryIdInput);

            // Claiming Actor Dropdown
            int claimActorX = mx + 200;
            int claimActorW = modalW - 232;
            rewardClaimActorDropdown = new DropdownWidget<>(claimActorX, subY, claimActorW, 16,
                    Component.literal("Entregado por Actor"), this.font, newRewardClaimActor, actId -> newRewardClaimActor = actId);
            rewardClaimActorDropdown.addOption("", Component.literal("(Directo / Sin Actor)"));
            for (dev.albera.definition.ActorDefinition act : campaign.actors()) {
                rewardClaimActorDropdown.addOption(act.id(), Component.literal("♟ " + (act.displayName().isBlank() ? act.id() : act.displayName())));
            }
            addRenderableWidget(rewardClaimActorDropdown);

            // Opens the actor editor on the claiming actor, found by id with index 0 as fallback.
            // Does nothing while no actor is chosen.
            addRenderableWidget(Button.builder(Component.literal("➔"), b -> {
                if (this.minecraft != null && !newRewardClaimActor.isBlank()) {
                    int actIdx = 0;
                    for (int i = 0; i < campaign.actors().size(); i++) {
                        if (campaign.actors().get(i).id().equals(newRewardClaimActor)) actIdx = i;
                    }
                    this.minecraft.gui.setScreen(new dev.albera.client.gui.ActorEditorModal(this, campaign, actIdx, updated -> {
                        takeActorEditorResult(updated);
                    }));
                }
            }).bounds(mx + modalW - 28, subY, 20, 16).build());
        } else {
            int claimActorX = mx + 16;
            int claimActorW = modalW - 48;
            rewardClaimActorDropdown = new DropdownWidget<>(claimActorX, subY, claimActorW, 16,
                    Component.literal("Entregado por Actor"), this.font, newRewardClaimActor, actId -> newRewardClaimActor = actId);
            rewardClaimActorDropdown.addOption("", Component.literal("(Directo / Sin Actor)"));
            for (dev.albera.definition.ActorDefinition act : campaign.actors()) {
                rewardClaimActorDropdown.addOption(act.id(), Component.literal("♟ " + (act.displayName().isBlank() ? act.id() : act.displayName())));
            }
            addRenderableWidget(rewardClaimActorDropdown);

            addRenderableWidget(Button.builder(Component.literal("➔"), b -> {
                if (this.minecraft != null && !newRewardClaimActor.isBlank()) {
                    int actIdx = 0;
                    for (int i = 0; i < campaign.actors().size(); i++) {
                        if (campaign.actors().get(i).id().equals(newRewardClaimActor)) actIdx = i;
                    }
                    this.minecraft.gui.setScreen(new dev.albera.client.gui.ActorEditorModal(this, campaign, actIdx, updated -> {
                        takeActorEditorResult(updated);
                    }));
                }
            }).bounds(mx + modalW - 28, subY, 20, 16).build());
        }
    }

    /**
     * Loads the reward into the form. Story id and claim actor are reset first, so a reward
     * without config shows them empty.
     */
    private void startEditingReward(int index) {
        if (index < 0 || index >= currentRewards.size()) return;
        editingRewardIndex = index;
        dev.albera.definition.RewardDefinition reward = currentRewards.get(index);
        this.selectedRewardType = reward.type();
        this.newRewardTarget = reward.target() != null ? reward.target() : "";
        this.newRewardAmount = Math.max(1, reward.amount());
        this.newRewardClaim = reward.claim() != null ? reward.claim() : "manual";
        this.newRewardStoryId = "";
        this.newRewardClaimActor = "";
        if (reward.config() != null) {
            if (reward.config().has("story_id")) this.newRewardStoryId = reward.config().get("story_id").getAsString();
            if (reward.config().has("claim_actor")) this.newRewardClaimActor = reward.config().get("claim_actor").getAsString();
        }
        this.rebuildWidgets();
    }

    /**
     * Leaves edit mode and resets the reward form to an item reward of minecraft:iron_ingot,
     * amount 1, claimed manually.
     */
    private void cancelRewardEditing() {
        editingRewardIndex = -1;
        this.selectedRewardType = "albera:item";
        this.newRewardTarget = "minecraft:iron_ingot";
        this.newRewardAmount = 1;
        this.newRewardClaim = "manual";
        this.newRewardStoryId = "";
        this.newRewardClaimActor = "";
        this.rebuildWidgets();
    }

    /**
     * Rebuilds the edited reward under its id. The config is built fresh with only story_id and
     * claim_actor, and an empty config is saved as null.
     */
    private void saveCurrentRewardEdit() {
        if (editingRewardIndex < 0 || editingRewardIndex >= currentRewards.size()) return;
        // Unlike tasks, every reward type reads the target box, xp included.
        String target = newRewardTargetInput != null ? newRewardTargetInput.getValue().trim() : newRewardTarget;
        int amount = 1;
        if (newRewardAmountInput != null) {
            try { amount = Math.max(1, Integer.parseInt(newRewardAmountInput.getValue().trim())); } catch (NumberFormatException ignored) {}
        }

        com.google.gson.JsonObject config = new com.google.gson.JsonObject();
        // story_item rewards always count once. A blank story id box falls back to the campaign's
        // default story id.
        if ("albera:story_item".equals(selectedRewardType)) {
            String sId = newRewardStoryIdInput != null ? newRewardStoryIdInput.getValue().trim() : newRewardStoryId;
            config.addProperty("story_id", sId.isBlank() ? campaign.id() + "/story_item" : sId);
            amount = 1;
        }
        if (!newRewardClaimActor.isBlank()) {
            config.addProperty("claim_actor", newRewardClaimActor);
        }

        String rewardId = currentRewards.get(editingRewardIndex).id();
        // The claim mode is taken from newRewardClaim as the dropdown last set it.
        currentRewards.set(editingRewardIndex, new dev.albera.definition.RewardDefinition(rewardId, selectedRewardType, target, amount, newRewardClaim, config.isEmpty() ? null : config));
        editingRewardIndex = -1;
        this.rebuildWidgets();
    }

    /**
     * Appends a reward built like saveCurrentRewardEdit. Its id is the quest id, or the chapter id
     * plus /q, then /r_ and the first free number from size plus one, so the third reward of quest
     * ch1/q_42 is ch1/q_42/r_3. The page then jumps to the new reward.
     */
    private void addNewReward() {
        String target = newRewardTargetInput != null ? newRewardTargetInput.getValue().trim() : newRewardTarget;
        int amount = 1;
        if (newRewardAmountInput != null) {
            try { amount = Math.max(1, Integer.parseInt(newRewardAmountInput.getValue().trim())); } catch (NumberFormatException ignored) {}
        }

        String rewardIdPrefix = (originalQuest != null ? originalQuest.id() : chapter.id() + "/q") + "/r_";
        int rewardNumber = currentRewards.size() + 1;
        while (currentRewards.stream().map(dev.albera.definition.RewardDefinition::id).toList().contains(rewardIdPrefix + rewardNumber)) rewardNumber++;
        String newRewardId = rewardIdPrefix + rewardNumber;
        com.google.gson.JsonObject config = new com.google.gson.JsonObject();
        if ("albera:story_item".equals(selectedRewardType)) {
            String sId = newRewardStoryIdInput != null ? newRewardStoryIdInput.getValue().trim() : newRewardStoryId;
            config.addProperty("story_id", sId.isBlank() ? campaign.id() + "/story_item" : sId);
            amount = 1;
        }
        if (!newRewardClaimActor.isBlank()) {
            config.addProperty("claim_actor", newRewardClaimActor);
        }

        currentRewards.add(new dev.albera.definition.RewardDefinition(newRewardId, selectedRewardType, target, amount, newRewardClaim, config.isEmpty() ? null : config));
        // Example: the third reward has index 2 and stays on page 0; the fourth moves to page 1.
        this.rewardPage = (currentRewards.size() - 1) / REWARDS_PER_PAGE;
        this.rebuildWidgets();
    }

    /**
     * Same swap as moveTaskUp: the reward moves up one place and the edit index follows the entry
     * it pointed at.
     */
    private void moveRewardUp(int index) {
        if (index <= 0 || index >= currentRewards.size()) return;
        dev.albera.definition.RewardDefinition r = currentRewards.remove(index);
        currentRewards.add(index - 1, r);
        if (editingRewardIndex == index) {
            editingRewardIndex = index - 1;
        } else if (editingRewardIndex == index - 1) {
            editingRewardIndex = index;
        }
        this.rebuildWidgets();
    }

    /**
     * Mirror of moveRewardUp. The last reward cannot move down.
     */
    private void moveRewardDown(int index) {
        if (index < 0 || index >= currentRewards.size() - 1) return;
        dev.albera.definition.RewardDefinition r = currentRewards.remove(index);
        currentRewards.add(index + 1, r);
        if (editingRewardIndex == index) {
            editingRewardIndex = index + 1;
        } else if (editingRewardIndex == index + 1) {
            editingRewardIndex = index;
        }
        this.rebuildWidgets();
    }

    /**
     * Any reward can be deleted, including the last one. The edit index and the page are adjusted
     * as for tasks.
     */
    private void deleteReward(int index) {
        if (index < 0 || index >= currentRewards.size()) return;
        if (editingRewardIndex == index) {
            editingRewardIndex = -1;
        } else if (editingRewardIndex > index) {
            editingRewardIndex--;
        }
        currentRewards.remove(index);
        int totalPages = Math.max(1, (int) Math.ceil(currentRewards.size() / (double) REWARDS_PER_PAGE));
        if (rewardPage >= totalPages) rewardPage = totalPages - 1;
        this.rebuildWidgets();
    }

    // ============================================================
    // TAB 4: DEPENDENCIES & RULEBOOK ASSIGNMENT
    // ============================================================
    private void initRulesTab(int mx, int my, int modalW) {
        // Two half-width columns of (560 - 40) / 2 = 260 pixels with an 8-pixel gap, used by the
        // logic dropdown, the sequential toggle and the candidate grid.
        int halfW = (modalW - 40) / 2;
        // Dependency Logic Dropdown
        depLogicDropdown = new DropdownWidget<>(mx + 16, my + 48, halfW, 18,
                Component.literal("Lógica de Dependencias"), this.font, dependencyLogic, lg -> dependencyLogic = lg);
        // The dropdown writes dependencyLogic directly. MIN_N is offered, but its count,
        // minRequiredDependencies, has no input on this tab.
        depLogicDropdown.addOption("AND", Component.literal("AND (Todas las requeridas)"));
        depLogicDropdown.addOption("OR", Component.literal("OR (Cualquiera de ellas)"));
        depLogicDropdown.addOption("MIN_N", Component.literal("Mínimo N dependencias"));
        addRenderableWidget(depLogicDropdown);

        addRenderableWidget(Button.builder(
                Component.translatable(sequentialTasks ? "albera.editor.sequential.yes" : "albera.editor.sequential.no"),
                b -> {
                    // Flips sequentialTasks and relabels in place. Nothing else on the tab depends
                    // on it, so no rebuild is needed.
                    sequentialTasks = !sequentialTasks;
                    b.setMessage(Component.translatable(sequentialTasks ? "albera.editor.sequential.yes" : "albera.editor.sequential.no"));
                }
        ).bounds(mx + 24 + halfW, my + 48, halfW, 18).build());

        // Visibility Dropdown
        visibilityDropdown = new DropdownWidget<>(mx + 16, my + 70, modalW - 32, 18,
                Component.literal("Regla de Visibilidad"), this.font, visibility, v -> visibility = v);
        visibilityDropdown.addOption("ALWAYS", Component.literal("👁 Siempre visible en el mapa"));
        visibilityDropdown.addOption("AFTER_DEPENDENCIES", Component.literal("🔒 Oculta hasta cumplir dependencias previas"));
        visibilityDropdown.addOption("AFTER_COMPLETION", Component.literal("✨ Visible únicamente tras completarse"));
        addRenderableWidget(visibilityDropdown);

        // Collect candidate quests from every chapter of the campaign
        List<CandidateQuest> candidates = new ArrayList<>();
        // Candidates cover every quest of every chapter in the current campaign, in chapter order
        // and then quest order, except the quest being edited.
        for (dev.albera.definition.Chapter ch : campaign.chapters()) {
            boolean isCurChapter = ch.id().equals(chapter.id());
            for (dev.albera.definition.Quest q : ch.quests()) {
                if (originalQuest != null && q.id().equals(originalQuest.id())) continue; // Can't depend on itself
                candidates.add(new CandidateQuest(q, ch, isCurChapter));
            }
        }

        // The page buttons appear only when the candidates need more than one page, so 13
        // candidates give 3 pages with buttons and 6 give one page without.
        int totalDepPages = Math.max(1, (int) Math.ceil(candidates.size() / (double) DEPS_PER_PAGE));
        if (depPage >= totalDepPages) depPage = totalDepPages - 1;

        if (totalDepPages > 1) {
            addRenderableWidget(Button.builder(Component.literal("◀"), b -> {
                if (depPage > 0) { depPage--; this.rebuildWidgets(); }
            }).bounds(mx + modalW - 68, my + 92, 22, 16).build());
            addRenderableWidget(Button.builder(Component.literal("▶"), b -> {
                if (depPage < totalDepPages - 1) { depPage++; this.rebuildWidgets(); }
            }).bounds(mx + modalW - 42, my + 92, 22, 16).build());
        }

        int startIdx = depPage * DEPS_PER_PAGE;
        int endIdx = Math.min(candidates.size(), startIdx + DEPS_PER_PAGE);

        int depY = my + 112;
        // Slots fill left to right, then down. Slot 5 is column 1, row 2, drawn in the right
        // column at my + 112 + 44.
        for (int i = startIdx; i < endIdx; i++) {
            CandidateQuest cq = candidates.get(i);
            int slot = i - startIdx;
            int col = slot % 2;
            int row = slot / 2;
            int bx = col == 0 ? mx + 16 : mx + 24 + halfW;
            int by = depY + row * 22;

            String candidateId = cq.quest.id();
            boolean isDep = currentDependencies.contains(candidateId);
            String prefix = isDep ? "✓ " : "+ ";
            // Quests from other chapters are tagged with their chapter's title so same-named
            // quests can be told apart.
            String chapterTag = cq.isCurrentChapter ? "" : "[" + cq.chapter.title() + "] ";
            // Resolve title translations
            var qTitle = dev.albera.client.gui.QuestModalDialog.resolveText(cq.quest.title()).getString();
            String label = prefix + chapterTag + qTitle;
            // Labels wider than halfW - 16 = 244 pixels are cut to 236 pixels plus an ellipsis.
            if (this.font.width(label) > (halfW - 16)) {
                label = this.font.plainSubstrByWidth(label, halfW - 24) + "…";
            }

            // Clicking toggles membership. New dependencies are appended, so the saved order is
            // the order of the clicks. The rebuild refreshes the check mark and colour.
            addRenderableWidget(Button.builder(Component.literal(label).withStyle(isDep ? ChatFormatting.GREEN : ChatFormatting.GRAY), b -> {
                if (currentDependencies.contains(candidateId)) {
                    currentDependencies.remove(candidateId);
                } else {
                    currentDependencies.add(candidateId);
                }
                this.rebuildWidgets();
            }).bounds(bx, by, halfW, 19).build());
        }
    }

    // UI record to hold candidate prerequisite quests
    private record CandidateQuest(dev.albera.definition.Quest quest, dev.albera.definition.Chapter chapter, boolean isCurrentChapter) {}

    /**
     * Takes the actor editor's result, which that editor has already saved. Each actor's draft
     * becomes its dialogues there plus the lines drafted here, which follow the dialogues the
     * draft was copied from; saveAndClose would otherwise put the older dialogues back.
     */
    private void takeActorEditorResult(dev.albera.definition.Campaign updated) {
        // Example: an actor had 2 dialogues when its draft was copied, and 1 line was drafted
        // here, so the draft holds 3. If the actor editor returns 4 dialogues, the new draft is
        // those 4 plus the 1 drafted line. An actor the old campaign lacked gets its returned
        // dialogues plus any lines drafted under its id.
        for (dev.albera.definition.ActorDefinition act : updated.actors()) {
            dev.albera.definition.ActorDefinition before = campaign.findActor(act.id());
            List<dev.albera.definition.ActorDialogue> drafted = actorDialogueDrafts.getOrDefault(act.id(), List.of());
            List<dev.albera.definition.ActorDialogue> drafts = new ArrayList<>(act.dialogues());
            drafts.addAll(drafted.subList(before == null ? 0 : Math.min(before.dialogues().size(), drafted.size()), drafted.size()));
            actorDialogueDrafts.put(act.id(), drafts);
        }
        // From here on, actor lookups, the actor dropdowns and the save use the edited actors. The
        // chapter field keeps the chapter this editor was opened with.
        this.campaign = updated;
    }

    // ============================================================
    // SAVING AND SUBMITTING TO THE SERVER
    // ============================================================
    private void saveAndClose() {
        // Reads the General boxes one last time, so text typed since the last sync is saved.
        syncInputsToWorkingState();
        // A blank title falls back to a default title, and a blank icon falls back to
        // minecraft:book when the quest is built.
        if (questTitle.isBlank()) {
            questTitle = "Misión sin título";
        }
        // Edited quests keep their id. New quests get chapter.id() + "/q_" + the ms modulo 10000
        // at which the editor opened, so chapter "intro" at ...58021 gives "intro/q_8021", and
        // ...00042 gives "intro/q_42".
        String questId = originalQuest != null ? originalQuest.id() : newQuestId;

        // Policy Assemble
        dev.albera.definition.QuestPolicy policy = new dev.albera.definition.QuestPolicy(
                minRequiredDependencies,
                visibility,
                repeatable,
                repeatCooldownSeconds,
                sequentialTasks
        );

        // Assemble Quest Definition
        dev.albera.definition.Quest updatedQuest = new dev.albera.definition.Quest(
                questId, questTitle, questSubtitle, questDesc,
                questIcon.isBlank() ? "minecraft:book" : questIcon,
                selectedShape, selectedSize, new dev.albera.definition.Position(posX, posY),
                new ArrayList<>(currentDependencies), dependencyLogic, optional, policy,
                new ArrayList<>(currentTasks), new ArrayList<>(currentRewards)
        );

        // Update specific values inside list replacing or appending
        List<dev.albera.definition.Quest> updatedQuests = new ArrayList<>(chapter.quests());
        // A loaded quest replaces its entry, matched by id, in the chapter's list. If the chapter
        // no longer has that entry, the quest is appended. New quests are appended at the end.
        if (originalQuest != null) {
            int idx = -1;
            for (int i = 0; i < updatedQuests.size(); i++) {
                if (updatedQuests.get(i).id().equals(originalQuest.id())) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                updatedQuests.set(idx, updatedQuest);
            } else {
                updatedQuests.add(updatedQuest);
            }
        } else {
            updatedQuests.add(updatedQuest);
        }

        // Only the quest list changes. Every other chapter field is copied from the chapter this
        // editor was opened with.
        dev.albera.definition.Chapter updatedChapter = new dev.albera.definition.Chapter(
                chapter.id(), chapter.title(), chapter.description(), chapter.icon(),
                chapter.appearance(), updatedQuests, chapter.groups(), chapter.images(), chapter.texts()
        );

        // The chapter is swapped in by id. If the campaign has no chapter with that id, the list
        // is left as it is and the saved quest does not reach the campaign.
        List<dev.albera.definition.Chapter> updatedChapters = new ArrayList<>(campaign.chapters());
        for (int i = 0; i < updatedChapters.size(); i++) {
            if (updatedChapters.get(i).id().equals(chapter.id())) {
                updatedChapters.set(i, updatedChapter);
                break;
            }
        }

        // Every actor with a draft list is rebuilt with those dialogues and all other fields
        // kept as they were.
        List<dev.albera.definition.ActorDefinition> updatedActors = new ArrayList<>();
        // Actors come from the current campaign, so an actor added through the actor editor is
        // included. A draft list under an id that no actor has is not written anywhere.
        for (dev.albera.definition.ActorDefinition act : campaign.actors()) {
            List<dev.albera.definition.ActorDialogue> drafts = actorDialogueDrafts.get(act.id());
            if (drafts != null) {
                updatedActors.add(act.withDialogues(drafts));
            } else {
                updatedActors.add(act);
            }
        }

        // Schema version, id, title, description and settings are copied unchanged; only chapters
        // and actors are rebuilt.
        dev.albera.definition.Campaign updatedCampaign = new dev.albera.definition.Campaign(
                campaign.schemaVersion(), campaign.id(), campaign.title(), campaign.description(),
                campaign.settings(), updatedChapters, updatedActors
        );

        // Send the updated campaign to the server
        submitCampaignToServer(updatedCampaign);

        // Notify the caller
        if (onSaveCallback != null) {
            // The callback runs after the campaign has been sent and before the client state is
            // updated.
            onSaveCallback.accept(updatedCampaign);
        }

        // Apply updates to local state so changes are reflected in real-time without needing a server reload
        dev.albera.client.ClientQuestState.getInstance().putCampaign(updatedCampaign);

        // Closing last returns to the parent once the server, the caller and the client state have
        // all been given the campaign.
        this.onClose();
    }

    /**
     * Removes every quest with the loaded quest's id from the chapter, then sends, reports and
     * closes in the same order as saveAndClose. Actors pass through from the campaign as they are,
     * so dialogue lines drafted in this editor are not applied. Does nothing for a new quest.
     */
    private void deleteQuestAndClose() {
        if (originalQuest == null) return;
        List<dev.albera.definition.Quest> updatedQuests = new ArrayList<>(chapter.quests());
        updatedQuests.removeIf(q -> q.id().equals(originalQuest.id()));
        dev.albera.definition.Chapter updatedChapter = new dev.albera.definition.Chapter(
                chapter.id(), chapter.title(), chapter.description(), chapter.icon(),
                chapter.appearance(), updatedQuests, chapter.groups(), chapter.images(), chapter.texts()
        );
        List<dev.albera.definition.Chapter> updatedChapters = new ArrayList<>(campaign.chapters());
        for (int i = 0; i < updatedChapters.size(); i++) {
            if (updatedChapters.get(i).id().equals(chapter.id())) {
                updatedChapters.set(i, updatedChapter);
                break;
            }
        }
        dev.albera.definition.Campaign updatedCampaign = new dev.albera.definition.Campaign(
                campaign.schemaVersion(), campaign.id(), campaign.title(), campaign.description(),
                campaign.settings(), updatedChapters, campaign.actors()
        );

        // Send the updated campaign to the server
        submitCampaignToServer(updatedCampaign);

        // Notify the caller
        if (onSaveCallback != null) {
            onSaveCallback.accept(updatedCampaign);
        }

        // Apply updates to local state so changes are reflected in real-time without needing a server reload
        dev.albera.client.ClientQuestState.getInstance().putCampaign(updatedCampaign);

        this.onClose();
    }

    /**
     * Public and static, so it needs no editor instance. It hands the campaign to
     * ClientNetworking.sendCampaignUpdate.
     */
    public static void submitCampaignToServer(dev.albera.definition.Campaign campaign) {
        dev.albera.client.network.ClientNetworking.sendCampaignUpdate(campaign);
    }

    // Task/Reward formatting helpers
    private String formatTaskPrimaryLine(dev.albera.definition.TaskDefinition task, boolean isEditing) {
        // Builds the first summary line of a task row from section-sign colour codes, with a
        // leading marker for the task being edited. Actor types show the actor's display name when
        // the campaign has that actor, else the raw id. Item and kill show the amount only above
        // 1, for example 3x before the name.
        String shortType = task.type().replace("albera:", "");
        String editPrefix = isEditing ? "§a▶ " : "";
        return switch (shortType) {
            case "item" -> editPrefix + "§a[Ítems] §f" + (task.amount() > 1 ? task.amount() + "x " : "") + dev.albera.client.gui.QuestModalDialog.resolveItemName(task.target());
            case "kill" -> editPrefix + "§c[Cacería] §f" + (task.amount() > 1 ? task.amount() + "x " : "") + dev.albera.client.gui.QuestModalDialog.resolveEntityName(task.target());
            case "talk_to_actor" -> {
                dev.albera.definition.ActorDefinition act = campaign.findActor(task.target());
                yield editPrefix + "§b[Diálogo] §fHablar con: §e" + (act != null ? act.displayName() : task.target());
            }
            case "deliver_item" -> {
                dev.albera.definition.ActorDefinition act = campaign.findActor(task.target());
                yield editPrefix + "§d[Entrega] §fEntregar a: §e" + (act != null ? act.displayName() : task.target());
            }
            case "actor_state" -> {
                dev.albera.definition.ActorDefinition act = campaign.findActor(task.target());
                String state = (task.config() != null && task.config().has("actor_state")) ? task.config().get("actor_state").getAsString() : "alive";
                yield editPrefix + "§e[Estado Actor] §f" + (act != null ? act.displayName() : task.target()) + " §7(debe estar: §6" + state + "§7)";
            }
            case "actor_dead" -> {
                dev.albera.definition.ActorDefinition act = campaign.findActor(task.target());
                yield editPrefix + "§4[Muerte Actor] §fEsperar muerte de: §c" + (act != null ? act.displayName() : task.target());
            }
            case "location" -> {
                // Location summaries prefer the subtype. Without one, a village target or an x key
                // still selects the village or coordinates wording.
                String subtype = (task.config() != null && task.config().has("subtype")) ? task.config().get("subtype").getAsString() : "";
                if ("village".equals(subtype) || (subtype.isBlank() && "village".equalsIgnoreCase(task.target()))) {
                    yield editPrefix + "§6[Ubicación] §fIr a una Aldea";
                } else if ("structure".equals(subtype)) {
                    yield editPrefix + "§6[Estructura] §fExplorar: " + task.target();
                } else if ("biome".equals(subtype)) {
                    yield editPrefix + "§2[Bioma] §fVisitar: " + dev.albera.client.gui.QuestModalDialog.resolveBiomeName(task.target());
                } else if ("dimension".equals(subtype)) {
                    yield editPrefix + "§5[Dimensión] §fViajar a: " + dev.albera.client.gui.QuestModalDialog.resolveDimensionName(task.target());
                } else if ("coordinates".equals(subtype) || (task.config() != null && task.config().has("x"))) {
                    yield editPrefix + "§6[Coordenadas] §fLlegar a: " + task.target();
                } else {
                    yield editPrefix + "§6[Ubicación] §fLlegar a: " + task.target();
                }
            }
            case "structure" -> editPrefix + "§6[Estructura] §fExplorar: " + task.target();
            case "biome" -> editPrefix + "§2[Bioma] §fVisitar: " + dev.albera.client.gui.QuestModalDialog.resolveBiomeName(task.target());
            case "dimension" -> editPrefix + "§5[Dimensión] §fViajar a: " + dev.albera.client.gui.QuestModalDialog.resolveDimensionName(task.target());
            case "xp" -> editPrefix + "§e[XP] §fAcumular " + task.amount() + " Puntos de Experiencia";
            case "advancement" -> editPrefix + "§6[Avance] §fCompletar: " + dev.albera.client.gui.QuestModalDialog.resolveAdvancementName(task.target());
            case "check" -> editPrefix + "§f[Casilla Manual] §7Confirmar objetivo en pantalla";
            default -> editPrefix + "[" + shortType + "] " + task.target();
        };
    }

    /**
     * Second summary line of a task row. For talk_to_actor it counts every line in that actor's
     * draft list, including lines drafted for other quests.
     */
    private String formatTaskSecondaryLine(dev.albera.definition.TaskDefinition task, boolean isEditing) {
        if (isEditing) {
            return "§aEditando esta tarea abajo — Ajusta los campos y pulsa 'Guardar Cambios'";
        } else {
            String shortType = task.type().replace("albera:", "");
            return switch (shortType) {
                case "item" -> "§7ID: " + task.target() + " · Cantidad requerida: " + task.amount();
                case "kill" -> "§7ID: " + task.target() + " · Bajas requeridas: " + task.amount();
                case "talk_to_actor" -> {
                    List<dev.albera.definition.ActorDialogue> drafts = actorDialogueDrafts.get(task.target());
                    int count = drafts != null ? drafts.size() : 0;
                    yield "§7Actor ID: " + task.target() + " · " + count + " líneas de diálogo registradas";
                }
                case "deliver_item" -> {
                    String sId = (task.config() != null && task.config().has("story_id")) ? task.config().get("story_id").getAsString() : "";
                    yield "§7Objeto narrativo token: " + (sId.isBlank() ? "estándar" : sId);
                }
                case "actor_state" -> "§7Monitoreo de estado en mundo del actor vinculado";
                case "actor_dead" -> "§7Completa automáticamente si el actor fallece en el mundo";
                case "location" -> {
                    String subtype = (task.config() != null && task.config().has("subtype")) ? task.config().get("subtype").getAsString() : "";
                    // The radius is shown truncated to whole blocks, so 16.7 is shown as 16.
                    if ("coordinates".equals(subtype) && task.config() != null && task.config().has("radius")) {
                        yield "§7Radio de llegada: " + (int) task.config().get("radius").getAsDouble() + " bloques";
                    } else if ("village".equals(subtype)) {
                        yield "§7Se completa automáticamente al entrar a cualquier aldea";
                    } else {
                        String stype = subtype.isBlank() ? "general" : subtype;
                        yield "§7Tipo: " + stype + " · Objetivo: " + task.target();
                    }
                }
                case "check" -> "§7El jugador pulsa la casilla 'Completar' directamente en el menú";
                default -> "§7Objetivo: " + (task.target().isBlank() ? "(ninguno)" : task.target());
            };
        }
    }

    /**
     * First line of a reward row, built like the task version: item shows the amount only above 1,
     * and command shows its target after a slash.
     */
    private String formatRewardPrimaryLine(dev.albera.definition.RewardDefinition reward, boolean isEditing) {
        String shortType = reward.type().replace("albera:", "");
        String editPrefix = isEditing ? "§a▶ " : "";
        return switch (shortType) {
            case "item" -> editPrefix + "§a[Ítems] §f" + (reward.amount() > 1 ? reward.amount() + "x " : "") + dev.albera.client.gui.QuestModalDialog.resolveItemName(reward.target());
            case "xp" -> editPrefix + "§e[Experiencia] §f" + reward.amount() + " Puntos de XP";
            case "command" -> editPrefix + "§d[Comando] §f/" + reward.target();
            case "story_item" -> editPrefix + "§b[Objeto Historia] §f" + dev.albera.client.gui.QuestModalDialog.resolveItemName(reward.target());
            default -> editPrefix + "[" + shortType + "] " + reward.target();
        };
    }

    /**
     * Starts with the claim mode from isAutomatic, then the claiming actor's name, or the raw id
     * when the campaign lacks that actor. It ends with the story token when present, else with the
     * target id for item rewards.
     */
    private String formatRewardSecondaryLine(dev.albera.definition.RewardDefinition reward, boolean isEditing) {
        if (isEditing) {
            return "§aEditando esta recompensa abajo — Ajusta los campos y pulsa 'Guardar Cambios'";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(reward.isAutomatic() ? "§e[⚡ Entrega Automática] " : "§a[🖐 Reclamo Manual] ");
            if (reward.config() != null && reward.config().has("claim_actor")) {
                String actId = reward.config().get("claim_actor").getAsString();
                dev.albera.definition.ActorDefinition act = campaign.findActor(actId);
                sb.append("§7· Entregado por: §f").append(act != null ? act.displayName() : actId).append(" ");
            }
            if (reward.config() != null && reward.config().has("story_id")) {
                sb.append("§7· Token: §f").append(reward.config().get("story_id").getAsString());
            } else if (reward.type().equals("albera:item")) {
                sb.append("§7ID: ").append(reward.target());
            }
            return sb.toString();
        }
    }

    // ============================================================
    // MAIN RENDERING HOOK FOR MODAL CONTAINER AND VISUALS
    // ============================================================
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Darken background
        graphics.fill(0, 0, this.width, this.height, 0xB8000000);

        // Same modal geometry as init. The labels drawn here line up with widgets placed there, so
        // both must change together.
        int modalW = 560;
        int modalH = 340;
        int mx = (this.width - modalW) / 2;
        int my = (this.height - modalH) / 2;

        // Frame layout
        graphics.fill(mx, my, mx + modalW, my + modalH, 0xFF181C24); // Container background
        graphics.outline(mx, my, modalW, modalH, 0xFF3E485E); // Outer borders lines

        // Header Bar
        graphics.fill(mx, my, mx + modalW, my + 20, 0xFF222834); // Header background
        // The title fixed in the constructor, drawn bold and centred in the header bar.
        graphics.centeredText(this.font, this.getTitle().copy().withStyle(ChatFormatting.BOLD), mx + modalW / 2, my + 6, 0xFFFFFFFF);

        // Active tab indicator
        int tabW = (modalW - 32) / 4;
        // The underline follows activeTab. With mx at 147, tab 2 starts at 147 + 16 + 2 * 132 =
        // 427.
        int indX = mx + 16 + activeTab * tabW;
        graphics.fill(indX, my + 42, indX + tabW - 4, my + 44, 0xFF10B981); // Underline of active tab

        // Render fully extracted Form Labels
        int formStartY = originalQuest == null ? my + 64 : my + 50;
        // Labels use the same form start and row offsets as initGeneralTab, so each sits beside
        // its box.
        if (activeTab == TAB_GENERAL) {
            graphics.text(this.font, Component.literal("§e* §fTítulo §c(Obligatorio)"), mx + 16, formStartY + 4, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§fSubtítulo §7(Opcional)"), mx + 16, formStartY + 26, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§e* §fIcono §c(Obligatorio)"), mx + 16, formStartY + 48, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§fForma & Tamaño"), mx + 16, formStartY + 70, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§fHistoria §7(Opcional)"), mx + 16, formStartY + 94, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§fOpciones"), mx + 16, formStartY + 136, 0xFFCCCCCC);
        } else if (activeTab == TAB_TASKS) {
            // The page count and row positions use the same arithmetic as initTasksTab, so each
            // text row lands beside its row's buttons.
            int totalPages = Math.max(1, (int) Math.ceil(currentTasks.size() / (double) TASKS_PER_PAGE));
            graphics.text(this.font, Component.literal("§6Tareas de la Misión: (" + currentTasks.size() + ")").withStyle(ChatFormatting.BOLD), mx + 16, my + 48, 0xFFF5A623);
            String pageStr = "Pág " + (taskPage + 1) + "/" + totalPages;
            graphics.text(this.font, Component.literal(pageStr), mx + modalW - 130, my + 48, 0xFF88A0B8);

            // Draw existing tasks list icons
            int startIndex = taskPage * TASKS_PER_PAGE;
            int endIndex = Math.min(currentTasks.size(), startIndex + TASKS_PER_PAGE);

            int listY = my + 62;
            for (int i = startIndex; i < endIndex; i++) {
                dev.albera.definition.TaskDefinition task = currentTasks.get(i);
                int itemY = listY + (i - startIndex) * 24;

                // Rich highlighting if in edit mode
                boolean isEditing = editingTaskIndex == i;
                int bgColor = isEditing ? 0xFF1B2B3C : 0xFF12151E;
                int borderColor = isEditing ? 0xFF10B981 : 0xFF2A3448;

                graphics.fill(mx + 16, itemY, mx + modalW - 94, itemY + 22, bgColor);
                graphics.outline(mx + 16, itemY, modalW - 110, 22, borderColor);

                // Enclosed Icon Slot Background
                graphics.fill(mx + 18, itemY + 1, mx + 38, itemY + 21, 0xFF1C222E);
                graphics.outline(mx + 18, itemY + 1, 20, 20, isEditing ? 0xFF10B981 : 0xFF3B485E);

                // Icon Drawn resolved dynamically based on drafted Task Item
                net.minecraft.world.item.ItemStack taskIcon = dev.albera.client.gui.QuestModalDialog.resolveTaskItemStack(task);
                graphics.item(taskIcon, mx + 20, itemY + 3);

                // Two-line text summary
                int maxTextW = modalW - 160;
                // Text may use the width between the icon and the row buttons. Longer lines are
                // cut 10 pixels short and end with an ellipsis.
                String line1 = formatTaskPrimaryLine(task, isEditing);
                if (this.font.width(line1) > maxTextW) {
                    line1 = this.font.plainSubstrByWidth(line1, maxTextW - 10) + "…";
                }
                graphics.text(this.font, Component.literal(line1), mx + 42, itemY + 3, isEditing ? 0xFF52D18A : 0xFFFFFFFF);

                String line2 = formatTaskSecondaryLine(task, isEditing);
                if (this.font.width(line2) > maxTextW) {
                    line2 = this.font.plainSubstrByWidth(line2, maxTextW - 10) + "…";
                }
                graphics.text(this.font, Component.literal(line2), mx + 42, itemY + 12, isEditing ? 0xFFF59E0B : 0xFF88A0B8);
            }

            // Form drop label details
            int formY = my + 138;
            // The header uses the same bounds check as initTasksTab to show edit mode, numbering
            // the task from 1.
            if (editingTaskIndex >= 0 && editingTaskIndex < currentTasks.size()) {
                String tType = selectedTaskType.replace("albera:", "").toUpperCase(java.util.Locale.ROOT);
                graphics.fill(mx + 16, formY - 3, mx + modalW - 16, formY + 9, 0xFF2B2212);
                graphics.outline(mx + 16, formY - 3, modalW - 32, 12, 0xFFF5A623);
                graphics.text(this.font, Component.literal("§6✏ Editando Tarea #" + (editingTaskIndex + 1) + ": " + tType + " §7(Ajusta los campos y pulsa Guardar)").withStyle(ChatFormatting.BOLD), mx + 20, formY - 1, 0xFFF5A623);
            } else {
                graphics.text(this.font, Component.literal("§b+ Añadir Nueva Tarea a la Misión").withStyle(ChatFormatting.BOLD), mx + 16, formY - 1, 0xFF60A5FA);
            }

            // ============================================================
            // CONTEXT & CONFIGURATION GUIDE PANEL
            // ============================================================
            int cardY = my + 192;
            // The guide card under the form describes the selected task type, with a case for each
            // of the thirteen types in the dropdown. Any other type gets only the heading.
            int cardH = 88;
            graphics.fill(mx + 16, cardY, mx + modalW - 16, cardY + cardH, 0xFF12151E);
            graphics.outline(mx + 16, cardY, modalW - 32, cardH, 0xFF2A3448);

            String shortType = selectedTaskType.replace("albera:", "");
            graphics.text(this.font, Component.literal("§6ℹ Guía de Configuración de Tarea: §f" + shortType.toUpperCase(java.util.Locale.ROOT)).withStyle(ChatFormatting.BOLD), mx + 24, cardY + 6, 0xFFF5A623);

            switch (shortType) {
                case "item" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Ítem Objetivo (Obligatorio)§7: Identificador namespaced del objeto (ej. §aminecraft:diamond§7)."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• §e* Cantidad (Obligatorio)§7: Número total requerido en el inventario del jugador."), mx + 24, cardY + 34, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Usa §b🔍§7 para abrir el catálogo visual de ítems de todos los mods instalados."), mx + 24, cardY + 48, 0xFFCCD6E0);
                }
                case "kill" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Tipo de Entidad (Obligatorio)§7: Entidad que el jugador debe cazar (ej. §aminecraft:zombie§7)."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• §e* Cantidad (Obligatorio)§7: Número de bajas requeridas."), mx + 24, cardY + 34, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Usa §b🔍§7 para seleccionar cualquier criatura registrada."), mx + 24, cardY + 48, 0xFFCCD6E0);
                }
                case "talk_to_actor" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Actor (Obligatorio)§7: Actor narrativo con el que interactuar con §eShift + Clic Derecho§7."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Puedes redactar un diálogo específico para esta misión y agregarlo con §b[+ Diálogo]§7."), mx + 24, cardY + 34, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Usa §b➔§7 para saltar directamente a la Biblioteca de Actores a editar su historia."), mx + 24, cardY + 48, 0xFFCCD6E0);
                }
                case "deliver_item" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Actor Destinatario (Obligatorio)§7: Actor que recibirá el objeto narrativo."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• §e* Token de Objeto Narrativo (Obligatorio)§7: ID del objeto creado para la entrega."), mx + 24, cardY + 34, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• El servidor verificará la autenticidad del token y registrará el recibo de entrega."), mx + 24, cardY + 48, 0xFFCCD6E0);
                }
                case "actor_state" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Actor (Obligatorio)§7: Actor cuyo estado mundial se evaluará."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• §e* Estado Requerido (Obligatorio)§7: §aVivo (alive)§7, §eIncapacitado (downed)§7 o §cMuerto (dead)§7."), mx + 24, cardY + 34, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Ideal para misiones de rescate, escolta o misiones reactivas a eventos del mundo."), mx + 24, cardY + 48, 0xFFCCD6E0);
                }
                case "actor_dead" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Actor (Obligatorio)§7: Se completará automáticamente si este actor fallece."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Útil para contratos de eliminación, jefes de campaña o ramificaciones por muerte."), mx + 24, cardY + 34, 0xFFCCD6E0);
                }
                case "location" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Tipo de Ubicación§7: Aldea, Estructura, Bioma, Dimensión o Coordenadas."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• §e* Coordenadas§7: Usa §b[📍 Mi Posición]§7 para rellenar con tu ubicación actual y rango."), mx + 24, cardY + 34, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Se evalúa en tiempo real cuando el jugador llega al destino."), mx + 24, cardY + 48, 0xFFCCD6E0);
                }
                case "structure" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Estructura (Obligatorio)§7: Identificador de estructura (ej. §aminecraft:village_plains§7)."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Se completa cuando el jugador ingresa a los límites geográficos de la estructura."), mx + 24, cardY + 34, 0xFFCCD6E0);
                }
                case "biome" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Bioma (Obligatorio)§7: Bioma objetivo (ej. §aminecraft:cherry_grove§7)."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Se completa en cuanto el jugador pisa o entra al bioma."), mx + 24, cardY + 34, 0xFFCCD6E0);
                }
                case "dimension" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Dimensión (Obligatorio)§7: Dimensión de destino (ej. §aminecraft:the_nether§7)."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Se completa cuando el jugador viaja o carga en la dimensión indicada."), mx + 24, cardY + 34, 0xFFCCD6E0);
                }
                case "xp" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Cantidad (Obligatorio)§7: Puntos o niveles de experiencia requeridos."), mx + 24, cardY + 20, 0xFFCCD6E0);
                }
                case "advancement" -> {
                    graphics.text(this.font, Component.literal("§7• §e* Avance (Obligatorio)§7: Identificador del logro vanilla requerido."), mx + 24, cardY + 20, 0xFFCCD6E0);
                }
                case "check" -> {
                    graphics.text(this.font, Component.literal("§7• Tarea de casilla manual. El jugador puede marcarla completada directamente."), mx + 24, cardY + 20, 0xFFCCD6E0);
                    graphics.text(this.font, Component.literal("§7• Recomendada para misiones introductorias o lectura de reglas e historia."), mx + 24, cardY + 34, 0xFFCCD6E0);
                }
            }
        } else if (activeTab == TAB_REWARDS) {
            // Same paging, row layout, truncation and edit header as the task list, with reward
            // summaries and a fixed delivery guide.
            int totalPages = Math.max(1, (int) Math.ceil(currentRewards.size() / (double) REWARDS_PER_PAGE));
            graphics.text(this.font, Component.literal("§6Recompensas de la Misión: (" + currentRewards.size() + ")").withStyle(ChatFormatting.BOLD), mx + 16, my + 48, 0xFFF5A623);
            String pageStr = "Pág " + (rewardPage + 1) + "/" + totalPages;
            graphics.text(this.font, Component.literal(pageStr), mx + modalW - 130, my + 48, 0xFF88A0B8);

            int startIndex = rewardPage * REWARDS_PER_PAGE;
            int endIndex = Math.min(currentRewards.size(), startIndex + REWARDS_PER_PAGE);

            int listY = my + 62;
            for (int i = startIndex; i < endIndex; i++) {
                dev.albera.definition.RewardDefinition reward = currentRewards.get(i);
                int itemY = listY + (i - startIndex) * 24;

                boolean isEditing = editingRewardIndex == i;
                int bgColor = isEditing ? 0xFF1B2B3C : 0xFF12151E;
                int borderColor = isEditing ? 0xFF10B981 : 0xFF2A3448;

                graphics.fill(mx + 16, itemY, mx + modalW - 94, itemY + 22, bgColor);
                graphics.outline(mx + 16, itemY, modalW - 110, 22, borderColor);

                graphics.fill(mx + 18, itemY + 1, mx + 38, itemY + 21, 0xFF1C222E);
                graphics.outline(mx + 18, itemY + 1, 20, 20, isEditing ? 0xFF10B981 : 0xFF3B485E);

                net.minecraft.world.item.ItemStack rewardIcon = dev.albera.client.gui.QuestModalDialog.resolveRewardItemStack(reward);
                graphics.item(rewardIcon, mx + 20, itemY + 3);

                int maxTextW = modalW - 160;
                String line1 = formatRewardPrimaryLine(reward, isEditing);
                if (this.font.width(line1) > maxTextW) {
                    line1 = this.font.plainSubstrByWidth(line1, maxTextW - 10) + "…";
                }
                graphics.text(this.font, Component.literal(line1), mx + 42, itemY + 3, isEditing ? 0xFF52D18A : 0xFFFFFFFF);

                String line2 = formatRewardSecondaryLine(reward, isEditing);
                if (this.font.width(line2) > maxTextW) {
                    line2 = this.font.plainSubstrByWidth(line2, maxTextW - 10) + "…";
                }
                graphics.text(this.font, Component.literal(line2), mx + 42, itemY + 12, isEditing ? 0xFFF59E0B : 0xFF88A0B8);
            }

            int formY = my + 138;
            if (editingRewardIndex >= 0 && editingRewardIndex < currentRewards.size()) {
                String rType = selectedRewardType.replace("albera:", "").toUpperCase(java.util.Locale.ROOT);
                graphics.fill(mx + 16, formY - 3, mx + modalW - 16, formY + 9, 0xFF2B2212);
                graphics.outline(mx + 16, formY - 3, modalW - 32, 12, 0xFFF5A623);
                graphics.text(this.font, Component.literal("§6✏ Editando Recompensa #" + (editingRewardIndex + 1) + ": " + rType + " §7(Ajusta los campos y pulsa Guardar)").withStyle(ChatFormatting.BOLD), mx + 20, formY - 1, 0xFFF5A623);
            } else {
                graphics.text(this.font, Component.literal("§b+ Añadir Nueva Recompensa").withStyle(ChatFormatting.BOLD), mx + 16, formY - 1, 0xFF60A5FA);
            }

            // Reward delivery guide
            int cardY = my + 192;
            int cardH = 88;
            graphics.fill(mx + 16, cardY, mx + modalW - 16, cardY + cardH, 0xFF12151E);
            graphics.outline(mx + 16, cardY, modalW - 32, cardH, 0xFF2A3448);
            graphics.text(this.font, Component.literal("§6ℹ Guía de Recompensas y Entrega").withStyle(ChatFormatting.BOLD), mx + 24, cardY + 6, 0xFFF5A623);
            graphics.text(this.font, Component.literal("§7• §eEntrega Manual§7: El jugador pulsa el botón 'Reclamar Recompensa' en la pantalla de misiones."), mx + 24, cardY + 22, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• §eEntrega Automática§7: Se otorga al inventario de forma inmediata al completar la última tarea."), mx + 24, cardY + 36, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• §eEntregado por Actor§7: Si se asigna un actor, el jugador debe hablar con él en el mundo para recibirla."), mx + 24, cardY + 50, 0xFFCCD6E0);

        } else if (activeTab == TAB_RULES) {
            graphics.text(this.font, Component.literal("§6Lógica de Desbloqueo y Requisitos:").withStyle(ChatFormatting.BOLD), mx + 16, my + 94, 0xFFF5A623);

            // Rules and progression guide
            int cardY = my + 188;
            int cardH = 90;
            graphics.fill(mx + 16, cardY, mx + modalW - 16, cardY + cardH, 0xFF12151E);
            graphics.outline(mx + 16, cardY, modalW - 32, cardH, 0xFF2A3448);
            graphics.text(this.font, Component.literal("§6ℹ Reglas de Progresión").withStyle(ChatFormatting.BOLD), mx + 24, cardY + 6, 0xFFF5A623);
            graphics.text(this.font, Component.literal("§7• §eAND§7: Todas las misiones marcadas como dependencias deben estar completadas."), mx + 24, cardY + 22, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• §eOR§7: Basta con completar al menos una de las misiones predecesoras."), mx + 24, cardY + 36, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• §eTareas Secuenciales§7: Si está activo, el jugador debe completar las tareas en estricto orden 1, 2, 3..."), mx + 24, cardY + 50, 0xFFCCD6E0);
        }

        // super draws the widgets over the panels drawn above. The popups come afterwards, so an
        // open list covers the widgets beneath it.
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Draw modular popups over everything else
        if (activeTab == TAB_GENERAL) {
            // Only the current tab's dropdowns exist, because init nulls the rest; the null checks
            // cover that.
            if (shapeDropdown != null) shapeDropdown.renderPopup(graphics, mouseX, mouseY);
            if (sizeDropdown != null) sizeDropdown.renderPopup(graphics, mouseX, mouseY);
        } else if (activeTab == TAB_TASKS) {
            if (taskTypeDropdown != null) taskTypeDropdown.renderPopup(graphics, mouseX, mouseY);
            if (locationSubtypeDropdown != null) locationSubtypeDropdown.renderPopup(graphics, mouseX, mouseY);
            if (taskActorDropdown != null) taskActorDropdown.renderPopup(graphics, mouseX, mouseY);
            if (taskActorStateDropdown != null) taskActorStateDropdown.renderPopup(graphics, mouseX, mouseY);
            if (taskDialogueQuestStateDropdown != null) taskDialogueQuestStateDropdown.renderPopup(graphics, mouseX, mouseY);
        } else if (activeTab == TAB_REWARDS) {
            if (rewardTypeDropdown != null) rewardTypeDropdown.renderPopup(graphics, mouseX, mouseY);
            if (rewardClaimDropdown != null) rewardClaimDropdown.renderPopup(graphics, mouseX, mouseY);
            if (rewardClaimActorDropdown != null) rewardClaimActorDropdown.renderPopup(graphics, mouseX, mouseY);
        } else if (activeTab == TAB_RULES) {
            if (depLogicDropdown != null) depLogicDropdown.renderPopup(graphics, mouseX, mouseY);
            if (visibilityDropdown != null) visibilityDropdown.renderPopup(graphics, mouseX, mouseY);
        }
    }

    /**
     * An open dropdown gets the click first, so a choice inside its popup is not taken by a widget
     * drawn underneath. A click no open popup handles goes to the normal widget handling.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        // Prioritize popup selection click
        if (activeTab == TAB_GENERAL) {
            if (shapeDropdown != null && shapeDropdown.isOpen()) {
                if (shapeDropdown.mouseClicked(event, isDouble)) return true;
            }
            if (sizeDropdown != null && sizeDropdown.isOpen()) {
                if (sizeDropdown.mouseClicked(event, isDouble)) return true;
            }
        } else if (activeTab == TAB_TASKS) {
            if (taskTypeDropdown != null && taskTypeDropdown.isOpen()) {
                if (taskTypeDropdown.mouseClicked(event, isDouble)) return true;
            }
            if (locationSubtypeDropdown != null && locationSubtypeDropdown.isOpen()) {
                if (locationSubtypeDropdown.mouseClicked(event, isDouble)) return true;
            }
            if (taskActorDropdown != null && taskActorDropdown.isOpen()) {
                if (taskActorDropdown.mouseClicked(event, isDouble)) return true;
            }
            if (taskActorStateDropdown != null && taskActorStateDropdown.isOpen()) {
                if (taskActorStateDropdown.mouseClicked(event, isDouble)) return true;
            }
            if (taskDialogueQuestStateDropdown != null && taskDialogueQuestStateDropdown.isOpen()) {
                if (taskDialogueQuestStateDropdown.mouseClicked(event, isDouble)) return true;
            }
        } else if (activeTab == TAB_REWARDS) {
            if (rewardTypeDropdown != null && rewardTypeDropdown.isOpen()) {
                if (rewardTypeDropdown.mouseClicked(event, isDouble)) return true;
            }
            if (rewardClaimDropdown != null && rewardClaimDropdown.isOpen()) {
                if (rewardClaimDropdown.mouseClicked(event, isDouble)) return true;
            }
            if (rewardClaimActorDropdown != null && rewardClaimActorDropdown.isOpen()) {
                if (rewardClaimActorDropdown.mouseClicked(event, isDouble)) return true;
            }
        } else if (activeTab == TAB_RULES) {
            if (depLogicDropdown != null && depLogicDropdown.isOpen()) {
                if (depLogicDropdown.mouseClicked(event, isDouble)) return true;
            }
            if (visibilityDropdown != null && visibilityDropdown.isOpen()) {
                if (visibilityDropdown.mouseClicked(event, isDouble)) return true;
            }
        }
        return super.mouseClicked(event, isDouble);
    }

    /**
     * Open popups take the wheel first. Otherwise, on the task and reward tabs, scrolling over the
     * list band flips pages, and scrolling down (negative scrollY) moves to the next page.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Prioritize popup scrolling
        if (activeTab == TAB_GENERAL) {
            if (shapeDropdown != null && shapeDropdown.isOpen()) {
                if (shapeDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
            if (sizeDropdown != null && sizeDropdown.isOpen()) {
                if (sizeDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
        } else if (activeTab == TAB_TASKS) {
            if (taskTypeDropdown != null && taskTypeDropdown.isOpen()) {
                if (taskTypeDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
            if (locationSubtypeDropdown != null && locationSubtypeDropdown.isOpen()) {
                if (locationSubtypeDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
            if (taskActorDropdown != null && taskActorDropdown.isOpen()) {
                if (taskActorDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
            if (taskActorStateDropdown != null && taskActorStateDropdown.isOpen()) {
                if (taskActorStateDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
            if (taskDialogueQuestStateDropdown != null && taskDialogueQuestStateDropdown.isOpen()) {
                if (taskDialogueQuestStateDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
            // Scroll page tasks on mouse scroll inside the task list panel (y + 44 to y + 138)
            int modalH = 340;
            int my = (this.height - modalH) / 2;
            // Example: on a 480-high screen my is 70, so the band spans y 114 to 208. On the last
            // page a downward scroll falls through to the default handling.
            if (mouseY >= my + 44 && mouseY <= my + 138) {
                int totalPages = Math.max(1, (int) Math.ceil(currentTasks.size() / (double) TASKS_PER_PAGE));
                if (scrollY < 0 && taskPage < totalPages - 1) {
                    taskPage++;
                    this.rebuildWidgets();
                    return true;
                } else if (scrollY > 0 && taskPage > 0) {
                    taskPage--;
                    this.rebuildWidgets();
                    return true;
                }
            }
        } else if (activeTab == TAB_REWARDS) {
            if (rewardTypeDropdown != null && rewardTypeDropdown.isOpen()) {
                if (rewardTypeDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
            if (rewardClaimDropdown != null && rewardClaimDropdown.isOpen()) {
                if (rewardClaimDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
            if (rewardClaimActorDropdown != null && rewardClaimActorDropdown.isOpen()) {
                if (rewardClaimActorDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
            // Scroll page rewards on mouse scroll inside the reward list panel (y + 44 to y + 138)
            int modalH = 340;
            int my = (this.height - modalH) / 2;
            if (mouseY >= my + 44 && mouseY <= my + 138) {
                int totalPages = Math.max(1, (int) Math.ceil(currentRewards.size() / (double) REWARDS_PER_PAGE));
                if (scrollY < 0 && rewardPage < totalPages - 1) {
                    rewardPage++;
                    this.rebuildWidgets();
                    return true;
                } else if (scrollY > 0 && rewardPage > 0) {
                    rewardPage--;
                    this.rebuildWidgets();
                    return true;
                }
            }
        } else if (activeTab == TAB_RULES) {
            if (depLogicDropdown != null && depLogicDropdown.isOpen()) {
                if (depLogicDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
            if (visibilityDropdown != null && visibilityDropdown.isOpen()) {
                if (visibilityDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Returns to the parent screen rather than closing to the game. Cancel, save and delete all
     * end here.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    /**
     * The game is not paused while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
