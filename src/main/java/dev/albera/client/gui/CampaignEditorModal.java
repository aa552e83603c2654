/*
 * Shows a centred form over a dimmed backdrop for creating or editing one campaign's ID, title,
 * description, background and five settings. The constructor copies the stored settings into plain
 * fields. Each init rebuilds the text boxes and five DropdownWidgets, whose callbacks write back
 * into those fields, plus buttons for import, export, actor editing, delete, progress reset, save
 * and cancel. Save and export both go through buildCurrentCampaign, which merges the boxes, the
 * fields and the stored chapters and actors into a new Campaign. Open dropdown popups are drawn
 * after every widget and get the first chance at clicks and scrolls.
 */
package dev.albera.client.gui;

import dev.albera.client.ClientQuestState;
import dev.albera.client.network.ClientNetworking;
import dev.albera.definition.Campaign;
import dev.albera.definition.CampaignCodec;
import dev.albera.definition.CampaignExportHelper;
import dev.albera.definition.CampaignSettings;
import dev.albera.definition.Chapter;
import dev.albera.definition.ChapterAppearance;
import dev.albera.definition.Position;
import dev.albera.definition.Quest;
import dev.albera.definition.RewardDefinition;
import dev.albera.definition.TaskDefinition;

import java.nio.file.Path;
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
 * Popover compacto y centrado para configurar las opciones o metadatos de las campañas.
 */
public class CampaignEditorModal extends Screen {
    /**
     * Screen restored by onClose; the cancel, save, delete, reset and import paths all return here
     * rather than to this modal's caller chain.
     */
    private final Screen parent;
    /**
     * Not final because the actor editor's callback replaces it with the updated campaign, so a
     * later save or export carries the edited actors and that campaign's chapters. It is null when
     * the modal is opened from the "Nueva" button.
     */
    private Campaign originalCampaign;
    /**
     * Decides whether the ID box is editable, whether buildCurrentCampaign creates a starter
     * chapter, and which of the two button layouts init builds.
     */
    private final boolean isNew;
    /**
     * Receives the saved or imported campaign, or null after a delete; it may itself be null, so
     * every use checks it first.
     */
    private final Consumer<Campaign> onSaveCallback;

    private EditBox idInput;
    private EditBox titleInput;
    private EditBox descInput;
    private EditBox bgInput;

    /**
     * These defaults stay when the campaign or its settings is null. The fields, not the dropdown
     * widgets, hold the current choices, so a re-init recreates each dropdown with the value
     * picked so far.
     */
    private String progressionMode = "LINEAR";
    private String defaultShape = "circle";
    private double gridScale = 1.0;
    private String defaultClaim = "manual";
    private boolean serverVisible = true;

    /**
     * Kept as fields so the render and mouse handlers can reach their popups; they are null until
     * the first init, which is why those handlers check for null.
     */
    private DropdownWidget<String> progressionDropdown;
    private DropdownWidget<String> shapeDropdown;
    private DropdownWidget<Double> gridScaleDropdown;
    private DropdownWidget<String> claimDropdown;
    private DropdownWidget<Boolean> visibilityDropdown;

    /**
     * Cycled by the Preset button; entry 0 is also the starting value for new campaigns and the
     * fallback for a blank background.
     */
    private static final String[] BG_PRESETS = {
        "minecraft:textures/block/deepslate_tiles.png",
        "minecraft:textures/gui/advancements/backgrounds/stone.png",
        "minecraft:textures/gui/advancements/backgrounds/adventure.png",
        "minecraft:textures/gui/advancements/backgrounds/nether.png",
        "minecraft:textures/gui/advancements/backgrounds/end.png",
        "minecraft:textures/block/stone_bricks.png",
        "minecraft:textures/block/netherrack.png",
        "minecraft:textures/block/end_stone.png",
        "minecraft:textures/block/crying_obsidian.png",
        "minecraft:textures/block/amethyst_block.png"
    };
    /**
     * Index of the last preset applied by the button. It is not derived from the box's text, so
     * after typing a custom path the next press still moves on from this stored index.
     */
    private int bgPresetIndex = 0;

