/*
 * Edits one campaign's actors in a modal: a filterable actor list on the left and six tabbed
 * panels on the right. Each setting lives in a string or boolean draft. init builds only the
 * active tab's widgets from those drafts, and syncInputsToDraft copies them back, so it must run
 * before any rebuild, tab switch, selection change or picker launch. Dialogue lines are edited one
 * at a time through the currentDialogue fields and written back into dialogueDrafts. Saving parses
 * and normalizes the drafts into an ActorDefinition, stores it in a copied actor list, publishes
 * the new campaign and then reloads the drafts from it.
 */
package dev.albera.client.gui;

import dev.albera.client.ActorSkinManager;
import dev.albera.client.ClientQuestState;
import dev.albera.definition.ActorDefinition;
import dev.albera.definition.ActorDialogue;
import dev.albera.definition.ActorEquipment;
import dev.albera.definition.Campaign;
import dev.albera.definition.Chapter;
import dev.albera.definition.Quest;
import dev.albera.definition.RewardDefinition;
import dev.albera.definition.TaskDefinition;
import dev.albera.domain.QuestGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Editor para configurar los parámetros del Actor (ActorDefinition) de una campaña.
 */
public final class ActorEditorModal extends Screen {
    /**
     * Screen that onClose shows again, whether or not anything was saved; results reach other code
     * only through onSaveCallback.
     */
    private final Screen parent;
    /**
     * Replaced by the updated campaign after every save or delete, so the list, the references tab
     * and later saves all work on the latest actor list rather than the one passed to the
     * constructor.
     */
    private Campaign campaign;
    /**
     * Index into campaign.actors(), not into the filtered list. -1 means the drafts describe a new
     * actor that saveActor will append, and it also keeps the delete button from being built.
     */
    private int selectedIndex = -1;
    /**
     * Already lowercased with Locale.ROOT when stored by the search responder, so
     * getFilteredActorIndices only lowercases the actor side; a blank query shows every actor.
     */
    private String searchQuery = "";
    private EditBox searchBox;
    
    /**
     * Index of the first visible entry in the filtered list, not in the actor list. init clamps it
     * to the number of matches minus VISIBLE_ROWS, so with 10 matches it ranges from 0 to 4.
     */
    private int listScrollOffset = 0;
    /**
     * Vertical step between list rows; the row buttons are 34 high, which leaves a 2-pixel gap,
     * and six rows span 216 pixels starting at my + 68.
     */
    private static final int ROW_HEIGHT = 36;
    /**
     * Rows shown at once; the scroll limit, the row loop in init and extractRenderState, and the
     * scrollbar thumb size are all derived from it.
     */
    private static final int VISIBLE_ROWS = 6;

    // Pestañas
    private int activeTab = 0;
    /**
     * Tab ids double as positions: tab t's button starts at rightX + t * (tabW + tabGap), which
     * the hit test in mouseClicked and the underline in extractRenderState both rely on, so the
     * numbering must stay 0 to 5 in button order.
     */
    private static final int TAB_IDENTITY = 0;
    private static final int TAB_ANCHOR = 1;
    private static final int TAB_LIFECYCLE = 2;
    private static final int TAB_EQUIPMENT = 3;
    private static final int TAB_DIALOGUES = 4;
    private static final int TAB_REFERENCES = 5;

    // Drafts temporales
    private String idDraft = "";
    /**
     * The drafts hold text as typed, trimmed by syncInputsToDraft; nothing is parsed or checked
     * until saveActor, so a draft can hold an invalid number or id while the user moves between
     * tabs.
     */
    private String nameDraft = "";
    private String typeDraft = "minecraft:villager";
    /**
     * Empty means no profession. The profession dropdown shows it as the "none" option and maps
     * "none" back to an empty string.
     */
    private String professionDraft = "";
    
    /**
     * Decides which single field row initAnchorTab builds at my + 82 and which help card
     * extractRenderState draws for the anchor tab.
     */
    private String anchorTypeDraft = "village";
    /**
     * Shared by two widgets that never coexist: the target text box for structure, biome and
     * dimension, and the quest dropdown for near_player, where the value is a quest id.
     */
    private String anchorTargetDraft = "";
    /**
     * Kept as text; saveActor parses it, uses 1 for unparsable input and also uses 1 for values of
     * 0 or less when the anchor type is village.
     */
    private String villageIndexDraft = "1";
    /**
     * These four are parsed as doubles only in saveActor; an unparsable text becomes 0, 64, 0 or
     * 32 respectively, each axis on its own.
     */
    private String anchorXDraft = "0";
    private String anchorYDraft = "64";
    private String anchorZDraft = "0";
    private String anchorRadiusDraft = "32";
    /**
     * Only "wait" and "spawn" are saved as chosen; saveActor stores any other value as "wait".
     */
    private String fallbackDraft = "spawn"; // "wait" o "spawn"
    
    /**
     * Must be one of LIFE_POLICIES to be saved, otherwise saveActor writes "mortal". It also picks
     * the explanation text drawn on the lifecycle tab.
     */
    private String lifePolicyDraft = "mortal";
    /**
     * Quest id saved as the actor's protected-until quest; an empty string means no quest,
     * matching the empty first option of the dropdown.
     */
    private String protectionQuestDraft = "";
    /**
     * Quest id saved as the actor's fail-on-death quest; empty means none.
     */
    private String failQuestOnDeathDraft = "";
    private String skinDraft = "";
    /**
     * "default" is the first option of the behavior dropdown; a non-blank value outside the
     * built-in options gets its own entry when initEquipmentTab builds the dropdown.
     */
    private String behaviorDraft = "default";

    /**
     * Free text saved trimmed; no list of allowed values is offered or checked.
     */
    private String villagerTypeDraft = "";
    /**
     * Flipped directly by its toggle button, so syncInputsToDraft has nothing to copy for it.
     */
    private boolean stationaryDraft = false;

    /**
     * The six slot drafts hold item ids as text, filled by typing or by an item picker; saveActor
     * trims them and stores all six in one ActorEquipment.
     */
    private String mainHandDraft = "";
    private String offHandDraft = "";
    private String headDraft = "";
    private String chestDraft = "";
    private String legsDraft = "";
    private String feetDraft = "";
    /**
     * Parsed as a float only in saveActor, where unparsable text saves as 0.085. A loaded 0.085f
     * reads back as "0.085" through Float.toString.
     */
    private String dropChanceDraft = "0.085";

    // Borrador de diálogos
    private final List<ActorDialogue> dialogueDrafts = new ArrayList<>();
    /**
     * Position of the line being edited. The order of dialogueDrafts is the order saved, which the
     * preview card describes as the line's priority.
     */
    private int selectedDialogueIndex = 0;
    // Estado actual del editor de diálogo
    private String currentDialogueText = "";
    /**
     * Together with currentDialogueText, a working copy of the selected line's fields, filled by
     * loadDialogueDraft and written back by syncDialogueFromInput. Only the text has an input box;
     * the quest and both states are set by dropdown callbacks.
     */
    private String currentDialogueQuest = "";
    private String currentDialogueActorState = "any";
    private String currentDialogueQuestState = "any";

    // Widgets
    private EditBox idInput;
    /**
     * Widget references are non-null only while their tab is built: init clears them all, and
     * syncInputsToDraft treats null as not on screen and leaves that draft alone.
     */
    private EditBox nameInput;
    private EditBox typeInput;
    private EditBox anchorTargetInput;
    private EditBox villageIndexInput;
    private EditBox anchorXInput;
    private EditBox anchorYInput;
    private EditBox anchorZInput;
    private EditBox anchorRadiusInput;
    /**
     * Built instead of anchorTargetInput when the anchor type is near_player; both end up in
     * anchorTargetDraft.
     */
    private DropdownWidget<String> nearPlayerQuestDropdown;
    
    private DropdownWidget<String> protectionQuestDropdown;
    private DropdownWidget<String> failQuestOnDeathDropdown;
    
    private EditBox villagerTypeInput;
    private DropdownWidget<String> behaviorDropdown;

    private EditBox mainHandInput;
    private EditBox offHandInput;
    private EditBox headInput;
    private EditBox chestInput;
    private EditBox legsInput;
    private EditBox feetInput;
    private EditBox dropChanceInput;

    private EditBox dialogueTextInput;
    private DropdownWidget<String> dialogueQuestDropdown;
    private DropdownWidget<String> professionDropdown;
    private DropdownWidget<String> anchorTypeDropdown;
    private DropdownWidget<String> fallbackDropdown;
    private DropdownWidget<String> lifePolicyDropdown;
    private DropdownWidget<String> dialogueActorStateDropdown;
    private DropdownWidget<String> dialogueQuestStateDropdown;

    
    /**
     * Text of the banner drawn above the bottom buttons while statusTimer is positive.
     */
    private String statusMessage = "";
    /**
     * Only selects the banner colour; success and error messages otherwise behave alike.
     */
    private boolean statusIsError = false;
    /**
     * Counted down once per extractRenderState call, so the value is a number of rendered frames,
     * not a fixed time. Errors set 100, a successful save 80 and a delete 60.
     */
    private int statusTimer = 0;

    // Profesiones de aldeano disponibles
    public static final List<String> VILLAGER_PROFESSIONS = List.of(
            "none",
            "minecraft:armorer",
            "minecraft:butcher",
            "minecraft:cartographer",
            "minecraft:cleric",
            "minecraft:farmer",
            "minecraft:fisherman",
            "minecraft:fletcher",
            "minecraft:leatherworker",
            "minecraft:librarian",
            "minecraft:mason",
            "minecraft:nitwit",
            "minecraft:shepherd",
            "minecraft:toolsmith",
            "minecraft:weaponsmith"
    );

    private static final List<String> ANCHOR_TYPES = List.of(
            "village", "structure", "biome", "dimension", "coordinates", "free"
    );

    /**
     * The policies saveActor accepts; a draft outside this list is stored as "mortal". The
     * lifecycle dropdown offers the same nine values.
     */
    private static final List<String> LIFE_POLICIES = List.of(
            "mortal", "protected", "protected_until", "downed", "replaceable",
            "recoverable", "scripted_death", "fail_on_death", "branch_on_death"
    );

    private static final List<String> ACTOR_STATES = List.of(
            "any", "alive", "downed", "dead", "rebound"
    );

    private static final List<String> QUEST_STATES = List.of(
            "any", "available", "in_progress", "completed", "failed"
    );

    /**
     * May be null. When set it receives the updated campaign after each successful save and each
     * delete, after the server and the client state have been given it.
     */
    private final Consumer<Campaign> onSaveCallback;

    /**
     * Opens on the first actor, or on a new-actor draft when the campaign has no actors, with no
     * save callback.
     */
    public ActorEditorModal(Screen parent, Campaign campaign) {
        this(parent, campaign, 0, null);
    }

    /**
     * Same start as the two-argument form, but reports each save and delete to onSaveCallback.
     */
    public ActorEditorModal(Screen parent, Campaign campaign, Consumer<Campaign> onSaveCallback) {
        this(parent, campaign, 0, onSaveCallback);
    }

    /**
     * An out-of-range initialSelected is not an error; the full constructor falls back to the
     * first actor.
     */
    public ActorEditorModal(Screen parent, Campaign campaign, int initialSelected) {
        this(parent, campaign, initialSelected, null);
    }

    public ActorEditorModal(Screen parent, Campaign campaign, int initialSelected, Consumer<Campaign> onSaveCallback) {
        super(Component.translatable("albera.actor.editor.title"));
        this.parent = parent;
        this.campaign = campaign;
        this.onSaveCallback = onSaveCallback;
        // Keeps initialSelected only when it is a valid actor index, otherwise takes 0, or -1 for
        // an empty campaign. With 3 actors, 2 stays 2 while 5 or -1 becomes 0.
        this.selectedIndex = (!campaign.actors().isEmpty() && initialSelected >= 0 && initialSelected < campaign.actors().size()) ? initialSelected : (campaign.actors().isEmpty() ? -1 : 0);
        // Drafts are filled before init runs, because init reads only drafts when it builds the
        // widgets.
        loadSelectedDraft();
    }

