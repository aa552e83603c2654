/*
 * Lets a user create or edit one chapter of a campaign through a two-column modal, then writes the
 * whole updated campaign back. The constructor copies the chapter's stored look into selection
 * fields, and init builds text boxes and dropdowns seeded from those fields. Dropdown callbacks
 * and the item picker write into the same fields. saveAndClose and deleteChapterAndClose read
 * them, rebuild the chapter list immutably, submit the campaign, store it in ClientQuestState and
 * return to the parent screen. Rendering and mouse handling must use the same layout constants as
 * init, and they route input to any open dropdown popup first.
 */
package dev.albera.client.gui;

import dev.albera.client.ClientQuestState;
import dev.albera.definition.Campaign;
import dev.albera.definition.Chapter;
import dev.albera.definition.ChapterAppearance;
import dev.albera.definition.ChapterImage;
import dev.albera.definition.ChapterText;
import dev.albera.definition.Position;
import dev.albera.definition.Quest;
import dev.albera.definition.QuestGroup;
import dev.albera.definition.RewardDefinition;
import dev.albera.definition.TaskDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Modal for creating or editing a chapter: id, title, icon (with an ItemPickerModal search), description,
 * background texture, autofocus quest and the default quest shape, size and visibility rules.
 */
public class ChapterEditorModal extends Screen {

    /**
     * Screen shown again by onClose, whether the user saves, deletes or cancels.
     */
    private final Screen parent;
    private final Campaign campaign;
    /**
     * Null in create mode; every read of it in init and saveAndClose sits behind an isNew check,
     * and the header checks it for null directly.
     */
    private final Chapter originalChapter;
    private final boolean isNew;
    /**
     * May be null; saving and deleting only call it after the campaign has been submitted and
     * stored locally.
     */
    private final Consumer<Campaign> onSaveCallback;

    private EditBox idInput;
    private EditBox titleInput;
    private EditBox descInput;
    private EditBox autofocusInput;
    /**
     * These selection fields outlive rebuildWidgets, because init passes them to the dropdowns as
     * initial values, so choices made before an icon pick or a resize are kept.
     */
    private String selectedDefaultShape = "circle";
    private double selectedDefaultSize = 1.0;
    private boolean hideUntilDeps = false;
    private boolean hideUntilAvail = false;
    /**
     * Holds an item id string; the dropdown, the item picker and the constructor all write here,
     * and saveAndClose stores it as the chapter icon.
     */
    private String currentIcon = "minecraft:book";

    // Background preset options
    public record BgPreset(String key, String path, String label) {}
    /**
     * The stored value is each preset's texture path, not its key; the label is only what the
     * dropdown shows.
     */
    public static final List<BgPreset> BG_PRESETS = List.of(
            new BgPreset("adventure", "minecraft:textures/gui/advancements/backgrounds/adventure.png", "Aventura (Madera)"),
            new BgPreset("stone", "minecraft:textures/gui/advancements/backgrounds/stone.png", "Piedra Clásica"),
            new BgPreset("nether", "minecraft:textures/gui/advancements/backgrounds/nether.png", "Nether (Netherrack)"),
            new BgPreset("end", "minecraft:textures/gui/advancements/backgrounds/end.png", "End (Piedra del Fin)"),
            new BgPreset("deepslate", "minecraft:textures/block/deepslate_tiles.png", "Pizarra Profunda"),
            new BgPreset("bricks", "minecraft:textures/block/stone_bricks.png", "Ladrillos de Piedra"),
            new BgPreset("crying_obsidian", "minecraft:textures/block/crying_obsidian.png", "Obsidiana Llorosa"),
            new BgPreset("amethyst", "minecraft:textures/block/amethyst_block.png", "Bloque de Amatista")
    );

    private DropdownWidget<String> bgDropdown;
    /**
     * The first preset's path is the default for new chapters and for existing chapters whose
     * background is blank.
     */
    private String selectedBg = BG_PRESETS.getFirst().path();