    public CampaignEditorModal(Screen parent, Campaign campaign, boolean isNew, Consumer<Campaign> onSaveCallback) {
        // The screen title key is chosen by isNew.
        super(Component.translatable(isNew ? "albera.campaign.create" : "albera.campaign.edit"));
        this.parent = parent;
        this.originalCampaign = campaign;
        this.isNew = isNew;
        this.onSaveCallback = onSaveCallback;

        // Settings are read only when both the campaign and its settings exist; otherwise the
        // field defaults above stay.
        if (campaign != null && campaign.settings() != null) {
            this.progressionMode = campaign.settings().progressionMode();
            this.defaultShape = campaign.settings().defaultQuestShape();
            // A grid scale of zero or less falls back to 1.0, so for example a stored 0 or -2
            // opens the form at 1.0.
            this.gridScale = campaign.settings().gridScale() > 0 ? campaign.settings().gridScale() : 1.0;
            this.defaultClaim = campaign.settings().defaultRewardClaim();
            this.serverVisible = campaign.settings().serverVisible();
        }
    }

    @Override
    protected void init() {
        super.init();
        // The modal is 540 by 330 and centred. For a 640 by 400 screen, mx = 50 and my = 35. The
        // two 246-wide columns start at mx+16 and mx+276, so the second one ends 18 pixels inside
        // the right edge.
        int modalW = 540;
        int modalH = 330;
        int mx = (this.width - modalW) / 2;
        int my = (this.height - modalH) / 2;

        int col1X = mx + 16;
        int col1W = 246;
        int col2X = mx + 276;
        int col2W = 246;

        // init runs again on a resize and on the return from the actor editor or a confirm
        // dialog; the boxes then keep the text typed so far instead of the stored values.
        EditBox oldId = this.idInput, oldTitle = this.titleInput, oldDesc = this.descInput, oldBg = this.bgInput;
        this.idInput = new EditBox(this.font, col1X, my + 44, col1W, 16, Component.translatable("albera.editor.label_id"));
        // The generated default uses the clock's millisecond count modulo 10000. It applies only
        // to new campaigns and only when no earlier box text exists.
        String defId = isNew ? "albera:campana_" + (System.currentTimeMillis() % 10000) : originalCampaign.id();
        this.idInput.setMaxLength(128);
        this.idInput.setValue(oldId != null ? oldId.getValue() : defId);
        // Only a new campaign's ID can be typed, so saving an existing campaign keeps its ID.
        this.idInput.setEditable(isNew);
        this.addRenderableWidget(this.idInput);

        this.titleInput = new EditBox(this.font, col1X, my + 82, col1W, 16, Component.translatable("albera.campaign.title_field"));
        this.titleInput.setMaxLength(128);
        // Earlier box text wins, then the placeholder for a new or null campaign, then the stored
        // title.
        this.titleInput.setValue(oldTitle != null ? oldTitle.getValue() : originalCampaign == null || isNew ? "Nueva Campaña" : originalCampaign.title());
        this.addRenderableWidget(this.titleInput);

        this.descInput = new EditBox(this.font, col1X, my + 120, col1W, 36, Component.translatable("albera.editor.label_desc"));
        this.descInput.setMaxLength(512);
        this.descInput.setValue(oldDesc != null ? oldDesc.getValue() : originalCampaign == null || isNew ? "" : originalCampaign.description());
        this.addRenderableWidget(this.descInput);

        // Campo de Fondo y botón de Preset
        this.bgInput = new EditBox(this.font, col1X, my + 180, col1W - 64, 16, Component.translatable("albera.campaign.default_bg"));
        this.bgInput.setMaxLength(256);
        // New campaigns start on BG_PRESETS[0], which matches bgPresetIndex starting at 0.
        this.bgInput.setValue(oldBg != null ? oldBg.getValue() : originalCampaign == null || isNew ? BG_PRESETS[0] : originalCampaign.settings().background());
        this.addRenderableWidget(this.bgInput);

        this.addRenderableWidget(Button.builder(Component.literal("↺ Preset"), b -> {
            // The modulo wraps the index: with ten presets, index 9 advances to 0. The box text is
            // overwritten even if the user typed a custom path.
            bgPresetIndex = (bgPresetIndex + 1) % BG_PRESETS.length;
            bgInput.setValue(BG_PRESETS[bgPresetIndex]);
        }).bounds(col1X + col1W - 60, my + 180, 60, 16).build());

        // Dropdown de Progresión
        List<DropdownWidget.Option<String>> progOptions = List.of(
            new DropdownWidget.Option<>("LINEAR", "Lineal (LINEAR)", "Desbloqueo estricto por dependencias"),
            new DropdownWidget.Option<>("FLEXIBLE", "Flexible (FLEXIBLE)", "Acceso libre dentro de capítulos")
        );
        // Each dropdown is seeded with its field's current value, and its callback writes the
        // selection straight back into that field.
        this.progressionDropdown = new DropdownWidget<>(col2X, my + 44, col2W, 18, progOptions, progressionMode, selected -> progressionMode = selected);
        this.addRenderableWidget(this.progressionDropdown);

        // Dropdown de Formas
        List<DropdownWidget.Option<String>> shapeOptions = List.of(
            new DropdownWidget.Option<>("circle", "Círculo (circle)", "Forma estándar redonda"),
            new DropdownWidget.Option<>("gear", "Engranaje (gear)", "Forma destacada / mecánica"),
            new DropdownWidget.Option<>("square", "Cuadrado (square)", "Forma clásica cuadrada"),
            new DropdownWidget.Option<>("diamond", "Rombo (diamond)", "Forma de hito / desafío")
        );
        this.shapeDropdown = new DropdownWidget<>(col2X, my + 84, col2W, 18, shapeOptions, defaultShape, selected -> defaultShape = selected);
        this.addRenderableWidget(this.shapeDropdown);

        // Dropdown de Escala
        List<DropdownWidget.Option<Double>> scaleOptions = List.of(
            new DropdownWidget.Option<>(0.5d, "0.5x (Muy Compacto)", "Vista general alejada"),
            new DropdownWidget.Option<>(0.75d, "0.75x (Compacto)", "Cuadrícula reducida"),
            new DropdownWidget.Option<>(1.0d, "1.0x (Normal / Estándar)", "Tamaño óptimo recomendado"),
            new DropdownWidget.Option<>(1.25d, "1.25x (Amplio)", "Cuadrícula expandida"),
            new DropdownWidget.Option<>(1.5d, "1.5x (Grande)", "Iconos y textos ampliados"),
            new DropdownWidget.Option<>(2.0d, "2.0x (Extra Grande)", "Máximo zoom del grafo")
        );
        this.gridScaleDropdown = new DropdownWidget<>(col2X, my + 124, col2W, 18, scaleOptions, gridScale, selected -> gridScale = selected);
        this.addRenderableWidget(this.gridScaleDropdown);

        // Dropdown de Modo de Reclamo
        List<DropdownWidget.Option<String>> claimOptions = List.of(
            new DropdownWidget.Option<>("manual", "Manual (manual)", "El jugador reclama la recompensa con clic"),
            new DropdownWidget.Option<>("automatic", "Automático (automatic)", "Se entrega inmediatamente al completar")
        );
        this.claimDropdown = new DropdownWidget<>(col2X, my + 164, col2W, 18, claimOptions, defaultClaim, selected -> defaultClaim = selected);
        this.addRenderableWidget(this.claimDropdown);

        // Dropdown de Visibilidad en el servidor
        List<DropdownWidget.Option<Boolean>> visibilityOptions = List.of(
            new DropdownWidget.Option<>(true, "Pública (Visible para todos)", "Todos los jugadores en el servidor pueden jugar"),
            new DropdownWidget.Option<>(false, "Privada / Oculta", "Solo administradores y creadores")
        );
        this.visibilityDropdown = new DropdownWidget<>(col2X, my + 204, col2W, 18, visibilityOptions, serverVisible, selected -> serverVisible = selected);
        this.addRenderableWidget(this.visibilityDropdown);

        // Botones inferiores
        int actY = my + 242;
        // Editing an existing campaign adds new, import, export and actor buttons. A new campaign
        // gets only import and export.
        if (!isNew && originalCampaign != null) {
            this.addRenderableWidget(Button.builder(Component.literal("➕ Nueva").withStyle(ChatFormatting.AQUA), b -> {
                if (this.minecraft != null) {
                    // The fresh modal gets this modal's parent and callback, not this modal, so
                    // closing it returns to the parent and any unsaved edits here are dropped.
                    this.minecraft.gui.setScreen(new CampaignEditorModal(this.parent, null, true, this.onSaveCallback));
                }
            }).bounds(col1X, actY, 78, 18).build());

            this.addRenderableWidget(Button.builder(Component.literal("📥 Importar").withStyle(ChatFormatting.GOLD), b -> {
                openImportModal();
            }).bounds(col1X + 82, actY, 78, 18).build());

            this.addRenderableWidget(Button.builder(Component.literal("📤 Exportar").withStyle(ChatFormatting.LIGHT_PURPLE), b -> {
                exportCurrentCampaign();
            }).bounds(col1X + 164, actY, 78, 18).build());

            this.addRenderableWidget(Button.builder(Component.literal("♟ Actores Narrativos").withStyle(ChatFormatting.GREEN), b -> {
                if (this.minecraft != null) {
                    // The actor editor is given this screen as its parent. Its result replaces
                    // originalCampaign, and on return init keeps the typed box text.
                    this.minecraft.gui.setScreen(new ActorEditorModal(this, originalCampaign, upd -> originalCampaign = upd));
                }
            }).bounds(col2X, actY, col2W, 18).build());
        } else {
            // A template export here goes through buildCurrentCampaign, so it includes the
            // generated starter chapter.
            this.addRenderableWidget(Button.builder(Component.literal("📥 Importar Campaña").withStyle(ChatFormatting.GOLD), b -> {
                openImportModal();
            }).bounds(col1X, actY, 120, 18).build());

            this.addRenderableWidget(Button.builder(Component.literal("📤 Exportar Plantilla").withStyle(ChatFormatting.LIGHT_PURPLE), b -> {
                exportCurrentCampaign();
            }).bounds(col1X + 126, actY, 120, 18).build());
        }

        // The bottom row sits 26 pixels above the modal's lower edge: with my = 35 that is y =
        // 339, and the 18-tall buttons end at 357, 8 pixels inside the 365 edge.
        int botY = my + modalH - 26;
        if (!isNew && originalCampaign != null) {
            this.addRenderableWidget(Button.builder(Component.translatable("albera.campaign.btn_delete").withStyle(ChatFormatting.RED), b -> {
                if (this.minecraft != null) {
                    // Confirming runs deleteCampaignAndClose; cancelling reopens this same modal
                    // instance, and init restores the typed text.
                    this.minecraft.gui.setScreen(new QuestConfirmationDialog(this, Component.translatable("albera.campaign.delete_confirm", originalCampaign.title()), this::deleteCampaignAndClose, () -> this.minecraft.gui.setScreen(this)));
                }
            }).bounds(col1X, botY, 80, 18).build());

            this.addRenderableWidget(Button.builder(Component.translatable("albera.campaign.btn_reset_progress").withStyle(ChatFormatting.YELLOW), b -> {
                if (this.minecraft != null) {
                    // Uses the same confirm-then-return pattern as delete, but runs
                    // resetProgressAndClose on confirmation.
                    this.minecraft.gui.setScreen(new QuestConfirmationDialog(this, Component.translatable("albera.campaign.reset_progress_confirm", originalCampaign.title()), this::resetProgressAndClose, () -> this.minecraft.gui.setScreen(this)));
                }
            }).bounds(col1X + 86, botY, 130, 18).build());

            // Save and cancel are right-aligned in the second column. Save covers offsets 100 to
            // 180 and cancel covers 184 to 246, leaving a 4-pixel gap.
            this.addRenderableWidget(Button.builder(Component.translatable("albera.editor.btn_save").withStyle(ChatFormatting.GREEN), b -> saveAndClose())
                .bounds(col2X + col2W - 146, botY, 80, 18).build());

            this.addRenderableWidget(Button.builder(Component.translatable("albera.editor.btn_cancel"), b -> onClose())
                .bounds(col2X + col2W - 62, botY, 62, 18).build());
        } else {
            // The new-campaign layout uses wider buttons: save covers offsets 86 to 176 and cancel
            // covers 180 to 246.
            this.addRenderableWidget(Button.builder(Component.translatable("albera.editor.btn_save").withStyle(ChatFormatting.GREEN), b -> saveAndClose())
                .bounds(col2X + col2W - 160, botY, 90, 18).build());

            this.addRenderableWidget(Button.builder(Component.translatable("albera.editor.btn_cancel"), b -> onClose())
                .bounds(col2X + col2W - 66, botY, 66, 18).build());
        }
    }