    /**
     * Overwrites every draft from the selected actor, or with new-actor defaults when the index is
     * -1 or out of range, then selects and loads the first dialogue line. Anything typed for the
     * previous selection but not saved is discarded here.
     */
    private void loadSelectedDraft() {
        ActorDefinition actor = (selectedIndex >= 0 && selectedIndex < campaign.actors().size()) ? campaign.actors().get(selectedIndex) : null;
        if (actor != null) {
            this.idDraft = actor.id();
            this.nameDraft = actor.displayName();
            this.typeDraft = actor.entitySelector();
            // Null optional fields become empty strings so that the later trim and isBlank calls
            // on drafts need no null checks.
            this.professionDraft = actor.villagerProfession() != null ? actor.villagerProfession() : "";
            
            // A blank anchor type is treated like a missing one and shows as village.
            this.anchorTypeDraft = (actor.anchorType() != null && !actor.anchorType().isBlank()) ? actor.anchorType() : "village";
            this.anchorTargetDraft = actor.anchorTarget() != null ? actor.anchorTarget() : "";
            // Numbers are shown as Java formats them, so a stored anchorX of 0 appears as "0.0",
            // unlike the "0" of a new actor's default text.
            this.villageIndexDraft = Integer.toString(actor.settlementDiscoveryIndex());
            this.anchorXDraft = Double.toString(actor.anchorX());
            this.anchorYDraft = Double.toString(actor.anchorY());
            this.anchorZDraft = Double.toString(actor.anchorZ());
            // A radius of zero or less is shown as 32.0, so saving an actor without touching the
            // field writes 32 instead of the stored value.
            this.anchorRadiusDraft = Double.toString(actor.anchorRadius() > 0.0 ? actor.anchorRadius() : 32.0);
            this.fallbackDraft = actor.fallback() != null ? actor.fallback() : "wait";
            
            this.lifePolicyDraft = actor.lifePolicy() != null ? actor.lifePolicy() : "mortal";
            this.protectionQuestDraft = actor.protectedUntilQuest() != null ? actor.protectedUntilQuest() : "";
            this.failQuestOnDeathDraft = actor.failQuestOnDeath() != null ? actor.failQuestOnDeath() : "";

            this.skinDraft = actor.skin() != null ? actor.skin() : "";
            this.behaviorDraft = (actor.behavior() != null && !actor.behavior().isBlank()) ? actor.behavior() : "default";
            this.villagerTypeDraft = actor.villagerType() != null ? actor.villagerType() : "";
            this.stationaryDraft = actor.stationary();

            // Without equipment every slot is cleared and the drop chance resets to 0.085;
            // saveActor then writes an ActorEquipment even for an actor that had none.
            if (actor.equipment() != null) {
                this.mainHandDraft = actor.equipment().mainHand();
                this.offHandDraft = actor.equipment().offHand();
                this.headDraft = actor.equipment().head();
                this.chestDraft = actor.equipment().chest();
                this.legsDraft = actor.equipment().legs();
                this.feetDraft = actor.equipment().feet();
                this.dropChanceDraft = Float.toString(actor.equipment().dropChance());
            } else {
                this.mainHandDraft = "";
                this.offHandDraft = "";
                this.headDraft = "";
                this.chestDraft = "";
                this.legsDraft = "";
                this.feetDraft = "";
                this.dropChanceDraft = "0.085";
            }

            // dialogueDrafts is a separate list whose elements are replaced with set rather than
            // changed, so reordering and editing lines leaves the campaign's own list alone until
            // saveActor builds a new actor.
            this.dialogueDrafts.clear();
            if (actor.dialogues() != null) {
                this.dialogueDrafts.addAll(actor.dialogues());
            }
        } else {
            // The suggested id follows the current count: for campaign "albera:tale" with 2 actors
            // it is "albera:tale/actor_3".
            this.idDraft = campaign.id() + "/actor_" + (campaign.actors().size() + 1);
            this.nameDraft = "Nuevo Actor";
            this.typeDraft = "minecraft:villager";
            this.professionDraft = "";
            
            this.anchorTypeDraft = "village";
            this.anchorTargetDraft = "";
            this.villageIndexDraft = "1";
            this.anchorXDraft = "0";
            this.anchorYDraft = "64";
            this.anchorZDraft = "0";
            this.anchorRadiusDraft = "32";
            this.fallbackDraft = "spawn";
            
            this.lifePolicyDraft = "mortal";
            this.protectionQuestDraft = "";
            this.failQuestOnDeathDraft = "";
            this.skinDraft = "";
            this.behaviorDraft = "default";
            this.villagerTypeDraft = "";
            this.stationaryDraft = false;

            this.mainHandDraft = "";
            this.offHandDraft = "";
            this.headDraft = "";
            this.chestDraft = "";
            this.legsDraft = "";
            this.feetDraft = "";
            this.dropChanceDraft = "0.085";

            this.dialogueDrafts.clear();
            // A new actor starts with one greeting line, so the dialogues tab has a line to edit;
            // with a single line the delete-line button stays disabled.
            this.dialogueDrafts.add(new ActorDialogue("¡Saludos, aventurero! ¿En qué puedo ayudarte?", "", "any"));
        }
        // Reset to the first line on every selection change, before loadDialogueDraft copies it
        // into the currentDialogue fields.
        this.selectedDialogueIndex = 0;
        loadDialogueDraft();
    }

    /**
     * Builds quest options: an empty value labelled emptyLabel first, then each quest of each
     * chapter labelled with its title (or its id when the title is blank) followed by the id. A
     * non-blank currentValue that matches no quest id is appended as an option marked Externa, so
     * a stored reference to an unknown quest stays selectable and survives a save.
     */
    private List<DropdownWidget.Option<String>> getCampaignQuestOptions(String emptyLabel, String currentValue) {
        List<DropdownWidget.Option<String>> options = new ArrayList<>();
        options.add(new DropdownWidget.Option<>("", Component.literal(emptyLabel)));
        // A blank current value counts as found because the leading empty option already stands
        // for it.
        boolean currentFound = currentValue == null || currentValue.isBlank();

        if (this.campaign != null && this.campaign.chapters() != null) {
            for (Chapter ch : this.campaign.chapters()) {
                if (ch.quests() != null) {
                    for (Quest q : ch.quests()) {
                        String qId = q.id();
                        String title = (q.title() != null && !q.title().isBlank()) ? q.title() : qId;
                        // For quest "albera:tale/q1" titled "Start" the label reads "Start
                        // (albera:tale/q1)" with a formatting code before the parenthesis.
                        options.add(new DropdownWidget.Option<>(qId, Component.literal(title + " §8(" + qId + ")")));
                        if (qId.equals(currentValue)) {
                            currentFound = true;
                        }
                    }
                }
            }
        }

        // For a current value "other:q" that no chapter contains, the list ends with an option
        // whose value is "other:q" and whose label adds the Externa marker.
        if (!currentFound && currentValue != null && !currentValue.isBlank()) {
            options.add(new DropdownWidget.Option<>(currentValue, Component.literal(currentValue + " §c(Externa)")));
        }

        return options;
    }

    /**
     * Swaps the selected line with the one above and keeps it selected. The text box is synced
     * first because the moved element is the stored draft and the box is about to be rebuilt. With
     * lines [A, B, C] and B selected, the result is [B, A, C] with index 0.
     */
    private void moveDialogueUp() {
        if (selectedDialogueIndex > 0 && selectedDialogueIndex < dialogueDrafts.size()) {
            syncDialogueFromInput();
            ActorDialogue current = dialogueDrafts.remove(selectedDialogueIndex);
            dialogueDrafts.add(selectedDialogueIndex - 1, current);
            selectedDialogueIndex--;
            loadDialogueDraft();
            rebuildWidgets();
        }
    }

    /**
     * Moves the selected line one place down; the guard excludes the last line. With [A, B, C] and
     * B selected, the result is [A, C, B] with index 2.
     */
    private void moveDialogueDown() {
        if (selectedDialogueIndex >= 0 && selectedDialogueIndex < dialogueDrafts.size() - 1) {
            syncDialogueFromInput();
            ActorDialogue current = dialogueDrafts.remove(selectedDialogueIndex);
            dialogueDrafts.add(selectedDialogueIndex + 1, current);
            selectedDialogueIndex++;
            loadDialogueDraft();
            rebuildWidgets();
        }
    }

    /**
     * Copies the selected line into the currentDialogue fields, using empty text and quest and
     * "any" states when the index is out of range, then pushes them into whichever dialogue
     * widgets exist. Null widgets are skipped, so loadSelectedDraft can call it before init has
     * built the dialogues tab.
     */
    private void loadDialogueDraft() {
        if (selectedDialogueIndex >= 0 && selectedDialogueIndex < dialogueDrafts.size()) {
            ActorDialogue d = dialogueDrafts.get(selectedDialogueIndex);
            this.currentDialogueText = d.text() != null ? d.text() : "";
            this.currentDialogueQuest = d.requiresQuest() != null ? d.requiresQuest() : "";
            this.currentDialogueActorState = d.requiresActorState() != null ? d.requiresActorState() : "any";
            this.currentDialogueQuestState = d.questState() != null ? d.questState() : "any";
        } else {
            this.currentDialogueText = "";
            this.currentDialogueQuest = "";
            this.currentDialogueActorState = "any";
            this.currentDialogueQuestState = "any";
        }

        if (dialogueTextInput != null) {
            dialogueTextInput.setValue(currentDialogueText);
        }
        if (dialogueQuestDropdown != null) {
            // The options are rebuilt for the newly selected line because its quest may be an
            // external id missing from the previous line's option list.
            dialogueQuestDropdown.setOptions(getCampaignQuestOptions("-- Cualquier misión (Sin requisito) --", currentDialogueQuest));
            dialogueQuestDropdown.setSelectedValue(currentDialogueQuest);
        }
        if (dialogueActorStateDropdown != null) {
            dialogueActorStateDropdown.setSelectedValue(currentDialogueActorState);
        }
        if (dialogueQuestStateDropdown != null) {
            dialogueQuestStateDropdown.setSelectedValue(currentDialogueQuestState);
        }
    }