    // Dropdowns
    private DropdownWidget<String> iconDropdown;
    private DropdownWidget<String> shapeDropdown;
    private DropdownWidget<Double> sizeDropdown;
    private DropdownWidget<Boolean> hideDepsDropdown;
    private DropdownWidget<Boolean> hideAvailDropdown;

    public record IconPreset(String key, String itemId, String label) {}

    /**
     * Order here is the order in the icon dropdown, except that a non-preset current icon is
     * inserted in front of all of them.
     */
    public static final List<IconPreset> ICON_PRESETS = List.of(
            new IconPreset("book", "minecraft:book", "Libro de Aventuras"),
            new IconPreset("diamond", "minecraft:diamond", "Diamante Brillante"),
            new IconPreset("sword", "minecraft:netherite_sword", "Espada de Netherita"),
            new IconPreset("star", "minecraft:nether_star", "Estrella del Nether"),
            new IconPreset("compass", "minecraft:compass", "Brújula del Viajero"),
            new IconPreset("golden_apple", "minecraft:golden_apple", "Manzana Dorada"),
            new IconPreset("ender_eye", "minecraft:ender_eye", "Ojo de Ender"),
            new IconPreset("potion", "minecraft:potion", "Poción Mágica"),
            new IconPreset("emerald", "minecraft:emerald", "Esmeralda Comercial"),
            new IconPreset("chest", "minecraft:chest", "Cofre de Tesoros"),
            new IconPreset("totem", "minecraft:totem_of_undying", "Tótem de Inmortalidad")
    );

    /**
     * A null chapter selects create mode, which also picks the "add" title key over the "edit"
     * one.
     */
    public ChapterEditorModal(Screen parent, Campaign campaign, Chapter chapter, Consumer<Campaign> onSaveCallback) {
        super(Component.translatable(chapter == null ? "albera.chapter.add" : "albera.chapter.edit"));
        this.parent = parent;
        this.campaign = campaign;
        this.originalChapter = chapter;
        this.isNew = (chapter == null);
        this.onSaveCallback = onSaveCallback;

        // Blank or non-positive stored values fall back to defaults, so a stored size of 0 opens
        // as 1.0 and a blank shape as "circle". The icon is only read inside this branch, so a
        // chapter with no appearance opens with the book icon.
        if (chapter != null && chapter.appearance() != null) {
            this.selectedDefaultShape = chapter.appearance().defaultQuestShape().isBlank() ? "circle" : chapter.appearance().defaultQuestShape();
            this.selectedDefaultSize = chapter.appearance().defaultQuestSize() > 0 ? chapter.appearance().defaultQuestSize() : 1.0;
            this.hideUntilDeps = chapter.appearance().hideQuestsUntilDependencies();
            this.hideUntilAvail = chapter.appearance().hideDetailsUntilAvailable();
            this.selectedBg = chapter.appearance().background().isBlank() ? BG_PRESETS.get(0).path() : chapter.appearance().background();
            this.currentIcon = chapter.icon().isBlank() ? "minecraft:book" : chapter.icon();
        }
    }