    private void resetProgressAndClose() {
        if (originalCampaign == null) return;
        // The reset is sent to the server and also applied locally, so the client view changes
        // without waiting for a reply. The modal then closes to the parent.
        ClientNetworking.sendResetCampaignProgress(originalCampaign.id());
        ClientQuestState.getInstance().resetCampaignProgressLocally(originalCampaign.id());
        onClose();
    }

    private void deleteCampaignAndClose() {
        if (originalCampaign == null) return;
        // Without editor permission the method returns silently: nothing is sent, and the modal
        // stays open.
        if (!ClientQuestState.getInstance().isEditorAllowed()) return;

        // Steps run in order: server request, local removal, callback with null to signal
        // deletion, then return to the parent.
        ClientNetworking.sendCampaignDelete(originalCampaign.id());
        ClientQuestState.getInstance().removeCampaign(originalCampaign.id());

        if (onSaveCallback != null) {
            onSaveCallback.accept(null);
        }
        onClose();
    }

    private void openImportModal() {
        if (this.minecraft != null) {
            // The import modal gets this modal as its parent. Once a campaign is imported, this
            // code only hands it to the callback and closes to the parent; it does not send or
            // store the campaign itself.
            this.minecraft.gui.setScreen(new CampaignImportModal(this, importedCampaign -> {
                if (onSaveCallback != null) {
                    onSaveCallback.accept(importedCampaign);
                }
                onClose();
            }));
        }
    }