    /**
     * Reads the text box if it exists and stores a new ActorDialogue for the selected index from
     * the currentDialogue fields. Blank text is stored as "..." and blank states as "any". If the
     * constructor throws, the old element stays in place and no message is shown.
     */
    private void syncDialogueFromInput() {
        if (dialogueTextInput != null) {
            this.currentDialogueText = dialogueTextInput.getValue();
        }
        if (selectedDialogueIndex >= 0 && selectedDialogueIndex < dialogueDrafts.size()) {
            String text = (currentDialogueText != null && !currentDialogueText.isBlank()) ? currentDialogueText : "...";
            String quest = currentDialogueQuest != null ? currentDialogueQuest : "";
            String qState = (currentDialogueQuestState != null && !currentDialogueQuestState.isBlank()) ? currentDialogueQuestState : "any";
            String aState = (currentDialogueActorState != null && !currentDialogueActorState.isBlank()) ? currentDialogueActorState : "any";
            try {
                dialogueDrafts.set(selectedDialogueIndex, new ActorDialogue(text, quest, qState, aState));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies only the widgets that exist on the active tab into the drafts; fields of other tabs
     * are null and keep their draft values. Call it before any rebuild, tab switch or selection
     * change, and before opening a picker (its return runs init again), or text typed since the
     * last rebuild is lost.
     */
    private void syncInputsToDraft() {
        // Values are trimmed as they are copied, so text with leading or trailing spaces reads
        // back trimmed after the next rebuild.
        if (idInput != null) this.idDraft = idInput.getValue().trim();
        if (nameInput != null) this.nameDraft = nameInput.getValue().trim();
        if (typeInput != null) this.typeDraft = typeInput.getValue().trim();
        if (anchorTargetInput != null) this.anchorTargetDraft = anchorTargetInput.getValue().trim();
        // initAnchorTab builds either anchorTargetInput or this dropdown for a given anchor type,
        // never both, so these two writes to anchorTargetDraft do not compete.
        if (nearPlayerQuestDropdown != null && nearPlayerQuestDropdown.getSelectedValue() != null) {
            this.anchorTargetDraft = nearPlayerQuestDropdown.getSelectedValue().trim();
        }
        if (villageIndexInput != null) this.villageIndexDraft = villageIndexInput.getValue().trim();
        if (anchorXInput != null) this.anchorXDraft = anchorXInput.getValue().trim();
        if (anchorYInput != null) this.anchorYDraft = anchorYInput.getValue().trim();
        if (anchorZInput != null) this.anchorZDraft = anchorZInput.getValue().trim();
        if (anchorRadiusInput != null) this.anchorRadiusDraft = anchorRadiusInput.getValue().trim();
        
        // A dropdown value is copied only when one is selected; a null selection keeps the draft.
        // The dropdown callbacks already write these drafts when a choice is made, so this mostly
        // repeats that value.
        if (protectionQuestDropdown != null && protectionQuestDropdown.getSelectedValue() != null) {
            this.protectionQuestDraft = protectionQuestDropdown.getSelectedValue().trim();
        }
        if (failQuestOnDeathDropdown != null && failQuestOnDeathDropdown.getSelectedValue() != null) {
            this.failQuestOnDeathDraft = failQuestOnDeathDropdown.getSelectedValue().trim();
        }
        
        // There is no skin input: the skin draft keeps what the loaded actor had.
        if (villagerTypeInput != null) this.villagerTypeDraft = villagerTypeInput.getValue().trim();
        if (mainHandInput != null) this.mainHandDraft = mainHandInput.getValue().trim();
        if (offHandInput != null) this.offHandDraft = offHandInput.getValue().trim();
        if (headInput != null) this.headDraft = headInput.getValue().trim();
        if (chestInput != null) this.chestDraft = chestInput.getValue().trim();
        if (legsInput != null) this.legsDraft = legsInput.getValue().trim();
        if (feetInput != null) this.feetDraft = feetInput.getValue().trim();
        if (dropChanceInput != null) this.dropChanceDraft = dropChanceInput.getValue().trim();

        // Runs last so the dialogue text box is captured along with the other fields; when no line
        // is selected it only reads the box.
        syncDialogueFromInput();
    }

    @Override
    protected void init() {
        super.init();
        // Every widget reference is cleared first: rebuildWidgets drops the old widgets, and a
        // reference left over from another tab would make syncInputsToDraft copy its outdated
        // value back over a draft.
        idInput = null;
        nameInput = null;
        typeInput = null;
        anchorTargetInput = null;
        nearPlayerQuestDropdown = null;
        villageIndexInput = null;
        anchorXInput = null;
        anchorYInput = null;
        anchorZInput = null;
        anchorRadiusInput = null;
        protectionQuestDropdown = null;
        failQuestOnDeathDropdown = null;
        villagerTypeInput = null;
        behaviorDropdown = null;
        mainHandInput = null;
        offHandInput = null;
        headInput = null;
        chestInput = null;
        legsInput = null;
        feetInput = null;
        dropChanceInput = null;
        dialogueTextInput = null;
        dialogueQuestDropdown = null;
        professionDropdown = null;
        anchorTypeDropdown = null;
        fallbackDropdown = null;
        lifePolicyDropdown = null;
        dialogueActorStateDropdown = null;
        dialogueQuestStateDropdown = null;

        // The modal is a fixed 560 by 340 and centred; on an 854 by 480 window mx is 147 and my is
        // 70. The same numbers are recomputed in extractRenderState, mouseClicked and
        // mouseScrolled, so a layout change must be made in all four.
        int modalW = 560;
        int modalH = 340;
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;

        // The right panel starts 12 pixels past the 160-pixel list and is 560 - 160 - 24 = 376
        // pixels wide.
        int leftW = 160;
        int rightX = mx + leftW + 12;
        int rightW = modalW - leftW - 24;

        // Buscador de actores (izquierda)
        searchBox = new EditBox(this.font, mx + 8, my + 26, leftW - 4, 16, 
                Component.translatable("albera.picker.search"));
        // init creates a new search box each time, so the stored query is put back to keep the
        // filter across rebuilds.
        searchBox.setValue(searchQuery);
        // The query is lowercased with the root locale to match getFilteredActorIndices. Scroll
        // resets so a new filter starts at the top of its matches. The rebuilt box takes the focus
        // back so typing goes on.
        searchBox.setResponder(q -> {
            // Sync first: the rebuild recreates the active tab from drafts, so text typed there
            // since the last rebuild would otherwise be lost.
            syncInputsToDraft();
            searchQuery = q.toLowerCase(Locale.ROOT);
            listScrollOffset = 0;
            rebuildWidgets();
            setFocused(searchBox);
        });
        this.addRenderableWidget(searchBox);

        // Botón Nuevo Actor (izquierda)
        this.addRenderableWidget(Button.builder(
                Component.literal("+ Nuevo Actor").withStyle(ChatFormatting.AQUA),
                b -> {
                    syncInputsToDraft();
                    // -1 switches the right panel to a new-actor draft; nothing is added to the
                    // campaign until saveActor appends it.
                    this.selectedIndex = -1;
                    loadSelectedDraft();
                    rebuildWidgets();
                }
        ).bounds(mx + 8, my + 46, leftW - 4, 18).build());

        // Lista de actores (izquierda)
        List<Integer> filteredIndices = getFilteredActorIndices();
        int maxScroll = Math.max(0, filteredIndices.size() - VISIBLE_ROWS);
        if (listScrollOffset > maxScroll) {
            listScrollOffset = maxScroll;
        }

        int listStartY = my + 68;
        // Rows run from the offset for at most VISIBLE_ROWS entries; with 10 matches and offset 4
        // these are entries 4 to 9 of the filtered list.
        int end = Math.min(filteredIndices.size(), listScrollOffset + VISIBLE_ROWS);
        for (int i = listScrollOffset; i < end; i++) {
            int actorIndex = filteredIndices.get(i);
            ActorDefinition actor = campaign.actors().get(actorIndex);
            int rowY = listStartY + (i - listScrollOffset) * ROW_HEIGHT;
            
            // The selected actor is marked by the arrow prefix, the label colour and an outline
            // drawn in extractRenderState; a new-actor draft (-1) marks no row.
            boolean isSelected = (actorIndex == selectedIndex);
            // A blank display name falls back to the id so no row is left without a label.
            String displayName = actor.displayName().isBlank() ? actor.id() : actor.displayName();
            Component label = Component.literal((isSelected ? "▶ " : "  ") + displayName)
                    .withStyle(isSelected ? ChatFormatting.GREEN : ChatFormatting.WHITE);

            // Each button captures its own actorIndex, so a click selects the right actor whatever
            // the filter or scroll position.
            this.addRenderableWidget(Button.builder(label, b -> {
                syncInputsToDraft();
                this.selectedIndex = actorIndex;
                loadSelectedDraft();
                rebuildWidgets();
            }).bounds(mx + 8, rowY, leftW - 4, 34).build());
        }

        // Tabs (6 pestañas en panel derecho)
        int tabCount = 6;
        int tabGap = 2;
        // Six tabs share 376 pixels less five 2-pixel gaps: (376 - 10) / 6 = 61. Tab t starts at
        // rightX + t * 63, and the last one takes the remaining width so integer division leaves
        // no gap at the right edge.
        int tabW = (rightW - tabGap * (tabCount - 1)) / tabCount;
        int tabY = my + 24;

        this.addRenderableWidget(Button.builder(Component.translatable("albera.actor.tab.identity").withStyle(activeTab == TAB_IDENTITY ? ChatFormatting.GREEN : ChatFormatting.WHITE),
                b -> switchTab(TAB_IDENTITY)).bounds(rightX, tabY, tabW, 18).build());
        this.addRenderableWidget(Button.builder(Component.translatable("albera.actor.tab.anchor").withStyle(activeTab == TAB_ANCHOR ? ChatFormatting.GREEN : ChatFormatting.WHITE),
                b -> switchTab(TAB_ANCHOR)).bounds(rightX + (tabW + tabGap), tabY, tabW, 18).build());
        this.addRenderableWidget(Button.builder(Component.translatable("albera.actor.tab.lifecycle").withStyle(activeTab == TAB_LIFECYCLE ? ChatFormatting.GREEN : ChatFormatting.WHITE),
                b -> switchTab(TAB_LIFECYCLE)).bounds(rightX + (tabW + tabGap) * 2, tabY, tabW, 18).build());
        this.addRenderableWidget(Button.builder(Component.translatable("albera.actor.tab.equipment").withStyle(activeTab == TAB_EQUIPMENT ? ChatFormatting.GREEN : ChatFormatting.WHITE),
                b -> switchTab(TAB_EQUIPMENT)).bounds(rightX + (tabW + tabGap) * 3, tabY, tabW, 18).build());
        this.addRenderableWidget(Button.builder(Component.translatable("albera.actor.tab.dialogues").withStyle(activeTab == TAB_DIALOGUES ? ChatFormatting.GREEN : ChatFormatting.WHITE),
                b -> switchTab(TAB_DIALOGUES)).bounds(rightX + (tabW + tabGap) * 4, tabY, tabW, 18).build());
        // The last tab's width is the remainder; mouseClicked and the underline in
        // extractRenderState use the same formula and must stay in step with it.
        this.addRenderableWidget(Button.builder(Component.translatable("albera.actor.tab.references").withStyle(activeTab == TAB_REFERENCES ? ChatFormatting.GREEN : ChatFormatting.WHITE),
                b -> switchTab(TAB_REFERENCES)).bounds(rightX + (tabW + tabGap) * 5, tabY, rightW - (tabW + tabGap) * 5, 18).build());

        // Inicializar contenido del panel activo
        switch (activeTab) {
            // Only the active tab's widgets are created; the other tabs' values wait in their
            // drafts.
            case TAB_IDENTITY -> initIdentityTab(rightX, my, rightW);
            case TAB_ANCHOR -> initAnchorTab(rightX, my, rightW);
            case TAB_LIFECYCLE -> initLifecycleTab(rightX, my, rightW);
            case TAB_EQUIPMENT -> initEquipmentTab(rightX, my, rightW);
            case TAB_DIALOGUES -> initDialoguesTab(rightX, my, rightW);
            case TAB_REFERENCES -> initReferencesTab(rightX, my, rightW);
        }

        // Botones persistentes inferiores
        int botY = my + modalH - 24;
        // Save stays available on every tab because saveActor syncs the active tab and reads all
        // other values from drafts.
        this.addRenderableWidget(Button.builder(
                Component.translatable("albera.editor.btn_save").withStyle(ChatFormatting.GREEN),
                b -> saveActor()
        ).bounds(rightX, botY, 110, 18).build());

        // Delete is offered only for an existing actor; a new draft has nothing in the campaign to
        // remove.
        if (selectedIndex >= 0) {
            this.addRenderableWidget(Button.builder(
                    Component.translatable("albera.actor.editor.delete").withStyle(ChatFormatting.RED),
                    b -> deleteActor()
            ).bounds(rightX + 116, botY, 110, 18).build());
        }

        // Cancel leaves without saving; drafts that were not saved are dropped with the screen.
        this.addRenderableWidget(Button.builder(
                Component.translatable("albera.editor.btn_cancel"),
                b -> onClose()
        ).bounds(rightX + rightW - 80, botY, 80, 18).build());
    }

    /**
     * Drafts are synced before the tab index changes, because rebuildWidgets runs init, which
     * replaces the current tab's widgets with the new tab's.
     */
    private void switchTab(int newTab) {
        syncInputsToDraft();
        this.activeTab = newTab;
        rebuildWidgets();
    }

    /**
     * Returns the indices of actors whose id or display name contains the query, lowercased with
     * Locale.ROOT; with query "guard", ids such as "albera:tale/guard" and names such as "Old
     * Guard" both match. A blank query returns every index.
     */
    private List<Integer> getFilteredActorIndices() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < campaign.actors().size(); i++) {
            ActorDefinition actor = campaign.actors().get(i);
            if (searchQuery.isBlank() || actor.id().toLowerCase(Locale.ROOT).contains(searchQuery) || 
                    actor.displayName().toLowerCase(Locale.ROOT).contains(searchQuery)) {
                list.add(i);
            }
        }
        return list;
    }

    // ==========================================
    // PESTAÑA 0: IDENTIDAD Y PROFESIÓN
    // ==========================================
    private void initIdentityTab(int rx, int my, int rw) {
        // Inputs start 130 pixels right of the labels drawn in extractRenderState, so with rw at
        // 376 they are 246 pixels wide.
        int labelOffset = 130;
        int inputW = rw - labelOffset;

        idInput = new EditBox(this.font, rx + labelOffset, my + 54, inputW, 16, Component.translatable("albera.actor.editor.id"));
        idInput.setMaxLength(128);
        idInput.setValue(idDraft);
        this.addRenderableWidget(idInput);

        nameInput = new EditBox(this.font, rx + labelOffset, my + 78, inputW, 16, Component.translatable("albera.actor.editor.name"));
        nameInput.setMaxLength(128);
        nameInput.setValue(nameDraft);
        this.addRenderableWidget(nameInput);

        // The type box is 36 pixels narrower to leave room for the 32-pixel picker button placed
        // at rx + rw - 32.
        typeInput = new net.minecraft.client.gui.components.EditBox(this.font, rx + labelOffset, my + 102, inputW - 36, 16, Component.translatable("albera.actor.editor.type"));
        typeInput.setMaxLength(128);
        typeInput.setValue(typeDraft);
        this.addRenderableWidget(typeInput);

        // Botón picker para selección rápida de entidades con filtrado (lupa de 32px de ancho)
        this.addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                net.minecraft.network.chat.Component.literal("🔍"),
                b -> {
                    if (this.minecraft != null) {
                        syncInputsToDraft();
                        this.minecraft.gui.setScreen(RegistryPickerModal.createEntityPicker(
                                this,
                                picked -> {
                                    // The picked id goes into typeDraft, which the rebuilt tab
                                    // shows, and into the box as well while a reference to it is
                                    // held.
                                    typeDraft = picked;
                                    if (typeInput != null) {
                                        typeInput.setValue(picked);
                                    }
                                }
                        ));
                    }
                }
        ).bounds(rx + rw - 32, my + 102, 32, 16).build());