    /**
     * Called on first display and again by rebuildWidgets; every widget is recreated each time,
     * and the EditBox text and selection fields carry the user's edits across runs.
     */
    @Override
    protected void init() {
        super.init();
        // The modal is centred, e.g. a screen 854 wide gives mx = (854 - 540) / 2 = 157. The same
        // constants are repeated in extractRenderState and must stay in step with these.
        int modalW = 540;
        int modalH = 340;
        int mx = (this.width - modalW) / 2;
        int my = (this.height - modalH) / 2;

        // Two 246-wide columns; col2X starts 260 past col1X, leaving a 14-pixel gap between them.
        int col1X = mx + 16;
        int col1W = 246;
        int col2X = mx + 276;
        int col2W = 246;

        // --- Column 1: Core Details ---
        // init runs again after an icon pick, a resize or a cancelled delete; the boxes then keep
        // the text typed so far instead of the stored values.
        EditBox oldId = idInput, oldTitle = titleInput, oldDesc = descInput, oldAutofocus = autofocusInput;
        idInput = new EditBox(this.font, col1X, my + 44, col1W, 16, net.minecraft.network.chat.Component.literal("ID"));
        idInput.setMaxLength(128);
        // The suggested id for a new chapter is the campaign id plus the next unused ordinal. For
        // example, a campaign with 3 chapters suggests "<campaign>/chapter_4". Existing ids are
        // read-only because saving locates the chapter by its original id.
        int chapterNumber = campaign.chapters().size() + 1;
        while (campaign.getChapter(campaign.id() + "/chapter_" + chapterNumber) != null) chapterNumber++;
        String defaultId = isNew ? campaign.id() + "/chapter_" + chapterNumber : originalChapter.id();
        idInput.setValue(oldId != null ? oldId.getValue() : defaultId);
        idInput.setEditable(isNew);
        addRenderableWidget(idInput);

        titleInput = new EditBox(this.font, col1X, my + 82, col1W, 16, net.minecraft.network.chat.Component.literal("Título"));
        titleInput.setMaxLength(128);
        // A new chapter starts with a translated placeholder title; an existing one shows its
        // stored title.
        titleInput.setValue(oldTitle != null ? oldTitle.getValue() : !isNew ? originalChapter.title() : net.minecraft.network.chat.Component.translatable("albera.chapter.new_title").getString());
        addRenderableWidget(titleInput);

        // Item icon selection
        java.util.List<DropdownWidget.Option<String>> iconOptions = new java.util.ArrayList<>();
        // Each option carries the item id as its value and a stack resolved from that id for its
        // icon.
        for (IconPreset ip : ICON_PRESETS) {
            net.minecraft.world.item.ItemStack stack = QuestModalDialog.resolveItemStack(ip.itemId());
            iconOptions.add(new DropdownWidget.Option<>(ip.itemId(), ip.label(), ip.itemId(), stack));
        }
        
        // Add existing custom icon as an option if not in presets
        if (iconOptions.stream().noneMatch(o -> o.value().equals(currentIcon))) {
            // The custom entry goes first. For example, after picking "minecraft:apple" the list
            // opens with "Personalizado (minecraft:apple)" selected.
            net.minecraft.world.item.ItemStack stack = QuestModalDialog.resolveItemStack(currentIcon);
            iconOptions.add(0, new DropdownWidget.Option<>(currentIcon, "Personalizado (" + currentIcon + ")", currentIcon, stack));
        }

        // The dropdown is 54 narrower than the column, so for col1W 246 it spans 192 pixels and
        // the 50-wide search button starts 4 pixels after it.
        iconDropdown = new DropdownWidget<>(
                col1X, my + 120, col1W - 54, 18,
                iconOptions,
                currentIcon,
                selected -> currentIcon = selected
        );
        addRenderableWidget(iconDropdown);

        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                net.minecraft.network.chat.Component.literal("Buscar"),
                btn -> {
                    if (this.minecraft != null) {
                        // The picker opens with this screen as its parent. On a pick it stores the
                        // id and reruns init through rebuildWidgets, so the icon dropdown is
                        // rebuilt with the new id, as a custom option if it is not a preset.
                        this.minecraft.gui.setScreen(new ItemPickerModal(this, selected -> {
                            currentIcon = selected;
                            this.rebuildWidgets();
                        }));
                    }
                }
        ).bounds(col1X + col1W - 50, my + 120, 50, 18).build());

        descInput = new EditBox(this.font, col1X, my + 158, col1W, 36, net.minecraft.network.chat.Component.translatable("albera.editor.label_desc"));
        descInput.setMaxLength(512);
        // A new chapter starts with an empty description; the box allows up to 512 characters
        // against 128 for the other boxes.
        descInput.setValue(oldDesc != null ? oldDesc.getValue() : !isNew ? originalChapter.description() : "");
        addRenderableWidget(descInput);

        // Background selector dropdown
        java.util.List<DropdownWidget.Option<String>> bgOptions = new java.util.ArrayList<>();
        for (BgPreset bp : BG_PRESETS) {
            bgOptions.add(new DropdownWidget.Option<>(bp.path(), bp.label(), bp.path()));
        }

        // Only preset paths are offered here, and the chosen path is copied into selectedBg.
        bgDropdown = new DropdownWidget<>(
                col1X, my + 214, col1W, 18,
                bgOptions,
                selectedBg,
                selected -> selectedBg = selected
        );
        addRenderableWidget(bgDropdown);

        autofocusInput = new EditBox(this.font, col1X, my + 252, col1W, 16, net.minecraft.network.chat.Component.translatable("albera.editor.label_autofocus"));
        autofocusInput.setMaxLength(128);
        // The autofocus quest id is free text. It is saved trimmed and is not checked against the
        // chapter's quests here.
        String defaultAutofocus = (!isNew && originalChapter.appearance() != null) ? originalChapter.appearance().autofocusQuestId() : "";
        autofocusInput.setValue(oldAutofocus != null ? oldAutofocus.getValue() : defaultAutofocus);
        addRenderableWidget(autofocusInput);

        // --- Column 2: Styles & Defaults ---
        java.util.List<DropdownWidget.Option<String>> shapeOptions = java.util.List.of(
                new DropdownWidget.Option<>("circle", "Círculo (circle)", "Forma estándar redonda"),
                new DropdownWidget.Option<>("gear", "Engranaje (gear)", "Forma destacada / mecánica"),
                new DropdownWidget.Option<>("square", "Cuadrado (square)", "Forma clásica cuadrada"),
                new DropdownWidget.Option<>("diamond", "Rombo (diamond)", "Forma de hito o reto")
        );
        // The shape chosen here becomes the chapter's default and is also the shape given to the
        // starter quest of a new chapter.
        shapeDropdown = new DropdownWidget<>(
                col2X, my + 44, col2W, 18,
                shapeOptions,
                selectedDefaultShape,
                selected -> selectedDefaultShape = selected
        );
        addRenderableWidget(shapeDropdown);

        List<DropdownWidget.Option<Double>> sizeOptions = List.of(
                new DropdownWidget.Option<>(0.8, "0.8x (Compacto)", "Tamaño reducido para nodos secundarios"),
                new DropdownWidget.Option<>(1.0, "1.0x (Normal / Estándar)", "Tamaño óptimo recomendado"),
                new DropdownWidget.Option<>(1.2, "1.2x (Destacado)", "Resalta misiones importantes"),
                new DropdownWidget.Option<>(1.5, "1.5x (Grande)", "Tamaño para hitos de capítulo"),
                new DropdownWidget.Option<>(2.0, "2.0x (Épico / Boss)", "Máxima escala para misiones finales")
        );
        // Sizes are scale factors from 0.8 to 2.0. Like the shape, the chosen size is stored as
        // the chapter default and given to a new chapter's starter quest.
        sizeDropdown = new DropdownWidget<>(
                col2X, my + 84, col2W, 18,
                sizeOptions,
                selectedDefaultSize,
                selected -> selectedDefaultSize = selected
        );
        addRenderableWidget(sizeDropdown);

        List<DropdownWidget.Option<Boolean>> hideDepsOptions = List.of(
                new DropdownWidget.Option<>(false, "Visible (Bloqueado)", "Muestra la misión con icono de candado"),
                new DropdownWidget.Option<>(true, "Ocultar totalmente", "Invisibles hasta desbloquear requisitos previos")
        );
        // True hides quests entirely until their dependencies are met; false shows them locked.
        hideDepsDropdown = new DropdownWidget<>(
                col2X, my + 124, col2W, 18,
                hideDepsOptions,
                hideUntilDeps,
                selected -> hideUntilDeps = selected
        );
        addRenderableWidget(hideDepsDropdown);

        List<DropdownWidget.Option<Boolean>> hideAvailOptions = List.of(
                new DropdownWidget.Option<>(false, "Mostrar silueta e info", "El jugador puede ver el título y requisitos"),
                new DropdownWidget.Option<>(true, "Ocultar detalles (Misterio)", "Muestra ??? hasta que sea completable")
        );
        // True hides quest details until the quest can be completed; false shows title and
        // requirements.
        hideAvailDropdown = new DropdownWidget<>(
                col2X, my + 164, col2W, 18,
                hideAvailOptions,
                hideUntilAvail,
                selected -> hideUntilAvail = selected
        );
        addRenderableWidget(hideAvailDropdown);

        // --- Buttons at the Bottom ---
        int botY = my + modalH - 26;
        // Deleting is offered only for an existing chapter and only when the campaign has at least
        // two chapters, so a campaign is never left with none from this button.
        if (!isNew && campaign.chapters().size() > 1) {
            addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                    net.minecraft.network.chat.Component.translatable("albera.chapter.delete").withStyle(net.minecraft.ChatFormatting.RED),
                    btn -> {
                        if (this.minecraft != null) {
                            // The confirmation dialog opens over this modal. Confirming runs the
                            // delete, and cancelling shows this screen again, which reruns init.
                            this.minecraft.gui.setScreen(new QuestConfirmationDialog(
                                    this,
                                    net.minecraft.network.chat.Component.translatable("albera.chapter.delete.confirm"),
                                    this::deleteChapterAndClose,
                                    () -> this.minecraft.gui.setScreen(this)
                            ));
                        }
                    }
            ).bounds(col1X, botY, 110, 18).build());
        }

        // Buttons sit 26 above the modal bottom, e.g. my + 314. Save ends 66 short of the column
        // edge, leaving 4 pixels before the 62-wide Cancel button.
        net.minecraft.client.gui.components.Button btnSave = net.minecraft.client.gui.components.Button.builder(
                net.minecraft.network.chat.Component.translatable("albera.editor.btn_save").withStyle(net.minecraft.ChatFormatting.GREEN),
                btn -> saveAndClose()
        ).bounds(col2X + col2W - 146, botY, 80, 18).build();
        addRenderableWidget(btnSave);

        net.minecraft.client.gui.components.Button btnCancel = net.minecraft.client.gui.components.Button.builder(
                net.minecraft.network.chat.Component.translatable("albera.editor.btn_cancel"),
                btn -> onClose()
        ).bounds(col2X + col2W - 62, botY, 62, 18).build();
        addRenderableWidget(btnCancel);


    }

    /**
     * Normalizes the inputs, builds the chapter and splices it into a copy of the campaign's
     * chapter list. It then submits, stores and selects it, notifies the callback and closes.
     */
    private void saveAndClose() {
        // Lower-casing uses Locale.ROOT so the id does not change with the user's locale. For an
        // existing chapter the box is read-only, but its id still goes through this normalization.
        String chapterId = idInput.getValue().trim().toLowerCase(java.util.Locale.ROOT);
        String title = titleInput.getValue().trim();
        String icon = currentIcon;
        String desc = descInput.getValue().trim();
        String bg = selectedBg;

        String autofocus = autofocusInput.getValue().trim();

        if (chapterId.isEmpty()) {
            // An empty id becomes the campaign id plus "/chapter_" and the clock in milliseconds
            // modulo 10000, a number from 0 to 9999.
            chapterId = campaign.id() + "/chapter_" + (System.currentTimeMillis() % 10000);
        }
        // Ids without a namespace get "albera:", so "main/ch1" becomes "albera:main/ch1". An
        // id built from a campaign id that already contains a colon is left as it is.
        if (!chapterId.contains(":")) {
            chapterId = "albera:" + chapterId;
        }
        // Empty title and empty icon fall back to fixed defaults, so the saved chapter always has
        // both.
        if (title.isEmpty()) {
            title = "Capítulo sin título";
        }
        if (icon.isEmpty()) {
            icon = "minecraft:book";
        }

        // Argument order is background, default shape, default size, hide-until-dependencies,
        // hide-details-until-available and autofocus id.
        ChapterAppearance appearance = new ChapterAppearance(
                bg, selectedDefaultShape, selectedDefaultSize, hideUntilDeps, hideUntilAvail, autofocus
        );

        List<Quest> quests;
        List<QuestGroup> groups;
        List<ChapterImage> images;
        List<ChapterText> texts;

        // A new chapter gets one starter quest at the origin. The quest, task and reward ids are
        // all derived from the chapter id, for example "albera:main/chapter_2/inicio/check". The
        // quest uses the shape and size chosen as chapter defaults.
        if (isNew) {
            // New chapters start with a single starter quest
            String starterQuestId = chapterId + "/inicio";
            // The starter quest has no dependencies, "AND" logic, one check task needing a count
            // of 1, and one xp reward of 5.
            Quest starter = new Quest(
                    starterQuestId,
                    "Comenzar aventura",
                    "Misión inicial del capítulo",
                    "¡Completa esta misión para iniciar este nuevo capítulo!",
                    "minecraft:compass",
                    selectedDefaultShape,
                    selectedDefaultSize,
                    new Position(0, 0),
                    List.of(),
                    "AND",
                    false,
                    List.of(new TaskDefinition(starterQuestId + "/check", "albera:check", "", 1)),
                    List.of(new RewardDefinition(starterQuestId + "/recompensa", "albera:xp", "", 5, "manual"))
            );
            quests = List.of(starter);
            groups = List.of();
            images = List.of();
            texts = List.of();
        } else {
            // Retain existing quests
            quests = originalChapter.quests();
            groups = originalChapter.groups();
            images = originalChapter.images();
            texts = originalChapter.texts();
        }

        Chapter updatedChapter = new Chapter(chapterId, title, desc, icon, appearance, quests, groups, images, texts);

        // A new chapter is appended after all existing ones; an edited one replaces the entry with
        // the original id at the same index.
        List<Chapter> updatedChapters = new ArrayList<>();
        if (isNew) {
            updatedChapters.addAll(campaign.chapters());
            updatedChapters.add(updatedChapter);
        } else {
            for (Chapter ch : campaign.chapters()) {
                // Matching is by the original id, so the edited chapter keeps its place in the
                // list even when trimming, lowercasing or adding the "albera:" prefix changes
                // the saved id.
                if (ch.id().equals(originalChapter.id())) {
                    updatedChapters.add(updatedChapter);
                } else {
                    updatedChapters.add(ch);
                }
            }
        }

        // The campaign is rebuilt through withChapters with the new list; the campaign field
        // itself is not reassigned.
        Campaign updatedCampaign = campaign.withChapters(updatedChapters);

        // Submit to the server
        QuestEditorModal.submitCampaignToServer(updatedCampaign);
        // The client state gets the same campaign, and the selection moves to the saved id, which
        // may differ from the original after normalization.
        ClientQuestState.getInstance().putCampaign(updatedCampaign);
        ClientQuestState.getInstance().setSelectedChapterId(updatedChapter.id());

        // The callback receives the updated campaign before the screen switches back to the
        // parent.
        if (onSaveCallback != null) {
            onSaveCallback.accept(updatedCampaign);
        }

        onClose();
    }

    /**
     * Removes this chapter and strips every dependency on its quests from the remaining chapters,
     * then submits, stores and selects like saving does.
     */
    private void deleteChapterAndClose() {
        // Repeats the guard that hides the delete button, so the last chapter is never removed. In
        // that case nothing is submitted and the screen is not closed.
        if (campaign.chapters().size() <= 1) return;

        // Ids of every quest in the chapter being deleted; any dependency on one of them must go.
        java.util.Set<String> deletedQuestIds = new java.util.HashSet<>();
        for (dev.albera.definition.Quest q : originalChapter.quests()) {
            deletedQuestIds.add(q.id());
        }

        List<Chapter> updatedChapters = new ArrayList<>();
        for (Chapter ch : campaign.chapters()) {
            // Matching uses the original id, so the deleted chapter is simply left out of the new
            // list.
            if (ch.id().equals(originalChapter.id())) continue;

            // Check for cross-chapter dependencies to clear
            List<dev.albera.definition.Quest> updatedQuests = new ArrayList<>();
            boolean chapterModified = false;
            for (dev.albera.definition.Quest q : ch.quests()) {
                // Only quests that point at a deleted quest are rebuilt; all others are reused
                // unchanged.
                boolean hasDeletedDep = q.dependencies().stream().anyMatch(deletedQuestIds::contains);
                if (hasDeletedDep) {
                    List<String> cleanedDeps = new ArrayList<>(q.dependencies());
                    // Example: dependencies ["a/q1", "b/q2"] with "a/q1" in the deleted chapter
                    // become ["b/q2"]; the rest of the quest's fields are copied as they are.
                    cleanedDeps.removeAll(deletedQuestIds);
                    updatedQuests.add(new dev.albera.definition.Quest(
                            q.id(), q.title(), q.subtitle(), q.description(), q.icon(),
                            q.shape(), q.size(), q.position(), cleanedDeps, q.dependencyLogic(),
                            q.optional(), q.policy(), q.tasks(), q.rewards()
                    ));
                    chapterModified = true;
                } else {
                    updatedQuests.add(q);
                }
            }
            // A chapter is rebuilt only if one of its quests changed, keeping the rest of its
            // fields.
            if (chapterModified) {
                updatedChapters.add(new Chapter(ch.id(), ch.title(), ch.description(), ch.icon(), ch.appearance(),
                        updatedQuests, ch.groups(), ch.images(), ch.texts()));
            } else {
                updatedChapters.add(ch);
            }
        }

        // Same order as in saveAndClose: submit to the server first, then store the campaign in
        // the client state.
        Campaign updatedCampaign = campaign.withChapters(updatedChapters);
        QuestEditorModal.submitCampaignToServer(updatedCampaign);
        ClientQuestState.getInstance().putCampaign(updatedCampaign);

        // Select the first remaining chapter
        if (!updatedChapters.isEmpty()) {
            // The first chapter left in the list becomes the selected one, since the deleted
            // chapter can no longer be shown.
            ClientQuestState.getInstance().setSelectedChapterId(updatedChapters.get(0).id());
        }

        if (onSaveCallback != null) {
            onSaveCallback.accept(updatedCampaign);
        }

        onClose();
    }

    /**
     * Draws the modal frame and labels under the widgets, then the widgets, then any open dropdown
     * popups above everything else.
     */
    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Covers the whole screen before the modal box is drawn.
        guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);

        // Same layout constants as init; the labels sit 12 pixels above the widgets they name,
        // e.g. the id label at my + 32 over the box at my + 44.
        int modalW = 540;
        int modalH = 340;
        int mx = (this.width - modalW) / 2;
        int my = (this.height - modalH) / 2;
        int col1X = mx + 16;
        int col2X = mx + 276;
        int col2W = 246;

        // Main container and border
        guiGraphics.fill(mx, my, mx + modalW, my + modalH, 0xFF191C24);
        guiGraphics.outline(mx, my, modalW, modalH, 0xFF4A5568);

        // Header bar
        guiGraphics.fill(mx, my, mx + modalW, my + 24, 0xFF242A38);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("📖 " + (isNew ? "Añadir Nuevo Capítulo" : "Editar Capítulo: " + (originalChapter != null ? originalChapter.title() : "")))
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD), mx + 14, my + 8, 0xFFFFFFFF, true);

        // --- Column 1: Core Details Labels ---
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§e* §fID de Capítulo §c(Obligatorio)"), col1X, my + 32, 0xFFFFFFFF, true);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§e* §fTítulo del Capítulo §c(Obligatorio)"), col1X, my + 70, 0xFFFFFFFF, true);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§fIcono Representativo"), col1X, my + 108, 0xFFFFFFFF, true);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§fDescripción del Capítulo §7(Opcional)"), col1X, my + 146, 0xFFCCCCCC, true);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§fTextura de Fondo de Pantalla"), col1X, my + 202, 0xFFFFFFFF, true);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§fMisión con Autofoco §7(ID Opcional)"), col1X, my + 240, 0xFFCCCCCC, true);

        // --- Column 2: Defaults & Choices ---
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§fForma de Quests Predeterminada"), col2X, my + 32, 0xFFFFFFFF, true);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§fTamaño de Nodos Predeterminado"), col2X, my + 72, 0xFFFFFFFF, true);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§fRegla de Visibilidad por Dependencias"), col2X, my + 112, 0xFFFFFFFF, true);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§fDetalles de Misiones Bloqueadas"), col2X, my + 152, 0xFFFFFFFF, true);

        // Informative boxes inside Column 2
        int cardY = my + 196;
        guiGraphics.fill(col2X, cardY, col2X + col2W, cardY + 98, 0xFF141720);
        guiGraphics.outline(col2X, cardY, col2W, 98, 0xFF353C4C);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("ℹ §6Estructura de Capítulos:"), col2X + 8, cardY + 8, 0xFFFFFFFF, true);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§7• Cada capítulo posee su propio lienzo"), col2X + 8, cardY + 22, 0xFFCCCCCC, false);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§7  de misiones y fondo temático."), col2X + 8, cardY + 34, 0xFFCCCCCC, false);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§7• Las reglas de forma y tamaño se aplican"), col2X + 8, cardY + 50, 0xFFCCCCCC, false);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§7  como predeterminadas a nuevas quests."), col2X + 8, cardY + 62, 0xFFCCCCCC, false);
        guiGraphics.text(this.font, net.minecraft.network.chat.Component.literal("§7• El autofoco centra la cámara al abrir."), col2X + 8, cardY + 78, 0xFFCCCCCC, false);

        // Render separator line above buttons
        guiGraphics.fill(mx + 12, my + 304, mx + modalW - 12, my + 305, 0xFF2E3440);

        // Widgets are drawn here, after the backdrop and labels, so they appear on top of them.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        // Render dropdowns popups on top
        if (hideAvailDropdown != null) hideAvailDropdown.renderPopup(guiGraphics, mouseX, mouseY);
        if (hideDepsDropdown != null) hideDepsDropdown.renderPopup(guiGraphics, mouseX, mouseY);
        if (sizeDropdown != null) sizeDropdown.renderPopup(guiGraphics, mouseX, mouseY);
        if (shapeDropdown != null) shapeDropdown.renderPopup(guiGraphics, mouseX, mouseY);
        if (bgDropdown != null) bgDropdown.renderPopup(guiGraphics, mouseX, mouseY);
        if (iconDropdown != null) iconDropdown.renderPopup(guiGraphics, mouseX, mouseY);
    }

    /**
     * An open dropdown gets the click before anything else, so a click on its popup is not taken
     * by a widget drawn beneath it.
     */
    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean isDouble) {
        // The icon dropdown is checked first because its popup is drawn last, i.e. topmost. If it
        // does not take the click, the others and then the normal widgets are tried.
        if (iconDropdown != null && iconDropdown.isOpen() && iconDropdown.mouseClicked(event, isDouble)) return true;
        if (bgDropdown != null && bgDropdown.isOpen() && bgDropdown.mouseClicked(event, isDouble)) return true;
        if (shapeDropdown != null && shapeDropdown.isOpen() && shapeDropdown.mouseClicked(event, isDouble)) return true;
        if (sizeDropdown != null && sizeDropdown.isOpen() && sizeDropdown.mouseClicked(event, isDouble)) return true;
        if (hideDepsDropdown != null && hideDepsDropdown.isOpen() && hideDepsDropdown.mouseClicked(event, isDouble)) return true;
        if (hideAvailDropdown != null && hideAvailDropdown.isOpen() && hideAvailDropdown.mouseClicked(event, isDouble)) return true;
        return super.mouseClicked(event, isDouble);
    }

    /**
     * Scrolling follows the same order as clicks, so an open popup scrolls instead of the screen.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (iconDropdown != null && iconDropdown.isOpen() && iconDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        if (bgDropdown != null && bgDropdown.isOpen() && bgDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        if (shapeDropdown != null && shapeDropdown.isOpen() && shapeDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        if (sizeDropdown != null && sizeDropdown.isOpen() && sizeDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        if (hideDepsDropdown != null && hideDepsDropdown.isOpen() && hideDepsDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        if (hideAvailDropdown != null && hideAvailDropdown.isOpen() && hideAvailDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Returns to the parent screen instead of closing all screens; Cancel, Escape, save and delete
     * all end here.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Keeps the game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