    private void exportCurrentCampaign() {
        // The export reflects the current form contents, including unsaved edits and, for a new
        // campaign, the generated starter chapter.
        Campaign campaignToExport = buildCurrentCampaign();
        try {
            Path exportDir = Path.of("exports", "albera");
            // Asset paths are resolved against the game directory, or against the working
            // directory when no client instance is available.
            Path assetRoot = this.minecraft != null
                ? this.minecraft.gameDirectory.toPath()
                : Path.of("").toAbsolutePath();
            CampaignExportHelper.exportCampaign(campaignToExport, exportDir, assetRoot);
            if (this.minecraft != null) {
                // The clipboard copy and the toast happen only after exportCampaign returns, since
                // any exception jumps straight to the catch block.
                this.minecraft.keyboardHandler.setClipboard(CampaignCodec.toJson(campaignToExport));
                QuestToast.send(this.minecraft.gui.toastManager(), Component.translatable("albera.toast.export_success"), campaignToExport.title(), "minecraft:book");
            }
        } catch (Exception e) {
            if (this.minecraft != null && this.minecraft.player != null) {
                // Any failure is reported as a red chat message with the campaign ID and the
                // exception message; nothing is shown when there is no player.
                this.minecraft.player.sendSystemMessage(Component.translatable("albera.command.export.failure", campaignToExport.id(), e.getMessage()).withStyle(ChatFormatting.RED));
            }
        }
    }