        // An empty profession shows as the "none" option, and choosing "none" stores an empty
        // draft, so saveActor writes an empty profession rather than the word none.
        String currentProf = professionDraft.isBlank() ? "none" : professionDraft;
        professionDropdown = new DropdownWidget<>(rx + labelOffset, my + 126, inputW, 18, 
                Component.translatable("albera.actor.editor.profession"), font, currentProf, prof -> {
            professionDraft = "none".equals(prof) ? "" : prof;
        });
        for (String p : VILLAGER_PROFESSIONS) {
            // Label keys drop the vanilla namespace: "minecraft:armorer" uses
            // "albera.actor.profession.armorer".
            String labelKey = "none".equals(p) ? "albera.actor.profession.none" : ("albera.actor.profession." + p.replace("minecraft:", ""));
            professionDropdown.addOption(p, Component.translatable(labelKey));
        }
        this.addRenderableWidget(professionDropdown);

    }

    // ==========================================
    // PESTAÑA 1: ANCLAJE Y DESCUBRIMIENTO
    // ==========================================
    private void initAnchorTab(int rx, int my, int rw) {
        // Two controls side by side with an 8-pixel gap: (376 - 8) / 2 = 184 pixels each.
        int halfW = (rw - 8) / 2;

        anchorTypeDropdown = new DropdownWidget<>(rx, my + 52, halfW, 18, 
                Component.literal("Tipo de Anclaje"), font, anchorTypeDraft, type -> {
            // Changing the anchor type syncs and rebuilds because the field row below depends on
            // the type; near_player also sets the fallback to spawn.
            syncInputsToDraft();
            anchorTypeDraft = type;
            if ("near_player".equals(type)) {
                fallbackDraft = "spawn";
            }
            rebuildWidgets();
        });
        anchorTypeDropdown.addOption("village", Component.literal("🏘 Aldea (Village)"));
        anchorTypeDropdown.addOption("near_player", Component.literal("🚶 Cerca del Jugador (Near Player)"));
        anchorTypeDropdown.addOption("structure", Component.literal("🏛 Estructura (Structure)"));
        anchorTypeDropdown.addOption("biome", Component.literal("🌲 Bioma (Biome)"));
        anchorTypeDropdown.addOption("dimension", Component.literal("🌌 Dimensión (Dimension)"));
        anchorTypeDropdown.addOption("coordinates", Component.literal("📍 Coordenadas (Coordinates)"));
        anchorTypeDropdown.addOption("free", Component.literal("🌐 Libre / Global (Free)"));
        this.addRenderableWidget(anchorTypeDropdown);

        fallbackDropdown = new DropdownWidget<>(rx + halfW + 8, my + 52, halfW, 18, 
                Component.literal("Falta en Mundo"), font, fallbackDraft, fb -> {
            // Synced and rebuilt like the anchor type, which also redraws this dropdown with the
            // new selection.
            syncInputsToDraft();
            fallbackDraft = fb;
            rebuildWidgets();
        });
        fallbackDropdown.addOption("wait", Component.literal("⏳ Esperar (Wait)"));
        fallbackDropdown.addOption("spawn", Component.literal("⚡ Generar (Spawn)"));
        this.addRenderableWidget(fallbackDropdown);

        int fieldY = my + 82;
        // The village index box accepts at most 4 characters, so up to 9999 can be typed; the
        // number is parsed only on save.
        if ("village".equals(anchorTypeDraft)) {
            villageIndexInput = new EditBox(this.font, rx + 120, fieldY, 70, 16, Component.translatable("albera.actor.editor.village"));
            villageIndexInput.setMaxLength(4);
            villageIndexInput.setValue(villageIndexDraft);
            this.addRenderableWidget(villageIndexInput);
        } else if ("near_player".equals(anchorTypeDraft)) {
            // The options include the current target even when no quest has that id; choosing the
            // empty first option stores an empty target.
            nearPlayerQuestDropdown = new DropdownWidget<>(
                    rx + 110, fieldY, rw - 110, 18,
                    getCampaignQuestOptions("-- Ninguna (Aparece de inmediato) --", anchorTargetDraft),
                    anchorTargetDraft, q -> this.anchorTargetDraft = (q != null) ? q : ""
            );
            nearPlayerQuestDropdown.setMaxVisibleItems(5);
            this.addRenderableWidget(nearPlayerQuestDropdown);
        } else if ("structure".equals(anchorTypeDraft) || "biome".equals(anchorTypeDraft) || "dimension".equals(anchorTypeDraft)) {
            // The target box starts 100 pixels in, after the label drawn at my + 86, and leaves 36
            // pixels on the right for the picker button.
            anchorTargetInput = new EditBox(this.font, rx + 100, fieldY, rw - 136, 16, Component.translatable("albera.editor.field.target"));
            anchorTargetInput.setMaxLength(128);
            anchorTargetInput.setValue(anchorTargetDraft);
            this.addRenderableWidget(anchorTargetInput);

            this.addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                    net.minecraft.network.chat.Component.literal("🔍"),
                    b -> {
                        if (this.minecraft != null) {
                            syncInputsToDraft();
                            // The picker is chosen from anchorTypeDraft at click time, which
                            // matches the field on screen because the row is rebuilt whenever the
                            // type changes.
                            if ("structure".equals(anchorTypeDraft)) {
                                this.minecraft.gui.setScreen(RegistryPickerModal.createStructurePicker(
                                        this,
                                        picked -> {
                                            anchorTargetDraft = picked;
                                            if (anchorTargetInput != null) {
                                                anchorTargetInput.setValue(picked);
                                            }
                                        }
                                ));
                            } else if ("biome".equals(anchorTypeDraft)) {
                                this.minecraft.gui.setScreen(RegistryPickerModal.createBiomePicker(
                                        this,
                                        picked -> {
                                            anchorTargetDraft = picked;
                                            if (anchorTargetInput != null) {
                                                anchorTargetInput.setValue(picked);
                                            }
                                        }
                                ));
                            } else if ("dimension".equals(anchorTypeDraft)) {
                                this.minecraft.gui.setScreen(RegistryPickerModal.createDimensionPicker(
                                        this,
                                        picked -> {
                                            anchorTargetDraft = picked;
                                            if (anchorTargetInput != null) {
                                                anchorTargetInput.setValue(picked);
                                            }
                                        }
                                ));
                            }
                        }
                    }
            ).bounds(rx + rw - 32, fieldY, 32, 16).build());
        } else if (("coordinates".equals(anchorTypeDraft))) {
            // Four equal boxes for X, Y, Z and radius: (376 - 80) / 4 = 74 pixels each, at rx +
            // 40, 120, 200 and 280 with 6-pixel gaps, ending 22 pixels short of the panel edge.
            int w4 = (rw - 80) / 4;
            anchorXInput = new EditBox(this.font, rx + 40, fieldY, w4, 16, Component.literal("X"));
            anchorXInput.setValue(anchorXDraft);
            this.addRenderableWidget(anchorXInput);

            anchorYInput = new EditBox(this.font, rx + 46 + w4, fieldY, w4, 16, Component.literal("Y"));
            anchorYInput.setValue(anchorYDraft);
            this.addRenderableWidget(anchorYInput);

            anchorZInput = new EditBox(this.font, rx + 52 + w4 * 2, fieldY, w4, 16, Component.literal("Z"));
            anchorZInput.setValue(anchorZDraft);
            this.addRenderableWidget(anchorZInput);

            anchorRadiusInput = new EditBox(this.font, rx + 58 + w4 * 3, fieldY, w4, 16, Component.literal("R"));
            anchorRadiusInput.setValue(anchorRadiusDraft);
            this.addRenderableWidget(anchorRadiusInput);
        }
    }

    // ==========================================
    // PESTAÑA 2: CICLO DE VIDA Y BIFURCACIÓN
    // ==========================================
    private void initLifecycleTab(int rx, int my, int rw) {
        lifePolicyDropdown = new DropdownWidget<>(rx, my + 52, rw, 18, 
                Component.literal("Política de Ciclo de Vida"), font, lifePolicyDraft, pol -> {
            // The rebuild refreshes the policy description; this tab holds only dropdowns, whose
            // callbacks write drafts directly, so no sync is needed first.
            lifePolicyDraft = pol;
            rebuildWidgets();
        });
        lifePolicyDropdown.addOption("mortal", Component.literal("💀 Mortal (Muerte vanilla permanente)"));
        lifePolicyDropdown.addOption("protected", Component.literal("🛡 Inmortal (Inmune a daño y despawn)"));
        lifePolicyDropdown.addOption("protected_until", Component.literal("⏱ Protegido temporal (Inmune hasta cumplir quest)"));
        lifePolicyDropdown.addOption("downed", Component.literal("❤️ Agonía letal (Incapacitado reanimable con Shift+Clic)"));
        lifePolicyDropdown.addOption("replaceable", Component.literal("🔄 Reemplazable (Otra entidad ocupa su lugar)"));
        lifePolicyDropdown.addOption("recoverable", Component.literal("✨ Recuperable (Re-invocable en el mundo)"));
        lifePolicyDropdown.addOption("scripted_death", Component.literal("📜 Muerte por guión (Solo muere por evento)"));
        lifePolicyDropdown.addOption("fail_on_death", Component.literal("❌ Falla quest al morir (Marca misión como fallida)"));
        lifePolicyDropdown.addOption("branch_on_death", Component.literal("🌿 Ramificación (Abre rutas alternativas)"));
        this.addRenderableWidget(lifePolicyDropdown);

        int labelOffset = 130;
        int inputW = rw - labelOffset;

        // Both quest dropdowns are built whichever policy is chosen, and saveActor stores their
        // values for every policy.
        protectionQuestDropdown = new DropdownWidget<>(
                rx + labelOffset, my + 146, inputW, 18,
                getCampaignQuestOptions("-- Ninguna (Sin protección temporal) --", protectionQuestDraft),
                protectionQuestDraft, q -> this.protectionQuestDraft = (q != null) ? q : ""
        );
        protectionQuestDropdown.setMaxVisibleItems(5);
        this.addRenderableWidget(protectionQuestDropdown);

        failQuestOnDeathDropdown = new DropdownWidget<>(
                rx + labelOffset, my + 172, inputW, 18,
                getCampaignQuestOptions("-- Ninguna (No falla ninguna misión) --", failQuestOnDeathDraft),
                failQuestOnDeathDraft, q -> this.failQuestOnDeathDraft = (q != null) ? q : ""
        );
        failQuestOnDeathDropdown.setMaxVisibleItems(5);
        this.addRenderableWidget(failQuestOnDeathDropdown);
    }

    // ==========================================
    // PESTAÑA 3: DISFRAZ Y EQUIPO RPG
    // ==========================================
    private void initEquipmentTab(int rx, int my, int rw) {
        // Two columns of (376 - 12) / 2 = 182 pixels; the second starts at rx + 194.
        int colW = (rw - 12) / 2;
        int colX2 = rx + colW + 12;

        // --- Columna 1: Entidad y Comportamiento ---
        // Comportamiento
        int pickerBtnW = 26;
        // Narrowed by 30 pixels to fit the 26-pixel picker button and a 4-pixel gap on its right.
        behaviorDropdown = new DropdownWidget<>(rx, my + 104, colW - pickerBtnW - 4, 18,
                Component.literal("Comportamiento"), font, behaviorDraft, b -> this.behaviorDraft = b);
        behaviorDropdown.addOption("default", Component.literal("⚡ Nativo (IA original)"));
        behaviorDropdown.addOption("minecraft:villager", Component.literal("🏘️ Aldeano (Pacífico, dialoga)"));
        behaviorDropdown.addOption("minecraft:iron_golem", Component.literal("🛡️ Gólem de Hierro (Protector)"));
        behaviorDropdown.addOption("minecraft:zombie", Component.literal("🧟 Zombi (Hostil, ataca)"));
        behaviorDropdown.addOption("passive", Component.literal("🕊️ Pacífico / Civil"));
        behaviorDropdown.addOption("guard", Component.literal("⚔️ Guardián / Defensor"));
        // A non-blank custom behavior, such as an entity id chosen with the picker below, is added
        // as its own option so the dropdown can show it as selected.
        if (!List.of("default", "minecraft:villager", "minecraft:iron_golem", "minecraft:zombie", "passive", "guard").contains(behaviorDraft)
                && !behaviorDraft.isBlank()) {
            behaviorDropdown.addOption(behaviorDraft, Component.literal("🧬 " + behaviorDraft));
        }
        this.addRenderableWidget(behaviorDropdown);

        // Botón lupa para buscar comportamiento (entidades)
        this.addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                net.minecraft.network.chat.Component.literal("🔍"),
                b -> {
                    if (this.minecraft != null) {
                        syncInputsToDraft();
                        this.minecraft.gui.setScreen(RegistryPickerModal.createEntityPicker(
                                this,
                                picked -> {
                                    // The rebuild lets initEquipmentTab add the picked value as an
                                    // option, which the dropdown needs in order to show it.
                                    behaviorDraft = picked;
                                    rebuildWidgets();
                                }
                        ));
                    }
                }
        ).bounds(rx + colW - pickerBtnW, my + 104, pickerBtnW, 18).build());

        villagerTypeInput = new EditBox(this.font, rx, my + 144, colW, 16, Component.literal("Tipo Aldeano"));
        villagerTypeInput.setMaxLength(64);
        villagerTypeInput.setValue(villagerTypeDraft);
        villagerTypeInput.setHint(Component.literal("Bioma aldeano (ej: desert, plains)"));
        this.addRenderableWidget(villagerTypeInput);

        this.addRenderableWidget(Button.builder(
                Component.literal(stationaryDraft ? "🔒 Estacionario (NoAI): SÍ" : "🔓 Estacionario: NO (Móvil)").withStyle(stationaryDraft ? ChatFormatting.YELLOW : ChatFormatting.GRAY),
                b -> {
                    // The button flips the draft and relabels itself in place; no other widget
                    // depends on it, so no rebuild follows.
                    stationaryDraft = !stationaryDraft;
                    b.setMessage(Component.literal(stationaryDraft ? "🔒 Estacionario (NoAI): SÍ" : "🔓 Estacionario: NO (Móvil)").withStyle(stationaryDraft ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
                }
        ).bounds(rx, my + 172, colW, 18).build());

        // --- Columna 2: Equipamiento ---
        int itemW = colW - 28;
        // Item boxes are 182 - 28 = 154 pixels wide, with the 26-pixel picker at colX2 + 156,
        // flush with the column's right edge.
        int btnX = colX2 + colW - 26;

        // Mano Principal
        this.mainHandInput = new EditBox(this.font, colX2, my + 60, itemW, 15, Component.literal("Mano Principal"));
        this.mainHandInput.setMaxLength(128);
        this.mainHandInput.setValue(mainHandDraft);
        this.mainHandInput.setHint(Component.literal("Arma en mano principal"));
        this.addRenderableWidget(mainHandInput);
        // Each slot's picker follows the same pattern: sync, open the item picker, and on return
        // set the slot's draft and, while it is still referenced, its box.
        this.addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
            if (this.minecraft != null) {
                syncInputsToDraft();
                this.minecraft.gui.setScreen(new ItemPickerModal(this, item -> {
                    mainHandDraft = item;
                    if (mainHandInput != null) mainHandInput.setValue(item);
                }));
            }
        }).bounds(btnX, my + 60, 26, 15).build());

        // Mano Secundaria
        this.offHandInput = new EditBox(this.font, colX2, my + 80, itemW, 15, Component.literal("Mano Secundaria"));
        this.offHandInput.setMaxLength(128);
        this.offHandInput.setValue(offHandDraft);
        this.offHandInput.setHint(Component.literal("Escudo o mano secundaria"));
        this.addRenderableWidget(offHandInput);
        this.addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
            if (this.minecraft != null) {
                syncInputsToDraft();
                this.minecraft.gui.setScreen(new ItemPickerModal(this, item -> {
                    offHandDraft = item;
                    if (offHandInput != null) offHandInput.setValue(item);
                }));
            }
        }).bounds(btnX, my + 80, 26, 15).build());

        // Cabeza
        this.headInput = new EditBox(this.font, colX2, my + 100, itemW, 15, Component.literal("Cabeza"));
        this.headInput.setMaxLength(128);
        this.headInput.setValue(headDraft);
        this.headInput.setHint(Component.literal("Casco o cabeza (ej: iron_helmet)"));
        this.addRenderableWidget(headInput);
        this.addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
            if (this.minecraft != null) {
                syncInputsToDraft();
                this.minecraft.gui.setScreen(new ItemPickerModal(this, item -> {
                    headDraft = item;
                    if (headInput != null) headInput.setValue(item);
                }));
            }
        }).bounds(btnX, my + 100, 26, 15).build());

        // Pechera
        this.chestInput = new EditBox(this.font, colX2, my + 120, itemW, 15, Component.literal("Pechera"));
        this.chestInput.setMaxLength(128);
        this.chestInput.setValue(chestDraft);
        this.chestInput.setHint(Component.literal("Pechera (ej: diamond_chestplate)"));
        this.addRenderableWidget(chestInput);
        this.addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
            if (this.minecraft != null) {
                syncInputsToDraft();
                this.minecraft.gui.setScreen(new ItemPickerModal(this, item -> {
                    chestDraft = item;
                    if (chestInput != null) chestInput.setValue(item);
                }));
            }
        }).bounds(btnX, my + 120, 26, 15).build());

        // Pantalones
        this.legsInput = new EditBox(this.font, colX2, my + 140, itemW, 15, Component.literal("Pantalones"));
        this.legsInput.setMaxLength(128);
        this.legsInput.setValue(legsDraft);
        this.legsInput.setHint(Component.literal("Pantalones (ej: iron_leggings)"));
        this.addRenderableWidget(legsInput);
        this.addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
            if (this.minecraft != null) {
                syncInputsToDraft();
                this.minecraft.gui.setScreen(new ItemPickerModal(this, item -> {
                    legsDraft = item;
                    if (legsInput != null) legsInput.setValue(item);
                }));
            }
        }).bounds(btnX, my + 140, 26, 15).build());

        // Botas
        this.feetInput = new EditBox(this.font, colX2, my + 160, itemW, 15, Component.literal("Botas"));
        this.feetInput.setMaxLength(128);
        this.feetInput.setValue(feetDraft);
        this.feetInput.setHint(Component.literal("Botas (ej: netherite_boots)"));
        this.addRenderableWidget(feetInput);
        this.addRenderableWidget(Button.builder(Component.literal("🔍"), b -> {
            if (this.minecraft != null) {
                syncInputsToDraft();
                this.minecraft.gui.setScreen(new ItemPickerModal(this, item -> {
                    feetDraft = item;
                    if (feetInput != null) feetInput.setValue(item);
                }));
            }
        }).bounds(btnX, my + 160, 26, 15).build());

        // Drop Chance
        this.dropChanceInput = new EditBox(this.font, colX2 + 88, my + 180, colW - 88, 15, Component.literal("Drop Chance"));
        // Ten characters fit values such as 0.0850000; the text is parsed only in saveActor, where
        // anything unparsable becomes 0.085.
        this.dropChanceInput.setMaxLength(10);
        this.dropChanceInput.setValue(dropChanceDraft);
        this.dropChanceInput.setHint(Component.literal("Probabilidad (0.0 - 1.0)"));
        this.addRenderableWidget(dropChanceInput);
    }

    // ==========================================
    // PESTAÑA 4: REGISTRO DE DIÁLOGOS
    // ==========================================
    private void initDialoguesTab(int rx, int my, int rw) {
        int totalDialogues = dialogueDrafts.size();

        // The index is clamped in case the list shrank, so 3 lines with index 5 gives 2; an empty
        // list gives 0, and loadDialogueDraft then yields blank fields.
        if (selectedDialogueIndex >= totalDialogues) {
            selectedDialogueIndex = Math.max(0, totalDialogues - 1);
        }

        // Refreshes the currentDialogue fields from the clamped index; the widgets built below
        // read their start values from those fields.
        loadDialogueDraft();

        // Navegación fila superior y reordenamiento
        this.addRenderableWidget(Button.builder(Component.literal("◀"), b -> {
            // Moving between lines syncs first so the text in the box is stored into the line
            // being left.
            if (selectedDialogueIndex > 0) {
                syncDialogueFromInput();
                selectedDialogueIndex--;
                loadDialogueDraft();
                rebuildWidgets();
            }
        }).bounds(rx, my + 48, 20, 16).build());

        this.addRenderableWidget(Button.builder(Component.literal("▶"), b -> {
            if (selectedDialogueIndex < dialogueDrafts.size() - 1) {
                syncDialogueFromInput();
                selectedDialogueIndex++;
                loadDialogueDraft();
                rebuildWidgets();
            }
        }).bounds(rx + 60, my + 48, 20, 16).build());

        Button btnUp = Button.builder(Component.literal("▲ Subir"), b -> moveDialogueUp())
                .bounds(rx + 86, my + 48, 52, 16).build();
        // Up and down are disabled at the ends of the list, matching the guards in moveDialogueUp
        // and moveDialogueDown.
        btnUp.active = (selectedDialogueIndex > 0);
        this.addRenderableWidget(btnUp);

        Button btnDown = Button.builder(Component.literal("▼ Bajar"), b -> moveDialogueDown())
                .bounds(rx + 142, my + 48, 52, 16).build();
        btnDown.active = (selectedDialogueIndex < totalDialogues - 1);
        this.addRenderableWidget(btnDown);

        this.addRenderableWidget(Button.builder(
                Component.literal("+ Nueva Línea").withStyle(ChatFormatting.AQUA),
                b -> {
                    syncDialogueFromInput();
                    // Appends a placeholder "..." line with no quest and "any" states and selects
                    // it, after storing the current text.
                    dialogueDrafts.add(new ActorDialogue("...", "", "any", "any"));
                    selectedDialogueIndex = dialogueDrafts.size() - 1;
                    loadDialogueDraft();
                    rebuildWidgets();
                }
        ).bounds(rx + 200, my + 48, 86, 16).build());

        Button btnDel = Button.builder(Component.literal("✕").withStyle(ChatFormatting.RED),
                b -> {
                    // Removes the selected line without storing its text, since it is discarded,
                    // then clamps the index: deleting the last of 3 lines selects the new last
                    // line, index 1.
                    dialogueDrafts.remove(selectedDialogueIndex);
                    if (selectedDialogueIndex >= dialogueDrafts.size()) {
                        selectedDialogueIndex = Math.max(0, dialogueDrafts.size() - 1);
                    }
                    loadDialogueDraft();
                    rebuildWidgets();
                }
        ).bounds(rx + rw - 24, my + 48, 24, 16).build();
        // Enabled only with two or more lines, so this button cannot empty the list.
        btnDel.active = (totalDialogues > 1);
        this.addRenderableWidget(btnDel);

        // Text panel de datos
        dialogueTextInput = new EditBox(this.font, rx, my + 68, rw, 28, Component.translatable("albera.actor.editor.line"));
        dialogueTextInput.setMaxLength(2048);
        dialogueTextInput.setValue(currentDialogueText);
        dialogueTextInput.setHint(Component.literal("Escribe aquí el diálogo que dirá este actor..."));
        this.addRenderableWidget(dialogueTextInput);

        int questLabelW = 105;
        dialogueQuestDropdown = new DropdownWidget<>(
                rx + questLabelW, my + 102, rw - questLabelW, 18,
                getCampaignQuestOptions("-- Cualquier misión (Sin requisito) --", currentDialogueQuest),
                currentDialogueQuest, q -> {
                    // Each dropdown choice goes straight into dialogueDrafts through
                    // syncDialogueFromInput, which also captures the text typed so far.
                    this.currentDialogueQuest = (q != null) ? q : "";
                    syncDialogueFromInput();
                }
        );
        dialogueQuestDropdown.setMaxVisibleItems(5);
        this.addRenderableWidget(dialogueQuestDropdown);

        // Dropdown filtros de estados
        int halfW = (rw - 8) / 2;
        // The actor-state and quest-state filters share one row, each (376 - 8) / 2 = 184 pixels
        // wide.
        dialogueActorStateDropdown = new DropdownWidget<>(
                rx, my + 126, halfW, 18,
                Component.literal("Estado de Actor"), font, currentDialogueActorState, st -> {
                    this.currentDialogueActorState = st;
                    syncDialogueFromInput();
                }
        );
        dialogueActorStateDropdown.addOption("any", Component.literal("Cualquier estado de actor"));
        dialogueActorStateDropdown.addOption("alive", Component.literal("Vivo / Activo"));
        dialogueActorStateDropdown.addOption("downed", Component.literal("Incapacitado / Caído"));
        dialogueActorStateDropdown.addOption("dead", Component.literal("Fallecido"));
        dialogueActorStateDropdown.addOption("rebound", Component.literal("Re-vinculado"));
        this.addRenderableWidget(dialogueActorStateDropdown);

        dialogueQuestStateDropdown = new DropdownWidget<>(
                rx + halfW + 8, my + 126, halfW, 18,
                Component.literal("Estado de Quest"), font, currentDialogueQuestState, qst -> {
                    this.currentDialogueQuestState = qst;
                    syncDialogueFromInput();
                }
        );
        dialogueQuestStateDropdown.addOption("any", Component.literal("Cualquier estado de quest"));
        dialogueQuestStateDropdown.addOption("available", Component.literal("Quest disponible"));
        dialogueQuestStateDropdown.addOption("in_progress", Component.literal("Quest en curso"));
        dialogueQuestStateDropdown.addOption("completed", Component.literal("Quest completada"));
        dialogueQuestStateDropdown.addOption("failed", Component.literal("Quest fallida"));
        this.addRenderableWidget(dialogueQuestStateDropdown);
    }

    // ==========================================
    // PESTAÑA 5: REFERENCIAS (solo texto, se dibuja en extractRenderState)
    // ==========================================
    private void initReferencesTab(int rx, int my, int rw) {
    }

    /**
     * Validates, normalizes and publishes the drafts. A blank id, name or type stops with an error
     * banner and nothing is sent. Unparsable numbers fall back to defaults. An exception in the
     * later steps becomes an error banner with its message, and the drafts are not reloaded.
     */
    private void saveActor() {
        syncInputsToDraft();

        if (idDraft.isBlank()) {
            statusMessage = "ID de actor no puede estar vacío";
            statusIsError = true;
            statusTimer = 100;
            return;
        }
        if (nameDraft.isBlank()) {
            statusMessage = "Nombre visible no puede estar vacío";
            statusIsError = true;
            statusTimer = 100;
            return;
        }
        if (typeDraft.isBlank()) {
            statusMessage = "Tipo de entidad no puede estar vacío";
            statusIsError = true;
            statusTimer = 100;
            return;
        }

        try {
            int villageIdx = 1;
            try {
                villageIdx = Integer.parseInt(villageIndexDraft.trim());
            } catch (Exception ignored) {
            }
            // Examples: "abc" keeps 1, "0" becomes 1 for a village anchor, and "-3" stays -3 for
            // any other anchor type.
            if (villageIdx <= 0 && "village".equals(anchorTypeDraft)) villageIdx = 1;

            // Each axis falls back on its own, so "12", "abc", "-5" save as 12, 64, -5; no range
            // is applied to any of them, the radius included.
            double ax = 0.0, ay = 64.0, az = 0.0, ar = 32.0;
            try { ax = Double.parseDouble(anchorXDraft.trim()); } catch (Exception ignored) {}
            try { ay = Double.parseDouble(anchorYDraft.trim()); } catch (Exception ignored) {}
            try { az = Double.parseDouble(anchorZDraft.trim()); } catch (Exception ignored) {}
            try { ar = Double.parseDouble(anchorRadiusDraft.trim()); } catch (Exception ignored) {}

            // Lines with blank text are dropped, and an empty result gets one "..." line with no
            // quest and "any" states, so the saved actor has at least one line.
            List<ActorDialogue> cleanDialogues = new ArrayList<>();
            for (ActorDialogue d : dialogueDrafts) {
                if (d != null && d.text() != null && !d.text().isBlank()) {
                    cleanDialogues.add(d);
                }
            }
            if (cleanDialogues.isEmpty()) {
                cleanDialogues.add(new ActorDialogue("...", "", "any", "any"));
            }

            // Parsed without clamping: the hint suggests 0.0 to 1.0, but a value such as 2.5 is
            // stored as typed.
            float dropChance = 0.085f;
            try {
                dropChance = Float.parseFloat(dropChanceDraft.trim());
            } catch (Exception ignored) {}

            ActorEquipment equipment = new ActorEquipment(
                    mainHandDraft.trim(),
                    offHandDraft.trim(),
                    headDraft.trim(),
                    chestDraft.trim(),
                    legsDraft.trim(),
                    feetDraft.trim(),
                    dropChance
            );

            // Normalizes the id. It is lowercased. With neither a colon nor a slash, the campaign
            // id and a slash are prefixed. A slash without a colon gets "albera:". Characters
            // outside a-z, 0-9 and _ . / : - then become underscores. For campaign id
            // "albera:tale", "Old Guard!" becomes "albera:tale/old_guard_" and "Town/Guard"
            // becomes "albera:town/guard".
            String cleanId = idDraft.trim().toLowerCase(Locale.ROOT);
            if (!cleanId.contains(":")) {
                if (!cleanId.contains("/")) {
                    cleanId = campaign.id() + "/" + cleanId;
                } else {
                    cleanId = "albera:" + cleanId;
                }
            }
            // Covers campaign ids without a colon: for campaign "tale", "guard" first becomes
            // "tale/guard" and then "albera:tale/guard".
            if (!cleanId.contains(":")) {
                cleanId = "albera:" + cleanId;
            }
            cleanId = cleanId.replaceAll("[^a-z0-9_./:-]", "_");

            // Types get the minecraft namespace when none is given and the same character cleanup
            // as ids: "Zombie" becomes "minecraft:zombie" and "My Mob" becomes "minecraft:my_mob".
            String cleanType = typeDraft.trim().toLowerCase(Locale.ROOT);
            if (!cleanType.contains(":")) {
                cleanType = "minecraft:" + cleanType;
            }
            cleanType = cleanType.replaceAll("[^a-z0-9_./:-]", "_");

            // Fallback and policy are checked against their allowed values here; the anchor type
            // comes from the dropdown and is passed as it is.
            String cleanFallback = List.of("wait", "spawn").contains(fallbackDraft) ? fallbackDraft : "wait";
            String cleanPolicy = LIFE_POLICIES.contains(lifePolicyDraft) ? lifePolicyDraft : "mortal";

            // The arguments must follow ActorDefinition's constructor order; many neighbouring
            // parameters are strings, so a swap would still compile and store values in the wrong
            // fields.
            ActorDefinition actor = new ActorDefinition(
                    cleanId,
                    nameDraft.trim(),
                    cleanType,
                    villageIdx,
                    cleanFallback,
                    cleanPolicy,
                    protectionQuestDraft.trim(),
                    professionDraft.trim(),
                    cleanDialogues,
                    anchorTypeDraft,
                    anchorTargetDraft.trim(),
                    ax,
                    ay,
                    az,
                    ar,
                    failQuestOnDeathDraft.trim(),
                    this.skinDraft.trim(),
                    behaviorDraft.trim(),
                    equipment,
                    stationaryDraft,
                    villagerTypeDraft.trim()
            );

            // A copy of the list is edited. A new actor is appended and selectedIndex moved to it,
            // so the reload below shows the saved actor instead of another fresh draft.
            List<ActorDefinition> updatedList = new ArrayList<>(campaign.actors());
            if (selectedIndex < 0) {
                updatedList.add(actor);
                selectedIndex = updatedList.size() - 1;
            } else {
                updatedList.set(selectedIndex, actor);
            }

            // The same updated campaign goes to the server, the client quest state, this screen
            // and the callback, in that order, before the skin cache is cleared.
            Campaign updated = campaign.withActors(updatedList);
            QuestEditorModal.submitCampaignToServer(updated);
            ClientQuestState.getInstance().putCampaign(updated);
            this.campaign = updated;
            if (this.onSaveCallback != null) {
                this.onSaveCallback.accept(updated);
            }
            ActorSkinManager.clearCache();

            // The graph check only picks the success message: a campaign whose graph is not valid
            // is still saved, with a note about pending references.
            QuestGraph graph = new QuestGraph(updated);
            if (!graph.isValid()) {
                statusMessage = "✔ Actor guardado (Nota: referencias pendientes en campaña)";
                statusIsError = false;
            } else {
                statusMessage = "✔ ¡Actor guardado exitosamente!";
                statusIsError = false;
            }
            statusTimer = 80;

            // Reloading from the saved actor puts what the campaign now holds, such as the
            // normalized id and type, back into the drafts.
            loadSelectedDraft();
            rebuildWidgets();

        } catch (Exception e) {
            // Exceptions without a message fall back to a generic error text.
            statusMessage = e.getMessage() == null ? "Error al guardar actor" : e.getMessage();
            statusIsError = true;
            statusTimer = 100;
        }
    }

    /**
     * Removes the selected actor from a copy of the list and publishes it the same way saveActor
     * does, without asking for confirmation. Deleting index 2 of 3 selects index 1; deleting the
     * only actor leaves -1, and a new-actor draft is loaded.
     */
    private void deleteActor() {
        // Returns at once for a new, unsaved draft, which has no entry in the campaign.
        if (selectedIndex < 0 || selectedIndex >= campaign.actors().size()) {
            return;
        }

        List<ActorDefinition> updatedList = new ArrayList<>(campaign.actors());
        updatedList.remove(selectedIndex);
        this.selectedIndex = updatedList.isEmpty() ? -1 : Math.min(selectedIndex, updatedList.size() - 1);

        Campaign updated = campaign.withActors(updatedList);
        QuestEditorModal.submitCampaignToServer(updated);
        ClientQuestState.getInstance().putCampaign(updated);
        this.campaign = updated;
        if (this.onSaveCallback != null) {
            this.onSaveCallback.accept(updated);
        }
        ActorSkinManager.clearCache();

        statusMessage = "Actor eliminado";
        statusIsError = false;
        statusTimer = 60;

        loadSelectedDraft();
        rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xB8000000);

        int modalW = 560;
        int modalH = 340;
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;

        int leftW = 160;
        int rightX = mx + leftW + 12;
        int rightW = modalW - leftW - 24;

        graphics.fill(mx, my, mx + modalW, my + modalH, 0xFF181C24);
        graphics.outline(mx, my, modalW, modalH, 0xFF3E485E);

        graphics.fill(mx, my, mx + modalW, my + 20, 0xFF222834);
        graphics.centeredText(this.font, 
                Component.translatable("albera.actor.editor.title").withStyle(ChatFormatting.BOLD), 
                mx + modalW / 2, my + 6, 0xFFFFFFFF);

        // One-pixel divider between the actor list and the right panel.
        graphics.fill(mx + leftW + 6, my + 22, mx + leftW + 7, my + modalH - 4, 0xFF353C4C);

        // Indicador Tabs
        int tabCount = 6;
        int tabGap = 2;
        int tabW = (rightW - tabGap * (tabCount - 1)) / tabCount;
        // Same geometry as the tab buttons in init: on tab 2 the underline starts at rightX + 126
        // and is 61 pixels wide.
        int indX = rightX + (activeTab * (tabW + tabGap));
        int indW = activeTab == tabCount - 1 ? (rightW - (tabW + tabGap) * (tabCount - 1)) : tabW;
        graphics.fill(indX, my + 42, indX + indW, my + 44, 0xFF10B981);

        // Textos descriptivos según el panel activo
        if (activeTab == TAB_IDENTITY) {
            graphics.text(this.font, Component.literal("§e* §fID Único §c(Obligatorio)"), rightX, my + 58, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§e* §fNombre Visible §c(Obligatorio)"), rightX, my + 82, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§e* §fTipo Entidad §c(Obligatorio)"), rightX, my + 106, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§fProfesión §7(Opcional)"), rightX, my + 130, 0xFFCCCCCC);

            int helpY = my + 154;
            graphics.fill(rightX, helpY, rightX + rightW, helpY + 80, 0xFF141720);
            graphics.outline(rightX, helpY, rightW, 80, 0xFF2A3448);
            graphics.text(this.font, Component.literal("§6ℹ Guía de Identidad del Actor").withStyle(ChatFormatting.BOLD), rightX + 8, helpY + 6, 0xFFF5A623);
            graphics.text(this.font, Component.literal("§7• El §eID Único§7 se utiliza para referencias en misiones y tareas."), rightX + 8, helpY + 20, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• El §fNombre Visible§7 aparecerá en la etiqueta de la entidad en el mundo."), rightX + 8, helpY + 34, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• La §aProfesión§7 aplica la apariencia y rol comercial si es un aldeano."), rightX + 8, helpY + 48, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• Usa §b🔍§7 para buscar cualquier tipo de entidad registrada."), rightX + 8, helpY + 62, 0xFFCCD6E0);

        } else if (activeTab == TAB_ANCHOR) {
            int cardY = my + 112;
            graphics.fill(rightX, cardY, rightX + rightW, cardY + 120, 0xFF141720);
            graphics.outline(rightX, cardY, rightW, 120, 0xFF2A3448);

            graphics.text(this.font, Component.literal("§6ℹ Modo de Anclaje: §f" + anchorTypeDraft.toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.BOLD), rightX + 8, cardY + 6, 0xFFF5A623);

            if ("village".equals(anchorTypeDraft)) {
                graphics.text(this.font, Component.literal("§e* §fÍndice de Aldea §c(Obligatorio)"), rightX, my + 86, 0xFFCCCCCC);
                // The help line reads villageIndexDraft, which changes only when inputs are
                // synced, so a newly typed index appears here after the next rebuild.
                graphics.text(this.font, Component.literal("§7• Se vinculará a un aldeano de la §ealdea número " + villageIndexDraft + "§7 descubierta en el mundo."), rightX + 8, cardY + 24, 0xFFCCD6E0);
                graphics.text(this.font, Component.literal("§7• Si no hay aldeas descubiertas aún, el mod esperará o generará según el fallback."), rightX + 8, cardY + 38, 0xFFCCD6E0);
            } else if ("near_player".equals(anchorTypeDraft)) {
                graphics.text(this.font, Component.literal("§fReq. Misión §7(Opcional)"), rightX, my + 86, 0xFFCCCCCC);
                graphics.text(this.font, Component.literal("§7• El actor se manifestará §ecerca del jugador§7 (a 3-4 bloques de distancia)."), rightX + 8, cardY + 24, 0xFFCCD6E0);
                graphics.text(this.font, Component.literal("§7• Si defines una §amisión previa§7, solo aparecerá tras haberla completado."), rightX + 8, cardY + 38, 0xFFCCD6E0);
                graphics.text(this.font, Component.literal("§7• Ideal para guías narrativos, apariciones súbitas o recompensas de historia."), rightX + 8, cardY + 52, 0xFFCCD6E0);
            } else if ("structure".equals(anchorTypeDraft) || "biome".equals(anchorTypeDraft) || "dimension".equals(anchorTypeDraft)) {
                graphics.text(this.font, Component.literal("§e* §fID Destino §c(Obligatorio)"), rightX, my + 86, 0xFFCCCCCC);
                graphics.text(this.font, Component.literal("§7• Se vinculará a la entidad cuando el jugador se encuentre en §e" + anchorTypeDraft + " (" + anchorTargetDraft + ")§7."), rightX + 8, cardY + 24, 0xFFCCD6E0);
                graphics.text(this.font, Component.literal("§7• Usa el botón §b🔍§7 para explorar el catálogo de destinos válidos."), rightX + 8, cardY + 38, 0xFFCCD6E0);
            } else if ("coordinates".equals(anchorTypeDraft)) {
                graphics.text(this.font, Component.literal("Pos:"), rightX, my + 86, 0xFFCCCCCC);
                graphics.text(this.font, Component.literal("§7• Anclaje geográfico exacto en coordenadas §e(X, Y, Z)§7 con radio de detección §aR§7."), rightX + 8, cardY + 24, 0xFFCCD6E0);
                graphics.text(this.font, Component.literal("§7• El actor se manifestará al ingresar en el radio especificado."), rightX + 8, cardY + 38, 0xFFCCD6E0);
            } else {
                graphics.text(this.font, Component.literal("§7• Modo libre: La entidad puede manifestarse o ser vinculada en cualquier lugar."), rightX + 8, cardY + 24, 0xFFCCD6E0);
            }

        } else if (activeTab == TAB_LIFECYCLE) {
            String policyDesc;
            // A mortal policy, or any value not listed, gets the default description.
            switch (lifePolicyDraft) {
                case "protected" -> policyDesc = "§aInmortal:§7 Inmune a todo tipo de daño, fuego y despawn.";
                case "protected_until" -> policyDesc = "§bProtegido temporal:§7 Inmune hasta que la misión indicada abajo sea completada.";
                case "downed" -> policyDesc = "§eAgonía letal:§7 Inmune a muerte súbita. Entra en estado caído y puede reanimarse con Shift + Clic.";
                case "replaceable" -> policyDesc = "§6Reemplazable:§7 Si muere, otra entidad del mismo tipo ocupará su lugar.";
                case "recoverable" -> policyDesc = "§5Recuperable:§7 Puede ser invocado de nuevo mediante misiones o rituales.";
                case "scripted_death" -> policyDesc = "§cMuerte por guión:§7 Solo puede morir mediante eventos o recompensas de misiones.";
                case "fail_on_death" -> policyDesc = "§4Falla quest al morir:§7 Si el actor muere, marca la misión seleccionada abajo como fallida.";
                case "branch_on_death" -> policyDesc = "§dRamificación:§7 Su muerte abre rutas alternativas en la campaña.";
                default -> policyDesc = "§fMortal:§7 Se comporta como una entidad vanilla con muerte permanente.";
            }

            int polCardY = my + 76;
            graphics.fill(rightX, polCardY, rightX + rightW, polCardY + 60, 0xFF212632);
            graphics.outline(rightX, polCardY, rightW, 60, 0xFF353C4C);
            graphics.text(this.font, Component.literal("§6ℹ Explicación de la Política:"), rightX + 6, polCardY + 6, 0xFFF5A623);
            graphics.text(this.font, Component.literal(policyDesc), rightX + 6, polCardY + 22, 0xFFEEEEEE);

            graphics.text(this.font, Component.literal("§fProtege hasta §7(Misión)"), rightX, my + 150, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§fFalla al morir §7(Misión)"), rightX, my + 176, 0xFFCCCCCC);

            int noteY = my + 200;
            graphics.fill(rightX, noteY, rightX + rightW, noteY + 54, 0xFF141720);
            graphics.outline(rightX, noteY, rightW, 54, 0xFF2A3448);
            graphics.text(this.font, Component.literal("§6💡 Consejos de Ciclo de Vida"), rightX + 6, noteY + 6, 0xFFF5A623);
            graphics.text(this.font, Component.literal("§7• Si usas §bProtegido temporal§7, selecciona la misión de escolta en 'Protege hasta'."), rightX + 6, noteY + 20, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• 'Falla al morir' vinculará el fracaso de esa misión si este actor es eliminado."), rightX + 6, noteY + 34, 0xFFCCD6E0);

        } else if (activeTab == TAB_EQUIPMENT) {
            int colW = (rightW - 12) / 2;
            int colX2 = rightX + colW + 12;

            // --- Columna Izquierda (Comportamiento) ---
            graphics.text(this.font,
                    Component.literal("§6🎭 Entidad y Comportamiento").withStyle(ChatFormatting.BOLD),
                    rightX, my + 46, 0xFFF5A623);

            int entCardY = my + 58;
            graphics.fill(rightX, entCardY, rightX + colW, entCardY + 32, 0xFF141720);
            graphics.outline(rightX, entCardY, colW, 32, 0xFF2A3448);
            graphics.text(this.font, Component.literal("§7Entidad Física 3D:"), rightX + 6, entCardY + 4, 0xFFAAAAAA);
            // A blank type is previewed as minecraft:villager. An id wider than colW - 12 (170
            // pixels) is cut to colW - 18 pixels and ends with an ellipsis.
            String entName = "§e" + (typeDraft.isBlank() ? "minecraft:villager" : typeDraft);
            if (this.font.width(entName) > colW - 12) {
                entName = this.font.plainSubstrByWidth(entName, colW - 18) + "…";
            }
            graphics.text(this.font, Component.literal(entName), rightX + 6, entCardY + 16, 0xFFFFFFFF);

            graphics.text(this.font, Component.literal("§fComportamiento / IA"), rightX, my + 94, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§fVariante Aldeano §7(Bioma)"), rightX, my + 134, 0xFFCCCCCC);

            // --- Columna Derecha (Equipamiento) ---
            graphics.text(this.font,
                    Component.literal("§6⚔️ Equipamiento").withStyle(ChatFormatting.BOLD),
                    colX2, my + 46, 0xFFF5A623);

            graphics.text(this.font, Component.literal("§7Drop:"), colX2, my + 183, 0xFFCCCCCC);

            // --- Cuadro de información explicativo ---
            int cardY = my + 204;
            int cardH = 86;
            graphics.fill(rightX, cardY, rightX + rightW, cardY + cardH, 0xFF141720);
            graphics.outline(rightX, cardY, rightW, cardH, 0xFF2A3448);
            graphics.text(this.font, Component.literal("§6ℹ Entidad Física vs. Comportamiento").withStyle(ChatFormatting.BOLD), rightX + 6, cardY + 6, 0xFFF5A623);
            graphics.text(this.font, Component.literal("§7• El aspecto 3D real es el tipo de entidad elegido (§e" + (typeDraft.isBlank() ? "minecraft:villager" : typeDraft) + "§7)."), rightX + 6, cardY + 20, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• Puedes elegir un Zombie o Gólem y asignarle comportamiento §aPacífico§7 para dialogar."), rightX + 6, cardY + 34, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• La protección natural y el casco evitan que mobs no-muertos se quemen con el sol."), rightX + 6, cardY + 48, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§7• Si activas §eEstacionario (NoAI)§7, el actor se mantendrá fijo en el lugar asignado."), rightX + 6, cardY + 62, 0xFFCCD6E0);

        } else if (activeTab == TAB_DIALOGUES) {
            // Counter between the arrow buttons, 1-based: the first of three lines reads "1 / 3".
            graphics.centeredText(this.font, Component.literal((selectedDialogueIndex + 1) + " / " + dialogueDrafts.size()), rightX + 40, my + 52, 0xFFCCCCCC);
            graphics.text(this.font, Component.literal("§fReq. Misión §7(Opcional)"), rightX, my + 106, 0xFFCCCCCC);

            // Vista previa del bocadillo de conversación
            int bubbleY = my + 150;
            int bubbleH = 92;
            graphics.fill(rightX, bubbleY, rightX + rightW, bubbleY + bubbleH, 0xFF14171E);
            graphics.outline(rightX, bubbleY, rightW, bubbleH, 0xFF353C4C);
            // The header shows the display name, or the id when the name is blank.
            graphics.text(this.font, Component.literal("§6💬 Vista Previa: §f[" + (nameDraft.isBlank() ? idDraft : nameDraft) + "§f] §7(Prioridad #" + (selectedDialogueIndex + 1) + " de " + dialogueDrafts.size() + ")"), rightX + 8, bubbleY + 6, 0xFFF5A623);

            // A preview wider than rightW - 16 (360 pixels) is cut to 352 pixels and closed with
            // an ellipsis and a quote.
            String preview = "§f\"" + (currentDialogueText.isBlank() ? "..." : currentDialogueText) + "\"";
            if (this.font.width(preview) > rightW - 16) {
                preview = this.font.plainSubstrByWidth(preview, rightW - 24) + "…\"";
            }
            graphics.text(this.font, Component.literal(preview), rightX + 8, bubbleY + 22, 0xFFFFFFFF);

            // The quest state appears only when a quest is required; without one the line reads as
            // no quest filter.
            String questInfo = currentDialogueQuest.isBlank() ? "§aCualquiera (Sin filtro de misión)" : "§e" + currentDialogueQuest + " §7[Estado: §b" + currentDialogueQuestState + "§7]";
            graphics.text(this.font, Component.literal("§7• Req. Misión: " + questInfo), rightX + 8, bubbleY + 42, 0xFFCCD6E0);

            String actorStateInfo = "any".equals(currentDialogueActorState) ? "§aCualquiera" : "§b" + currentDialogueActorState;
            graphics.text(this.font, Component.literal("§7• Req. Estado Actor: " + actorStateInfo), rightX + 8, bubbleY + 56, 0xFFCCD6E0);
            graphics.text(this.font, Component.literal("§8ℹ Los diálogos se evalúan de arriba hacia abajo. Usa ▲ / ▼ para ordenar prioridad."), rightX + 8, bubbleY + 74, 0xFF888888);
        } else if (activeTab == TAB_REFERENCES) {
            graphics.text(this.font, Component.literal("§6Misiones que interactúan con este actor:").withStyle(ChatFormatting.BOLD), rightX, my + 54, 0xFFF5A623);

            // References are looked up with idDraft as shown, not with the normalized id saveActor
            // would produce, so an unsaved id change lists the matches for the typed text.
            List<String> refs = getActorReferences(idDraft);
            int refY = my + 72;
            if (refs.isEmpty()) {
                graphics.text(this.font, Component.literal("§7Este actor no está referenciado por ninguna misión actual."), rightX, refY, 0xFF888888);
            } else {
                // At most eight references are listed, 16 pixels apart; any beyond that are
                // neither shown nor counted.
                for (int i = 0; i < Math.min(refs.size(), 8); i++) {
                    graphics.text(this.font, Component.literal("• " + refs.get(i)), rightX + 4, refY + i * 16, 0xFFCCCCCC);
                }
            }
        }

        // Widgets are drawn here, so the badges and scrollbar that follow appear over the row
        // buttons.
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Renderizado lista izquierda
        List<Integer> filteredIndices = getFilteredActorIndices();
        int maxScroll = Math.max(0, filteredIndices.size() - VISIBLE_ROWS);
        int listStartY = my + 68;
        int end = Math.min(filteredIndices.size(), listScrollOffset + VISIBLE_ROWS);
        for (int i = listScrollOffset; i < end; i++) {
            int actorIndex = filteredIndices.get(i);
            ActorDefinition actor = campaign.actors().get(actorIndex);
            int rowY = listStartY + (i - listScrollOffset) * ROW_HEIGHT;
            boolean isSelected = (actorIndex == selectedIndex);
            
            // Badges fall back to village and mortal when the stored actor has no anchor type or
            // policy.
            String anchorBadge = "[" + (actor.anchorType() != null ? actor.anchorType() : "village") + "]";
            String policyBadge = "[" + (actor.lifePolicy() != null ? actor.lifePolicy() : "mortal") + "]";
            
            graphics.text(this.font, Component.literal(anchorBadge + " " + policyBadge).withStyle(isSelected ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_GRAY), 
                    mx + 18, rowY + 20, isSelected ? 0xFFA7F3D0 : 0xFF7A8B9E);

            if (isSelected) {
                graphics.outline(mx + 8, rowY, leftW - 4, 34, 0xFF10B981);
            }
        }

        // Scrollbar
        if (maxScroll > 0) {
            // The thumb's size matches the visible share: with 10 matches thumbH = max(12, 6 * 214
            // / 10) = 128, and at offset 2 of maxScroll 4 its top is 2 * 86 / 4 = 43 pixels below
            // the list start. maxScroll above 0 means the list is not empty, so the divisions are
            // defined.
            int trackH = 214;
            int thumbH = Math.max(12, (VISIBLE_ROWS * trackH) / filteredIndices.size());
            int thumbY = listStartY + (listScrollOffset * (trackH - thumbH)) / maxScroll;
            graphics.fill(mx + leftW + 2, listStartY, mx + leftW + 4, listStartY + trackH, 0xFF222B3A);
            graphics.fill(mx + leftW + 2, thumbY, mx + leftW + 4, thumbY + thumbH, 0xFF10B981);
        }

        if (statusTimer > 0 && !statusMessage.isBlank()) {
            // The countdown runs here, so the banner lasts that many rendered frames and
            // disappears at zero.
            statusTimer--;
            int bannerColor = statusIsError ? 0xEE881111 : 0xEE166534;
            graphics.fill(rightX, my + modalH - 42, rightX + rightW, my + modalH - 28, bannerColor);
            graphics.centeredText(this.font, Component.literal(statusMessage), rightX + rightW / 2, my + modalH - 38, 0xFFFFFFFF);
        }

        // Renderizar desplegables activos por encima del resto
        if (activeTab == TAB_IDENTITY && professionDropdown != null) {
            // Popups are drawn only for the active tab's dropdowns and after everything else, so
            // an open list covers the widgets beneath it.
            professionDropdown.renderPopup(graphics, mouseX, mouseY);
        } else if (activeTab == TAB_ANCHOR) {
            if (anchorTypeDropdown != null) anchorTypeDropdown.renderPopup(graphics, mouseX, mouseY);
            if (fallbackDropdown != null) fallbackDropdown.renderPopup(graphics, mouseX, mouseY);
        } else if (activeTab == TAB_LIFECYCLE) {
            if (lifePolicyDropdown != null) lifePolicyDropdown.renderPopup(graphics, mouseX, mouseY);
            if (protectionQuestDropdown != null) protectionQuestDropdown.renderPopup(graphics, mouseX, mouseY);
            if (failQuestOnDeathDropdown != null) failQuestOnDeathDropdown.renderPopup(graphics, mouseX, mouseY);
        } else if (activeTab == TAB_EQUIPMENT) {
            if (behaviorDropdown != null) behaviorDropdown.renderPopup(graphics, mouseX, mouseY);
        } else if (activeTab == TAB_DIALOGUES) {
            if (dialogueQuestDropdown != null) dialogueQuestDropdown.renderPopup(graphics, mouseX, mouseY);
            if (dialogueActorStateDropdown != null) dialogueActorStateDropdown.renderPopup(graphics, mouseX, mouseY);
            if (dialogueQuestStateDropdown != null) dialogueQuestStateDropdown.renderPopup(graphics, mouseX, mouseY);
        }
    }

    /**
     * Scans every task and reward of every quest for an exact, case-sensitive match with actorId:
     * tasks whose target equals it, and rewards whose config has a claim_actor string equal to it.
     * A blank id returns an empty list. Task types lose their "albera:" prefix, so "albera:talk"
     * is listed as "talk".
     */
    private List<String> getActorReferences(String actorId) {
        List<String> list = new ArrayList<>();
        if (actorId.isBlank()) return list;
        for (Chapter ch : campaign.chapters()) {
            for (Quest q : ch.quests()) {
                for (TaskDefinition t : q.tasks()) {
                    if (actorId.equals(t.target())) {
                        list.add("Quest '" + q.title() + "': Tarea " + t.type().replace("albera:", ""));
                    }
                }
                for (RewardDefinition r : q.rewards()) {
                    // Rewards without a claim_actor entry compare the id against null, which never
                    // matches.
                    if (r.config() != null && actorId.equals(r.config().has("claim_actor") ? r.config().get("claim_actor").getAsString() : null)) {
                        list.add("Quest '" + q.title() + "': Recompensa entregada por actor");
                    }
                }
            }
        }
        return list;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        // Prioridad: Popups desplegables abiertos absorben el click primero
        if (activeTab == TAB_IDENTITY && professionDropdown != null && professionDropdown.isOpen()) {
            if (professionDropdown.mouseClicked(event, isDouble)) return true;
        } else if (activeTab == TAB_ANCHOR) {
            if (anchorTypeDropdown != null && anchorTypeDropdown.isOpen() && anchorTypeDropdown.mouseClicked(event, isDouble)) return true;
            if (fallbackDropdown != null && fallbackDropdown.isOpen() && fallbackDropdown.mouseClicked(event, isDouble)) return true;
        } else if (activeTab == TAB_LIFECYCLE) {
            if (lifePolicyDropdown != null && lifePolicyDropdown.isOpen() && lifePolicyDropdown.mouseClicked(event, isDouble)) return true;
            if (protectionQuestDropdown != null && protectionQuestDropdown.isOpen() && protectionQuestDropdown.mouseClicked(event, isDouble)) return true;
            if (failQuestOnDeathDropdown != null && failQuestOnDeathDropdown.isOpen() && failQuestOnDeathDropdown.mouseClicked(event, isDouble)) return true;
        } else if (activeTab == TAB_EQUIPMENT) {
            if (behaviorDropdown != null && behaviorDropdown.isOpen() && behaviorDropdown.mouseClicked(event, isDouble)) return true;
        } else if (activeTab == TAB_DIALOGUES) {
            if (dialogueQuestDropdown != null && dialogueQuestDropdown.isOpen() && dialogueQuestDropdown.mouseClicked(event, isDouble)) return true;
            if (dialogueActorStateDropdown != null && dialogueActorStateDropdown.isOpen() && dialogueActorStateDropdown.mouseClicked(event, isDouble)) return true;
            if (dialogueQuestStateDropdown != null && dialogueQuestStateDropdown.isOpen() && dialogueQuestStateDropdown.mouseClicked(event, isDouble)) return true;
        }

        int modalW = 560;
        int modalH = 340;
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;
        int leftW = 160;
        int rightX = mx + leftW + 12;
        int rightW = modalW - leftW - 24;

        // Click manual en pestañas superiores
        int tabCount = 6;
        int tabGap = 2;
        int tabW = (rightW - tabGap * (tabCount - 1)) / tabCount;
        int tabY = my + 24;
        // Left-button clicks on the tab strip are resolved here with the tab buttons' geometry and
        // return at once, so super never passes them to the tab buttons and each click switches
        // tabs once.
        if (event.button() == 0 && event.y() >= tabY && event.y() <= tabY + 18 && event.x() >= rightX && event.x() <= rightX + rightW) {
            for (int t = 0; t < tabCount; t++) {
                int tx = rightX + t * (tabW + tabGap);
                int tw = t == tabCount - 1 ? (rightW - (tabW + tabGap) * (tabCount - 1)) : tabW;
                if (event.x() >= tx && event.x() <= tx + tw) {
                    switchTab(t);
                    return true;
                }
            }
        }

        // Everything else goes to super, which passes the click on to the widgets of the current
        // build.
        return super.mouseClicked(event, isDouble);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Delegar scroll a popups activos
        if (activeTab == TAB_IDENTITY && professionDropdown != null && professionDropdown.isOpen()) {
            if (professionDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        } else if (activeTab == TAB_ANCHOR) {
            if (anchorTypeDropdown != null && anchorTypeDropdown.isOpen() && anchorTypeDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            if (fallbackDropdown != null && fallbackDropdown.isOpen() && fallbackDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        } else if (activeTab == TAB_LIFECYCLE) {
            if (lifePolicyDropdown != null && lifePolicyDropdown.isOpen() && lifePolicyDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            if (protectionQuestDropdown != null && protectionQuestDropdown.isOpen() && protectionQuestDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            if (failQuestOnDeathDropdown != null && failQuestOnDeathDropdown.isOpen() && failQuestOnDeathDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        } else if (activeTab == TAB_EQUIPMENT) {
            if (behaviorDropdown != null && behaviorDropdown.isOpen() && behaviorDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        } else if (activeTab == TAB_DIALOGUES) {
            if (dialogueQuestDropdown != null && dialogueQuestDropdown.isOpen() && dialogueQuestDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            if (dialogueActorStateDropdown != null && dialogueActorStateDropdown.isOpen() && dialogueActorStateDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
            if (dialogueQuestStateDropdown != null && dialogueQuestStateDropdown.isOpen() && dialogueQuestStateDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }

        int modalW = 560;
        int modalH = 340;
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;
        int leftW = 160;
        
        // The list area is the left column up to the divider, at the modal's full height.
        if (mouseX >= mx && mouseX <= mx + leftW + 6 && mouseY >= my && mouseY <= my + modalH) {
            List<Integer> filteredIndices = getFilteredActorIndices();
            int maxScroll = Math.max(0, filteredIndices.size() - VISIBLE_ROWS);
            if (maxScroll > 0) {
                // Synced before the rebuild that scrolling causes. One notch moves the list one
                // row, upward for a positive scrollY; at either end the event goes on to super.
                syncInputsToDraft();
                if (scrollY > 0 && listScrollOffset > 0) {
                    listScrollOffset--;
                    rebuildWidgets();
                    return true;
                } else if (scrollY < 0 && listScrollOffset < maxScroll) {
                    listScrollOffset++;
                    rebuildWidgets();
                    return true;
                }
            }
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
