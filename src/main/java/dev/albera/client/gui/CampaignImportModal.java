/*
 * Lets the player pick a campaign from the clipboard or from campaign files on disk, check it, and
 * import it. The widgets are rebuilt from the field state each time a button changes that state,
 * so `init` always redraws the buttons for the current tab, page and selection. The render pass
 * draws the modal box and a preview of the current result, then lets the superclass draw the
 * widgets on top. A successful import sends the campaign to the server, stores and selects it
 * locally, shows a toast, returns to the parent screen and then runs the caller's callback.
 */
package dev.albera.client.gui;

import dev.albera.client.ClientQuestState;
import dev.albera.definition.Campaign;
import dev.albera.definition.CampaignExportHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Campaign import modal.
 * Offers a Paste Clipboard tab and a Detected Files tab.
 */
public class CampaignImportModal extends Screen {
    /**
     * Screen restored by `onClose`, both on cancel and after an import.
     */
    private final Screen parent;
    /**
     * Called with the imported campaign only after the modal has handed control back to `parent`;
     * a null callback is skipped.
     */
    private final Consumer<Campaign> onImportSuccess;

    private static final int TAB_CLIPBOARD = 0;
    private static final int TAB_FILES = 1;

    /**
     * Survives `rebuildWidgets` because it is a field, so the tab buttons only have to set it and
     * rebuild for `init` to lay out the chosen tab.
     */
    private int activeTab = TAB_CLIPBOARD;

    // Clipboard tab state
    private String clipboardContent = "";
    /**
     * Null until the first paste, which the preview uses to show the hint text instead of a
     * result.
     */
    private CampaignExportHelper.ImportValidationResult clipboardResult = null;

    // Files tab state
    private final List<Path> detectedFiles = new ArrayList<>();
    /**
     * Index into `detectedFiles`, or -1 when nothing is selected; it is set together with
     * `selectedFileResult` and both are reset together in `refreshFilesList`.
     */
    private int selectedFileIndex = -1;
    private CampaignExportHelper.ImportValidationResult selectedFileResult = null;
    private int filePage = 0;
    /**
     * With 5 rows spaced 20 pixels from `my + 78`, the last row ends at `my + 176`, above the
     * status text at `my + 218`.
     */
    private static final int FILES_PER_PAGE = 5;

    public CampaignImportModal(Screen parent, Consumer<Campaign> onImportSuccess) {
        super(Component.translatable("albera.import_modal.title"));
        this.parent = parent;
        this.onImportSuccess = onImportSuccess;
    }

    @Override
    protected void init() {
        super.init();
        final int modalW = 380;
        final int modalH = 260;
        // Centres the 380x260 box; for a 480x320 screen this gives mx = 50 and my = 30.
        // `extractRenderState` repeats the same sizes and arithmetic, so both places must change
        // together.
        final int mx = (this.width - modalW) / 2;
        final int my = (this.height - modalH) / 2;

        // Ensure the imports directory exists
        try {
            // Relative path, so it resolves against the process working directory; any failure to
            // create it is ignored and the modal still opens.
            Path importsDir = Path.of("imports", "albera");
            Files.createDirectories(importsDir);
        } catch (Exception ignored) {}

        // Tab toggles
        addRenderableWidget(Button.builder(
                Component.translatable("albera.import_modal.tab_clipboard"),
                b -> {
                    activeTab = TAB_CLIPBOARD;
                    // `rebuildWidgets` clears the widgets and calls `init` again, which is how the
                    // other tab's buttons replace the current ones.
                    this.rebuildWidgets();
                }
        ).bounds(mx + 16, my + 28, 170, 18).build());

        addRenderableWidget(Button.builder(
                Component.translatable("albera.import_modal.tab_files"),
                b -> {
                    activeTab = TAB_FILES;
                    // Switching to the files tab always rescans the folders, which also clears the
                    // selection and returns to page 0.
                    refreshFilesList();
                    this.rebuildWidgets();
                }
        ).bounds(mx + 194, my + 28, 170, 18).build());

        // Only the active tab's widgets exist at any time, so the two tabs can reuse the same
        // screen areas.
        if (activeTab == TAB_CLIPBOARD) {
            initClipboardTab(mx, my, modalW, modalH);
        } else {
            initFilesTab(mx, my, modalW, modalH);
        }

        // Cerrar
        addRenderableWidget(Button.builder(
                Component.translatable("albera.editor.btn_cancel"),
                b -> this.onClose()
        ).bounds(mx + modalW - 90, my + modalH - 24, 76, 18).build());
    }

