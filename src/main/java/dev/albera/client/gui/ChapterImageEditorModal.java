/*
 * Edits or adds one image on a chapter's canvas in a modal screen, then writes the changed
 * campaign back. The constructor seeds the draft fields (size, alpha, rotation, texture) from the
 * edited image. On its first run, init builds the widgets and scans a folder into the gallery
 * list; clicks, scrolling and preset buttons then change the draft, and each texture change goes
 * through the aspect-ratio helpers so width and height follow the texture's proportion. Two tabs
 * share selectedTexture: tab 0 fills it from the gallery pick and tab 1 from the typed path. Save
 * or delete rebuilds the chapter's image list and the campaign's chapter list, stores the result
 * in ClientQuestState, sends it to the server, calls the callback and returns to the parent
 * screen.
 */
package dev.albera.client.gui;

import dev.albera.client.ClientQuestState;
import dev.albera.definition.Campaign;
import dev.albera.definition.Chapter;
import dev.albera.definition.ChapterImage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

public class ChapterImageEditorModal extends Screen {
    /**
     * Relative to the game directory. It doubles as the path prefix written into gallery entries
     * for files found there, and the texture prefix that makes init start the gallery in this
     * folder.
     */
    private static final String DEFAULT_FOLDER = "imports/albera/images";

    /**
     * Screen shown again by onClose, so both Cancel and a finished save or delete land back here.
     */
    private final Screen parent;
    private final Campaign campaign;
    private final Chapter chapter;
    private final ChapterImage originalImage;
    /**
     * True when no image was passed in; it hides the Delete button, and saveImage then appends a
     * fresh image instead of replacing one.
     */
    private final boolean isNew;
    private final Consumer<Campaign> onSaveCallback;

    private int activeTab = 0; // 0 = folder gallery, 1 = custom texture path

    // Gallery data
    public static class ImageEntry {
        public final String fileName;
        /**
         * Either a game-directory-relative path (images or screenshots folder) or an absolute path
         * with forward slashes, as built in scanFolder. It becomes the saved texture string, so
         * the same entry can be matched back against ChapterImage.texture().
         */
        public final String fullOrRelativePath;
        /**
         * Filled lazily by renderGalleryGrid the first time the card is drawn, so each file is
         * resolved once per scan rather than every frame.
         */
        public Identifier cachedId;

        public ImageEntry(String fileName, String fullOrRelativePath) {
            this.fileName = fileName;
            this.fullOrRelativePath = fullOrRelativePath;
        }
    }

    /**
     * Rebuilt from scratch by every scanFolder call, in newest-first file order;
     * selectedImageIndex and the grid's row/column math both index into it.
     */
    private final List<ImageEntry> galleryEntries = new ArrayList<>();
    /**
     * -1 means no gallery pick; every reader checks it against the list size before use.
     */
    private int selectedImageIndex = -1;
    /**
     * Vertical pixel offset of the card grid, kept by mouseScrolled between 0 and the content
     * height minus the visible height.
     */
    private int galleryScroll = 0;

    // Widgets
    private EditBox folderPathInput;
    private EditBox customTextureInput;
    private Button btnBrowseTextures;
    private EditBox hoverTextInput;
    private Button btnOpenFolder;
    private Button btnRefresh;
    private Button btnSwitchImages;
    private Button btnSwitchScreenshots;

    // Draft state
    private double imgWidth = 3.0;
    private double imgHeight = 3.0;
    private double imgAlpha = 1.0;
    private double imgRotation = 0.0;
    private double imgAspectRatio = 1.0;
    /**
     * Shared by both tabs. It is overwritten by gallery clicks, tab switches, the custom field's
     * responder and the texture picker, and it drives the aspect-ratio updates.
     */
    private String selectedTexture = "minecraft:textures/block/stone.png";

    public ChapterImageEditorModal(Screen parent, Campaign campaign, Chapter chapter, ChapterImage originalImage, Consumer<Campaign> onSaveCallback) {
        // The title key is chosen once here; a null image means add mode.
        super(Component.translatable(originalImage == null ? "albera.image.add_title" : "albera.image.edit_title"));
        this.parent = parent;
        this.campaign = campaign;
        this.chapter = chapter;
        this.originalImage = originalImage;
        this.isNew = originalImage == null;
        this.onSaveCallback = onSaveCallback;

        // Creates the import folder before the first scan, so the default gallery and the Open
        // button always have a real directory to point at.
        ensureDefaultFolderExists();

        if (originalImage != null) {
            this.imgWidth = originalImage.width();
            this.imgHeight = originalImage.height();
            // Derives width over height from the stored size; a 4 by 2 image gives 2.0. A zero or
            // negative height falls back to a square ratio instead of dividing by it.
            this.imgAspectRatio = originalImage.height() > 0 ? (originalImage.width() / originalImage.height()) : 1.0;
            this.imgAlpha = originalImage.alpha();
            this.imgRotation = originalImage.rotation();
            this.selectedTexture = originalImage.texture();

            // A colon marks a namespaced resource such as minecraft:textures/..., which only the
            // custom-path tab can express, so the edit opens on that tab; other textures are
            // treated as gallery files.
            if (this.selectedTexture.contains(":")) {
                this.activeTab = 1;
            } else {
                this.activeTab = 0;
            }
        }
    }