    private Campaign buildCurrentCampaign() {
        // The ID is trimmed and lowercased with Locale.ROOT so the result does not depend on the
        // player's locale. For example, "  Mi_Camp " becomes "mi_camp" and then
        // "albera:mi_camp", while "Ns:X" becomes "ns:x" and keeps its own namespace.
        String campId = idInput.getValue().trim().toLowerCase(Locale.ROOT);
        // Title, description and background are trimmed, so a value made only of spaces counts as
        // blank below.
        String title = titleInput.getValue().trim();
        String desc = descInput.getValue().trim();
        String bg = bgInput.getValue().trim();

        // A blank ID falls back to a generated one with a suffix from 0 to 9999. For example, a
        // millisecond clock ending in ...12345 gives "albera:campana_2345".
        if (campId.isEmpty()) {
            campId = "albera:campana_" + (System.currentTimeMillis() % 10000);
        }
        // An ID without a colon is placed in the albera namespace, so "mi_camp" becomes
        // "albera:mi_camp". An ID that already has a colon anywhere is kept as typed.
        if (!campId.contains(":")) {
            campId = "albera:" + campId;
        }
        // Blank titles and backgrounds get fallbacks, so the built campaign never has an empty
        // title or background.
        if (title.isEmpty()) title = "Campaña sin título";
        if (bg.isEmpty()) bg = BG_PRESETS[0];

        // The settings come from the dropdown-backed fields, so changes made there reach the
        // campaign even though those widgets are never read directly.
        CampaignSettings settings = new CampaignSettings(progressionMode, defaultShape, bg, gridScale, defaultClaim, serverVisible);
        List<Chapter> chapters;

        // A new campaign gets one starter chapter holding one quest, and every ID is built from
        // the campaign ID. For "albera:mi_camp" the task becomes
        // "albera:mi_camp/capitulo_1/inicio/check".
        if (isNew || originalCampaign == null) {
            String chId = campId + "/capitulo_1";
            String qId = chId + "/inicio";
            // The starter quest takes the chosen default shape, but its reward's claim mode is the
            // literal "manual" rather than the defaultClaim field.
            Quest starterQuest = new Quest(
                qId, "Bienvenido", "Inicio de la aventura", "¡Primera misión de la campaña!",
                "minecraft:compass", defaultShape, 1.0, new Position(0, 0), List.of(), "AND", false,
                List.of(new TaskDefinition(qId + "/check", "albera:check", "", 1)),
                List.of(new RewardDefinition(qId + "/premio", "albera:xp", "", 10, "manual"))
            );
            Chapter starterChapter = new Chapter(chId, "Capítulo 1", "Comienzo de la historia", "minecraft:book",
                ChapterAppearance.DEFAULT, List.of(starterQuest));
            chapters = List.of(starterChapter);
        } else {
            // Editing never changes chapters: an existing campaign's chapter list passes through
            // as stored, or as returned by the actor editor.
            chapters = originalCampaign.chapters();
        }

        // Actors come from originalCampaign, so edits from the actor editor are kept; with no
        // campaign the list is empty.
        return new Campaign(2, campId, title, desc, settings, chapters, originalCampaign == null ? List.of() : originalCampaign.actors());
    }