    private void initClipboardTab(int mx, int my, int modalW, int modalH) {
        // Paste button
        addRenderableWidget(Button.builder(
                Component.translatable("albera.import_modal.btn_paste_clipboard"),
                b -> {
                    if (minecraft != null) {
                        // The paste is validated right away and the result is kept, so the later
                        // rebuild can enable the import button and the preview can show the
                        // outcome.
                        clipboardContent = minecraft.keyboardHandler.getClipboard();
                        clipboardResult = CampaignExportHelper.parseAndValidate(clipboardContent);
                        this.rebuildWidgets();
                    }
                }
        ).bounds(mx + 16, my + 56, modalW - 32, 20).build());

        // The button is greyed out unless the last paste parsed as valid with a campaign; the
        // click handler checks again before importing.
        boolean canImport = clipboardResult != null && clipboardResult.valid() && clipboardResult.campaign() != null;
        Button importBtn = Button.builder(
                Component.translatable("albera.import_modal.btn_import_now").withStyle(ChatFormatting.GREEN),
                b -> {
                    if (clipboardResult != null && clipboardResult.campaign() != null) {
                        executeImport(clipboardResult.campaign());
                    }
                }
        ).bounds(mx + 16, my + modalH - 24, 150, 18).build();
        importBtn.active = canImport;
        addRenderableWidget(importBtn);
    }

    private void initFilesTab(int mx, int my, int modalW, int modalH) {
        // Abrir carpeta
        addRenderableWidget(Button.builder(
                Component.translatable("albera.import_modal.btn_open_folder"),
                b -> {
                    // Made absolute so the platform opener receives a full file URI rather than a
                    // path relative to the working directory.
                    Path importsDir = Path.of("imports", "albera").toAbsolutePath();
                    Util.getPlatform().openUri(importsDir.toUri());
                }
        ).bounds(mx + 16, my + 54, 180, 18).build());

        addRenderableWidget(Button.builder(
                Component.translatable("albera.import_modal.btn_refresh"),
                b -> {
                    // Rescans the folders without switching tabs, dropping any selection and page
                    // position.
                    refreshFilesList();
                    this.rebuildWidgets();
                }
        ).bounds(mx + 204, my + 54, modalW - 220, 18).build());

        // Selector list
        int startIdx = filePage * FILES_PER_PAGE;
        // For page 1 of 12 files, startIdx = 5 and endIdx = min(12, 10) = 10; on page 2, endIdx =
        // min(12, 15) = 12, so only two rows are shown.
        int endIdx = Math.min(detectedFiles.size(), startIdx + FILES_PER_PAGE);

        int listY = my + 78;
        for (int i = startIdx; i < endIdx; i++) {
            // Copies the loop index into a final local so that each button's lambda captures its
            // own file index.
            final int fileIdx = i;
            Path p = detectedFiles.get(i);
            String fName = p.getFileName().toString();
            boolean isSelected = (fileIdx == selectedFileIndex);

            addRenderableWidget(Button.builder(
                    Component.literal((isSelected ? "▶ " : "  ") + fName)
                            .withStyle(isSelected ? ChatFormatting.YELLOW : ChatFormatting.WHITE),
                    b -> {
                        selectedFileIndex = fileIdx;
                        // Reads and validates the file as soon as it is clicked, so the status
                        // line and import button reflect that file before any import.
                        selectedFileResult = CampaignExportHelper.readAndValidate(detectedFiles.get(fileIdx));
                        this.rebuildWidgets();
                    }
            ).bounds(mx + 16, listY + (i - startIdx) * 20, modalW - 32, 18).build());
        }

        // Navegación Pages
        addRenderableWidget(Button.builder(
                Component.literal("◀"),
                b -> {
                    // Stops at page 0; clicking at that point does nothing and does not rebuild.
                    if (filePage > 0) {
                        filePage--;
                        this.rebuildWidgets();
                    }
                }
        ).bounds(mx + 16, my + modalH - 24, 28, 18).build());

        addRenderableWidget(Button.builder(
                Component.literal("▶"),
                b -> {
                    // Page count rounds up and is at least 1; 12 files give ceil(2.4) = 3 pages (0
                    // to 2), and 0 files give 1 page, so the button never moves past page 0 on an
                    // empty list.
                    int maxP = Math.max(1, (int) Math.ceil(detectedFiles.size() / (double) FILES_PER_PAGE));
                    if (filePage < maxP - 1) {
                        filePage++;
                        this.rebuildWidgets();
                    }
                }
        ).bounds(mx + 48, my + modalH - 24, 28, 18).build());

        // Confirmar
        boolean canImport = selectedFileResult != null && selectedFileResult.valid() && selectedFileResult.campaign() != null;
        Button importBtn = Button.builder(
                Component.translatable("albera.import_modal.btn_import_now").withStyle(ChatFormatting.GREEN),
                b -> {
                    if (selectedFileResult != null && selectedFileResult.campaign() != null) {
                        // A non-null `selectedFileResult` only exists after a row was clicked, so
                        // `selectedFileIndex` is a valid index here.
                        Path selectedPath = detectedFiles.get(selectedFileIndex);
                        if (CampaignExportHelper.isPackage(selectedPath)) {
                            // Package files are installed into the game directory; when no client
                            // is present the process working directory is used instead.
                            Path gameDirectory = minecraft != null ? minecraft.gameDirectory.toPath() : Path.of("").toAbsolutePath();
                            CampaignExportHelper.ImportValidationResult installed =
                                    CampaignExportHelper.importPackage(selectedPath, gameDirectory);
                            // If installing the package fails, its result replaces the earlier
                            // validation, so the rebuild disables the import button and the
                            // preview shows the invalid status.
                            if (!installed.valid() || installed.campaign() == null) {
                                selectedFileResult = installed;
                                this.rebuildWidgets();
                                return;
                            }
                            // The texture cache is cleared before the campaign is applied,
                            // presumably so images installed with the package are loaded again.
                            DynamicTextureHelper.clearCache();
                            executeImport(installed.campaign());
                        } else {
                            // Plain JSON files are imported from the campaign already parsed when
                            // the row was selected, with no second read.
                            executeImport(selectedFileResult.campaign());
                        }
                    }
                }
        ).bounds(mx + 86, my + modalH - 24, 150, 18).build();
        importBtn.active = canImport;
        addRenderableWidget(importBtn);
    }