    /**
     * Any I/O or security failure is swallowed; the screen still opens, and the gallery just shows
     * its empty state.
     */
    private static void ensureDefaultFolderExists() {
        try {
            Path defaultDir = Minecraft.getInstance().gameDirectory.toPath().resolve("imports").resolve("albera").resolve("images");
            if (!Files.exists(defaultDir)) {
                Files.createDirectories(defaultDir);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Turns the folder field's text into a directory, checked in this order: blank, the default
     * folder or "images" map to the import folder; "screenshots" maps to the game's screenshots
     * folder; a path that already exists is used as typed; anything else is resolved under the
     * game directory with backslashes turned into slashes.
     */
    private Path resolveFolder(String folderPath) {
        try {
            Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
            if (folderPath == null || folderPath.isBlank() || folderPath.equalsIgnoreCase(DEFAULT_FOLDER) || folderPath.equalsIgnoreCase("images")) {
                return gameDir.resolve("imports").resolve("albera").resolve("images");
            }
            if (folderPath.equalsIgnoreCase("screenshots") || folderPath.equalsIgnoreCase("screenshots/")) {
                return gameDir.resolve("screenshots");
            }
            // Path.of resolves a relative string against the process working directory, not the
            // game directory, so this branch mainly catches absolute paths; names that do not
            // exist there fall through to the game-directory resolve below.
            if (Files.exists(Path.of(folderPath))) {
                return Path.of(folderPath);
            }
            return gameDir.resolve(folderPath.replace('\\', '/'));
        } catch (Exception ignored) {
            return Minecraft.getInstance().gameDirectory.toPath().resolve("imports").resolve("albera").resolve("images");
        }
    }

    @Override
    protected void init() {
        // These sizes and the centering math are repeated in extractRenderState and mouseClicked;
        // all three must agree, or clicks land on the wrong card.
        int modalW = 410;
        int modalH = 280;
        int modalX = (this.width - modalW) / 2;
        int modalY = (this.height - modalH) / 2;

        // Top Tab Bar
        this.addRenderableWidget(Button.builder(Component.translatable("albera.image.tab_screenshots"), button -> {
            // Going back to the gallery restores its current pick as the texture and refits the
            // size to the default 3 by 3 box, discarding any custom sizing.
            activeTab = 0;
            if (selectedImageIndex >= 0 && selectedImageIndex < galleryEntries.size()) {
                selectedTexture = galleryEntries.get(selectedImageIndex).fullOrRelativePath;
                updateAspectRatioFromTexture(selectedTexture, true);
            }
            updateWidgetVisibility();
        }).bounds(modalX + 14, modalY + 22, 120, 16).build());

        this.addRenderableWidget(Button.builder(Component.translatable("albera.image.tab_custom"), button -> {
            activeTab = 1;
            // Takes the typed path as the texture, so the preview and aspect ratio follow what the
            // custom field shows.
            selectedTexture = (customTextureInput != null) ? customTextureInput.getValue().trim() : selectedTexture;
            updateAspectRatioFromTexture(selectedTexture, true);
            updateWidgetVisibility();
        }).bounds(modalX + 138, modalY + 22, 120, 16).build());

        // Initial folder, derived from the edited image's texture
        String initialFolder = DEFAULT_FOLDER;
        // Picks the folder whose scan should contain the edited image. Screenshot and import
        // textures map to their known folders; any other path with a slash uses its parent, so
        // "imports/other/pic.png" gives "imports/other". A bare filename keeps the default.
        if (originalImage != null) {
            String tex = originalImage.texture().replace('\\', '/');
            if (tex.startsWith("screenshots/")) {
                initialFolder = "screenshots";
            } else if (tex.startsWith(DEFAULT_FOLDER)) {
                initialFolder = DEFAULT_FOLDER;
            } else if (tex.contains("/")) {
                initialFolder = tex.substring(0, tex.lastIndexOf('/'));
            }
        }

        // Folder Path Input. init runs again on a resize and on the return from the texture
        // picker; the folder, gallery pick, size and hover text then stay as the user left them.
        EditBox oldFolder = folderPathInput, oldHover = hoverTextInput;
        folderPathInput = new EditBox(font, modalX + 14, modalY + 41, 142, 16, Component.literal("Carpeta"));
        folderPathInput.setMaxLength(300);
        folderPathInput.setValue(oldFolder != null ? oldFolder.getValue() : initialFolder);
        this.addRenderableWidget(folderPathInput);

        // The folder is created first if missing, because opening a non-existent directory through
        // the platform has nothing to show.
        btnOpenFolder = Button.builder(Component.literal("📁 Abrir"), button -> {
            Path targetDir = resolveFolder(folderPathInput.getValue());
            if (!Files.exists(targetDir)) {
                try { Files.createDirectories(targetDir); } catch (Exception ignored) {}
            }
            Util.getPlatform().openUri(targetDir.toUri());
        }).bounds(modalX + 160, modalY + 41, 56, 16).build();
        this.addRenderableWidget(btnOpenFolder);

        btnRefresh = Button.builder(Component.literal("↻"), button -> {
            // The cache is cleared before rescanning so files replaced on disk under the same name
            // are reloaded instead of shown from stale textures.
            DynamicTextureHelper.clearCache();
            scanFolder(folderPathInput.getValue());
        }).bounds(modalX + 220, modalY + 41, 22, 16).build();
        this.addRenderableWidget(btnRefresh);

        // Both shortcut buttons write the folder field before scanning, so the field, the
        // empty-state message and a later refresh all agree on the folder shown.
        btnSwitchImages = Button.builder(Component.literal("🖼 images/"), button -> {
            folderPathInput.setValue(DEFAULT_FOLDER);
            scanFolder(DEFAULT_FOLDER);
        }).bounds(modalX + 14, modalY + 59, 110, 14).build();
        this.addRenderableWidget(btnSwitchImages);

        btnSwitchScreenshots = Button.builder(Component.literal("📸 screenshots/"), button -> {
            folderPathInput.setValue("screenshots");
            scanFolder("screenshots");
        }).bounds(modalX + 128, modalY + 59, 114, 14).build();
        this.addRenderableWidget(btnSwitchScreenshots);

        // Custom Texture Input (Tab 2)
        customTextureInput = new EditBox(font, modalX + 14, modalY + 44, 154, 16, Component.literal("Textura"));
        customTextureInput.setMaxLength(256);
        // The value is set before the responder is attached, so filling the field here does not
        // trigger the responder and refit the size the draft already holds.
        customTextureInput.setValue(selectedTexture);
        customTextureInput.setResponder(val -> {
            // Every keystroke retargets the draft. When the typed path resolves to a known size,
            // width and height are refit to the 3 by 3 box; otherwise the previous ratio and size
            // stay.
            selectedTexture = val.trim();
            updateAspectRatioFromTexture(selectedTexture, true);
        });
        this.addRenderableWidget(customTextureInput);

        btnBrowseTextures = Button.builder(Component.translatable("albera.image.browse_textures"), button -> {
            String current = customTextureInput.getValue().trim();
            // The picker replaces this screen. Its callback writes the chosen texture into the
            // field and draft and refits the size; init then runs again when this screen returns.
            minecraft.gui.setScreen(new TexturePickerModal(this, current, selected -> {
                customTextureInput.setValue(selected);
                selectedTexture = selected;
                updateAspectRatioFromTexture(selected, true);
            }));
        }).bounds(modalX + 172, modalY + 44, 70, 16).build();
        this.addRenderableWidget(btnBrowseTextures);

        // Populate the gallery, on the first init only
        if (oldFolder == null) scanFolder(initialFolder);

        // An edited image on the custom tab keeps its saved longest side but takes the texture's
        // real proportion. A saved 3 by 3 image whose texture is 2:1 becomes 3 by 1.5.
        if (originalImage != null && activeTab == 1) {
            normalizeAspectRatioFromTexture(selectedTexture);
        }

        // Hover text input
        hoverTextInput = new EditBox(font, modalX + 14, modalY + 200, 242, 16, Component.literal("Hover"));
        hoverTextInput.setMaxLength(128);
        if (oldHover != null) {
            hoverTextInput.setValue(oldHover.getValue());
        } else if (originalImage != null && originalImage.hoverText() != null) {
            hoverTextInput.setValue(originalImage.hoverText());
        }
        this.addRenderableWidget(hoverTextInput);

        // Resize controls
        int ctrlY = modalY + 174;
        // Each step changes one side by half a unit and recomputes the other from imgAspectRatio,
        // so the proportion never drifts. At ratio 2.0, width 3 becomes 3.5 by 1.75.
        this.addRenderableWidget(Button.builder(Component.literal("W -"), b -> {
            resizeFromWidth(imgWidth - 0.5);
        }).bounds(modalX + 268, ctrlY, 28, 15).build());
        this.addRenderableWidget(Button.builder(Component.literal("W +"), b -> {
            resizeFromWidth(imgWidth + 0.5);
        }).bounds(modalX + 298, ctrlY, 28, 15).build());
        this.addRenderableWidget(Button.builder(Component.literal("H -"), b -> {
            resizeFromHeight(imgHeight - 0.5);
        }).bounds(modalX + 338, ctrlY, 28, 15).build());
        this.addRenderableWidget(Button.builder(Component.literal("H +"), b -> {
            resizeFromHeight(imgHeight + 0.5);
        }).bounds(modalX + 368, ctrlY, 28, 15).build());

        // Resize Presets
        int preY = modalY + 192;
        // Presets set the longer side to the given size and derive the shorter one. At ratio 0.5,
        // "4x" gives height 4 and width 2.
        this.addRenderableWidget(Button.builder(Component.literal("2x"), b -> {
            setLongestSide(2.0);
        }).bounds(modalX + 268, preY, 28, 14).build());
        this.addRenderableWidget(Button.builder(Component.literal("3x"), b -> {
            setLongestSide(3.0);
        }).bounds(modalX + 298, preY, 28, 14).build());
        this.addRenderableWidget(Button.builder(Component.literal("4x"), b -> {
            setLongestSide(4.0);
        }).bounds(modalX + 338, preY, 28, 14).build());
        this.addRenderableWidget(Button.builder(Component.literal("6x"), b -> {
            setLongestSide(6.0);
        }).bounds(modalX + 368, preY, 28, 14).build());

        // Rotation presets
        int rotY = modalY + 210;
        // Only these four angles are offered; extractRenderState compares against them exactly to
        // highlight the active one.
        this.addRenderableWidget(Button.builder(Component.literal("0°"), b -> imgRotation = 0.0)
                .bounds(modalX + 268, rotY, 28, 14).build());
        this.addRenderableWidget(Button.builder(Component.literal("90°"), b -> imgRotation = 90.0)
                .bounds(modalX + 298, rotY, 32, 14).build());
        this.addRenderableWidget(Button.builder(Component.literal("180°"), b -> imgRotation = 180.0)
                .bounds(modalX + 334, rotY, 34, 14).build());
        this.addRenderableWidget(Button.builder(Component.literal("270°"), b -> imgRotation = 270.0)
                .bounds(modalX + 370, rotY, 34, 14).build());

        // Alpha presets
        int alphaY = modalY + 227;
        // extractRenderState treats alpha as a percentage truncated to an int, so these four
        // values are the ones its highlight checks recognise.
        this.addRenderableWidget(Button.builder(Component.literal("25%"), b -> imgAlpha = 0.25)
                .bounds(modalX + 268, alphaY, 30, 14).build());
        this.addRenderableWidget(Button.builder(Component.literal("50%"), b -> imgAlpha = 0.5)
                .bounds(modalX + 301, alphaY, 30, 14).build());
        this.addRenderableWidget(Button.builder(Component.literal("75%"), b -> imgAlpha = 0.75)
                .bounds(modalX + 334, alphaY, 30, 14).build());
        this.addRenderableWidget(Button.builder(Component.literal("100%"), b -> imgAlpha = 1.0)
                .bounds(modalX + 367, alphaY, 37, 14).build());

        // Bottom Action Buttons
        int bottomY = modalY + modalH - 24;
        this.addRenderableWidget(Button.builder(Component.translatable("albera.ui.cancel"), b -> onClose())
                .bounds(modalX + 14, bottomY, 70, 18).build());

        // Delete is offered only when editing, since there is no stored image to remove in add
        // mode.
        if (!isNew) {
            this.addRenderableWidget(Button.builder(Component.translatable("albera.image.delete"), b -> deleteImage())
                    .bounds(modalX + 90, bottomY, 74, 18).build());
        }

        this.addRenderableWidget(Button.builder(Component.translatable("albera.ui.save"), b -> saveImage())
                .bounds(modalX + modalW - 90, bottomY, 76, 18).build());

        // Runs after all widgets exist, so the tab chosen in the constructor or before a re-init
        // hides the other tab's controls from the first frame.
        updateWidgetVisibility();
    }

    /**
     * Each null check lets this run safely when a tab button fires before init has created every
     * widget. Folder-tab controls and custom-tab controls are always shown as opposites.
     */
    private void updateWidgetVisibility() {
        boolean isFolderTab = (activeTab == 0);
        if (folderPathInput != null) folderPathInput.visible = isFolderTab;
        if (btnOpenFolder != null) btnOpenFolder.visible = isFolderTab;
        if (btnRefresh != null) btnRefresh.visible = isFolderTab;
        if (btnSwitchImages != null) btnSwitchImages.visible = isFolderTab;
        if (btnSwitchScreenshots != null) btnSwitchScreenshots.visible = isFolderTab;
        if (customTextureInput != null) customTextureInput.visible = !isFolderTab;
        if (btnBrowseTextures != null) btnBrowseTextures.visible = !isFolderTab;
    }

    /**
     * Resets selection and scroll, then lists .png, .jpg and .jpeg files (case-insensitive) from
     * the resolved folder. It reselects the edited image if present, otherwise the first file, and
     * on the gallery tab makes that file the draft texture. Any failure while listing leaves an
     * empty gallery.
     */
    private void scanFolder(String folderPath) {
        galleryEntries.clear();
        selectedImageIndex = -1;
        galleryScroll = 0;

        try {
            Path targetDir = resolveFolder(folderPath);

            if (Files.exists(targetDir) && Files.isDirectory(targetDir)) {
                File[] files = targetDir.toFile().listFiles((dir, name) -> {
                    String lower = name.toLowerCase();
                    return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
                });

                // listFiles returns null on an I/O error or when the path is not a readable
                // directory; that case keeps the gallery empty.
                if (files != null) {
                    // Newest first
                    Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                    Path gameDir = Minecraft.getInstance().gameDirectory.toPath();

                    for (File f : files) {
                        Path fPath = f.toPath().toAbsolutePath();
                        Path imagesDir = gameDir.resolve(DEFAULT_FOLDER).toAbsolutePath();
                        Path screenshotsDir = gameDir.resolve("screenshots").toAbsolutePath();

                        String relOrAbs;
                        // Files under the import or screenshots folder get game-relative paths.
                        // Textures saved from there keep working when the game directory moves;
                        // files elsewhere keep their absolute path.
                        if (fPath.startsWith(imagesDir)) {
                            relOrAbs = DEFAULT_FOLDER + "/" + f.getName();
                        } else if (fPath.startsWith(screenshotsDir)) {
                            relOrAbs = "screenshots/" + f.getName();
                        } else {
                            relOrAbs = f.getAbsolutePath().replace('\\', '/');
                        }

                        galleryEntries.add(new ImageEntry(f.getName(), relOrAbs));
                    }
                }
            }
        } catch (Exception ignored) {}

        // Select matching original index
        if (originalImage != null) {
            // Matches on the stored path or on the bare filename, ignoring case, so an image saved
            // with a plain name is still found in the scan.
            String origTex = originalImage.texture().replace('\\', '/');
            for (int i = 0; i < galleryEntries.size(); i++) {
                if (galleryEntries.get(i).fullOrRelativePath.equalsIgnoreCase(origTex) ||
                        galleryEntries.get(i).fileName.equalsIgnoreCase(origTex)) {
                    selectedImageIndex = i;
                    break;
                }
            }
        }

        // Without a match the newest file is preselected, so a new image on a non-empty folder
        // always has a texture.
        if (selectedImageIndex == -1 && !galleryEntries.isEmpty()) {
            selectedImageIndex = 0;
        }

        if (activeTab == 0 && selectedImageIndex >= 0) {
            selectedTexture = galleryEntries.get(selectedImageIndex).fullOrRelativePath;
            // When the scan lands on the image being edited, its saved longest side is kept and
            // only the ratio is corrected; any other file is refit to the default box.
            boolean isOriginalSelection = originalImage != null
                    && originalImage.texture().replace('\\', '/').equalsIgnoreCase(selectedTexture);
            if (isOriginalSelection) {
                normalizeAspectRatioFromTexture(selectedTexture);
            } else {
                updateAspectRatioFromTexture(selectedTexture, true);
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Dims the whole parent screen behind the panel, using a translucent black.
        graphics.fill(0, 0, this.width, this.height, 0xAA000000);

        int modalW = 410;
        int modalH = 280;
        int modalX = (this.width - modalW) / 2;
        int modalY = (this.height - modalH) / 2;

        graphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, 0xFF181A22);
        graphics.outline(modalX, modalY, modalW, modalH, 0xFF353C4C);

        graphics.text(this.font, this.title.copy().withStyle(ChatFormatting.BOLD), modalX + 14, modalY + 8, 0xFFFFFFFF, true);

        // Active tab underline
        if (activeTab == 0) {
            graphics.fill(modalX + 14, modalY + 39, modalX + 134, modalY + 41, 0xFF52D18A);
        } else {
            graphics.fill(modalX + 138, modalY + 39, modalX + 258, modalY + 41, 0xFF52D18A);
        }

        // Tab content
        if (activeTab == 0) {
            renderGalleryGrid(graphics, modalX, modalY, mouseX, mouseY);
        } else {
            graphics.text(this.font, Component.translatable("albera.image.custom_label"), modalX + 14, modalY + 68, 0xFF9FB3C8, false);
            graphics.text(this.font, Component.literal("Ej: minecraft:textures/block/stone.png o imports/..."), modalX + 14, modalY + 86, 0xFF7F8998, false);
        }

        // Hover text label
        graphics.text(this.font, Component.literal("Texto flotante al pasar el mouse (opcional):"), modalX + 14, modalY + 188, 0xFF7F8998, false);

        // Preview box
        int prevX = modalX + 268;
        int prevY = modalY + 22;
        int prevW = 128;
        int prevH = 114;
        graphics.fill(prevX, prevY, prevX + prevW, prevY + prevH, 0xFF101216);
        graphics.outline(prevX, prevY, prevW, prevH, 0xFF353C4C);

        // The gallery pick is previewed only on tab 0 with a valid index. Otherwise it shows the
        // custom field's live text, which matches selectedTexture after any edit.
        String currentTex = (activeTab == 0 && selectedImageIndex >= 0 && selectedImageIndex < galleryEntries.size())
                ? galleryEntries.get(selectedImageIndex).fullOrRelativePath
                : (customTextureInput != null ? customTextureInput.getValue() : selectedTexture);

        Identifier previewId = DynamicTextureHelper.resolveTexture(currentTex);

        int previewInner = 84;
        // The preview keeps the draft's proportion inside an 84 pixel square, so it reflects the
        // aspect ratio, not the absolute size. Each side is at least one pixel.
        ImageAspectRatio.Size previewSize = ImageAspectRatio.fitWithin(previewInner, previewInner, imgAspectRatio);
        int previewW = Math.max(1, (int) Math.round(previewSize.width()));
        int previewH = Math.max(1, (int) Math.round(previewSize.height()));
        int pCenterOffX = prevX + (prevW - previewW) / 2;
        int pCenterOffY = prevY + (prevH - previewH) / 2;

        // Rotate the preview around its own center
        graphics.pose().pushMatrix();
        if (imgRotation != 0.0) {
            float cx = pCenterOffX + previewW / 2.0f;
            float cy = pCenterOffY + previewH / 2.0f;
            graphics.pose().translate(cx, cy);
            graphics.pose().rotate((float) Math.toRadians(imgRotation));
            graphics.pose().translate(-cx, -cy);
        }

        // Alpha 0.25 gives 63, so the tint is 0x3FFFFFFF. The floor of 10 keeps even a zero-alpha
        // draft faintly visible in the preview.
        int alphaInt = Mth.clamp((int) (imgAlpha * 255.0), 10, 255);
        int colorTint = (alphaInt << 24) | 0xFFFFFF;

        graphics.blit(RenderPipelines.GUI_TEXTURED, previewId, pCenterOffX, pCenterOffY, 0, 0, previewW, previewH, previewW, previewH, colorTint);
        graphics.pose().popMatrix();

        // Stats text
        graphics.text(this.font, Component.literal(String.format("W: %.2f  H: %.2f", imgWidth, imgHeight)), prevX + 2, prevY + 118, 0xFFD8DFEA, false);
        graphics.text(this.font, Component.literal(String.format("Rot: %.0f°  Alfa: %d%%", imgRotation, (int)(imgAlpha * 100.0))), prevX + 2, prevY + 128, 0xFF9FB3C8, false);
        graphics.text(this.font, Component.translatable("albera.image.aspect_locked", formatAspectRatio()), prevX, modalY + 160, 0xFF52D18A, false);
        graphics.text(this.font, Component.literal("Dimensiones:"), prevX, modalY + 164, 0xFF7F8998, false);

        // The size presets light up by the longer side within 0.01, matching what setLongestSide
        // produces. Rotation and alpha are compared exactly against the preset values.
        double longestSide = Math.max(imgWidth, imgHeight);
        highlightActivePreset(graphics, modalX + 268, modalY + 192, 28, 14, approximately(longestSide, 2.0));
        highlightActivePreset(graphics, modalX + 298, modalY + 192, 28, 14, approximately(longestSide, 3.0));
        highlightActivePreset(graphics, modalX + 338, modalY + 192, 28, 14, approximately(longestSide, 4.0));
        highlightActivePreset(graphics, modalX + 368, modalY + 192, 28, 14, approximately(longestSide, 6.0));
        highlightActivePreset(graphics, modalX + 268, modalY + 210, 28, 14, imgRotation == 0.0);
        highlightActivePreset(graphics, modalX + 298, modalY + 210, 32, 14, imgRotation == 90.0);
        highlightActivePreset(graphics, modalX + 334, modalY + 210, 34, 14, imgRotation == 180.0);
        highlightActivePreset(graphics, modalX + 370, modalY + 210, 34, 14, imgRotation == 270.0);
        highlightActivePreset(graphics, modalX + 268, modalY + 227, 30, 14, (int) (imgAlpha * 100) == 25);
        highlightActivePreset(graphics, modalX + 301, modalY + 227, 30, 14, (int) (imgAlpha * 100) == 50);
        highlightActivePreset(graphics, modalX + 334, modalY + 227, 30, 14, (int) (imgAlpha * 100) == 75);
        highlightActivePreset(graphics, modalX + 367, modalY + 227, 37, 14, (int) (imgAlpha * 100) == 100);

        // Called last so the widgets are drawn over the panel and preview rather than hidden by
        // them.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private void highlightActivePreset(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean active) {
        if (active) {
            graphics.outline(x, y, w, h, 0xFF52D18A);
            graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0x3352D18A);
        }
    }

    /**
     * Draws the card grid for the gallery tab: four 56 pixel columns with a 2 pixel gap, on a 54
     * pixel row pitch, shifted up by galleryScroll and clipped to the grid box. It also draws a
     * scrollbar when the rows overflow, and a filename tooltip for the hovered card.
     */
    private void renderGalleryGrid(GuiGraphicsExtractor graphics, int modalX, int modalY, int mouseX, int mouseY) {
        int gridX = modalX + 14;
        int gridY = modalY + 76;
        int gridW = 244;
        int gridH = 110;

        graphics.fill(gridX, gridY, gridX + gridW, gridY + gridH, 0xFF101216);
        graphics.outline(gridX, gridY, gridW, gridH, 0xFF353C4C);

        // An empty folder shows guidance with the current folder text and returns before the
        // scissor is enabled, so there is no unbalanced disable.
        if (galleryEntries.isEmpty()) {
            graphics.text(this.font, Component.literal("📁 La carpeta está vacía").withStyle(ChatFormatting.BOLD), gridX + 12, gridY + 22, 0xFFD8DFEA, false);
            graphics.text(this.font, Component.literal("Ubicación: " + folderPathInput.getValue()).withStyle(ChatFormatting.GRAY), gridX + 12, gridY + 40, 0xFF7F8998, false);
            graphics.text(this.font, Component.literal("Clic en [📁 Abrir] para añadir fotos").withStyle(ChatFormatting.DARK_GREEN), gridX + 12, gridY + 60, 0xFF52D18A, false);
            return;
        }

        graphics.enableScissor(gridX + 1, gridY + 1, gridX + gridW - 1, gridY + gridH - 1);

        int cols = 4;
        int cardW = 56;
        int cardH = 52;
        int startY = gridY + 2 - galleryScroll;

        String hoveredFullFilename = null;

        for (int i = 0; i < galleryEntries.size(); i++) {
            ImageEntry entry = galleryEntries.get(i);
            int row = i / cols;
            int col = i % cols;
            int cx = gridX + 3 + (col * (cardW + 2));
            int cy = startY + (row * (cardH + 2));

            // Skip cards scrolled out of view
            if (cy + cardH < gridY || cy > gridY + gridH) continue;

            boolean isSelected = (i == selectedImageIndex);
            // The extra check against the grid's vertical bounds stops a card clipped by the
            // scissor from counting as hovered where it is not drawn.
            boolean isHover = mouseX >= cx && mouseX <= cx + cardW && mouseY >= cy && mouseY <= cy + cardH && mouseY >= gridY && mouseY <= gridY + gridH;

            if (isHover) hoveredFullFilename = entry.fileName;

            graphics.fill(cx, cy, cx + cardW, cy + cardH, isSelected ? 0xFF1B2820 : (isHover ? 0xFF1D222D : 0xFF14171E));
            graphics.outline(cx, cy, cardW, cardH, isSelected ? 0xFF52D18A : (isHover ? 0xFF6B7892 : 0xFF2A3140));

            if (entry.cachedId == null) {
                entry.cachedId = DynamicTextureHelper.resolveTexture(entry.fullOrRelativePath);
            }

            // Without a known size the thumbnail is drawn square. The fitted size is centered in a
            // 48 by 32 area inset 4 pixels from the card.
            double thumbRatio = DynamicTextureHelper.getTextureSize(entry.fullOrRelativePath)
                    .map(DynamicTextureHelper.TextureSize::aspectRatio)
                    .orElse(1.0);
            ImageAspectRatio.Size thumbSize = ImageAspectRatio.fitWithin(48, 32, thumbRatio);
            int thumbW = Math.max(1, (int) Math.round(thumbSize.width()));
            int thumbH = Math.max(1, (int) Math.round(thumbSize.height()));
            int thumbX = cx + 4 + (48 - thumbW) / 2;
            int thumbY = cy + 4 + (32 - thumbH) / 2;
            graphics.blit(RenderPipelines.GUI_TEXTURED, entry.cachedId, thumbX, thumbY, 0, 0, thumbW, thumbH, thumbW, thumbH);

            String shortName = entry.fileName;
            // Names longer than eight characters keep seven plus an ellipsis to fit the card
            // width; the full name stays in the tooltip.
            if (shortName.length() > 8) shortName = shortName.substring(0, 7) + "…";
            graphics.text(this.font, Component.literal(shortName), cx + 4, cy + 39, isSelected ? 0xFF52D18A : 0xFF9FB3C8, false);
        }

        graphics.disableScissor();

        // This rounds up, so 10 entries make 3 rows and 162 pixels of content. The thumb is then
        // max(12, 110*110/162) = 74 pixels high over 52 pixels of scroll. The check that content
        // exceeds the box also keeps maxScroll above zero for the division.
        int totalRows = (galleryEntries.size() + cols - 1) / cols;
        int contentH = totalRows * (cardH + 2);
        if (contentH > gridH) {
            int scrollbarX = gridX + gridW - 5;
            int scrollbarH = Math.max(12, (gridH * gridH) / contentH);
            int maxScroll = contentH - gridH;
            int scrollbarY = gridY + (galleryScroll * (gridH - scrollbarH) / maxScroll);
            graphics.fill(scrollbarX, gridY, scrollbarX + 3, gridY + gridH, 0xFF181A20);
            graphics.fill(scrollbarX, scrollbarY, scrollbarX + 3, scrollbarY + scrollbarH, 0xFF52D18A);
        }

        if (hoveredFullFilename != null) {
            graphics.setComponentTooltipForNextFrame(this.font, List.of(Component.literal(hoveredFullFilename)), mouseX, mouseY);
        }
    }

    /**
     * Maps a click inside the gallery box back to a card index with the same offsets
     * renderGalleryGrid draws with. A hit selects that file, refits the size and plays a click
     * sound; any other click goes to the widgets.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        double mouseX = event.x();
        double mouseY = event.y();
        int modalW = 410;
        int modalX = (this.width - modalW) / 2;
        int modalY = (this.height - 280) / 2;

        if (activeTab == 0 && !galleryEntries.isEmpty()) {
            int gridX = modalX + 14;
            int gridY = modalY + 76;
            int gridW = 244;
            int gridH = 110;

            if (mouseX >= gridX && mouseX <= gridX + gridW && mouseY >= gridY && mouseY <= gridY + gridH) {
                int cols = 4;
                int cardW = 56;
                int cardH = 52;
                int relX = (int) (mouseX - gridX - 3);
                // Adding galleryScroll converts screen y to content y. With scroll 54, a click
                // just below the box top lands in row 1.
                int relY = (int) (mouseY - gridY - 2 + galleryScroll);
                // Each column and row covers its card plus the gap after it, so a click in a gap
                // selects the card before it. A click in the right margin gives column 4 and is
                // rejected below.
                int col = relX / (cardW + 2);
                int row = relY / (cardH + 2);

                if (col >= 0 && col < cols && row >= 0) {
                    int clickedIdx = row * cols + col;
                    if (clickedIdx >= 0 && clickedIdx < galleryEntries.size()) {
                        selectedImageIndex = clickedIdx;
                        selectedTexture = galleryEntries.get(clickedIdx).fullOrRelativePath;
                        updateAspectRatioFromTexture(selectedTexture, true);
                        
                        if (minecraft != null) {
                            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.1f));
                        }
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(event, isDouble);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel notch moves 22 pixels, opposite to the wheel's sign so scrolling down reveals
        // lower rows. The 54 pixel row pitch matches the card height plus gap used when drawing.
        if (activeTab == 0 && !galleryEntries.isEmpty()) {
            int cols = 4;
            int rows = (galleryEntries.size() + cols - 1) / cols;
            int totalH = rows * 54;
            int maxScroll = Math.max(0, totalH - 108);
            galleryScroll = Mth.clamp(galleryScroll - (int) (verticalAmount * 22.0), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * The texture is taken the same way the preview chooses it, with backslashes turned into
     * slashes; an empty custom path saves the stone texture. The size is normalized to that
     * texture's ratio before the record is built, so the stored width and height match it.
     */
    private void saveImage() {
        String finalTexture;
        if (activeTab == 0 && selectedImageIndex >= 0 && selectedImageIndex < galleryEntries.size()) {
            finalTexture = galleryEntries.get(selectedImageIndex).fullOrRelativePath.replace('\\', '/');
        } else {
            finalTexture = customTextureInput.getValue().trim().replace('\\', '/');
            if (finalTexture.isEmpty()) {
                finalTexture = "minecraft:textures/block/stone.png";
            }
        }

        normalizeAspectRatioFromTexture(finalTexture);
        // Edits keep the original id and canvas position; a new image starts at 0,0 with an id
        // from the clock modulo 100000.
        String imgId = originalImage != null ? originalImage.id() : "img_" + (System.currentTimeMillis() % 100000L);
        double posX = originalImage != null ? originalImage.x() : 0.0;
        double posY = originalImage != null ? originalImage.y() : 0.0;
        String hover = hoverTextInput != null ? hoverTextInput.getValue().trim() : "";

        ChapterImage updatedImage = new ChapterImage(imgId, posX, posY, imgWidth, imgHeight, finalTexture, imgRotation, imgAlpha, hover);

        List<ChapterImage> updatedImages = new ArrayList<>();
        boolean replaced = false;
        // Replaces the entry with a matching id in place, keeping the list order; if none matches,
        // as for a new image, it is appended at the end.
        for (ChapterImage img : chapter.images()) {
            if (img.id().equals(imgId)) {
                updatedImages.add(updatedImage);
                replaced = true;
            } else {
                updatedImages.add(img);
            }
        }
        if (!replaced) {
            updatedImages.add(updatedImage);
        }

        Chapter updatedChapter = new Chapter(
                chapter.id(), chapter.title(), chapter.description(), chapter.icon(), chapter.appearance(),
                chapter.quests(), chapter.groups(), updatedImages, chapter.texts()
        );

        applyChapterUpdate(updatedChapter);
    }

    /**
     * Only acts when the texture's pixel size is known; an unknown texture leaves ratio and size
     * untouched. With resizeToDefault the draft is fitted into a 3 by 3 box, so a 2:1 texture
     * becomes 3 by 1.5.
     */
    private void updateAspectRatioFromTexture(String texture, boolean resizeToDefault) {
        DynamicTextureHelper.getTextureSize(texture).ifPresent(size -> {
            imgAspectRatio = size.aspectRatio();
            if (resizeToDefault) {
                ImageAspectRatio.Size fitted = ImageAspectRatio.fitWithin(3.0, 3.0, imgAspectRatio);
                imgWidth = fitted.width();
                imgHeight = fitted.height();
            }
        });
    }

    /**
     * The longest side is read before the ratio changes, so the image keeps its scale while taking
     * the new proportion. Width 3, height 3 with a 1:2 texture becomes 1.5 by 3.
     */
    private void normalizeAspectRatioFromTexture(String texture) {
        double longestSide = Math.max(imgWidth, imgHeight);
        DynamicTextureHelper.getTextureSize(texture).ifPresent(size -> {
            imgAspectRatio = size.aspectRatio();
            setLongestSide(longestSide);
        });
    }

    private void resizeFromWidth(double width) {
        ImageAspectRatio.Size size = ImageAspectRatio.fromWidth(width, imgAspectRatio);
        imgWidth = size.width();
        imgHeight = size.height();
    }

    private void resizeFromHeight(double height) {
        ImageAspectRatio.Size size = ImageAspectRatio.fromHeight(height, imgAspectRatio);
        imgWidth = size.width();
        imgHeight = size.height();
    }

    /**
     * Wide or square images are sized by width and tall ones by height, so the given size always
     * lands on the longer side.
     */
    private void setLongestSide(double size) {
        if (imgAspectRatio >= 1.0) {
            resizeFromWidth(size);
        } else {
            resizeFromHeight(size);
        }
    }

    /**
     * Shows the ratio as width per unit of height, for example "1.78:1" for a 16:9 texture.
     */
    private String formatAspectRatio() {
        return String.format("%.2f:1", imgAspectRatio);
    }

    private static boolean approximately(double first, double second) {
        return Math.abs(first - second) < 0.01;
    }

    /**
     * Removes every image with the edited id, then commits through the same path as save; in add
     * mode there is nothing to remove.
     */
    private void deleteImage() {
        if (originalImage == null) return;

        List<ChapterImage> updatedImages = new ArrayList<>();
        for (ChapterImage img : chapter.images()) {
            if (!img.id().equals(originalImage.id())) {
                updatedImages.add(img);
            }
        }

        Chapter updatedChapter = new Chapter(
                chapter.id(), chapter.title(), chapter.description(), chapter.icon(), chapter.appearance(),
                chapter.quests(), chapter.groups(), updatedImages, chapter.texts()
        );

        applyChapterUpdate(updatedChapter);
    }

    /**
     * Swaps in the chapter with the matching id and keeps the others in order. It stores the new
     * campaign locally before sending it to the server, so the parent screen's callback already
     * sees the updated state, then closes.
     */
    private void applyChapterUpdate(Chapter updatedChapter) {
        List<Chapter> updatedChapters = new ArrayList<>();
        for (Chapter ch : campaign.chapters()) {
            if (ch.id().equals(updatedChapter.id())) {
                updatedChapters.add(updatedChapter);
            } else {
                updatedChapters.add(ch);
            }
        }
        Campaign updatedCamp = campaign.withChapters(updatedChapters);
        ClientQuestState.getInstance().putCampaign(updatedCamp);
        QuestEditorModal.submitCampaignToServer(updatedCamp);
        if (onSaveCallback != null) onSaveCallback.accept(updatedCamp);
        onClose();
    }

    /**
     * Overridden to return to the parent screen instead of closing every screen, so Escape, Cancel
     * and a completed save all go back to the caller.
     */
    @Override
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }
}