    private void saveAndClose() {
        // Order matters: the campaign is sent to the server, stored and selected locally under its
        // normalised ID, passed to the callback, and only then does the modal close to the parent.
        Campaign updated = buildCurrentCampaign();
        QuestEditorModal.submitCampaignToServer(updated);
        ClientQuestState.getInstance().putCampaign(updated);
        ClientQuestState.getInstance().setSelectedCampaignId(updated.id());
        if (onSaveCallback != null) {
            onSaveCallback.accept(updated);
        }
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The translucent full-screen fill dims the parent screen, since this screen reports that
        // it does not pause the game.
        graphics.fill(0, 0, this.width, this.height, 0xB8000000);

        // These layout numbers repeat those in init and must stay equal to them, or the labels
        // will no longer line up with their widgets.
        int modalW = 540;
        int modalH = 330;
        int mx = (this.width - modalW) / 2;
        int my = (this.height - modalH) / 2;

        int col1X = mx + 16;
        int col2X = mx + 276;

        graphics.fill(mx, my, mx + modalW, my + modalH, 0xFF191C24);
        graphics.outline(mx, my, modalW, modalH, 0xFF434C5E);
        // A 24-pixel header band holds the title; for an existing campaign the header shows the
        // stored title, not the text being typed.
        graphics.fill(mx, my, mx + modalW, my + 24, 0xFF242A38);

        graphics.text(this.font, Component.literal("⚙ " + (isNew ? "Crear Nueva Campaña" : "Configuración de Campaña: " + (originalCampaign != null ? originalCampaign.title() : "")))
            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), mx + 14, my + 8, 0xFFFFFFFF, true);