    private void refreshFilesList() {
        detectedFiles.clear();
        // The index and result are reset here because the rescanned list can hold different files
        // at the old positions.
        selectedFileIndex = -1;
        selectedFileResult = null;
        filePage = 0;

        // Folders are scanned in this order, so imports come first, then exports, then the config
        // campaigns; the same file name in two folders appears twice.
        List<Path> searchDirs = List.of(
                Path.of("imports", "albera"),
                Path.of("exports", "albera"),
                FabricLoader.getInstance().getConfigDir().resolve("albera").resolve("campaigns")
        );

        for (Path dir : searchDirs) {
            if (Files.exists(dir) && Files.isDirectory(dir)) {
                // A depth of 1 visits the folder itself and its direct children, and the
                // regular-file filter drops the folder and any subfolders; a folder that fails to
                // list is skipped without stopping the others.
                try (Stream<Path> stream = Files.walk(dir, 1)) {
                    // The suffix check is lowercased, so `.JSON` or `.Albera.ZIP` also match.
                    stream.filter(Files::isRegularFile)
                          .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".json")
                                  || p.getFileName().toString().toLowerCase().endsWith(".albera.zip"))
                          .forEach(detectedFiles::add);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * The campaign is sent to the server and also stored and selected locally. The modal returns
     * to the parent screen first, so the caller's callback can close that parent in turn.
     */
    private void executeImport(Campaign campaign) {
        // Sends to the server, then stores the campaign and selects it in the client state, so the
        // local view works before any server reply.
        QuestEditorModal.submitCampaignToServer(campaign);
        ClientQuestState.getInstance().putCampaign(campaign);
        ClientQuestState.getInstance().setSelectedCampaignId(campaign.id());

        QuestToast.send(
                minecraft != null ? minecraft.gui.toastManager() : null,
                Component.translatable("albera.toast.import_success"),
                campaign.title(),
                "minecraft:book"
        );

        // Restores the parent screen first, so a callback that opens another screen replaces the
        // parent rather than being replaced by it.
        this.onClose();
        if (onImportSuccess != null) {
            onImportSuccess.accept(campaign);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Dims the whole screen behind the modal with a mostly opaque black.
        graphics.fill(0, 0, this.width, this.height, 0xCC000000);

        int modalW = 380;
        int modalH = 260;
        int mx = (this.width - modalW) / 2;
        int my = (this.height - modalH) / 2;

        graphics.fill(mx, my, mx + modalW, my + modalH, 0xFF191C24);
        graphics.outline(mx, my, modalW, modalH, 0xFF38BDF8);

        graphics.fill(mx, my, mx + modalW, my + 22, 0xFF242A36);
        graphics.centeredText(this.font, Component.translatable("albera.import_modal.title")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.AQUA), mx + modalW / 2, my + 7, 0xFFFFFFFF);

        // Dibujar indicador de la pestaña activa
        int tabW = 170;
        // Matches the x positions and 170-pixel width of the two tab buttons in `init`, so the
        // underline sits just below the active tab.
        int tabX = (activeTab == TAB_CLIPBOARD) ? mx + 16 : mx + 194;
        graphics.fill(tabX, my + 46, tabX + tabW, my + 48, 0xFF38BDF8);

        if (activeTab == TAB_CLIPBOARD) {
            renderClipboardPreview(graphics, mx, my, modalW, modalH);
        } else {
            renderFilesPreview(graphics, mx, my, modalW, modalH);
        }

        // Drawn last, so the buttons appear above the box and preview fills.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private void renderClipboardPreview(GuiGraphicsExtractor graphics, int mx, int my, int modalW, int modalH) {
        int boxY = my + 82;
        // The box runs from `my + 82` to `my + 228`, leaving room above the bottom button row at
        // `my + 236`.
        int boxH = 146;
        graphics.fill(mx + 16, boxY, mx + modalW - 16, boxY + boxH, 0xFF13151D);
        graphics.outline(mx + 16, boxY, modalW - 32, boxH, 0xFF2F374A);

        // With no paste yet, only the two hint lines are drawn.
        if (clipboardResult == null) {
            graphics.centeredText(this.font, Component.translatable("albera.import_modal.clipboard_hint_1")
                    .withStyle(ChatFormatting.GRAY), mx + modalW / 2, boxY + 36, 0xFF888888);
            graphics.centeredText(this.font, Component.translatable("albera.import_modal.clipboard_hint_2")
                    .withStyle(ChatFormatting.DARK_GRAY), mx + modalW / 2, boxY + 54, 0xFF666666);
            return;
        }

        if (clipboardResult.valid() && clipboardResult.campaign() != null) {
            Campaign c = clipboardResult.campaign();
            graphics.text(this.font, Component.translatable("albera.import_modal.valid_campaign")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), mx + 24, boxY + 10, 0xFF10B981, false);

            graphics.text(this.font, Component.literal("ID: ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(c.id()).withStyle(ChatFormatting.WHITE)), mx + 24, boxY + 26, 0xFFFFFFFF, false);

            graphics.text(this.font, Component.literal("Título: ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(c.title()).withStyle(ChatFormatting.WHITE)), mx + 24, boxY + 40, 0xFFFFFFFF, false);

            // Quest count comes from `getAllQuests` rather than from the chapters list, so it can
            // differ from the chapter count.
            int questCount = c.getAllQuests().size();
            graphics.text(this.font, Component.literal(String.format("Capítulos: %d  |  Misiones: %d", c.chapters().size(), questCount))
                    .withStyle(ChatFormatting.AQUA), mx + 24, boxY + 56, 0xFF38BDF8, false);

            graphics.text(this.font, Component.literal("Modo: " + c.settings().progressionMode())
                    .withStyle(ChatFormatting.GRAY), mx + 24, boxY + 70, 0xFF888888, false);

            // Wraps the description to the box width minus an 8-pixel margin on each side.
            graphics.textWithWordWrap(this.font, Component.literal(c.description()).withStyle(ChatFormatting.ITALIC)
                    .withStyle(ChatFormatting.GRAY), mx + 24, boxY + 86, modalW - 48, 0xFF999999);
        } else {
            graphics.text(this.font, Component.translatable("albera.import_modal.invalid_json")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), mx + 24, boxY + 12, 0xFFEF4444, false);

            // Falls back to a fixed message when the result has no error text.
            String err = clipboardResult.errorMessage() != null ? clipboardResult.errorMessage() : "Error desconocido";
            graphics.textWithWordWrap(this.font, Component.literal(err).withStyle(ChatFormatting.GRAY),
                    mx + 24, boxY + 28, modalW - 48, 0xFFAAAAAA);
        }
    }

    private void renderFilesPreview(GuiGraphicsExtractor graphics, int mx, int my, int modalW, int modalH) {
        // An empty list shows only the hints; the list and buttons come from `initFilesTab`.
        if (detectedFiles.isEmpty()) {
            graphics.centeredText(this.font, Component.translatable("albera.import_modal.no_files_found")
                    .withStyle(ChatFormatting.GRAY), mx + modalW / 2, my + 130, 0xFF888888);
            graphics.centeredText(this.font, Component.translatable("albera.import_modal.drop_hint")
                    .withStyle(ChatFormatting.DARK_GRAY), mx + modalW / 2, my + 146, 0xFF666666);
            return;
        }

        // Show validation status of the selected file
        if (selectedFileResult != null && selectedFileResult.valid() && selectedFileResult.campaign() != null) {
            Campaign c = selectedFileResult.campaign();
            String stats = String.format("✓ %s (%d cap, %d quests)", c.title(), c.chapters().size(), c.getAllQuests().size());
            graphics.text(this.font, Component.literal(stats).withStyle(ChatFormatting.GREEN),
                    mx + 16, my + modalH - 42, 0xFF10B981, true);
        } else if (selectedFileResult != null && !selectedFileResult.valid()) {
            graphics.text(this.font, Component.translatable("albera.import_modal.invalid_json")
                    .withStyle(ChatFormatting.RED), mx + 16, my + modalH - 42, 0xFFEF4444, true);
        }
    }

    @Override
    public void onClose() {
        // Does not call the superclass; it only switches back to `parent`, which every close path
        // and import goes through.
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