        graphics.text(this.font, Component.literal("§e* §fID de Campaña §c(Obligatorio)"), col1X, my + 32, 0xFFFFFFFF, true);
        graphics.text(this.font, Component.literal("§e* §fTítulo Visible §c(Obligatorio)"), col1X, my + 70, 0xFFFFFFFF, true);
        graphics.text(this.font, Component.literal("§fDescripción General §7(Opcional)"), col1X, my + 108, 0xFFCCCCCC, true);
        graphics.text(this.font, Component.literal("§fFondo por Defecto §7(Textura)"), col1X, my + 168, 0xFFCCCCCC, true);

        graphics.text(this.font, Component.literal("§fModo de Progresión"), col2X, my + 32, 0xFFFFFFFF, true);
        graphics.text(this.font, Component.literal("§fForma de Quests por Defecto"), col2X, my + 72, 0xFFFFFFFF, true);
        graphics.text(this.font, Component.literal("§fEscala de Cuadrícula (Zoom)"), col2X, my + 112, 0xFFFFFFFF, true);
        graphics.text(this.font, Component.literal("§fModo de Reclamo por Defecto"), col2X, my + 152, 0xFFFFFFFF, true);
        graphics.text(this.font, Component.literal("§fVisibilidad en Servidor"), col2X, my + 192, 0xFFFFFFFF, true);

        // A one-pixel divider at my+234 separates the settings from the action row, which starts
        // at my+242.
        graphics.fill(mx + 12, my + 234, mx + modalW - 12, my + 235, 0xFF2E3440);

        // Widgets are drawn first so the dropdown popups below paint over them.
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Popups are drawn from the bottom dropdown to the top one, so the last drawn,
        // progression, lies over any other popup it overlaps.
        if (this.visibilityDropdown != null) this.visibilityDropdown.renderPopup(graphics, mouseX, mouseY);
        if (this.claimDropdown != null) this.claimDropdown.renderPopup(graphics, mouseX, mouseY);
        if (this.gridScaleDropdown != null) this.gridScaleDropdown.renderPopup(graphics, mouseX, mouseY);
        if (this.shapeDropdown != null) this.shapeDropdown.renderPopup(graphics, mouseX, mouseY);
        if (this.progressionDropdown != null) this.progressionDropdown.renderPopup(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        // Each open dropdown is offered the click in turn, from top to bottom. The first one that
        // consumes it stops dispatch, so a click on an open popup never reaches the widget
        // underneath.
        if (this.progressionDropdown != null && this.progressionDropdown.isOpen()) {
            if (this.progressionDropdown.mouseClicked(event, isDouble)) return true;
        }
        if (this.shapeDropdown != null && this.shapeDropdown.isOpen()) {
            if (this.shapeDropdown.mouseClicked(event, isDouble)) return true;
        }
        if (this.gridScaleDropdown != null && this.gridScaleDropdown.isOpen()) {
            if (this.gridScaleDropdown.mouseClicked(event, isDouble)) return true;
        }
        if (this.claimDropdown != null && this.claimDropdown.isOpen()) {
            if (this.claimDropdown.mouseClicked(event, isDouble)) return true;
        }
        if (this.visibilityDropdown != null && this.visibilityDropdown.isOpen()) {
            if (this.visibilityDropdown.mouseClicked(event, isDouble)) return true;
        }
        // Only when no open dropdown consumed the click do the normal widgets receive it.
        return super.mouseClicked(event, isDouble);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling follows the same first-open-dropdown-wins order as clicks, so an open popup
        // list takes the wheel before the screen does.
        if (this.progressionDropdown != null && this.progressionDropdown.isOpen()) {
            if (this.progressionDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        if (this.shapeDropdown != null && this.shapeDropdown.isOpen()) {
            if (this.shapeDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        if (this.gridScaleDropdown != null && this.gridScaleDropdown.isOpen()) {
            if (this.gridScaleDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        if (this.claimDropdown != null && this.claimDropdown.isOpen()) {
            if (this.claimDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        if (this.visibilityDropdown != null && this.visibilityDropdown.isOpen()) {
            if (this.visibilityDropdown.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Returns to the parent instead of closing every screen. Save, cancel, delete, reset
            // and import all end here.
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while this modal is open.
        return false;
    }
}
