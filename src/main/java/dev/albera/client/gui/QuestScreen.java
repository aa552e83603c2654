/*
 * Draws the selected chapter's quest map as a pannable, zoomable canvas beside a scrollable
 * chapter list, and in edit mode lets the user move, link, duplicate, group and delete quests and
 * place images and texts. Each frame reads the campaign and chapter from ClientQuestState and maps
 * grid positions to pixels as center + (grid × gridSpacing + pan) × zoom, and every hit test
 * repeats that transform. Input handlers either change view fields or rebuild immutable Quest,
 * Chapter and Campaign values, store them with putCampaign and send committed edits through
 * QuestEditorModal.submitCampaignToServer. A drag is armed in mouseClicked, advanced in
 * mouseDragged and finished in mouseReleased. Each chapter's view is saved on leaving and restored
 * once in init.
 */
package dev.albera.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import dev.albera.client.ClientQuestState;
import dev.albera.client.AlberaClientMod;
import dev.albera.client.config.AlberaClientConfig;
import dev.albera.definition.Campaign;
import dev.albera.definition.Chapter;
import dev.albera.definition.ChapterImage;
import dev.albera.definition.ChapterText;
import dev.albera.definition.Quest;
import dev.albera.progress.QuestProgress;
import dev.albera.progress.QuestState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Main campaign viewer screen for Albera. Displays the quest canvas with
 * zoom/pan, chapter sidebar, tiled chapter backgrounds, and an integrated
 * editor mode. Shows canvas telemetry and configurable cable styles.
 */
public class QuestScreen extends Screen {

    /**
     * Overlay for one quest's details, drawn inside this screen rather than as a separate screen.
     * While it is open, mouseClicked hands every click to it and mouseScrolled offers it the wheel
     * first. ESC closes it, and hover tooltips on the canvas, sidebar and tray are suppressed.
     */
    private final QuestModalDialog modalDialog = new QuestModalDialog();

    // ------ Pan / zoom state ------
    private double panX = 0;
    /**
     * Pan is kept in unzoomed pixels (grid units times gridSpacing) and is added before the zoom
     * factor, so pan 0 puts grid origin 0 at the canvas center. Example: with spacing 56, panX
     * -112 and zoom 1.5, a quest at x = 2 lands at center + (112 - 112) × 1.5, exactly on the
     * center.
     */
    private double panY = 0;
    /**
     * Scale from unzoomed to screen pixels. focusOverall clamps its fitted value to 0.45–1.6,
     * wheel and key zoom clamp to 0.5–2.5, and navigateToQuest resets it to 1.0.
     */
    private double zoom = 1.0;
    /**
     * Set by a left press on empty canvas and cleared by any left release. mouseDragged applies
     * the pan only after the chapter, image, text and quest drags have all declined the event.
     */
    private boolean isPanning = false;

    // ------ Editor mode state ------
    private boolean isEditMode = false;
    /**
     * The quest held by a left-button edit drag, or null. Each time the snapped position changes,
     * mouseDragged replaces it with the new Quest instance, so it always carries the position last
     * stored in ClientQuestState.
     */
    private Quest draggingQuest = null;
    /**
     * Position when the drag began; ESC hands it to revertDraggedQuestPosition. For an Alt
     * duplicate it is the duplicate's drop point, so ESC leaves the copy there rather than
     * removing it.
     */
    private double dragStartX = 0;
    private double dragStartY = 0;
    /**
     * Raw mouse pixels summed since the drag began. The whole sum is converted and snapped against
     * the original position on each event, so small deltas that would each round to nothing still
     * add up to a move.
     */
    private double dragAccumX = 0;
    private double dragAccumY = 0;
    /**
     * Base position that the accumulated offset is added to. It is set together with dragStartX
     * and dragStartY in both places that arm a quest drag.
     */
    private double dragQuestOrigX = 0;
    private double dragQuestOrigY = 0;

    // ------ Chapter reorder drag state ------
    private boolean isDraggingChapter = false;
    /**
     * Index in the campaign's chapter list of a tab pressed with the left button in edit mode, or
     * -1. The press only arms a reorder; mouseDragged turns on isDraggingChapter after more than 3
     * pixels of vertical movement.
     */
    private int dragChapterIndex = -1;
    /**
     * Mouse Y at the press, used as the reference for that 3-pixel threshold.
     */
    private double dragChapterMouseY = 0;
    /**
     * Slot the dragged chapter would be inserted at. It is recomputed from the cursor during a
     * drag, drawn as a guide bar in renderSidebar, and is -1 when no drag is armed.
     */
    private int dropChapterTargetIndex = -1;

    // ------ Selected and dragging element in chapter (images & texts) ------
    private ChapterImage selectedImage = null;
    /**
     * Image being moved with the left button. It uses the same original-plus-accumulated snapping
     * as the quest drag and is replaced by the rebuilt ChapterImage after every snapped move, so
     * its fields stay current.
     */
    private ChapterImage draggingImage = null;
    private double dragImageOrigX = 0;
    private double dragImageOrigY = 0;
    private double dragImageAccumX = 0;
    private double dragImageAccumY = 0;

    /**
     * Text box chosen by the last left or right click on it. It is drawn with corner handles and
     * removed by the delete keys, and is cleared by clicks on empty canvas, by ESC, or by
     * selecting an image.
     */
    private ChapterText selectedText = null;
    /**
     * Text box being moved. It works like draggingImage; mouseReleased submits the campaign and
     * clears it.
     */
    private ChapterText draggingText = null;
    private double dragTextOrigX = 0;
    private double dragTextOrigY = 0;
    private double dragTextAccumX = 0;
    private double dragTextAccumY = 0;

    // ------ Quest pin highlight on navigation ------
    private String highlightedQuestId = null;
    /**
     * Frames of highlight left for highlightedQuestId. extractRenderState lowers it by one per
     * rendered frame, so the 60 set by navigateToQuest lasts 60 frames whatever the frame rate.
     */
    private int highlightTimer = 0;

    // ------ Multi-selection for quests ------
    private final java.util.Set<String> selectedQuestIds = new java.util.LinkedHashSet<>();

    /**
     * Screen position of the press that armed a quest drag. mouseReleased measures the distance
     * from it to tell a click from a drag.
     */
    private double clickDownX = 0;
    private double clickDownY = 0;
    /**
     * Becomes true once any drag event arrives for the armed quest, or is true from the start for
     * an Alt duplicate. While it is false, a release within 4 pixels opens the quest dialog
     * instead of saving.
     */
    private boolean isDragMoved = false;

    // ------ Cable drawing state ------
    private Quest connectingFromQuest = null;
    /**
     * Screen pixel center of the source node at the moment Ctrl was clicked. Because it is stored
     * in pixels, the preview wire starts from this fixed point.
     */
    private double connectingStartX = 0;
    private double connectingStartY = 0;

    /**
     * init runs again on every window resize and whenever a child screen returns here through
     * setScreen(this). This flag keeps those calls from resetting the view to the saved or fitted
     * one.
     */
    private boolean initialFocusApplied = false;
    /**
     * Whether the background preset list is open above its toolbar button. The next click anywhere
     * closes it.
     */
    private boolean bgDropdownOpen = false;

    // Cable presentation style ("straight", "curved" or "orthogonal")
    private static String cableStyle = "straight";

    // ------ Layout constants ------
    private static final int SIDEBAR_WIDTH = 164;
    /**
     * Height of the sidebar header that holds the title and campaign switch. Chapter tabs are
     * clipped below it, and wheel scrolling over the sidebar only works below it.
     */
    private static final int SIDEBAR_HEADER_HEIGHT = 48;
    /**
     * Edge length in pixels of a size-1 node at zoom 1; it is multiplied by the quest's resolved
     * size and by zoom.
     */
    private static final int NODE_SIZE = 28;
    /**
     * Pixels per grid unit at zoom 1, before gridSpacing applies the campaign's gridScale.
     */
    private static final double BASE_GRID_SPACING = 56.0;

    // ------ Chapter list scroll state ------
    private double chapterScrollY = 0;

    /**
     * The title is a translation key, resolved by the client language.
     */
    public QuestScreen() {
        super(Component.translatable("albera.title"));
    }

    /**
     * Restores or fits the view only on the first init. Later calls only reload the cable style
     * from the config.
     */
    @Override
    protected void init() {
        super.init();

        // Sync client cable style preference from config
        cableStyle = AlberaClientConfig.get().cableStyle;

        // Order of preference: the view saved for the selected chapter, then the last view saved
        // for any chapter, then a view fitted to the chapter's quests.
        if (!initialFocusApplied) {
            var campaign = ClientQuestState.getInstance().getSelectedCampaign();
            var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
            ClientQuestState.CanvasViewState savedState = null;
            if (campaign != null && chapterId != null) {
                savedState = ClientQuestState.getInstance().getChapterCanvasState(campaign.id(), chapterId);
            }
            if (savedState == null) {
                savedState = ClientQuestState.getInstance().getLastCanvasState();
            }

            if (savedState != null) {
                panX = savedState.panX();
                panY = savedState.panY();
                zoom = savedState.zoom();
                chapterScrollY = savedState.chapterScrollY();
                // A restored scroll can hide the selected tab if the window height changed, so the
                // list is scrolled to that tab.
                ensureSelectedChapterVisible();
            } else {
                focusOverall();
            }
            initialFocusApplied = true;
        }
    }

    /**
     * Stores pan, zoom and sidebar scroll under the selected campaign id and chapter id, and does
     * nothing when either is missing. It is called before any switch of chapter or campaign so the
     * old chapter keeps its view.
     */
    private void saveCurrentCanvasState() {
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign != null && chapterId != null) {
            ClientQuestState.getInstance().saveCanvasState(campaign.id(), chapterId, panX, panY, zoom, chapterScrollY);
        }
    }

    @Override
    public void onClose() {
        // onClose and removed both write the same values. removed also runs when a child modal
        // replaces this screen, so the view is kept while an editor is open.
        saveCurrentCanvasState();
        super.onClose();
    }

    @Override
    public void removed() {
        saveCurrentCanvasState();
        super.removed();
    }

    /**
     * Grid origin at the canvas center at 1x. This is the fallback for an empty or missing
     * chapter.
     */
    private void repositionCanvasToCenter() {
        panX = 0;
        panY = 0;
        zoom = 1.0;
    }

    /**
     * Safe operation to cycle through cable styles.
     */
    public static void cycleCableStyle() {
        // The order is straight, curved, orthogonal, then back to straight. Any other stored value
        // also goes to straight.
        if ("straight".equals(cableStyle)) {
            cableStyle = "curved";
        } else if ("curved".equals(cableStyle)) {
            cableStyle = "orthogonal";
        } else {
            cableStyle = "straight";
        }
        // Persist to config on the client side
        dev.albera.client.config.AlberaClientConfig.get().cableStyle = cableStyle;
        // Writes the changed style to the client config at once, so the choice is kept.
        dev.albera.client.config.AlberaClientConfig.save();
    }

    /**
     * Returns current screen cable style.
     */
    public static String getCableStyle() {
        // cableStyle is static, so all instances and drawStyledCable share it. init reloads it
        // from the config.
        return cableStyle;
    }

    /**
     * Safely sets the current screen cable style by name string.
     */
    public static void setCableStyle(String style) {
        // Matching ignores case, and the value is stored lowercase so the equals checks in
        // cycleCableStyle and the translation key built in renderTelemetryAndHud get a known name.
        // Unknown names leave the style and config unchanged.
        if ("curved".equalsIgnoreCase(style) || "orthogonal".equalsIgnoreCase(style) || "straight".equalsIgnoreCase(style)) {
            cableStyle = style.toLowerCase();
            // Persist update to client configuration
            dev.albera.client.config.AlberaClientConfig.get().cableStyle = cableStyle;
            dev.albera.client.config.AlberaClientConfig.save();
        }
    }

    /**
     * Scrolls the chapter list so the selected tab lies inside the visible area. Tabs are 34
     * pixels apart: 28 pixels of tab plus a 6-pixel gap.
     */
    private void ensureSelectedChapterVisible() {
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var selectedChapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign == null || selectedChapterId == null) return;

        // Stays -1 when the selected id is not in the campaign, and then the scroll is left alone.
        int idx = -1;
        var chapters = campaign.chapters();
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).id().equals(selectedChapterId)) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            int itemTop = idx * 34;
            int itemBottom = itemTop + 34;
            int visibleHeight = height - SIDEBAR_HEADER_HEIGHT;
            // Content height is 5 pixels of top padding, 34 per chapter, then 28 for the
            // add-chapter row in edit mode or 5 of bottom padding. renderSidebar and mouseScrolled
            // use the same formula and must stay in step with it.
            int totalContentHeight = 5 + chapters.size() * 34 + (isEditMode ? 28 : 5);
            double maxScroll = Math.max(0, totalContentHeight - visibleHeight);

            // Example: height 240 gives visibleHeight 192. With 10 chapters outside edit mode the
            // total is 350, so maxScroll is 158. Index 7 spans 238 to 272; from scroll 0 its
            // bottom is past 192, so the scroll becomes 272 - 192 + 10 = 90.
            if (itemTop < chapterScrollY) {
                chapterScrollY = Math.max(0, itemTop);
            } else if (itemBottom > chapterScrollY + visibleHeight) {
                chapterScrollY = Mth.clamp(itemBottom - visibleHeight + 10, 0, maxScroll);
            }
        }
    }

    /**
     * Centers canvas on chapter quests bounding box.
     */
    private void focusOverall() {
        // Fits zoom and pan so every quest of the selected chapter is in view. It returns without
        // a selection and centers at 1x for a chapter with no quests.
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign == null || chapterId == null) return;
        
        ensureSelectedChapterVisible();
        var chapter = campaign.getChapter(chapterId);
        if (chapter == null || chapter.quests().isEmpty()) {
            repositionCanvasToCenter();
            return;
        }

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        for (var q : chapter.quests()) {
            // halfExtent is half a node's pixel size, in grid units: size 1 at spacing 56 gives 28
            // / 112 = 0.25. The box grows around each position by that amount.
            double qSize = resolveQuestSize(q, chapter);
            double halfExtent = ((NODE_SIZE * qSize) / (2.0 * gridSpacing()));
            minX = Math.min(minX, q.position().x() - halfExtent);
            maxX = Math.max(maxX, q.position().x() + halfExtent);
            minY = Math.min(minY, q.position().y() - halfExtent);
            maxY = Math.max(maxY, q.position().y() + halfExtent);
        }

        // Adds one grid unit of margin on each side, so the outer nodes do not touch the canvas
        // edge.
        double pad = 1.0;
        minX -= pad; maxX += pad; minY -= pad; maxY += pad;

        // Keeps a zero-width or zero-height box from producing an infinite fit zoom.
        double spanX = Math.max(1.0, maxX - minX);
        double spanY = Math.max(1.0, maxY - minY);

        int canvasWidth = width - SIDEBAR_WIDTH;
        int canvasHeight = height;

        double spacing = gridSpacing();
        double requiredWidth = spanX * spacing;
        double requiredHeight = spanY * spacing;

        // Leaves 60 pixels of the canvas free. Example: a 400 × 300 canvas and a span of 10 × 6
        // units at spacing 56 need 560 × 336 pixels; fitX = 340 / 560 = 0.61 and fitY = 240 / 336
        // = 0.71, so zoom 0.61 is used.
        double fitZoomX = (canvasWidth - 60) / requiredWidth;
        double fitZoomY = (canvasHeight - 60) / requiredHeight;
        double targetZoom = Math.min(fitZoomX, fitZoomY);

        zoom = Mth.clamp(targetZoom, 0.45, 1.6);

        double midX = (minX + maxX) / 2.0;
        double midY = (minY + maxY) / 2.0;

        // Pan is in unzoomed pixels, so negating the box midpoint times spacing puts the midpoint
        // at the canvas center whatever zoom was chosen.
        panX = -midX * spacing;
        panY = -midY * spacing;
    }

    /**
     * Centers canvas on the next recommended quest in chapter, or the first one.
     */
    private void focusNextQuest() {
        // Centers on one quest without changing zoom. The target is the chapter's autofocus quest
        // if it resolves, otherwise the first quest in list order that is claimable, in progress
        // or available, otherwise the first quest.
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign == null || chapterId == null) return;
        
        ensureSelectedChapterVisible();
        var chapter = campaign.getChapter(chapterId);
        if (chapter == null || chapter.quests().isEmpty()) return;

        Quest target = null;
        if (!chapter.appearance().autofocusQuestId().isBlank()) {
            target = chapter.getQuest(chapter.appearance().autofocusQuestId());
        }

        if (target == null) {
            for (var quest : chapter.quests()) {
                var state = ClientQuestState.getInstance().getQuestProgress(campaign.id(), quest.id()).state();
                if (state == QuestState.CLAIMABLE || state == QuestState.IN_PROGRESS || state == QuestState.AVAILABLE) {
                    target = quest;
                    break;
                }
            }
        }

        if (target == null) {
            target = chapter.quests().getFirst();
        }

        panX = -target.position().x() * gridSpacing();
        panY = -target.position().y() * gridSpacing();
    }

    /**
     * Pixels per grid unit at zoom 1: 56 times the campaign's gridScale, or plain 56 without a
     * campaign. It is read on every call, so a changed gridScale rescales the canvas on the next
     * frame.
     */
    private double gridSpacing() {
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        return BASE_GRID_SPACING * (campaign == null ? 1.0 : campaign.settings().gridScale());
    }

    /**
     * Values starting with "quest." are treated as translation keys. Anything else is shown as
     * typed, and null as empty text.
     */
    private Component localizeOrLiteral(String value) {
        if (value != null && value.startsWith("quest.")) {
            return Component.translatable(value);
        }
        return Component.literal(value == null ? "" : value);
    }

    /**
     * The result is at most maxChars characters, ellipsis included. "Chapter of Storms" with 16
     * becomes its first 15 characters plus "…". The value must not be null.
     */
    private String ellipsize(String value, int maxChars) {
        if (value.length() <= maxChars) return value;
        return value.substring(0, Math.max(1, maxChars - 1)) + "…";
    }

    private boolean isQuestVisible(dev.albera.definition.Campaign campaign, dev.albera.definition.Chapter chapter, dev.albera.definition.Quest quest) {
        // Edit mode shows every quest, so hidden ones can still be moved and linked.
        if (isEditMode) return true;
        var state = ClientQuestState.getInstance().getQuestProgress(campaign.id(), quest.id()).state();

        // The quest's own visibility policy overrides the chapter flag. AFTER_COMPLETION shows the
        // quest only once its state counts as finished.
        if ("AFTER_COMPLETION".equals(quest.policy().visibility())) {
            return state.isFinished();
        }
        if ("AFTER_DEPENDENCIES".equals(quest.policy().visibility())) {
            return state != QuestState.LOCKED;
        }

        // Without a recognised policy, the chapter's hideQuestsUntilDependencies flag hides locked
        // quests; with the flag off, all are shown.
        return !chapter.appearance().hideQuestsUntilDependencies() || state != QuestState.LOCKED;
    }

    private boolean isAltPressed() {
        // Polls the window for either of two key codes instead of relying on an event's modifier
        // flags. Render code, which has no event, can call it too; click and release handlers also
        // check the event flag.
        if (minecraft == null || minecraft.getWindow() == null) return false;
        return InputConstants.isKeyDown(minecraft.getWindow(), 342) || InputConstants.isKeyDown(minecraft.getWindow(), 346);
    }

    /**
     * Resolves effective shape of a quest (falling back to Chapter or Campaign defaults).
     */
    public static String resolveQuestShape(Quest quest, dev.albera.definition.Chapter chapter, dev.albera.definition.Campaign campaign) {
        // Lookup order is the quest's shape, then the chapter default, then the campaign default,
        // then "circle". Blank or "default" on the quest means inherit. renderNodeShape draws
        // "circle", like any other unlisted name, as an octagon.
        if (quest == null) return "circle";
        String s = quest.shape();
        if (s == null || s.isBlank() || "default".equalsIgnoreCase(s)) {
            if (chapter != null && chapter.appearance() != null && !chapter.appearance().defaultQuestShape().isBlank()) {
                s = chapter.appearance().defaultQuestShape();
            } else if (campaign != null && campaign.settings() != null && !campaign.settings().defaultQuestShape().isBlank()) {
                s = campaign.settings().defaultQuestShape();
            } else {
                s = "circle";
            }
        }
        return s;
    }

    /**
     * Resolves effective size of a quest (falling back to Chapter defaults).
     */
    public static double resolveQuestSize(Quest quest, dev.albera.definition.Chapter chapter) {
        // A size of zero or less means inherit: the chapter default if it is positive, else 1.0.
        // Example: quest size 0 with a chapter default of 1.5 gives 1.5, a 42-pixel node at zoom
        // 1.
        if (quest == null) return 1.0;
        double sz = quest.size();
        if (sz <= 0) {
            if (chapter != null && chapter.appearance() != null && chapter.appearance().defaultQuestSize() > 0) {
                sz = chapter.appearance().defaultQuestSize();
            } else {
                sz = 1.0;
            }
        }
        return sz;
    }

    /**
     * Does nothing when the client, its sound manager or the sound is missing.
     */
    private void playUiSound(net.minecraft.sounds.SoundEvent sound, float pitch) {
        if (minecraft == null || minecraft.getSoundManager() == null || sound == null) return;
        minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(sound, pitch));
    }

    /**
     * Overload for registry holders such as UI_BUTTON_CLICK. It unwraps the event and passes it to
     * the other overload.
     */
    private void playUiSound(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, float pitch) {
        if (sound == null) return;
        playUiSound(sound.value(), pitch);
    }

    /**
     * Drawing order is also stacking order: backdrop, canvas, pinned tray, sidebar over the
     * canvas's left edge, toolbar and HUD, then the open dialog on top of everything.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Dark background
        graphics.fill(0, 0, width, height, 0xFF12141A);

        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();

        // If a campaign and chapter id are set but the chapter does not resolve, only the backdrop
        // is drawn. Without them, the no-campaigns message is shown.
        if (campaign != null && chapterId != null) {
            var chapter = campaign.getChapter(chapterId);
            if (chapter != null) {
                renderCanvas(graphics, chapter, mouseX, mouseY);
            }
        } else {
            graphics.centeredText(font, Component.translatable("albera.screen.no_campaigns"),
                    width / 2, height / 2, 0xFF888888);
        }

        renderPinnedQuestsTray(graphics, mouseX, mouseY);

        // Counted per rendered frame, not per game tick.
        if (highlightTimer > 0) highlightTimer--;

        renderSidebar(graphics, campaign, mouseX, mouseY);
        renderTelemetryAndHud(graphics, mouseX, mouseY);

        if (modalDialog.isOpen()) {
            modalDialog.extractRenderState(graphics, font, width, height, mouseX, mouseY, delta);
        }
    }

    /**
     * Draws the header, chapter tabs with progress, the add-chapter row, the reorder preview and
     * the scrollbar. The pixel boxes for icons, tabs and the add row are repeated in mouseClicked
     * and must change together.
     */
    private void renderSidebar(GuiGraphicsExtractor graphics, dev.albera.definition.Campaign campaign, int mouseX, int mouseY) {
        graphics.fill(0, 0, SIDEBAR_WIDTH, height, 0xFF181A22);
        graphics.fill(SIDEBAR_WIDTH - 1, 0, SIDEBAR_WIDTH, height, 0xFF353C4C);

        // Without a campaign, only the empty panel and its divider are drawn.
        if (campaign == null) return;

        graphics.text(font, Component.literal("ALBERA").withStyle(ChatFormatting.BOLD), 10, 9, 0xFFFFFFFF, true);
        graphics.text(font, Component.literal(ellipsize(localizeOrLiteral(campaign.title()).getString(), 20)),
                10, 23, 0xFF9FB3C8, false);

        if (isEditMode) {
            // Hit boxes for the graph, actor and campaign editor icons. mouseClicked tests the
            // same rectangles.
            boolean graphHover = mouseX >= 94 && mouseX <= 114 && mouseY >= 18 && mouseY <= 34;
            graphics.text(font, Component.literal("🗺"), 99, 22, graphHover ? 0xFFFFFFFF : 0xFFFFD166, false);

            boolean actorHover = mouseX >= 118 && mouseX <= 138 && mouseY >= 18 && mouseY <= 34;
            graphics.text(font, Component.literal("♟"), 123, 22, actorHover ? 0xFFFFFFFF : 0xFF9DDC8F, false);

            boolean editHover = mouseX >= 142 && mouseX <= 160 && mouseY >= 18 && mouseY <= 34;
            graphics.text(font, Component.literal("⚙"), 147, 22, editHover ? 0xFFFFFFFF : 0xFF6EA8E8, false);
        }

        // The switch hint shows only when there is more than one campaign, the same condition
        // under which a header click switches campaigns.
        if (ClientQuestState.getInstance().getCampaigns().size() > 1) {
            graphics.text(font, Component.translatable("albera.campaign.switch"), 10, 35, 0xFF6EA8E8, false);
        }

        graphics.fill(8, 46, SIDEBAR_WIDTH - 8, 47, 0xFF353C4C);

        int visibleHeight = height - SIDEBAR_HEADER_HEIGHT;
        int totalContentHeight = 5 + campaign.chapters().size() * 34 + (isEditMode ? 28 : 5);
        double maxScroll = Math.max(0, totalContentHeight - visibleHeight);
        // The stored scroll is clamped every frame, so a list that shrank through deletion or a
        // window that grew snaps back into range.
        if (chapterScrollY > maxScroll) chapterScrollY = maxScroll;
        if (chapterScrollY < 0) chapterScrollY = 0;

        // Tabs are 4 pixels narrower when a scrollbar is shown, so the bar does not cover them.
        int rightMargin = maxScroll > 0 ? 10 : 6;

        graphics.enableScissor(0, SIDEBAR_HEADER_HEIGHT, SIDEBAR_WIDTH, height);

        // At scroll 0, tabs start 5 pixels below the 48-pixel header, matching the 5 pixels of top
        // padding in the height formula.
        int tabY = (int) (53 - chapterScrollY);
        String selectedChapterId = ClientQuestState.getInstance().getSelectedChapterId();
        dev.albera.definition.Chapter hoveredChapter = null;

        for (var chapter : campaign.chapters()) {
            // Tabs wholly above the header or below the screen are skipped, but tabY still
            // advances so later tabs keep their place.
            if (tabY + 28 >= SIDEBAR_HEADER_HEIGHT && tabY <= height) {
                boolean isSelected = chapter.id().equals(selectedChapterId);
                // Hover also needs the cursor below the header, so a tab scrolled partly under the
                // header does not react there.
                boolean isHovered = mouseX >= 6 && mouseX <= SIDEBAR_WIDTH - rightMargin
                        && mouseY >= tabY && mouseY <= tabY + 28 && mouseY >= SIDEBAR_HEADER_HEIGHT;

                if (isHovered) hoveredChapter = chapter;

                int bg = isSelected ? 0xFF2F3646 : (isHovered ? 0xFF242A36 : 0xFF1D212B);
                int border = isSelected ? 0xFFFFFFFF : (isHovered ? 0xFF6B7280 : 0xFF374151);

                graphics.fill(6, tabY, SIDEBAR_WIDTH - rightMargin, tabY + 28, bg);
                graphics.outline(6, tabY, SIDEBAR_WIDTH - rightMargin - 6, 28, border);

                var chapterItem = QuestModalDialog.resolveItemStack(chapter.icon());
                graphics.item(chapterItem, 12, tabY + 6);

                boolean hasClaimable = false;
                int finished = 0;
                // Progress is counted from ClientQuestState for every visible tab on every frame.
                for (var q : chapter.quests()) {
                    var qp = ClientQuestState.getInstance().getQuestProgress(campaign.id(), q.id());
                    if (qp.state() == QuestState.CLAIMABLE) hasClaimable = true;
                    if (qp.state().isFinished()) finished++;
                }

                graphics.text(font, Component.literal(ellipsize(localizeOrLiteral(chapter.title()).getString(), 16)),
                        34, tabY + 5, isSelected ? 0xFFFFFFFF : 0xFFD2D7E0, false);
                // The count turns green only when every quest is finished and the chapter has at
                // least one quest.
                graphics.text(font, Component.literal(finished + "/" + chapter.quests().size()), 34, tabY + 16,
                        finished == chapter.quests().size() && !chapter.quests().isEmpty() ? 0xFF52D18A : 0xFF7F8998, false);

                if (hasClaimable) {
                    // Alternates between two colours every 300 milliseconds of wall-clock time.
                    int pulse = (System.currentTimeMillis() / 300L) % 2 == 0 ? 0xFFFF3333 : 0xFFFFD700;
                    graphics.fill(SIDEBAR_WIDTH - rightMargin - 12, tabY + 2, SIDEBAR_WIDTH - rightMargin - 2, tabY + 12, pulse);
                    graphics.centeredText(font, Component.literal("!"), SIDEBAR_WIDTH - rightMargin - 7, tabY + 2, 0xFFFFFFFF);
                } else if (isEditMode) {
                    graphics.text(font, Component.literal("⚙"), SIDEBAR_WIDTH - rightMargin - 10, tabY + 8,
                            0xFF9FB3C8, false);
                }
            }
            tabY += 34;
        }

        if (isEditMode) {
            // The add-chapter row sits right after the last tab and exists only in edit mode.
            if (tabY + 22 >= SIDEBAR_HEADER_HEIGHT && tabY <= height) {
                boolean addHover = mouseX >= 6 && mouseX <= SIDEBAR_WIDTH - rightMargin &&
                        mouseY >= tabY && mouseY <= tabY + 22 && mouseY >= SIDEBAR_HEADER_HEIGHT;
                graphics.fill(6, tabY, SIDEBAR_WIDTH - rightMargin, tabY + 22, addHover ? 0xFF27432F : 0xFF1D2F22);
                graphics.outline(6, tabY, SIDEBAR_WIDTH - rightMargin - 6, 22, addHover ? 0xFF52D18A : 0xFF356947);
                graphics.centeredText(font, Component.translatable("albera.chapter.add"),
                        (SIDEBAR_WIDTH - rightMargin + 6) / 2, tabY + 6, 0xFF52D18A);
            }
        }

        if (isDraggingChapter && dropChapterTargetIndex >= 0) {
            // The guide bar is drawn 2 pixels above the top of the target slot. The scissor is
            // still on, so it is clipped like the tabs.
            int guideY = (int) (53 - chapterScrollY + (dropChapterTargetIndex * 34)) - 2;
            if (guideY >= 46 && guideY <= height) {
                graphics.fill(4, guideY, SIDEBAR_WIDTH - rightMargin, guideY + 3, 0xFF52D18A);
                graphics.fill(2, guideY - 2, 6, guideY + 5, 0xFF52D18A);
            }
        }

        graphics.disableScissor();

        // The floating tab is drawn after the scissor is turned off, so it can follow the cursor
        // over the header; it is centered on the cursor's Y.
        if (isDraggingChapter && dragChapterIndex >= 0 && dragChapterIndex < campaign.chapters().size()) {
            var draggedCh = campaign.chapters().get(dragChapterIndex);
            int dragTabY = mouseY - 14;

            graphics.fill(6, dragTabY, SIDEBAR_WIDTH - rightMargin, dragTabY + 28, 0xEE2A3448);
            graphics.outline(6, dragTabY, SIDEBAR_WIDTH - rightMargin - 6, 28, 0xFF52D18A);

            var chapterItem = QuestModalDialog.resolveItemStack(draggedCh.icon());
            graphics.item(chapterItem, 12, dragTabY + 6);

            graphics.text(font, Component.literal(ellipsize(localizeOrLiteral(draggedCh.title()).getString(), 16)),
                    34, dragTabY + 10, 0xFF52D18A, true);
        }

        if (maxScroll > 0) {
            int trackX = SIDEBAR_WIDTH - 5;
            int trackY = 50;
            int trackH = height - SIDEBAR_HEADER_HEIGHT - 4;
            graphics.fill(trackX, trackY, trackX + 3, trackY + trackH, 0x44000000);

            // Thumb length is the visible share of the content, at least 16 pixels. Example: 192
            // visible of 350 on a 188-pixel track gives 103.
            int thumbH = Math.max(16, (int) ((visibleHeight / (double) totalContentHeight) * trackH));
            // Thumb position is the scroll fraction of the free track. A scroll of 90 out of 158
            // with 85 free pixels puts it 48 pixels down.
            int thumbY = trackY + (int) ((chapterScrollY / maxScroll) * (trackH - thumbH));

            boolean thumbHover = mouseX >= trackX - 2 && mouseX <= trackX + 5 &&
                    mouseY >= thumbY && mouseY <= thumbY + thumbH;
            graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, thumbHover ? 0xFF9CA3AF : 0xFF4B5563);
        }

        if (hoveredChapter != null && !modalDialog.isOpen()) {
            graphics.setComponentTooltipForNextFrame(font,
                    List.of(
                            localizeOrLiteral(hoveredChapter.title()).copy().withStyle(ChatFormatting.YELLOW),
                            Component.literal(hoveredChapter.description()).withStyle(ChatFormatting.GRAY)
                    ), mouseX, mouseY);
        }
    }

    /**
     * Each group's box spans from the smallest top-left position of its members to the largest
     * position plus the node size in grid units. It is padded by 0.55 units and converted with the
     * canvas transform.
     */
    private void renderGroupContainers(GuiGraphicsExtractor graphics, dev.albera.definition.Chapter chapter, int centerX, int centerY) {
        if (chapter.groups() == null || chapter.groups().isEmpty()) return;

        for (var group : chapter.groups()) {
            List<Quest> memberQuests = new ArrayList<>();
            // Ids the chapter does not resolve are skipped, and a group with no resolved member
            // draws nothing.
            for (String qId : group.questIds()) {
                Quest q = chapter.getQuest(qId);
                if (q != null) memberQuests.add(q);
            }
            if (memberQuests.isEmpty()) continue;

            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;

            for (var q : memberQuests) {
                double qSize = resolveQuestSize(q, chapter);
                minX = Math.min(minX, q.position().x());
                minY = Math.min(minY, q.position().y());
                maxX = Math.max(maxX, q.position().x() + (NODE_SIZE * qSize) / gridSpacing());
                maxY = Math.max(maxY, q.position().y() + (NODE_SIZE * qSize) / gridSpacing());
            }

            double pad = 0.55; // grid units
            double sMinX = centerX + ((minX - pad) * gridSpacing() + panX) * zoom;
            double sMinY = centerY + ((minY - pad) * gridSpacing() + panY) * zoom;
            double sMaxX = centerX + ((maxX + pad) * gridSpacing() + panX) * zoom;
            double sMaxY = centerY + ((maxY + pad) * gridSpacing() + panY) * zoom;

            int gx = (int) sMinX;
            int gy = (int) sMinY;
            int gw = (int) (sMaxX - sMinX);
            int gh = (int) (sMaxY - sMinY);

            int borderRgb = QuestGroupModal.getColorRgb(group.color());
            // Keeps the border's RGB and swaps in a low alpha for the translucent fill.
            int fillRgb = (borderRgb & 0x00FFFFFF) | 0x22000000;

            graphics.fill(gx, gy, gx + gw, gy + gh, fillRgb);
            graphics.outline(gx, gy, gw, gh, borderRgb);

            // The title tag is 14 pixels tall and sits directly above the box. findGroupAt counts
            // those 14 pixels as part of the group.
            int titleW = font.width(group.title()) + 14;
            int tagH = 14;
            graphics.fill(gx, gy - tagH, gx + titleW, gy, 0xEE1E222D);
            graphics.outline(gx, gy - tagH, titleW, tagH, borderRgb);
            graphics.text(font, Component.literal(group.title()).withStyle(ChatFormatting.BOLD), gx + 6, gy - tagH + 3, borderRgb, true);
        }
    }

    /**
     * Repeats the geometry of renderGroupContainers for hit testing. It returns the first group in
     * list order whose box or title tag contains the point, or null when none does.
     */
    private dev.albera.definition.QuestGroup findGroupAt(double mouseX, double mouseY, dev.albera.definition.Chapter chapter, int centerX, int centerY) {
        if (chapter.groups() == null || chapter.groups().isEmpty()) return null;

        for (var group : chapter.groups()) {
            List<Quest> memberQuests = new ArrayList<>();
            for (String qId : group.questIds()) {
                Quest q = chapter.getQuest(qId);
                if (q != null) memberQuests.add(q);
            }
            if (memberQuests.isEmpty()) continue;

            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;

            for (var q : memberQuests) {
                double qSize = resolveQuestSize(q, chapter);
                minX = Math.min(minX, q.position().x());
                minY = Math.min(minY, q.position().y());
                maxX = Math.max(maxX, q.position().x() + (NODE_SIZE * qSize) / gridSpacing());
                maxY = Math.max(maxY, q.position().y() + (NODE_SIZE * qSize) / gridSpacing());
            }

            double pad = 0.55;
            double sMinX = centerX + ((minX - pad) * gridSpacing() + panX) * zoom;
            double sMinY = centerY + ((minY - pad) * gridSpacing() + panY) * zoom;
            double sMaxX = centerX + ((maxX + pad) * gridSpacing() + panX) * zoom;
            double sMaxY = centerY + ((maxY + pad) * gridSpacing() + panY) * zoom;

            // Hit test includes title tag area above container rectangle
            if (mouseX >= sMinX && mouseX <= sMaxX && mouseY >= sMinY - 14 && mouseY <= sMaxY) {
                return group;
            }
        }
        return null;
    }

    /**
     * Draws in this order, clipped to the canvas: background, grid dots, images, group boxes,
     * texts, cables, the preview wire, then nodes. Tooltips and drag hints are set after clipping
     * ends.
     */
    private void renderCanvas(GuiGraphicsExtractor graphics, dev.albera.definition.Chapter chapter, int mouseX, int mouseY) {
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        if (campaign == null) return;

        int canvasX = SIDEBAR_WIDTH;
        int canvasWidth = width - SIDEBAR_WIDTH;
        int canvasHeight = height;
        int centerX = canvasX + canvasWidth / 2;
        int centerY = canvasHeight / 2;

        graphics.enableScissor(canvasX, 0, width, height);

        // A non-blank chapter background overrides the campaign one.
        String background = chapter.appearance().background().isBlank()
                ? campaign.settings().background()
                : chapter.appearance().background();

        Identifier backgroundId = Identifier.tryParse(background);
        // tryParse gives null for a malformed id. A null id, a blank value or "vanilla" falls back
        // to a flat fill.
        if (backgroundId != null && !background.isBlank() && !"vanilla".equalsIgnoreCase(background)) {
            renderTiledBackground(graphics, backgroundId, centerX, centerY, canvasX, 0, canvasWidth, canvasHeight);
        } else {
            graphics.fill(canvasX, 0, width, height, 0xFF12141A);
        }

        renderGrid(graphics, centerX, centerY, canvasX, 0, canvasWidth, canvasHeight);

        // Draw 1. Chapter Images
        renderChapterImages(graphics, chapter, centerX, centerY, mouseX, mouseY);

        // Draw 2. Group Containers
        renderGroupContainers(graphics, chapter, centerX, centerY);

        // Draw 3. Chapter Text Containers
        renderChapterTexts(graphics, chapter, centerX, centerY, mouseX, mouseY);

        // Draw 4. Dependency cables
        for (var quest : chapter.quests()) {
            // A cable needs both ends visible, so hidden quests take their incoming and outgoing
            // cables with them.
            if (!isQuestVisible(campaign, chapter, quest)) continue;

            double qSize = resolveQuestSize(quest, chapter);
            double qx = centerX + (quest.position().x() * gridSpacing() + panX) * zoom;
            double qy = centerY + (quest.position().y() * gridSpacing() + panY) * zoom;
            // Node positions are top-left corners, so half the zoomed node size is added to reach
            // the center, where cables attach.
            double qCenterNodeX = qx + (NODE_SIZE * qSize * zoom) / 2.0;
            double qCenterNodeY = qy + (NODE_SIZE * qSize * zoom) / 2.0;

            // Ids that this chapter's getQuest does not return draw no cable. Cross-chapter
            // dependencies are flagged by the corner badge drawn with the node.
            for (String depId : quest.dependencies()) {
                var depQuest = chapter.getQuest(depId);
                if (depQuest != null && isQuestVisible(campaign, chapter, depQuest)) {
                    double depSize = resolveQuestSize(depQuest, chapter);
                    double depX = centerX + (depQuest.position().x() * gridSpacing() + panX) * zoom;
                    double depY = centerY + (depQuest.position().y() * gridSpacing() + panY) * zoom;
                    double depCenterNodeX = depX + (NODE_SIZE * depSize * zoom) / 2.0;
                    double depCenterNodeY = depY + (NODE_SIZE * depSize * zoom) / 2.0;

                    double minX = Math.min(depCenterNodeX, qCenterNodeX);
                    double maxX = Math.max(depCenterNodeX, qCenterNodeX);
                    double minY = Math.min(depCenterNodeY, qCenterNodeY);
                    double maxY = Math.max(depCenterNodeY, qCenterNodeY);

                    // Cables whose bounding box lies wholly outside the canvas are skipped.
                    if (maxX < canvasX || minX > width || maxY < 0 || minY > height) continue;

                    QuestState depState = ClientQuestState.getInstance()
                            .getQuestProgress(campaign.id(), depQuest.id())
                            .state();

                    // The colour follows the state of the dependency, the quest the cable comes
                    // from. Because this switch expression has no default over the enum, it stops
                    // compiling if a QuestState is added without a case.
                    int cableColor = switch (depState) {
                        case COMPLETED, CLAIMED -> 0xFF10B981; // Success Green
                        case CLAIMABLE, IN_PROGRESS -> 0xFFF59E0B; // Active Gold
                        case AVAILABLE -> 0xFF3B82F6; // Blue
                        case LOCKED -> 0xFF4A4E5C; // Dim Cable
                        case FAILED -> 0xFFE11D48; // Fail Red
                    };

                    // Finished or claimable dependencies get the moving pulse.
                    boolean pulse = depState.isFinished() || depState == QuestState.CLAIMABLE;
                    drawCable(graphics, depCenterNodeX, depCenterNodeY, qCenterNodeX, qCenterNodeY, cableColor, pulse, zoom, cableStyle);
                }
            }
        }

        // Draw cable preview when creating connection drag
        if (connectingFromQuest != null) {
            // The preview wire is always straight and runs from the stored pixel start to the
            // cursor. It turns red while Alt is held, meaning the release will remove a link.
            boolean isAlt = isAltPressed();
            int wireColor = isAlt ? 0xFFEF4444 : 0xFF38BDF8; // Bright Red if Alt held, else Sky Blue
            drawCable(graphics, connectingStartX, connectingStartY, mouseX, mouseY, wireColor, true, zoom, "straight");
        }

        // Draw 5. Main Quests Nodes (Drawn on top of cables)
        Quest hoveredQuest = null;
        for (var quest : chapter.quests()) {
            if (!isQuestVisible(campaign, chapter, quest)) continue;

            double qSize = resolveQuestSize(quest, chapter);
            double qx = centerX + (quest.position().x() * gridSpacing() + panX) * zoom;
            double qy = centerY + (quest.position().y() * gridSpacing() + panY) * zoom;
            // Truncated to whole pixels; the click test uses the same truncated size.
            int nSize = (int) (NODE_SIZE * qSize * zoom);

            int nx = (int) qx;
            int ny = (int) qy;

            // Hover is tested before off-screen culling and requires the cursor to be right of the
            // sidebar. When nodes overlap, the last one in list order wins, which is also the one
            // drawn on top.
            boolean isHovered = mouseX >= nx && mouseX <= nx + nSize &&
                    mouseY >= ny && mouseY <= ny + nSize && mouseX >= canvasX;

            if (isHovered && !modalDialog.isOpen()) {
                hoveredQuest = quest;
            }

            // Off-screen nodes skip all drawing but can still be the hovered quest.
            boolean isOnScreen = nx + nSize >= canvasX && nx <= width &&
                    ny + nSize >= 0 && ny <= height;
            if (!isOnScreen) continue;

            // Highlights the node whose quest is shown in the open dialog.
            boolean isSelected = modalDialog.isOpen() && modalDialog.getQuest() != null &&
                    modalDialog.getQuest().id().equals(quest.id());

            QuestProgress prog = ClientQuestState.getInstance().getQuestProgress(campaign.id(), quest.id());
            QuestState state = prog.state();

            // Render node using resolved shape
            renderNodeShape(graphics, nx, ny, nSize,
                    resolveQuestShape(quest, chapter, campaign),
                    state,
                    isSelected || isHovered);

            // Highlight border for multi-selection
            if (selectedQuestIds.contains(quest.id())) {
                graphics.outline(nx - 3, ny - 3, nSize + 6, nSize + 6, 0xFFFFD700); // Gold inner ring
                graphics.outline(nx - 4, ny - 4, nSize + 8, nSize + 8, 0xFF38BDF8); // Sky blue outer ring
            }

            // Pin navigation highlight pulse
            if (quest.id().equals(highlightedQuestId) && highlightTimer > 0) {
                // The ring grows and shrinks by up to 3 pixels; sin(ms / 80) repeats about every
                // 500 milliseconds.
                int pulse = (int) (3 * Math.sin(System.currentTimeMillis() / 80.0));
                graphics.outline(nx - 5 - pulse, ny - 5 - pulse, nSize + 10 + pulse * 2, nSize + 10 + pulse * 2, 0xFFFFD700);
                graphics.outline(nx - 3, ny - 3, nSize + 6, nSize + 6, 0xFFFFFFFF);
            }

            // Dragging quest glow
            if (draggingQuest != null && draggingQuest.id().equals(quest.id())) {
                graphics.outline(nx - 3, ny - 3, nSize + 6, nSize + 6, 0xFF55FFFF);
            }

            // Quick snap highlight when creating cable drag over this node
            if (connectingFromQuest != null && isHovered && !quest.id().equals(connectingFromQuest.id())) {
                int ringCol = isAltPressed() ? 0xFFFF4444 : 0xFF38BDF8;
                graphics.outline(nx - 3, ny - 3, nSize + 6, nSize + 6, ringCol);
            }

            // Draw item
            var iconStack = QuestModalDialog.resolveItemStack(quest.icon());
            int itemSize = 16;
            // Centers the 16-pixel item icon in the node.
            graphics.item(iconStack, nx + (nSize - itemSize) / 2, ny + (nSize - itemSize) / 2);

            // Status indicator decorations
            if (state == QuestState.CLAIMABLE) {
                int pulse = (System.currentTimeMillis() / 300L) % 2 == 0 ? 0xFFFF3333 : 0xFFFFD700;
                graphics.fill(nx + nSize - 8, ny - 3, nx + nSize + 2, ny + 7, pulse);
                graphics.centeredText(font, Component.literal("!"), nx + nSize - 3, ny - 2, 0xFFFFFFFF);
            } else if (state == QuestState.COMPLETED || state == QuestState.CLAIMED) {
                graphics.fill(nx + nSize - 8, ny - 3, nx + nSize + 2, ny + 7, 0xFF10B981);
                graphics.centeredText(font, Component.literal("✓"), nx + nSize - 3, ny - 2, 0xFFFFFFFF);
            }

            // Cross-chapter indicator
            boolean hasCrossChapter = quest.dependencies().stream()
                    .anyMatch(dependencyId -> !dependencyId.startsWith(chapter.id() + "/"));
            if (hasCrossChapter) {
                graphics.fill(nx - 2, ny - 2, nx + 7, ny + 7, 0xFF2563EB);
                graphics.outline(nx - 2, ny - 2, 9, 9, 0xFF93C5FD);
                graphics.centeredText(font, Component.literal("\u2ba1"), nx + 2, ny - 3, 0xFFFFFFFF);
            }

            boolean isPinned = ClientQuestState.getInstance().isPinned(campaign.id(), quest.id());
            if (isPinned) {
                graphics.fill(nx - 2, ny + nSize - 8, nx + 8, ny + nSize + 2, 0xFF141722);
                graphics.outline(nx - 2, ny + nSize - 8, 10, 10, 0xFFFFD700);
                graphics.centeredText(font, Component.literal("★"), nx + 3, ny + nSize - 8, 0xFFFFD700);
            }
        }

        // Clipping ends before the overlays, so drag hints and tooltips can spill over the
        // sidebar.
        graphics.disableScissor();

        // Dragging tooltip overlay
        if (draggingQuest != null) {
            // Shows the live grid position of the dragged quest, in half-unit steps, next to the
            // cursor.
            int tipX = mouseX + 12;
            int tipY = mouseY - 24;
            graphics.fill(tipX, tipY, tipX + 108, tipY + 22, 0xEE141722);
            graphics.outline(tipX, tipY, 108, 22, 0xFF55FFFF);
            graphics.text(font,
                    Component.literal(String.format("X: %.1f  Y: %.1f",
                            draggingQuest.position().x(), draggingQuest.position().y())),
                    tipX + 6, tipY + 3, 0xFF55FFFF, true);
            graphics.text(font, Component.translatable("albera.canvas.snap_hint"),
                    tipX + 6, tipY + 12, 0xFFAAAAAA, true);
        }

        // Dragging connection Cable prompt
        if (connectingFromQuest != null) {
            int tipX = mouseX + 12;
            int tipY = mouseY - 20;
            boolean isAlt = isAltPressed();
            Component actionComp;
            // Names the target when the cursor is over a quest other than the source. Otherwise it
            // shows a generic connect or disconnect hint.
            if (hoveredQuest != null && !hoveredQuest.id().equals(connectingFromQuest.id())) {
                Component targetTitle = QuestModalDialog.resolveText(hoveredQuest.title());
                actionComp = Component.translatable(isAlt ? "albera.canvas.cable_disconnect_from" : "albera.canvas.cable_connect_to", targetTitle);
            } else {
                actionComp = Component.translatable(isAlt ? "albera.canvas.cable_disconnect" : "albera.canvas.cable_connect");
            }

            int boxW = font.width(actionComp) + 12;
            graphics.fill(tipX, tipY, tipX + boxW, tipY + 18, 0xEE141722);
            graphics.outline(tipX, tipY, boxW, 18, isAlt ? 0xFFEF4444 : 0xFF38BDF8);
            graphics.text(font, actionComp, tipX + 6, tipY + 5,
                    isAlt ? 0xFFFF6B6B : 0xFF38BDF8, true);
        }

        // Standard canvas tooltip
        if (hoveredQuest != null && !modalDialog.isOpen() && connectingFromQuest == null) {
            var tooltip = new ArrayList<Component>();
            tooltip.add(QuestModalDialog.resolveText(hoveredQuest.title()).copy().withStyle(ChatFormatting.BOLD));
            if (!hoveredQuest.subtitle().isEmpty()) {
                tooltip.add(Component.literal(hoveredQuest.subtitle()).withStyle(ChatFormatting.ITALIC)
                        .withStyle(ChatFormatting.GRAY));
            }

            QuestProgress prog = ClientQuestState.getInstance().getQuestProgress(campaign.id(), hoveredQuest.id());
            tooltip.add(
                    Component.translatable("albera.canvas.status", Component.translatable("albera.state." + prog.state().getId()))
                            .withStyle(ChatFormatting.DARK_GRAY)
            );
            if (hoveredQuest.dependencies().stream().anyMatch(dependencyId -> !dependencyId.startsWith(chapter.id() + "/"))) {
                tooltip.add(Component.translatable("albera.canvas.cross_chapter_deps").withStyle(ChatFormatting.AQUA));
            }
            if (isEditMode) {
                tooltip.add(Component.translatable("albera.canvas.node_actions").withStyle(ChatFormatting.GOLD));
            }
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Tiles the background texture across the canvas. Tiles scale with zoom and move with pan
     * times the config's parallax factor. Each tile is half a grid unit, never under 16 pixels.
     */
    private void renderTiledBackground(GuiGraphicsExtractor graphics, Identifier backgroundId, int centerX, int centerY,
                                       int canvasX, int canvasY, int canvasWidth, int canvasHeight) {
        double parallax = AlberaClientConfig.get().canvasBgParallax;
        double baseTile = gridSpacing() / 2.0;
        double tilePixelSize = Math.max(16.0, baseTile * zoom);

        double bgPanX = panX * zoom * parallax;
        double bgPanY = panY * zoom * parallax;

        double originX = centerX + bgPanX;
        double originY = centerY + bgPanY;

        // floorMod keeps the offset between 0 and tile - 1 even for negative origins: origin -100
        // with 28-pixel tiles gives 12. This keeps tiles aligned while panning.
        long tileRound = Math.max(1, Math.round(tilePixelSize));
        double offsetX = Math.floorMod((long) Math.floor(originX), tileRound);
        double offsetY = Math.floorMod((long) Math.floor(originY), tileRound);

        int tSize = (int) Math.ceil(tilePixelSize);
        // Both loops start one tile before the canvas edge and stop one tile after it, so partial
        // tiles at the edges are covered.
        for (double x = canvasX - tilePixelSize + offsetX; x < canvasX + canvasWidth + tilePixelSize; x += tilePixelSize) {
            for (double y = canvasY - tilePixelSize + offsetY; y < canvasY + canvasHeight + tilePixelSize; y += tilePixelSize) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, backgroundId, (int) Math.floor(x), (int) Math.floor(y),
                        0.0F, 0.0F, tSize, tSize, 16, 16);
            }
        }

        // A translucent dark wash darkens the tiles under the grid, nodes and text.
        graphics.fill(canvasX, canvasY, canvasX + canvasWidth, canvasY + canvasHeight, 0x8812141A);
    }

    /**
     * Dots land at center + pan × zoom + k × step, the same places that integer grid positions map
     * to.
     */
    private void renderGrid(GuiGraphicsExtractor graphics, int centerX, int centerY, int startX, int startY, int w, int h) {
        double step = gridSpacing() * zoom;
        // When the dots would be less than 12 pixels apart, the grid is skipped.
        if (step < 12) return; // Too zoomed out to draw grid points

        double offsetX = (centerX + panX * zoom) % step;
        double offsetY = (centerY + panY * zoom) % step;

        int gridColor = 0x1AFFFFFF;
        for (double x = startX + offsetX; x < startX + w; x += step) {
            for (double y = startY + offsetY; y < startY + h; y += step) {
                graphics.fill((int) x, (int) y, (int) x + 2, (int) y + 2, gridColor);
            }
        }
    }

    /**
     * Render a fully opaque node colored by quest state.
     * Shapes: "gear", "diamond", "square"; anything else is drawn as an octagon.
     */
    public static void renderNodeShape(GuiGraphicsExtractor graphics, int nx, int ny, int nSize, String shape, QuestState state, boolean highlight) {
        // Resolve border borderColor based on state
        int borderColor = switch (state) {
            // Border colour by state; CLAIMABLE alternates between two colours every 400
            // milliseconds. Both switches have no default, so every QuestState needs a case.
            case COMPLETED -> 0xFF10B981;
            case CLAIMED -> 0xFF14B8A6;
            case CLAIMABLE -> (System.currentTimeMillis() / 400L) % 2 == 0 ? 0xFFFFD700 : 0xFFF59E0B;
            case IN_PROGRESS -> 0xFFF59E0B;
            case AVAILABLE -> 0xFF3B82F6;
            case LOCKED -> 0xFF4A4E5C;
            case FAILED -> 0xFFE11D48;
        };

        // Resolve opaque inner color based on state
        int bgColor = switch (state) {
            case COMPLETED -> 0xFF0D2418;
            case CLAIMED -> 0xFF0B2925;
            case CLAIMABLE -> 0xFF362B09;
            case IN_PROGRESS -> 0xFF2D1E0F;
            case AVAILABLE -> 0xFF162238;
            case LOCKED -> 0xFF191B22;
            case FAILED -> 0xFF2B0E14;
        };

        // Highlight swaps the state border for white, so selection and hover look the same on
        // every shape.
        int border = highlight ? 0xFFFFFFFF : borderColor;

        if ("gear".equalsIgnoreCase(shape)) {
            // Cogwheel gear shape drawing
            int toothH = Math.max(3, nSize / 7);
            int toothW = Math.max(3, nSize / 6);
            int cx = nx + nSize / 2;
            int cy = ny + nSize / 2;

            // Teeth at 4 compass points
            graphics.fill(cx - toothW, ny - toothH, cx + toothW, ny + 2, bgColor); // N
            // Each tooth overlaps the body by 2 pixels, so no gap shows between tooth and core.
            graphics.outline(cx - toothW, ny - toothH, toothW * 2, toothH + 2, border);

            graphics.fill(cx - toothW, ny + nSize - 2, cx + toothW, ny + nSize + toothH, bgColor); // S
            graphics.outline(cx - toothW, ny + nSize - 2, toothW * 2, toothH + 2, border);

            graphics.fill(nx - toothH, cy - toothW, nx + 2, cy + toothW, bgColor); // W
            graphics.outline(nx - toothH, cy - toothW, toothH + 2, toothW * 2, border);

            graphics.fill(nx + nSize - 2, cy - toothW, nx + nSize + toothH, cy + toothW, bgColor); // E
            graphics.outline(nx + nSize - 2, cy - toothW, toothH + 2, toothW * 2, border);

            // Draw octagonal core
            int c = Math.max(3, nSize / 5);
            // Two crossing rectangles form the core and leave square notches of c pixels at the
            // corners; c is 5 for a 28-pixel node.
            graphics.fill(nx + c, ny, nx + nSize - c, ny + nSize, bgColor);
            graphics.fill(nx, ny + c, nx + nSize, ny + nSize - c, bgColor);
            graphics.outline(nx + 1, ny + 1, nSize - 2, nSize - 2, border);

            if (highlight) {
                graphics.outline(nx + 3, ny + 3, nSize - 6, nSize - 6, 0x88FFFFFF);
            }
        } else if ("diamond".equalsIgnoreCase(shape)) {
            // Inclined rotated square / diamond marker
            int cx = nx + nSize / 2;
            int cy = ny + nSize / 2;
            // r is half the node size; rows run from -r to r around the center.
            int r = nSize / 2;

            // Fill diamond
            for (int dy = -r; dy <= r; dy++) {
                // The half-width shrinks by one for each row away from the center, tracing the
                // diamond. At dy = ±r it is 0, a one-pixel tip.
                int w = r - Math.abs(dy);
                graphics.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, bgColor);
                // The first and last pixel of each row take the border colour, giving a one-pixel
                // outline.
                graphics.fill(cx - w, cy + dy, cx - w + 1, cy + dy + 1, border);
                graphics.fill(cx + w, cy + dy, cx + w + 1, cy + dy + 1, border);

                // The inner highlight needs rows wider than 1 pixel so it stays inside the
                // outline.
                if (highlight && w > 1) {
                    graphics.fill(cx - w + 1, cy + dy, cx - w + 2, cy + dy + 1, 0x88FFFFFF);
                    graphics.fill(cx + w - 1, cy + dy, cx + w, cy + dy + 1, 0x88FFFFFF);
                }
            }
        } else if ("square".equalsIgnoreCase(shape)) {
            // Sharp box outline
            graphics.fill(nx, ny, nx + nSize, ny + nSize, bgColor);
            graphics.outline(nx, ny, nSize, nSize, border);

            // Inner frame
            graphics.outline(nx + 2, ny + 2, nSize - 4, nSize - 4, highlight ? 0xFFFFFFFF : 0x55A0AEC0);

            // Rivets corners
            int rivetColor = highlight ? 0xFFFFFFFF : border;
            // Four 2 × 2 rivets, each inset one pixel from its corner.
            graphics.fill(nx + 1, ny + 1, nx + 3, ny + 3, rivetColor);
            graphics.fill(nx + nSize - 3, ny + 1, nx + nSize - 1, ny + 3, rivetColor);
            graphics.fill(nx + 1, ny + nSize - 3, nx + 3, ny + nSize - 1, rivetColor);
            graphics.fill(nx + nSize - 3, ny + nSize - 3, nx + nSize - 1, ny + nSize - 1, rivetColor);
        } else {
            // Octagon shape drawing (AABB approximation)
            int c = Math.max(3, nSize / 5); // corner chamfer thickness

            // Fill octagon core
            graphics.fill(nx + c, ny, nx + nSize - c, ny + nSize, bgColor);
            graphics.fill(nx, ny + c, nx + nSize, ny + nSize - c, bgColor);

            // Chamfer top and bottom corners
            for (int i = 1; i < c; i++) {
                // Row i fills i pixels of the notch, stepping the fill from the straight edge
                // toward the diagonal.
                graphics.fill(nx + c - i, ny + i, nx + c, ny + i + 1, bgColor);
                graphics.fill(nx + nSize - c, ny + i, nx + nSize - c + i, ny + i + 1, bgColor);
                graphics.fill(nx + c - i, ny + nSize - i - 1, nx + c, ny + nSize - i, bgColor);
                graphics.fill(nx + nSize - c, ny + nSize - i - 1, nx + nSize - c + i, ny + nSize - i, bgColor);
            }

            // Draw octagonal outline
            graphics.fill(nx + c, ny, nx + nSize - c, ny + 1, border); // Top
            // Straight edges run only between the chamfers. The loop after them draws one border
            // pixel per row along each diagonal to join them.
            graphics.fill(nx + c, ny + nSize - 1, nx + nSize - c, ny + nSize, border); // Bottom
            graphics.fill(nx, ny + c, nx + 1, ny + nSize - c, border); // Left
            graphics.fill(nx + nSize - 1, ny + c, nx + nSize, ny + nSize - c, border); // Right

            // Chamfer outline details
            for (int i = 0; i < c; i++) {
                // Top-left
                graphics.fill(nx + c - 1 - i, ny + i, nx + c - i, ny + i + 1, border);
                // Top-right
                graphics.fill(nx + nSize - c + i, ny + i, nx + nSize - c + i + 1, ny + i + 1, border);
                // Bottom-left
                graphics.fill(nx + c - 1 - i, ny + nSize - 1 - i, nx + c - i, ny + nSize - i, border);
                // Bottom-right
                graphics.fill(nx + nSize - c + i, ny + nSize - 1 - i, nx + nSize - c + i + 1, ny + nSize - i, border);
            }

            // An inner white ring 2 pixels inside the node for hover and selection.
            if (highlight) {
                graphics.outline(nx + 2, ny + 2, nSize - 4, nSize - 4, 0x88FFFFFF);
            }
        }
    }

    /**
     * Helper to draw a single thick straight quadrilateral segment between two points.
     */
    public static void drawLineSegment(GuiGraphicsExtractor graphics, double x1, double y1, double x2, double y2, int color, int thickness) {
        // Draws a rotated rectangle along the segment: a dark casing 2 pixels thicker than the
        // coloured core. Thickness 2 gives a 4-pixel casing around a 2-pixel core.
        double dx = x2 - x1;
        double dy = y2 - y1;
        float len = (float) Math.hypot(dx, dy);
        // Segments shorter than a pixel are skipped.
        if (len < 1.0f) return;

        float angle = (float) Math.atan2(dy, dx);

        // The pose is moved to the start point and turned to the segment angle, so the rectangle
        // is drawn along the x axis from 0 to its length. Popping restores the pose for later
        // drawing.
        graphics.pose().pushMatrix();
        graphics.pose().translate((float) x1, (float) y1);
        graphics.pose().rotate(angle);

        int halfCasing = (thickness + 2) / 2;
        int halfCore = Math.max(1, thickness / 2);

        // Draw a thick dark outer casing
        graphics.fill(0, -halfCasing, (int) Math.ceil(len), halfCasing, 0x990A0D14);
        // Draw the cable color inside
        graphics.fill(0, -halfCore, (int) Math.ceil(len), halfCore, color);

        graphics.pose().popMatrix();
    }

    /**
     * Unified helper to draw a retro-wire cable between two grid points (screen coordinates).
     * Supports straight, curved, and orthogonal "circuit board" styles.
     *
     * @param graphics      graphics renderer
     * @param x1            start screen X
     * @param y1            start screen Y
     * @param x2            end screen X
     * @param y2            end screen Y
     * @param color         cable ARGB color
     * @param animatedPulse whether to draw a bright moving data packet pulse
     * @param zoom          active screen zoom factor
     * @param style         rendering style string: "straight", "curved", or "orthogonal"
     */
    public static void drawCable(GuiGraphicsExtractor graphics, double x1, double y1, double x2, double y2, int color, boolean animatedPulse, double zoom, String style) {
        // The style string picks the shape. Anything other than orthogonal or curved, ignoring
        // case, is drawn straight.
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dist = Math.hypot(dx, dy);
        // Endpoints closer than 2 pixels draw nothing.
        if (dist < 2.0) return;

        if ("orthogonal".equalsIgnoreCase(style)) {
            // Right-angle Manhattan knee "circuit board wire"
            int midX = (int) Math.round(x1 + dx * 0.5);
            // The orthogonal wire runs horizontally from the source to the midpoint x, vertically
            // there, then horizontally into the target.
            int ix1 = (int) Math.round(x1);
            int iy1 = (int) Math.round(y1);
            int ix2 = (int) Math.round(x2);
            int iy2 = (int) Math.round(y2);

            // Horizontal Seg 1
            int xMin1 = Math.min(ix1, midX);
            // Each segment's ends are sorted so fill gets a left-to-right or top-to-bottom range
            // whatever the direction.
            int xMax1 = Math.max(ix1, midX);
            // Vertical Seg 2
            int yMin2 = Math.min(iy1, iy2);
            int yMax2 = Math.max(iy1, iy2);
            // Horizontal Seg 3
            int xMin3 = Math.min(midX, ix2);
            int xMax3 = Math.max(midX, ix2);

            // Segment 1 (Horizontal out of source)
            graphics.fill(xMin1 - 1, iy1 - 2, xMax1 + 1, iy1 + 2, 0x990A0D14);
            // The casing is 4 pixels high and the coloured core 2, the same proportions as
            // drawLineSegment.
            graphics.fill(xMin1, iy1 - 1, xMax1, iy1 + 1, color);

            // Segment 2 (Vertical descent/ascent)
            graphics.fill(midX - 2, yMin2 - 1, midX + 2, yMax2 + 1, 0x990A0D14);
            graphics.fill(midX - 1, yMin2, midX + 1, yMax2, color);

            // Segment 3 (Horizontal into target)
            graphics.fill(xMin3 - 1, iy2 - 2, xMax3 + 1, iy2 + 2, 0x990A0D14);
            graphics.fill(xMin3, iy2 - 1, xMax3, iy2 + 1, color);

            // Elbow joint circuit board chip plug middle
            int midY = (iy1 + iy2) / 2;
            // The elbow chip sits on the vertical run, halfway between the two heights.
            graphics.fill(midX - 3, midY - 3, midX + 4, midY + 4, 0x990A0D14);
            graphics.fill(midX - 2, midY - 2, midX + 3, midY + 3, 0xFFFFFFFF);
            graphics.fill(midX - 1, midY - 1, midX + 2, midY + 2, color);

            // Draw animated pulse along orthogonal segments
            if (animatedPulse) {
                // The pulse phase repeats every 2 seconds (50 steps of 40 ms). Each of the three
                // segments gets about a third of that time, whatever its length.
                double pT = (System.currentTimeMillis() / 40L) % 50 / 50.0;

                double px, py;
                if (pT < 0.33) {
                    px = ix1 + (midX - ix1) * (pT / 0.33);
                    py = iy1;
                } else if (pT < 0.66) {
                    px = midX;
                    py = iy1 + (iy2 - iy1) * ((pT - 0.33) / 0.33);
                } else {
                    px = midX + (ix2 - midX) * ((pT - 0.66) / 0.34);
                    py = iy2;
                }
                graphics.fill((int) px - 2, (int) py - 2, (int) px + 3, (int) py + 3, 0xFFFFFFFF);
            }
        } else if ("curved".equalsIgnoreCase(style)) {
            // Bezier Cubic curve
            double ctrlOffset = Math.min(140.0 * zoom, Math.max(24.0 * zoom, dist * 0.4));
            double p1x, p1y, p2x, p2y;

            // When the target is to the right, or at most 10 zoomed pixels to the left, the curve
            // leaves and enters horizontally. Otherwise it bends vertically toward the target's
            // side, forming an S.
            if (dx >= -10.0 * zoom) {
                p1x = x1 + ctrlOffset;
                p1y = y1;
                p2x = x2 - ctrlOffset;
                p2y = y2;
            } else {
                double signY = dy >= 0 ? 1.0 : -1.0;
                double vertOffset = Math.max(20.0 * zoom, Math.abs(dy) * 0.4);
                p1x = x1 + ctrlOffset * 0.5;
                p1y = y1 + signY * vertOffset;
                p2x = x2 - ctrlOffset * 0.5;
                p2y = y2 - signY * vertOffset;
            }

            // The curve is approximated by 8 straight segments.
            int segments = 8;
            double prevX = x1;
            double prevY = y1;

            for (int i = 1; i <= segments; i++) {
                double t = (double) i / segments;
                double curX = evalCubicBezier(x1, p1x, p2x, x2, t);
                double curY = evalCubicBezier(y1, p1y, p2y, y2, t);
                drawLineSegment(graphics, prevX, prevY, curX, curY, color, 2);
                prevX = curX;
                prevY = curY;
            }

            if (animatedPulse) {
                // The pulse travels the curve once every 2.1 seconds (60 steps of 35 ms).
                double pulseT = (System.currentTimeMillis() / 35L) % 60 / 60.0;
                double pulseX = evalCubicBezier(x1, p1x, p2x, x2, pulseT);
                double pulseY = evalCubicBezier(y1, p1y, p2y, y2, pulseT);
                graphics.fill((int) Math.round(pulseX) - 2, (int) Math.round(pulseY) - 2, (int) Math.round(pulseX) + 3, (int) Math.round(pulseY) + 3, 0xFFFFFFFF);
            }
        } else {
            // STRAIGHT style diagonal
            drawLineSegment(graphics, x1, y1, x2, y2, color, 2);

            // Draw a connector chip at the midpoint
            float len = (float) dist;
            // The connector chip and pulse are drawn in a frame rotated along the wire, so their
            // positions are distances along it.
            float angle = (float) Math.atan2(dy, dx);
            graphics.pose().pushMatrix();
            graphics.pose().translate((float) x1, (float) y1);
            graphics.pose().rotate(angle);
            int mid = (int) (len * 0.5f);
            graphics.fill(mid - 3, -3, mid + 4, 4, 0x990A0D14);
            graphics.fill(mid - 2, -2, mid + 3, 3, 0xFFFFFFFF);
            graphics.fill(mid - 1, -1, mid + 2, 2, color);
            
            if (animatedPulse) {
                // The pulse covers the length once every 1.5 seconds (50 steps of 30 ms).
                double pulseT = (System.currentTimeMillis() / 30L) % 50 / 50.0;
                int pulsePos = (int) (len * pulseT);
                graphics.fill(pulsePos - 2, -2, pulsePos + 3, 3, 0xFFFFFFFF);
            }
            graphics.pose().popMatrix();
        }
    }

    /**
     * Draws a cable using the currently configured cable style.
     */
    public static void drawStyledCable(GuiGraphicsExtractor graphics, double x1, double y1, double x2, double y2, int color, boolean animatedPulse, double zoom) {
        // For callers outside this screen that want the user's chosen style.
        drawCable(graphics, x1, y1, x2, y2, color, animatedPulse, zoom, cableStyle);
    }

    /**
     * One axis of a cubic Bézier in Bernstein form: t = 0 gives start and t = 1 gives end. At t =
     * 0.5 the result is (start + 3·control1 + 3·control2 + end) / 8.
     */
    private static double evalCubicBezier(double start, double control1, double control2, double end, double t) {
        double omt = 1.0 - t;
        return omt * omt * omt * start
                + 3.0 * omt * omt * t * control1
                + 3.0 * omt * t * t * control2
                + t * t * t * end;
    }

    /**
     * Draws the hints, the coordinate readout and the bottom toolbar. Buttons are placed right to
     * left, each 6 pixels left of the one before: editor toggle, cable style, config and
     * background, then add image and add text in edit mode. mouseClicked repeats this layout and
     * must match it.
     */
    private void renderTelemetryAndHud(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The grid coordinate at the canvas center is -pan / spacing, the inverse of the canvas
        // transform.
        double gridX = -panX / gridSpacing();
        double gridY = -panY / gridSpacing();

        // Hints and coordinates at bottom left
        Component hint = Component.translatable(isEditMode
                ? "albera.canvas.hints_edit"
                : "albera.canvas.hints_play");
        graphics.text(font, hint, SIDEBAR_WIDTH + 8, height - 22, 0x88C3CBD8, true);
        graphics.text(font, Component.literal(String.format("X %.1f  Y %.1f  ·  %.1fx", gridX, gridY, zoom)),
                SIDEBAR_WIDTH + 8, height - 12, 0x887F8998, true);

        // Bottom Right Edit Mode Toggle Button
        int btnW = 90;
        int btnH = 16;
        int btnX = width - btnW - 8;
        int btnY = height - btnH - 6;

        var clientState = ClientQuestState.getInstance();
        boolean editorAllowed = clientState.isEditorAllowed();

        // The colour shows one of three states: editor not allowed, edit mode on, or edit mode off
        // but available.
        int btnColor = !editorAllowed ? 0xFF20232B : (isEditMode ? 0xFF10B981 : 0xFF2A2D3A);
        graphics.fill(btnX, btnY, btnX + btnW, btnY + btnH, btnColor);
        graphics.outline(btnX, btnY, btnW, btnH, isEditMode ? 0xFFFFFFFF : 0xFF4B5563);

        Component label = Component.translatable(
                !editorAllowed ? "albera.editor.locked" : (isEditMode ? "albera.editor.enabled" : "albera.editor.open")
        );
        graphics.centeredText(font,
                label,
                btnX + btnW / 2, btnY + 4,
                !editorAllowed ? 0xFF68707D : (isEditMode ? 0xFFFFFFFF : 0xFFCCCCCC));

        // Cable Style Toggle Button
        int cableBtnW = 90;
        int cableBtnH = 16;
        int cableBtnX = btnX - cableBtnW - 6;
        int cableBtnY = btnY;

        boolean cableHover = mouseX >= cableBtnX && mouseX <= cableBtnX + cableBtnW &&
                mouseY >= cableBtnY && mouseY <= cableBtnY + cableBtnH;

        graphics.fill(cableBtnX, cableBtnY, cableBtnX + cableBtnW, cableBtnY + cableBtnH, cableHover ? 0xFF2F3646 : 0xFF20232B);
        graphics.outline(cableBtnX, cableBtnY, cableBtnW, cableBtnH, cableHover ? 0xFFFFFFFF : 0xFF4B5563);

        // The translation key is built from the style name, so each allowed style needs a matching
        // "albera.canvas.cable_style_" entry.
        String styleKey = "albera.canvas.cable_style_" + cableStyle;
        // The key is built from the style name, so every allowed style needs a matching
        // translation.
        graphics.centeredText(font, Component.translatable(styleKey), cableBtnX + cableBtnW / 2, cableBtnY + 4, cableHover ? 0xFFFFFFFF : 0xFF9FB3C8);

        // Client Config Button
        int configBtnW = 82;
        int configBtnH = 16;
        int configBtnX = cableBtnX - configBtnW - 6;
        int configBtnY = btnY;

        boolean configHover = mouseX >= configBtnX && mouseX <= configBtnX + configBtnW &&
                mouseY >= configBtnY && mouseY <= configBtnY + configBtnH;

        graphics.fill(configBtnX, configBtnY, configBtnX + configBtnW, configBtnY + configBtnH, configHover ? 0xFF2F3646 : 0xFF20232B);
        graphics.outline(configBtnX, configBtnY, configBtnW, configBtnH, configHover ? 0xFFFFFFFF : 0xFF4B5563);
        graphics.centeredText(font, Component.translatable("albera.screen.btn_config"), configBtnX + configBtnW / 2, configBtnY + 4, configHover ? 0xFFFFFFFF : 0xFF9FB3C8);

        // Background Select Button
        int bgBtnW = 86;
        int bgBtnH = 16;
        int bgBtnX = configBtnX - bgBtnW - 6;
        int bgBtnY = btnY;

        boolean bgHover = mouseX >= bgBtnX && mouseX <= bgBtnX + bgBtnW && mouseY >= bgBtnY && mouseY <= bgBtnY + bgBtnH;
        graphics.fill(bgBtnX, bgBtnY, bgBtnX + bgBtnW, bgBtnY + bgBtnH, bgHover || bgDropdownOpen ? 0xFF2F3646 : 0xFF20232B);
        graphics.outline(bgBtnX, bgBtnY, bgBtnW, bgBtnH, bgHover || bgDropdownOpen ? 0xFFFFFFFF : 0xFF4B5563);
        graphics.centeredText(font, Component.translatable("albera.screen.btn_background"), bgBtnX + bgBtnW / 2, bgBtnY + 4, bgHover || bgDropdownOpen ? 0xFFFFFFFF : 0xFF9FB3C8);

        // Add Image Button (Only visible in Edit Mode)
        int imgBtnW = 86;
        int imgBtnH = 16;
        // Image and text button positions are computed even outside edit mode, so the chain and
        // the message position are always defined. The buttons are only drawn and clickable in
        // edit mode.
        int imgBtnX = bgBtnX - imgBtnW - 6;
        int imgBtnY = btnY;

        if (isEditMode) {
            boolean imgHover = mouseX >= imgBtnX && mouseX <= imgBtnX + imgBtnW && mouseY >= imgBtnY && mouseY <= imgBtnY + imgBtnH;
            graphics.fill(imgBtnX, imgBtnY, imgBtnX + imgBtnW, imgBtnY + imgBtnH, imgHover ? 0xFF2F3646 : 0xFF20232B);
            graphics.outline(imgBtnX, imgBtnY, imgBtnW, imgBtnH, imgHover ? 0xFFFFFFFF : 0xFF4B5563);
            graphics.centeredText(font, Component.translatable("albera.screen.btn_add_image"), imgBtnX + imgBtnW / 2, imgBtnY + 4, imgHover ? 0xFFFFFFFF : 0xFF9FB3C8);
        }

        // Add Text Button (Only visible in Edit Mode)
        int textBtnW = 86;
        int textBtnH = 16;
        int textBtnX = imgBtnX - textBtnW - 6;
        int textBtnY = btnY;

        if (isEditMode) {
            boolean textHover = mouseX >= textBtnX && mouseX <= textBtnX + textBtnW && mouseY >= textBtnY && mouseY <= textBtnY + textBtnH;
            graphics.fill(textBtnX, textBtnY, textBtnX + textBtnW, textBtnY + textBtnH, textHover ? 0xFF2F3646 : 0xFF20232B);
            graphics.outline(textBtnX, textBtnY, textBtnW, textBtnH, textHover ? 0xFFFFFFFF : 0xFF4B5563);
            graphics.centeredText(font, Component.translatable("albera.screen.btn_add_text"), textBtnX + textBtnW / 2, textBtnY + 4, textHover ? 0xFFFFFFFF : 0xFF9FB3C8);
        }

        // Display last editor save status
        if (!clientState.getEditorMessage().isBlank()) {
            int color = clientState.wasEditorLastSaveSuccessful() ? 0xFF52D18A : 0xFFFF6B6B;
            // The save message sits 145 pixels left of the leftmost visible button.
            int msgX = isEditMode ? textBtnX - 145 : bgBtnX - 145;
            // The message is passed as a translation key.
            graphics.text(font, Component.translatable(clientState.getEditorMessage()), msgX, btnY + 4, color, false);
        }

        // Draw Background selection dropdown list overlay on top of screen
        if (bgDropdownOpen) {
            // Drawn last in the HUD, so the list covers the buttons and text below it.
            renderBackgroundDropdown(graphics, bgBtnX, bgBtnY, mouseX, mouseY);
        }
    }

    private void renderBackgroundDropdown(GuiGraphicsExtractor graphics, int btnX, int btnY, double mouseX, double mouseY) {
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        var chapter = (campaign != null && chapterId != null) ? campaign.getChapter(chapterId) : null;
        // The current background is resolved as in renderCanvas: the chapter value if not blank,
        // else the campaign's.
        String currentBg = "";
        if (chapter != null && chapter.appearance() != null) {
            currentBg = chapter.appearance().background().isBlank()
                    ? (campaign != null ? campaign.settings().background() : "")
                    : chapter.appearance().background();
        }

        var presets = ChapterEditorModal.BG_PRESETS;
        int itemH = 18;
        int dropW = 145;
        int dropH = presets.size() * itemH + 6;

        // Calculate X to keep within screen bounds
        int dropX = Math.max(168, Math.min(width - dropW - 8, btnX - 25));
        int dropY = btnY - dropH - 4;

        // Render dropdown body
        graphics.fill(dropX, dropY, dropX + dropW, dropY + dropH, 0xF2141722);
        graphics.outline(dropX, dropY, dropW, dropH, 0xFF4A5568);

        for (int i = 0; i < presets.size(); i++) {
            var preset = presets.get(i);
            // Rows are 18 pixels tall and start 3 pixels below the top of the list, the layout
            // mouseClicked uses to turn a click into an index.
            int itemY = dropY + 3 + i * itemH;
            boolean hovered = mouseX >= dropX + 2 && mouseX <= dropX + dropW - 2 && mouseY >= itemY && mouseY <= itemY + itemH;

            if (hovered) {
                graphics.fill(dropX + 2, itemY, dropX + dropW - 2, itemY + itemH, 0xFF2A3448);
            }

            // Draw mini texture preview
            int prevX = dropX + 5;
            int prevY = itemY + 2;
            graphics.fill(prevX, prevY, prevX + 14, prevY + 14, 0xFF141720);
            graphics.outline(prevX, prevY, 14, 14, 0xFF353C4C);

            // A blank path gets an empty preview frame.
            if (!preset.path().isBlank()) {
                var pId = Identifier.tryParse(preset.path());
                if (pId != null) {
                    graphics.blit(RenderPipelines.GUI_TEXTURED, pId, prevX + 1, prevY + 1, 0.0F, 0.0F, 12, 12, 16, 16);
                }
            }

            var nameComp = Component.translatable("albera.preset.bg." + preset.key());
            // A preset is active when its path matches the current background, ignoring case. A
            // blank background marks the vanilla entry.
            boolean isActive = preset.path().equalsIgnoreCase(currentBg) || (preset.key().equals("vanilla") && currentBg.isBlank());
            int textCol = isActive ? 0xFFFFD700 : (hovered ? 0xFFFFFFFF : 0xFFB0B9C6);

            graphics.text(font, nameComp, prevX + 18, itemY + 5, textCol, false);
            if (isActive) {
                graphics.text(font, Component.literal("✓"), dropX + dropW - 14, itemY + 5, 0xFFFFD700, true);
            }
        }
    }

    /**
     * Rebuilds the chapter's appearance with only the background changed and passes the chapter to
     * updateChapterInCampaign. It does nothing without a selected chapter. Missing appearance
     * values fall back to circle, 1.0, false and blank.
     */
    private void applyBackgroundPreset(String bgPath) {
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign == null || chapterId == null) return;

        var chapter = campaign.getChapter(chapterId);
        if (chapter == null) return;

        var oldApp = chapter.appearance();
        var newApp = new dev.albera.definition.ChapterAppearance(
                bgPath,
                oldApp != null ? oldApp.defaultQuestShape() : "circle",
                oldApp != null ? oldApp.defaultQuestSize() : 1.0,
                oldApp != null && oldApp.hideQuestsUntilDependencies(),
                oldApp != null && oldApp.hideDetailsUntilAvailable(),
                oldApp != null ? oldApp.autofocusQuestId() : ""
        );

        var updatedChapter = new dev.albera.definition.Chapter(
                chapter.id(),
                chapter.title(),
                chapter.description(),
                chapter.icon(),
                newApp,
                chapter.quests(),
                chapter.groups(),
                chapter.images(),
                chapter.texts()
        );

        updateChapterInCampaign(updatedChapter);
    }

    /**
     * Swaps in the chapter with the same id, keeps the others in order, and stores the campaign
     * locally.
     */
    private void updateChapterInCampaign(dev.albera.definition.Chapter updatedChapter) {
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        if (campaign == null) return;

        java.util.List<dev.albera.definition.Chapter> updatedChapters = new java.util.ArrayList<>();
        for (var ch : campaign.chapters()) {
            if (ch.id().equals(updatedChapter.id())) {
                updatedChapters.add(updatedChapter);
            } else {
                updatedChapters.add(ch);
            }
        }

        var updatedCampaign = campaign.withChapters(updatedChapters);
        ClientQuestState.getInstance().putCampaign(updatedCampaign);
        // The change goes to the server only when the editor is allowed; otherwise it stays in the
        // local copy. The background button itself is available outside edit mode.
        if (ClientQuestState.getInstance().isEditorAllowed()) {
            QuestEditorModal.submitCampaignToServer(updatedCampaign);
        }
    }

    /**
     * Checks run in a fixed priority: open dialog, pinned tray, background list, toolbar buttons,
     * sidebar, then on the canvas texts, images, quests, groups and empty space, and finally
     * panning. The first check that handles the click returns.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        if (modalDialog.isOpen()) {
            // While the dialog is open, no click reaches the canvas, even one outside the dialog.
            return modalDialog.mouseClicked(mouseX, mouseY, button);
        }

        // Pinned chips sit at the top right of the canvas and take the click before anything under
        // them.
        if (handlePinnedTrayClick(mouseX, mouseY)) return true;

        // Bottom toolbar button layout
        int btnW = 90;
        int btnH = 16;
        // These toolbar boxes must mirror renderTelemetryAndHud exactly, or clicks land on the
        // wrong button.
        int btnX = width - btnW - 8;
        int btnY = height - btnH - 6;

        int cableBtnW = 90;
        int cableBtnH = 16;
        int cableBtnX = btnX - cableBtnW - 6;
        int cableBtnY = btnY;

        int configBtnW = 82;
        int configBtnH = 16;
        int configBtnX = cableBtnX - configBtnW - 6;
        int configBtnY = btnY;

        int bgBtnW = 86;
        int bgBtnH = 16;
        int bgBtnX = configBtnX - bgBtnW - 6;
        int bgBtnY = btnY;

        int imgBtnW = 86;
        int imgBtnH = 16;
        int imgBtnX = bgBtnX - imgBtnW - 6;
        int imgBtnY = btnY;

        int textBtnW = 86;
        int textBtnH = 16;
        int textBtnX = imgBtnX - textBtnW - 6;
        int textBtnY = btnY;

        // Any click closes an open list. A click inside it picks a row, a click on its button only
        // closes it, and a click elsewhere closes it and then still acts on whatever it landed on.
        if (bgDropdownOpen) {
            int itemH = 18;
            int dropW = 145;
            var presets = ChapterEditorModal.BG_PRESETS;
            int dropH = presets.size() * itemH + 6;
            int dropX = Math.max(168, Math.min(width - dropW - 8, bgBtnX - 25));
            int dropY = bgBtnY - dropH - 4;

            if (mouseX >= dropX && mouseX <= dropX + dropW && mouseY >= dropY && mouseY <= dropY + dropH) {
                // Example: with the list top at 100, a click at y 140 gives (140 - 103) / 18 =
                // 2.06, the third preset. An index past the last preset picks nothing but still
                // closes the list.
                int clickedIndex = (int) ((mouseY - (dropY + 3)) / itemH);
                if (clickedIndex >= 0 && clickedIndex < presets.size()) {
                    var preset = presets.get(clickedIndex);
                    applyBackgroundPreset(preset.path());
                    playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f);
                }
                bgDropdownOpen = false;
                return true;
            }
            if (mouseX >= bgBtnX && mouseX <= bgBtnX + bgBtnW && mouseY >= bgBtnY && mouseY <= bgBtnY + bgBtnH) {
                bgDropdownOpen = false;
                playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 0.9f);
                return true;
            }
            bgDropdownOpen = false;
        }

        if (isEditMode && mouseX >= imgBtnX && mouseX <= imgBtnX + imgBtnW && mouseY >= imgBtnY && mouseY <= imgBtnY + imgBtnH) {
            var camp = ClientQuestState.getInstance().getSelectedCampaign();
            var cId = ClientQuestState.getInstance().getSelectedChapterId();
            var curCh = (camp != null && cId != null) ? camp.getChapter(cId) : null;
            if (curCh != null && minecraft != null) {
                // null is passed where a right click on an image passes that image. The callback
                // stores the result locally only.
                minecraft.gui.setScreen(new ChapterImageEditorModal(this, camp, curCh, null, updatedCamp -> {
                    ClientQuestState.getInstance().putCampaign(updatedCamp);
                }));
            }
            playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.2f);
            return true;
        }

        if (isEditMode && mouseX >= textBtnX && mouseX <= textBtnX + textBtnW && mouseY >= textBtnY && mouseY <= textBtnY + textBtnH) {
            var camp = ClientQuestState.getInstance().getSelectedCampaign();
            var cId = ClientQuestState.getInstance().getSelectedChapterId();
            var curCh = (camp != null && cId != null) ? camp.getChapter(cId) : null;
            if (curCh != null && minecraft != null) {
                minecraft.gui.setScreen(new ChapterTextEditorModal(this, camp, curCh, null, updatedCamp -> {
                    ClientQuestState.getInstance().putCampaign(updatedCamp);
                }));
            }
            playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.2f);
            return true;
        }

        if (mouseX >= bgBtnX && mouseX <= bgBtnX + bgBtnW && mouseY >= bgBtnY && mouseY <= bgBtnY + bgBtnH) {
            bgDropdownOpen = true;
            playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f);
            return true;
        }

        if (mouseX >= configBtnX && mouseX <= configBtnX + configBtnW &&
                mouseY >= configBtnY && mouseY <= configBtnY + configBtnH) {
            if (minecraft != null) {
                minecraft.gui.setScreen(new QuestConfigModal(this));
            }
            playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.2f);
            return true;
        }

        if (mouseX >= cableBtnX && mouseX <= cableBtnX + cableBtnW &&
                mouseY >= cableBtnY && mouseY <= cableBtnY + cableBtnH) {
            cycleCableStyle();
            playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.2f);
            return true;
        }

        if (mouseX >= btnX && mouseX <= btnX + btnW &&
                mouseY >= btnY && mouseY <= btnY + btnH) {
            // The click is used even when editing is not allowed, so it never falls through to the
            // canvas.
            if (ClientQuestState.getInstance().isEditorAllowed()) {
                isEditMode = !isEditMode;
            }
            return true;
        }

        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        // Every click over the sidebar is consumed below, even one that hits nothing.
        if (campaign != null && mouseX < SIDEBAR_WIDTH) {
            if (isEditMode && mouseX >= 94 && mouseX <= 114 && mouseY >= 18 && mouseY <= 34) {
                if (minecraft != null) {
                    minecraft.gui.setScreen(new CampaignGraphModal(this, campaign));
                }
                return true;
            }
            if (isEditMode && mouseX >= 118 && mouseX <= 138 && mouseY >= 18 && mouseY <= 34) {
                if (minecraft != null) {
                    minecraft.gui.setScreen(new ActorEditorModal(this, campaign, updated -> {
                        if (updated != null) {
                            ClientQuestState.getInstance().putCampaign(updated);
                        }
                    }));
                }
                return true;
            }
            if (isEditMode && mouseX >= 142 && mouseX <= 160 && mouseY >= 18 && mouseY <= 34) {
                if (minecraft != null) {
                    // After the campaign editor returns, the view is reset and refitted.
                    // focusOverall returns early without a selection, which leaves the centered 1x
                    // view.
                    minecraft.gui.setScreen(new CampaignEditorModal(this, campaign, false, updated -> {
                        if (updated != null) {
                            ClientQuestState.getInstance().putCampaign(updated);
                        }
                        repositionCanvasToCenter();
                        focusOverall();
                    }));
                }
                return true;
            }

            // With several campaigns, clicking the header switches campaign: the right button
            // steps back, other buttons step forward. The old view is saved first. The sidebar
            // scroll is not restored here; it is only moved to show the selected tab.
            if (mouseY < SIDEBAR_HEADER_HEIGHT && ClientQuestState.getInstance().getCampaigns().size() > 1) {
                saveCurrentCanvasState();
                ClientQuestState.getInstance().selectAdjacentCampaign(button == 1 ? -1 : 1);
                var newCamp = ClientQuestState.getInstance().getSelectedCampaign();
                var newChapId = ClientQuestState.getInstance().getSelectedChapterId();
                var saved = (newCamp != null && newChapId != null) ? ClientQuestState.getInstance().getChapterCanvasState(newCamp.id(), newChapId) : null;
                if (saved != null) {
                    panX = saved.panX();
                    panY = saved.panY();
                    zoom = saved.zoom();
                } else {
                    focusOverall();
                }
                ensureSelectedChapterVisible();
                return true;
            }

            if (mouseY >= SIDEBAR_HEADER_HEIGHT) {
                // Walks the tabs with the same start of 53 and stride of 34 as renderSidebar, so
                // the click maps to the tab drawn there.
                int tabY = (int) (53 - chapterScrollY);
                for (int i = 0; i < campaign.chapters().size(); i++) {
                    var chapter = campaign.chapters().get(i);

                    // The gear area on the right of a tab is tested before the tab itself, so it
                    // opens the chapter editor without selecting the chapter.
                    if (isEditMode && mouseX >= 140 && mouseX <= 158 && mouseY >= tabY && mouseY <= tabY + 28) {
                        if (minecraft != null) {
                            minecraft.gui.setScreen(new ChapterEditorModal(this, campaign, chapter,
                                    updated -> ClientQuestState.getInstance().putCampaign(updated)));
                        }
                        return true;
                    }

                    if (mouseY >= tabY && mouseY <= tabY + 28) {
                        saveCurrentCanvasState();
                        ClientQuestState.getInstance().setSelectedChapterId(chapter.id());
                        var saved = ClientQuestState.getInstance().getChapterCanvasState(campaign.id(), chapter.id());
                        if (saved != null) {
                            panX = saved.panX();
                            panY = saved.panY();
                            zoom = saved.zoom();
                        } else {
                            focusOverall();
                        }
                        ensureSelectedChapterVisible();
                        // In edit mode, a left press also arms a possible reorder. It becomes a
                        // drag only after 3 pixels of movement.
                        if (isEditMode && button == 0) {
                            dragChapterIndex = i;
                            dragChapterMouseY = mouseY;
                            dropChapterTargetIndex = i;
                            isDraggingChapter = false;
                        }
                        return true;
                    }
                    tabY += 34;
                }
                // In edit mode, the add-chapter row below the last tab opens the chapter editor
                // with no chapter.
                if (isEditMode && mouseY >= tabY && mouseY <= tabY + 24) {
                    if (minecraft != null) {
                        minecraft.gui.setScreen(new ChapterEditorModal(this, campaign, null,
                                updated -> ClientQuestState.getInstance().putCampaign(updated)));
                    }
                    return true;
                }
            }
            return true;
        }

        String chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign != null && chapterId != null) {
            var chapter = campaign.getChapter(chapterId);
            if (chapter != null) {
                int canvasX = SIDEBAR_WIDTH;
                int canvasWidth = width - SIDEBAR_WIDTH;
                int centerX = canvasX + canvasWidth / 2;
                int centerY = height / 2;

                // Check if we clicked on any Chapter Text before checking Quests/Images
                if (isEditMode && mouseX >= canvasX && chapter.texts() != null) {
                    // Texts are drawn after images, and later items over earlier ones, so both
                    // lists are scanned from the end to hit the topmost item first.
                    for (int i = chapter.texts().size() - 1; i >= 0; i--) {
                        var txt = chapter.texts().get(i);
                        double tx = centerX + (txt.x() * gridSpacing() + panX) * zoom;
                        double ty = centerY + (txt.y() * gridSpacing() + panY) * zoom;
                        double tw = txt.width() * gridSpacing() * zoom;
                        double th = txt.height() * gridSpacing() * zoom;

                        if (mouseX >= tx && mouseX <= tx + tw && mouseY >= ty && mouseY <= ty + th) {
                            // A left press selects the text and starts dragging it; a right press
                            // selects it and opens the text editor. Other buttons fall through to
                            // the next checks.
                            if (button == 0) {
                                selectedText = txt;
                                selectedImage = null;
                                draggingText = txt;
                                dragTextOrigX = txt.x();
                                dragTextOrigY = txt.y();
                                dragTextAccumX = 0;
                                dragTextAccumY = 0;
                                playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f);
                                return true;
                            } else if (button == 1) {
                                selectedText = txt;
                                selectedImage = null;
                                if (minecraft != null) {
                                    minecraft.gui.setScreen(new ChapterTextEditorModal(this, campaign, chapter, txt, updated -> {
                                        ClientQuestState.getInstance().putCampaign(updated);
                                    }));
                                }
                                return true;
                            }
                        }
                    }
                }

                // Check if we clicked on any Chapter Image before checking Quests
                if (isEditMode && mouseX >= canvasX && chapter.images() != null) {
                    // Images are tested after texts, again from the last item back.
                    for (int i = chapter.images().size() - 1; i >= 0; i--) {
                        var img = chapter.images().get(i);
                        double ix = centerX + (img.x() * gridSpacing() + panX) * zoom;
                        double iy = centerY + (img.y() * gridSpacing() + panY) * zoom;
                        double iw = img.width() * gridSpacing() * zoom;
                        double ih = img.height() * gridSpacing() * zoom;

                        if (mouseX >= ix && mouseX <= ix + iw && mouseY >= iy && mouseY <= iy + ih) {
                            if (button == 0) {
                                selectedImage = img;
                                selectedText = null;
                                draggingImage = img;
                                dragImageOrigX = img.x();
                                dragImageOrigY = img.y();
                                dragImageAccumX = 0;
                                dragImageAccumY = 0;
                                playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f);
                                return true;
                            } else if (button == 1) {
                                selectedImage = img;
                                selectedText = null;
                                if (minecraft != null) {
                                    minecraft.gui.setScreen(new ChapterImageEditorModal(this, campaign, chapter, img, updated -> {
                                        ClientQuestState.getInstance().putCampaign(updated);
                                    }));
                                }
                                return true;
                            }
                        }
                    }
                }

                // Quests are matched in list order, with the same transform and truncated size as
                // renderCanvas.
                for (var quest : chapter.quests()) {
                    if (!isQuestVisible(campaign, chapter, quest)) continue;
                    double qx = centerX + (quest.position().x() * gridSpacing() + panX) * zoom;
                    double qy = centerY + (quest.position().y() * gridSpacing() + panY) * zoom;
                    int nSize = (int) (NODE_SIZE * resolveQuestSize(quest, chapter) * zoom);

                    if (mouseX >= qx && mouseX <= qx + nSize && mouseY >= qy && mouseY <= qy + nSize) {

                        if (isEditMode) {
                            // Ctrl + Left Click = Cable Drawing
                            if (event.hasControlDown() && button == 0) {
                                connectingFromQuest = quest;
                                connectingStartX = qx + nSize / 2.0;
                                connectingStartY = qy + nSize / 2.0;
                                return true;
                            }

                            // Shift + Left Click = Select/Deselect Quest
                            if (event.hasShiftDown() && button == 0) {
                                if (selectedQuestIds.contains(quest.id())) {
                                    selectedQuestIds.remove(quest.id());
                                } else {
                                    selectedQuestIds.add(quest.id());
                                }
                                playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.2f);
                                return true;
                            }

                            // Alt + Left Click = Duplicate Quest
                            if (event.hasAltDown() && button == 0 || isAltPressed() && button == 0) {
                                // Execute instant duplicate drag
                                double dropX = quest.position().x() + 0.5;
                                double dropY = quest.position().y() + 0.5;
                                // The id is the chapter id plus "/quest_" plus the current
                                // milliseconds modulo 100000, which keeps the prefix the
                                // cross-chapter check expects.
                                String dupId = chapter.id() + "/quest_" + (System.currentTimeMillis() % 100000L);
                                
                                // Dependency, task and reward lists are copied into new
                                // ArrayLists, and the title gets a suffix so the copy can be told
                                // apart.
                                Quest dupQuest = new Quest(
                                        dupId,
                                        quest.title() + " (Copia)",
                                        quest.subtitle(),
                                        quest.description(),
                                        quest.icon(),
                                        quest.shape(),
                                        quest.size(),
                                        new dev.albera.definition.Position(dropX, dropY),
                                        new ArrayList<>(quest.dependencies()),
                                        quest.dependencyLogic(),
                                        quest.optional(),
                                        quest.policy(),
                                        new ArrayList<>(quest.tasks()),
                                        new ArrayList<>(quest.rewards())
                                );

                                // Add the duplicate to the local campaign state
                                java.util.List<Quest> newQuests = new ArrayList<>(chapter.quests());
                                // Stored only locally here. mouseReleased submits it because
                                // isDragMoved is set below.
                                newQuests.add(dupQuest);
                                Chapter newChapter = new Chapter(chapter.id(), chapter.title(), chapter.description(),
                                        chapter.icon(), chapter.appearance(), newQuests, chapter.groups(), chapter.images(), chapter.texts());

                                java.util.List<Chapter> newChapters = new ArrayList<>();
                                for (var ch : campaign.chapters()) {
                                    if (ch.id().equals(chapter.id())) {
                                        newChapters.add(newChapter);
                                    } else {
                                        newChapters.add(ch);
                                    }
                                }
                                Campaign newCampaign = campaign.withChapters(newChapters);
                                ClientQuestState.getInstance().putCampaign(newCampaign);

                                // Set dragging state to drag the new duplicate instantly
                                draggingQuest = dupQuest;
                                // The duplicate becomes the dragged quest at once, so the same
                                // press can carry it to its place.
                                dragStartX = dropX;
                                dragStartY = dropY;
                                dragQuestOrigX = dropX;
                                dragQuestOrigY = dropY;
                                dragAccumX = 0;
                                dragAccumY = 0;
                                clickDownX = mouseX;
                                clickDownY = mouseY;
                                // Marked as moved, so a release without movement still saves and
                                // does not open the dialog.
                                isDragMoved = true;

                                playUiSound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 1.1f);
                                return true;
                            }

                            // Right click = Advanced Quest Editor modal
                            if (button == 1) {
                                if (minecraft != null) {
                                    minecraft.gui.setScreen(new QuestEditorModal(this, campaign, chapter, quest,
                                            updated -> ClientQuestState.getInstance().putCampaign(updated)));
                                }
                                return true;
                            }

                            // Left click = Start dragging position and set clickDownX / clickDownY
                            if (button == 0) {
                                // A plain left press arms a drag. mouseReleased then decides
                                // between opening the dialog and saving the new position.
                                draggingQuest = quest;
                                dragStartX = quest.position().x();
                                dragStartY = quest.position().y();
                                dragQuestOrigX = quest.position().x();
                                dragQuestOrigY = quest.position().y();
                                dragAccumX = 0;
                                dragAccumY = 0;
                                clickDownX = mouseX;
                                clickDownY = mouseY;
                                isDragMoved = false;
                                return true;
                            }
                        } else {
                            // Play mode: Left click opens quest dialog modal
                            if (button == 0) {
                                // In play mode, a left click opens the quest dialog and a right
                                // click toggles the pin, with a higher pitch when pinning.
                                modalDialog.open(campaign.id(), quest, width, height, this);
                                return true;
                            }

                            // Play mode: Right click pins/unpins quest
                            if (button == 1) {
                                ClientQuestState.getInstance().togglePinnedQuest(campaign.id(), quest.id());
                                boolean isNowPinned = ClientQuestState.getInstance().isPinned(campaign.id(), quest.id());
                                playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, isNowPinned ? 1.2f : 0.8f);
                                return true;
                            }
                        }
                    }
                }

                // Right click on a group area or its tag to open the Quest Group Management Modal
                if (isEditMode && button == 1 && mouseX >= canvasX) {
                    var clickedGroup = findGroupAt(mouseX, mouseY, chapter, centerX, centerY);
                    if (clickedGroup != null) {
                        if (minecraft != null) {
                            minecraft.gui.setScreen(new QuestGroupModal(this, campaign, chapter, clickedGroup,
                                    updated -> ClientQuestState.getInstance().putCampaign(updated)));
                        }
                        return true;
                    }
                }

                // Right-click on empty canvas to add new quest instantly in Edit Mode
                if (isEditMode && button == 1 && mouseX >= canvasX) {
                    // Inverts the canvas transform and snaps to half units. Example: centerX 400,
                    // mouse x 456, zoom 1, pan 0 and spacing 56 give 56 / 28 = 2, rounded to 2,
                    // times 0.5 gives 1.0.
                    double gridX = Math.round(((mouseX - centerX) / zoom - panX) / (gridSpacing() * 0.5)) * 0.5;
                    double gridY = Math.round(((mouseY - centerY) / zoom - panY) / (gridSpacing() * 0.5)) * 0.5;

                    // The id is the quest count plus one, raised until no quest of the campaign has
                    // it, prefixed with the chapter id and "/", the form the cross-chapter check in
                    // renderCanvas expects.
                    int questNumber = chapter.quests().size() + 1;
                    while (campaign.findQuest(chapter.id() + "/quest_" + questNumber) != null) questNumber++;
                    // Example: a chapter of 3 quests tries quest_4 first and takes quest_5 if
                    // quest_4 is already used.
                    String newId = chapter.id() + "/quest_" + questNumber;
                    // The new quest starts with default text, a grass block icon, circle shape,
                    // size 1, no dependencies, AND logic, and one check task whose id extends the
                    // quest id.
                    Quest newQuest = new Quest(
                            newId,
                            "Nueva Quest",
                            "",
                            "Descripción de la misión",
                            "minecraft:grass_block",
                            "circle",
                            1.0,
                            new dev.albera.definition.Position(gridX, gridY),
                            List.of(),
                            "AND",
                            false,
                            List.of(new dev.albera.definition.TaskDefinition(newId + "/confirm", "albera:check", "", 1)),
                            List.of()
                    );

                    java.util.List<Quest> newQuests = new ArrayList<>(chapter.quests());
                    newQuests.add(newQuest);
                    
                    Chapter newChapter = new Chapter(chapter.id(), chapter.title(), chapter.description(),
                            chapter.icon(), chapter.appearance(), newQuests, chapter.groups(), chapter.images(), chapter.texts());
                            
                    java.util.List<Chapter> newChapters = new ArrayList<>();
                    for (var ch : campaign.chapters()) {
                        if (ch.id().equals(chapter.id())) {
                            newChapters.add(newChapter);
                        } else {
                            newChapters.add(ch);
                        }
                    }
                    // The campaign with the new quest is only passed to QuestEditorModal and
                    // nothing is stored here. The quest reaches ClientQuestState only through the
                    // editor's callback.
                    Campaign newCampaign = campaign.withChapters(newChapters);

                    if (minecraft != null) {
                        minecraft.gui.setScreen(new QuestEditorModal(this, newCampaign, newChapter, newQuest,
                                updated -> ClientQuestState.getInstance().putCampaign(updated)));
                    }
                    return true;
                }
            }
        }

        // A left press on empty canvas starts panning and clears the image and text selection. The
        // quest multi-selection is kept while Shift is held.
        if (button == 0 && mouseX >= SIDEBAR_WIDTH) {
            if (!event.hasShiftDown()) {
                selectedQuestIds.clear();
            }
            selectedImage = null;
            selectedText = null;
            isPanning = true;
            return true;
        }

        return super.mouseClicked(event, isDouble);
    }

    /**
     * Same hit test as the quest loop in mouseClicked; used on release to find the end of a wire.
     */
    private Quest findQuestAt(double mouseX, double mouseY, dev.albera.definition.Chapter chapter, int centerX, int centerY) {
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        if (campaign == null || chapter == null) return null;

        for (var q : chapter.quests()) {
            if (!isQuestVisible(campaign, chapter, q)) continue;
            double qx = centerX + (q.position().x() * gridSpacing() + panX) * zoom;
            double qy = centerY + (q.position().y() * gridSpacing() + panY) * zoom;
            int nSize = (int) (NODE_SIZE * resolveQuestSize(q, chapter) * zoom);
            if (mouseX >= qx && mouseX <= qx + nSize && mouseY >= qy && mouseY <= qy + nSize) {
                return q;
            }
        }
        return null;
    }

    /**
     * Only the left button finishes anything. Every branch clears its own drag state, so the next
     * press starts clean.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            isPanning = false;

            // Commit chapter list reorder on drop
            if (isDraggingChapter) {
                // Reorders by removing the chapter and inserting it at the target. Example: moving
                // index 1 to 3 in [A, B, C, D, E] gives [A, C, D, B, E]. The result is stored and
                // submitted at once.
                var campaign = ClientQuestState.getInstance().getSelectedCampaign();
                if (campaign != null && dragChapterIndex >= 0 && dragChapterIndex < campaign.chapters().size()
                        && dropChapterTargetIndex >= 0 && dropChapterTargetIndex < campaign.chapters().size()
                        && dropChapterTargetIndex != dragChapterIndex) {
                    List<Chapter> reordered = new ArrayList<>(campaign.chapters());
                    Chapter moved = reordered.remove(dragChapterIndex);
                    reordered.add(dropChapterTargetIndex, moved);

                    Campaign updatedCampaign = campaign.withChapters(reordered);
                    ClientQuestState.getInstance().putCampaign(updatedCampaign);
                    QuestEditorModal.submitCampaignToServer(updatedCampaign);
                    playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.2f);
                }
                isDraggingChapter = false;
                dragChapterIndex = -1;
                dropChapterTargetIndex = -1;
            } else {
                // A press that never moved 3 pixels leaves only the armed index, which is cleared
                // here.
                dragChapterIndex = -1;
                dropChapterTargetIndex = -1;
            }

            // Finalize successful image drag
            if (draggingImage != null) {
                // Positions were stored locally during the drag. The release sends the current
                // campaign once, even if the image did not move.
                var campaign = ClientQuestState.getInstance().getSelectedCampaign();
                if (campaign != null) {
                    QuestEditorModal.submitCampaignToServer(campaign);
                }
                draggingImage = null;
                dragImageAccumX = 0;
                dragImageAccumY = 0;
            }

            // Finalize successful text drag
            if (draggingText != null) {
                var campaign = ClientQuestState.getInstance().getSelectedCampaign();
                if (campaign != null) {
                    QuestEditorModal.submitCampaignToServer(campaign);
                }
                draggingText = null;
                dragTextAccumX = 0;
                dragTextAccumY = 0;
            }

            // Quest dragging completed
            if (draggingQuest != null) {
                var campaign = ClientQuestState.getInstance().getSelectedCampaign();
                // Distance in screen pixels between press and release.
                double dist = Math.hypot(event.x() - clickDownX, event.y() - clickDownY);

                // Open quest dialog if clicked directly instead of moved
                if (dist < 4.0 && !isDragMoved) {
                    if (campaign != null) {
                        modalDialog.open(campaign.id(), draggingQuest, width, height, this);
                    }
                } else {
                    // Save quest layout updates on mouse release
                    if (campaign != null) {
                        QuestEditorModal.submitCampaignToServer(campaign);
                    }
                }

                draggingQuest = null;
                dragAccumX = 0;
                dragAccumY = 0;
                isDragMoved = false;
            }

            // Finish cable drawing: connect or disconnect the quest under the cursor
            if (connectingFromQuest != null) {
                var campaign = ClientQuestState.getInstance().getSelectedCampaign();
                var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
                if (campaign != null && chapterId != null) {
                    var chapter = campaign.getChapter(chapterId);
                    if (chapter != null) {
                        int canvasX = SIDEBAR_WIDTH;
                        int canvasWidth = width - SIDEBAR_WIDTH;
                        int centerX = canvasX + canvasWidth / 2;
                        int centerY = height / 2;

                        Quest targetQuest = findQuestAt(event.x(), event.y(), chapter, centerX, centerY);
                        if (targetQuest != null && !targetQuest.id().equals(connectingFromQuest.id())) {
                            // Alt removes the source from the target's dependencies if it is
                            // there; otherwise nothing happens.
                            if (event.hasAltDown() || isAltPressed()) {
                                // Disconnect target node from source
                                if (targetQuest.dependencies().contains(connectingFromQuest.id())) {
                                    var newDeps = new ArrayList<>(targetQuest.dependencies());
                                    newDeps.remove(connectingFromQuest.id());

                                    Quest updatedTarget = new Quest(
                                            targetQuest.id(),
                                            targetQuest.title(),
                                            targetQuest.subtitle(),
                                            targetQuest.description(),
                                            targetQuest.icon(),
                                            targetQuest.shape(),
                                            targetQuest.size(),
                                            targetQuest.position(),
                                            newDeps,
                                            targetQuest.dependencyLogic(),
                                            targetQuest.optional(),
                                            targetQuest.policy(),
                                            targetQuest.tasks(),
                                            targetQuest.rewards()
                                    );
                                    updateQuestInCampaign(updatedTarget);
                                    playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 0.8f);
                                }
                            } else {
                                // Connect target node to source
                                if (!targetQuest.dependencies().contains(connectingFromQuest.id())) {
                                    var newDeps = new ArrayList<>(targetQuest.dependencies());
                                    newDeps.add(connectingFromQuest.id());

                                    Quest updatedTarget = new Quest(
                                            targetQuest.id(),
                                            targetQuest.title(),
                                            targetQuest.subtitle(),
                                            targetQuest.description(),
                                            targetQuest.icon(),
                                            targetQuest.shape(),
                                            targetQuest.size(),
                                            targetQuest.position(),
                                            newDeps,
                                            targetQuest.dependencyLogic(),
                                            targetQuest.optional(),
                                            targetQuest.policy(),
                                            targetQuest.tasks(),
                                            targetQuest.rewards()
                                    );

                                    // Prevent graph cycles
                                    var testCamp = buildCampaignWithUpdatedQuest(updatedTarget);
                                    // The change is first tried on a separate campaign and applied
                                    // only when QuestGraph reports it valid. A rejected link
                                    // changes nothing and plays no sound.
                                    if (testCamp != null) {
                                        var graph = new dev.albera.domain.QuestGraph(testCamp);
                                        if (graph.isValid()) {
                                            updateQuestInCampaign(updatedTarget);
                                            playUiSound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Cleared whether or not anything was linked.
                connectingFromQuest = null;
            }
        }
        return super.mouseReleased(event);
    }

    /**
     * Replaces the quest with the same id in the selected chapter only, and returns the rebuilt
     * campaign without storing it. It returns null without a selected chapter. An id not in that
     * chapter gives an unchanged copy.
     */
    private Campaign buildCampaignWithUpdatedQuest(Quest updatedQuest) {
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign == null || chapterId == null) return null;

        var chapter = campaign.getChapter(chapterId);
        if (chapter == null) return null;

        java.util.List<Quest> updatedQuests = new ArrayList<>();
        for (var q : chapter.quests()) {
            if (q.id().equals(updatedQuest.id())) {
                updatedQuests.add(updatedQuest);
            } else {
                updatedQuests.add(q);
            }
        }

        var updatedChapter = new Chapter(chapter.id(), chapter.title(), chapter.description(),
                chapter.icon(), chapter.appearance(), updatedQuests, chapter.groups(), chapter.images(), chapter.texts());
        java.util.List<Chapter> updatedChapters = new ArrayList<>();
        for (var ch : campaign.chapters()) {
            if (ch.id().equals(chapter.id())) {
                updatedChapters.add(updatedChapter);
            } else {
                updatedChapters.add(ch);
            }
        }
        return campaign.withChapters(updatedChapters);
    }

    /**
     * Stores the rebuilt campaign locally and sends it to the server.
     */
    private void updateQuestInCampaign(Quest updatedQuest) {
        var updatedCampaign = buildCampaignWithUpdatedQuest(updatedQuest);
        if (updatedCampaign != null) {
            ClientQuestState.getInstance().putCampaign(updatedCampaign);
            QuestEditorModal.submitCampaignToServer(updatedCampaign);
        }
    }

    /**
     * Each event serves only one drag, in this priority: chapter reorder, image, text, quest, then
     * panning.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Chapter list reorder target preview calculation
        if (dragChapterIndex >= 0 && isEditMode) {
            // Vertical movement of more than 3 pixels from the press turns the armed tab into a
            // drag.
            if (!isDraggingChapter && Math.abs(event.y() - dragChapterMouseY) > 3) {
                isDraggingChapter = true;
            }
            if (isDraggingChapter) {
                var campaign = ClientQuestState.getInstance().getSelectedCampaign();
                if (campaign != null) {
                    int totalChapters = campaign.chapters().size();
                    // Rounds the cursor's offset from the first tab to the nearest 34-pixel slot.
                    // Example: at scroll 0 and y 130, (130 - 53) / 34 = 2.26, so slot 2.
                    int targetIdx = (int) Math.round((event.y() - (53 - chapterScrollY)) / 34.0);
                    dropChapterTargetIndex = Mth.clamp(targetIdx, 0, totalChapters - 1);
                }
                return true;
            }
        }

        // Live drag chapter image position in real-time smoothly
        if (draggingImage != null && isEditMode) {
            var campaign = ClientQuestState.getInstance().getSelectedCampaign();
            var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
            if (campaign != null && chapterId != null) {
                var chapter = campaign.getChapter(chapterId);
                if (chapter != null) {
                    // Same snapping as the quest drag: the original position plus the accumulated
                    // pixels divided by spacing × zoom, rounded to half units.
                    dragImageAccumX += deltaX;
                    dragImageAccumY += deltaY;

                    double newX = Math.round((dragImageOrigX + (dragImageAccumX / (gridSpacing() * zoom))) * 2.0) / 2.0;
                    double newY = Math.round((dragImageOrigY + (dragImageAccumY / (gridSpacing() * zoom))) * 2.0) / 2.0;

                    // The campaign is rebuilt only when the snapped position changes, not on every
                    // mouse event.
                    if (newX != draggingImage.x() || newY != draggingImage.y()) {
                        var movedImg = new dev.albera.definition.ChapterImage(
                                draggingImage.id(), newX, newY, draggingImage.width(), draggingImage.height(),
                                draggingImage.texture(), draggingImage.rotation(), draggingImage.alpha(),
                                draggingImage.hoverText());

                        java.util.List<dev.albera.definition.ChapterImage> updatedImgs = new java.util.ArrayList<>();
                        for (var ci : chapter.images()) {
                            if (ci.id().equals(draggingImage.id())) {
                                updatedImgs.add(movedImg);
                            } else {
                                updatedImgs.add(ci);
                            }
                        }
                        var updatedCh = new dev.albera.definition.Chapter(
                                chapter.id(), chapter.title(), chapter.description(), chapter.icon(),
                                chapter.appearance(), chapter.quests(), chapter.groups(), updatedImgs, chapter.texts());

                        java.util.List<dev.albera.definition.Chapter> updatedChapters = new java.util.ArrayList<>();
                        for (var ch : campaign.chapters()) {
                            if (ch.id().equals(chapter.id())) {
                                updatedChapters.add(updatedCh);
                            } else {
                                updatedChapters.add(ch);
                            }
                        }

                        var updatedCamp = campaign.withChapters(updatedChapters);
                        ClientQuestState.getInstance().putCampaign(updatedCamp);
                        // Records are rebuilt on each move, so both references take the new
                        // instance to keep matching the stored one.
                        draggingImage = movedImg;
                        selectedImage = movedImg;
                    }
                }
            }
            // The event is consumed even when nothing moved, so it never reaches the panning step.
            return true;
        }

        // Live drag chapter text position in real-time smoothly
        if (draggingText != null && isEditMode) {
            var campaign = ClientQuestState.getInstance().getSelectedCampaign();
            var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
            if (campaign != null && chapterId != null) {
                var chapter = campaign.getChapter(chapterId);
                if (chapter != null) {
                    dragTextAccumX += deltaX;
                    dragTextAccumY += deltaY;

                    double newX = Math.round((dragTextOrigX + (dragTextAccumX / (gridSpacing() * zoom))) * 2.0) / 2.0;
                    double newY = Math.round((dragTextOrigY + (dragTextAccumY / (gridSpacing() * zoom))) * 2.0) / 2.0;

                    if (newX != draggingText.x() || newY != draggingText.y()) {
                        var movedTxt = new dev.albera.definition.ChapterText(
                                draggingText.id(), newX, newY, draggingText.width(), draggingText.height(),
                                draggingText.text(), draggingText.background(), draggingText.scale());

                        java.util.List<dev.albera.definition.ChapterText> updatedTexts = new java.util.ArrayList<>();
                        for (var ct : chapter.texts()) {
                            if (ct.id().equals(draggingText.id())) {
                                updatedTexts.add(movedTxt);
                            } else {
                                updatedTexts.add(ct);
                            }
                        }
                        var updatedCh = new dev.albera.definition.Chapter(
                                chapter.id(), chapter.title(), chapter.description(), chapter.icon(),
                                chapter.appearance(), chapter.quests(), chapter.groups(), chapter.images(), updatedTexts);

                        java.util.List<dev.albera.definition.Chapter> updatedChapters = new java.util.ArrayList<>();
                        for (var ch : campaign.chapters()) {
                            if (ch.id().equals(chapter.id())) {
                                updatedChapters.add(updatedCh);
                            } else {
                                updatedChapters.add(ch);
                            }
                        }

                        var updatedCamp = campaign.withChapters(updatedChapters);
                        ClientQuestState.getInstance().putCampaign(updatedCamp);
                        draggingText = movedTxt;
                        selectedText = movedTxt;
                    }
                }
            }
            return true;
        }

        // Live drag quest node position in real-time smoothly
        if (draggingQuest != null && isEditMode) {
            // Any drag event marks the press as a drag, even before the snapped position changes.
            isDragMoved = true;
            var campaign = ClientQuestState.getInstance().getSelectedCampaign();
            var chapterId = ClientQuestState.getInstance().getSelectedChapterId();

            if (campaign != null && chapterId != null) {
                var chapter = campaign.getChapter(chapterId);
                if (chapter != null) {
                    dragAccumX += deltaX;
                    dragAccumY += deltaY;

                    // Calculate new position snapped to half-block increments
                    double newX = Math.round((dragQuestOrigX + (dragAccumX / (gridSpacing() * zoom))) * 2.0) / 2.0;
                    // Example: from x 2.0 at spacing 56 and zoom 1.25, 70 pixels moves to 3.0,
                    // while 30 pixels gives 2.43, doubled 4.86, rounded to 5, so 2.5.
                    double newY = Math.round((dragQuestOrigY + (dragAccumY / (gridSpacing() * zoom))) * 2.0) / 2.0;

                    if (newX != draggingQuest.position().x() || newY != draggingQuest.position().y()) {
                        Quest movedQuest = new Quest(
                                draggingQuest.id(),
                                draggingQuest.title(),
                                draggingQuest.subtitle(),
                                draggingQuest.description(),
                                draggingQuest.icon(),
                                draggingQuest.shape(),
                                draggingQuest.size(),
                                new dev.albera.definition.Position(newX, newY),
                                draggingQuest.dependencies(),
                                draggingQuest.dependencyLogic(),
                                draggingQuest.optional(),
                                draggingQuest.policy(),
                                draggingQuest.tasks(),
                                draggingQuest.rewards()
                        );

                        // Locally update client tree state to show movement smoothly
                        java.util.List<Quest> updatedQuests = new ArrayList<>();
                        for (var q : chapter.quests()) {
                            if (q.id().equals(draggingQuest.id())) {
                                updatedQuests.add(movedQuest);
                            } else {
                                updatedQuests.add(q);
                            }
                        }
                        var updatedChapter = new Chapter(chapter.id(), chapter.title(), chapter.description(),
                                chapter.icon(), chapter.appearance(), updatedQuests, chapter.groups(), chapter.images(), chapter.texts());

                        java.util.List<Chapter> updatedChapters = new ArrayList<>();
                        for (var ch : campaign.chapters()) {
                            if (ch.id().equals(chapter.id())) {
                                updatedChapters.add(updatedChapter);
                            } else {
                                updatedChapters.add(ch);
                            }
                        }
                        var updatedCamp = campaign.withChapters(updatedChapters);
                        ClientQuestState.getInstance().putCampaign(updatedCamp);

                        // Also update local draggingQuest reference so next delta starts from correct point
                        draggingQuest = movedQuest;
                    }
                }
            }
            return true;
        }

        // Pan is in unzoomed pixels, so screen deltas are divided by zoom. At zoom 2 a 10-pixel
        // drag adds 5, and the canvas follows the cursor by 10 pixels.
        if (isPanning) {
            panX += deltaX / zoom;
            panY += deltaY / zoom;
            return true;
        }

        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The dialog gets the wheel first. If it does not use it, the canvas and list still do not
        // react while the dialog is open.
        if (modalDialog.isOpen() && modalDialog.mouseScrolled(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        if (!modalDialog.isOpen() && mouseX < SIDEBAR_WIDTH && mouseY >= SIDEBAR_HEADER_HEIGHT) {
            var campaign = ClientQuestState.getInstance().getSelectedCampaign();
            if (campaign != null) {
                int visibleHeight = height - SIDEBAR_HEADER_HEIGHT;
                int totalContentHeight = 5 + campaign.chapters().size() * 34 + (isEditMode ? 28 : 5);
                double maxScroll = Math.max(0, totalContentHeight - visibleHeight);
                if (maxScroll > 0) {
                    // Scrolls 24 pixels per wheel step; scrolling up lowers the offset.
                    chapterScrollY = Mth.clamp(chapterScrollY - verticalAmount * 24, 0, maxScroll);
                    return true;
                }
            }
        }
        if (!modalDialog.isOpen() && mouseX >= SIDEBAR_WIDTH) {
            // Zooms around the cursor by keeping the unzoomed point under it fixed. Example:
            // centerX 400, mouse x 500, zoom 1 to 1.1, pan 0: the point is 100, the new pan is 100
            // / 1.1 - 100 = -9.09, and 400 + (100 - 9.09) × 1.1 = 500.
            double oldZoom = zoom;
            double newZoom = Mth.clamp(zoom + verticalAmount * 0.1, 0.5, 2.5);

            int centerX = SIDEBAR_WIDTH + (width - SIDEBAR_WIDTH) / 2;
            int centerY = height / 2;
            double worldX = (mouseX - centerX) / oldZoom - panX;
            double worldY = (mouseY - centerY) / oldZoom - panY;

            zoom = newZoom;
            panX = (mouseX - centerX) / zoom - worldX;
            panY = (mouseY - centerY) / zoom - worldY;

            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * ESC goes to the first active item in this order: quest drag, wire, dialog, text selection,
     * image selection; with none of them it reaches the base handler. Editing shortcuts need edit
     * mode and a closed dialog.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();

        // ESC to cancel drag
        if (draggingQuest != null && keyCode == 256) {
            // Puts the quest back locally. Nothing was submitted during the drag, so there is
            // nothing to undo on the server.
            revertDraggedQuestPosition();
            draggingQuest = null;
            return true;
        }

        // ESC to cancel cable
        if (connectingFromQuest != null && keyCode == 256) {
            connectingFromQuest = null;
            return true;
        }

        if (modalDialog.isOpen() && keyCode == 256) {
            modalDialog.close();
            return true;
        }

        // TAB toggles Edit Mode for players allowed to edit
        if (keyCode == 258 && !modalDialog.isOpen() && ClientQuestState.getInstance().isEditorAllowed()) {
            // Toggles edit mode like the toolbar button. It is ignored when the dialog is open or
            // editing is not allowed.
            isEditMode = !isEditMode;
            playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f);
            return true;
        }

        if (AlberaClientMod.getOpenQuestKey() != null &&
                AlberaClientMod.getOpenQuestKey().matches(event) &&
                !modalDialog.isOpen() && draggingQuest == null && connectingFromQuest == null) {
            // The open-quest key also closes the screen, but not during a dialog, a quest drag or
            // wiring.
            onClose();
            return true;
        }

        // Global Quest Config screen shortcut
        if (keyCode == 79 && !modalDialog.isOpen()) { // 'O'
            if (minecraft != null) {
                minecraft.gui.setScreen(new QuestConfigModal(this));
            }
            playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.2f);
            return true;
        }

        // Quick Cable Style Cycle shortcut
        if (keyCode == 75 && !modalDialog.isOpen()) { // 'K'
            cycleCableStyle();
            playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.2f);
            return true;
        }

        // Quick connection of selected quests (C)
        if (keyCode == 67 && isEditMode && !modalDialog.isOpen() && selectedQuestIds.size() == 2) {
            // Needs exactly two selected quests; the order of selection decides the direction.
            connectSelectedQuests();
            return true;
        }

        // Quick disconnection of selected quests (D)
        if (keyCode == 68 && isEditMode && !modalDialog.isOpen() && selectedQuestIds.size() == 2) {
            disconnectSelectedQuests();
            return true;
        }

        // Group selected quests shortcut ('G')
        if (keyCode == 71 && isEditMode && !modalDialog.isOpen() && selectedQuestIds.size() >= 2) {
            var campaign = ClientQuestState.getInstance().getSelectedCampaign();
            var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
            if (campaign != null && chapterId != null) {
                var chapter = campaign.getChapter(chapterId);
                if (chapter != null) {
                    // The id comes from the current milliseconds modulo 100000, and the title from
                    // the current group count plus one. The group starts blue and holds the
                    // selected quests in selection order.
                    String groupId = "group_" + (System.currentTimeMillis() % 100000L);
                    String groupTitle = "Grupo " + (chapter.groups().size() + 1);
                    var newGroup = new dev.albera.definition.QuestGroup(
                            groupId, groupTitle, "blue", new java.util.ArrayList<>(selectedQuestIds));
                            
                    var updatedGroups = new java.util.ArrayList<>(chapter.groups());
                    updatedGroups.add(newGroup);
                    
                    var updatedCh = new dev.albera.definition.Chapter(
                            chapter.id(), chapter.title(), chapter.description(), chapter.icon(),
                            chapter.appearance(), chapter.quests(), updatedGroups, chapter.images(), chapter.texts());
                            
                    java.util.List<dev.albera.definition.Chapter> updatedChapters = new java.util.ArrayList<>();
                    for (var ch : campaign.chapters()) {
                        if (ch.id().equals(chapter.id())) {
                            updatedChapters.add(updatedCh);
                        } else {
                            updatedChapters.add(ch);
                        }
                    }
                    var updatedCamp = campaign.withChapters(updatedChapters);
                    ClientQuestState.getInstance().putCampaign(updatedCamp);
                    QuestEditorModal.submitCampaignToServer(updatedCamp);
                    
                    selectedQuestIds.clear();
                    playUiSound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f);
                    return true;
                }
            }
        }

        // ESC to deselect text
        if (keyCode == 256 && selectedText != null) {
            selectedText = null;
            return true;
        }

        // ESC to deselect image
        if (keyCode == 256 && selectedImage != null) {
            selectedImage = null;
            return true;
        }

        // Delete selected quests, image, or text (X or Delete Key)
        if ((keyCode == 88 || keyCode == 261) && isEditMode && !modalDialog.isOpen()) {
            // In order of precedence, the delete keys remove the selected text, else the selected
            // image, else the selected quests after confirmation.
            if (selectedText != null) {
                var campaign = ClientQuestState.getInstance().getSelectedCampaign();
                var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
                if (campaign != null && chapterId != null) {
                    var chapter = campaign.getChapter(chapterId);
                    if (chapter != null && chapter.texts() != null) {
                        List<dev.albera.definition.ChapterText> remaining = new ArrayList<>();
                        for (var ct : chapter.texts()) {
                            if (!ct.id().equals(selectedText.id())) {
                                remaining.add(ct);
                            }
                        }
                        var updatedCh = new dev.albera.definition.Chapter(
                                chapter.id(), chapter.title(), chapter.description(), chapter.icon(),
                                chapter.appearance(), chapter.quests(), chapter.groups(), chapter.images(), remaining);
                        java.util.List<dev.albera.definition.Chapter> updatedChapters = new java.util.ArrayList<>();
                        for (var ch : campaign.chapters()) {
                            if (ch.id().equals(chapter.id())) {
                                updatedChapters.add(updatedCh);
                            } else {
                                updatedChapters.add(ch);
                            }
                        }
                        var updatedCamp = campaign.withChapters(updatedChapters);
                        ClientQuestState.getInstance().putCampaign(updatedCamp);
                        QuestEditorModal.submitCampaignToServer(updatedCamp);
                        selectedText = null;
                        playUiSound(net.minecraft.sounds.SoundEvents.ITEM_BREAK, 1.0f);
                        return true;
                    }
                }
            }

            if (selectedImage != null) {
                var campaign = ClientQuestState.getInstance().getSelectedCampaign();
                var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
                if (campaign != null && chapterId != null) {
                    var chapter = campaign.getChapter(chapterId);
                    if (chapter != null && chapter.images() != null) {
                        List<dev.albera.definition.ChapterImage> remaining = new ArrayList<>();
                        for (var ci : chapter.images()) {
                            if (!ci.id().equals(selectedImage.id())) {
                                remaining.add(ci);
                            }
                        }
                        var updatedCh = new dev.albera.definition.Chapter(
                                chapter.id(), chapter.title(), chapter.description(), chapter.icon(),
                                chapter.appearance(), chapter.quests(), chapter.groups(), remaining, chapter.texts());
                        java.util.List<dev.albera.definition.Chapter> updatedChapters = new java.util.ArrayList<>();
                        for (var ch : campaign.chapters()) {
                            if (ch.id().equals(chapter.id())) {
                                updatedChapters.add(updatedCh);
                            } else {
                                updatedChapters.add(ch);
                            }
                        }
                        var updatedCamp = campaign.withChapters(updatedChapters);
                        ClientQuestState.getInstance().putCampaign(updatedCamp);
                        QuestEditorModal.submitCampaignToServer(updatedCamp);
                        selectedImage = null;
                        playUiSound(net.minecraft.sounds.SoundEvents.ITEM_BREAK, 1.0f);
                        return true;
                    }
                }
            }

            if (!selectedQuestIds.isEmpty()) {
                int count = selectedQuestIds.size();
                Component prompt = count == 1
                        ? Component.translatable("albera.dialog.delete_single_quest")
                        : Component.translatable("albera.dialog.delete_multi_quests", count);

                if (minecraft != null) {
                    // Both confirm and cancel return to this screen. init keeps the view because
                    // initialFocusApplied is already set.
                    minecraft.gui.setScreen(new QuestConfirmationDialog(this, prompt, () -> {
                        deleteSelectedQuestsAndSave();
                        if (minecraft != null) {
                            minecraft.gui.setScreen(this);
                        }
                    }, () -> {
                        if (minecraft != null) {
                            minecraft.gui.setScreen(this);
                        }
                    }));
                }
                return true;
            }
        }

        // Arrow keys pan
        if (keyCode == 263) {
            // Each arrow press shifts the view by 20 screen pixels. Dividing by zoom keeps the
            // step the same at any zoom.
            panX += 20.0 / zoom;
            return true;
        }
        if (keyCode == 262) {
            panX -= 20.0 / zoom;
            return true;
        }
        if (keyCode == 265) {
            panY += 20.0 / zoom;
            return true;
        }
        if (keyCode == 264) {
            panY -= 20.0 / zoom;
            return true;
        }

        // +/- zoom
        if (keyCode == 61 || keyCode == 334) {
            // Key zoom keeps the pan, so it zooms around the canvas center, and it uses the same
            // 0.5–2.5 range as the wheel.
            zoom = Mth.clamp(zoom + 0.1, 0.5, 2.5);
            return true;
        }
        if (keyCode == 45 || keyCode == 333) {
            zoom = Mth.clamp(zoom - 0.1, 0.5, 2.5);
            return true;
        }

        // F or Home = focus overall
        if (keyCode == 70 || keyCode == 268) {
            // Refits the view to the chapter's quests.
            focusOverall();
            return true;
        }

        return super.keyPressed(event);
    }

    /**
     * Makes the first selected quest a dependency of the second. If the second is not in this
     * chapter, the roles swap. The link is applied only if QuestGraph finds the result valid.
     */
    private void connectSelectedQuests() {
        if (selectedQuestIds.size() != 2) return;
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign == null || chapterId == null) return;

        var chapter = campaign.getChapter(chapterId);
        if (chapter == null) return;

        // selectedQuestIds is a LinkedHashSet, so iteration follows the order of selection.
        var it = selectedQuestIds.iterator();
        String srcId = it.next();
        String tgtId = it.next();

        var targetQuest = chapter.getQuest(tgtId);
        if (targetQuest == null) {
            targetQuest = chapter.getQuest(srcId);
            srcId = tgtId;
        }
        if (targetQuest == null) return;

        if (!targetQuest.dependencies().contains(srcId)) {
            var newDeps = new ArrayList<>(targetQuest.dependencies());
            newDeps.add(srcId);

            var updatedTarget = new Quest(
                    targetQuest.id(), targetQuest.title(), targetQuest.subtitle(), targetQuest.description(),
                    targetQuest.icon(), targetQuest.shape(), targetQuest.size(), targetQuest.position(),
                    newDeps, targetQuest.dependencyLogic(), targetQuest.optional(), targetQuest.policy(),
                    targetQuest.tasks(), targetQuest.rewards());

            var testCamp = buildCampaignWithUpdatedQuest(updatedTarget);
            if (testCamp != null) {
                var graph = new dev.albera.domain.QuestGraph(testCamp);
                if (graph.isValid()) {
                    updateQuestInCampaign(updatedTarget);
                    playUiSound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f);
                }
            }
        }
    }

    /**
     * Removes one link between the two selected quests: A from B's dependencies if it is there,
     * otherwise B from A's.
     */
    private void disconnectSelectedQuests() {
        if (selectedQuestIds.size() != 2) return;
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign == null || chapterId == null) return;

        var chapter = campaign.getChapter(chapterId);
        if (chapter == null) return;

        var it = selectedQuestIds.iterator();
        String idA = it.next();
        String idB = it.next();

        var questA = chapter.getQuest(idA);
        var questB = chapter.getQuest(idB);
        boolean changed = false;

        if (questB != null && questB.dependencies().contains(idA)) {
            var newDeps = new ArrayList<>(questB.dependencies());
            newDeps.remove(idA);
            var updatedB = new Quest(
                    questB.id(), questB.title(), questB.subtitle(), questB.description(),
                    questB.icon(), questB.shape(), questB.size(), questB.position(),
                    newDeps, questB.dependencyLogic(), questB.optional(), questB.policy(),
                    questB.tasks(), questB.rewards());
            updateQuestInCampaign(updatedB);
            changed = true;
        } else if (questA != null && questA.dependencies().contains(idB)) {
            var newDeps = new ArrayList<>(questA.dependencies());
            newDeps.remove(idB);
            var updatedA = new Quest(
                    questA.id(), questA.title(), questA.subtitle(), questA.description(),
                    questA.icon(), questA.shape(), questA.size(), questA.position(),
                    newDeps, questA.dependencyLogic(), questA.optional(), questA.policy(),
                    questA.tasks(), questA.rewards());
            updateQuestInCampaign(updatedA);
            changed = true;
        }

        if (changed) {
            playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 0.8f);
        }
    }

    /**
     * Deletes the selected quests from every chapter and removes their ids from other quests'
     * dependencies and from groups. Groups left empty are dropped. It then stores, submits and
     * clears the selection.
     */
    private void deleteSelectedQuestsAndSave() {
        if (selectedQuestIds.isEmpty()) return;
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign == null || chapterId == null) return;

        var currentChapter = campaign.getChapter(chapterId);
        if (currentChapter == null) return;

        // The lookups use a separate copy of the selection, taken before the selection is cleared.
        java.util.Set<String> toDelete = new java.util.HashSet<>(selectedQuestIds);
        List<Chapter> updatedChapters = new ArrayList<>();
        for (var ch : campaign.chapters()) {
            List<Quest> updatedQuests = new ArrayList<>();
            for (var q : ch.quests()) {
                if (toDelete.contains(q.id())) continue;

                var cleanedDeps = new ArrayList<>(q.dependencies());
                // removeAll reports whether anything was removed, so quests whose dependencies are
                // untouched are kept as they are.
                boolean modified = cleanedDeps.removeAll(toDelete);
                if (modified) {
                    q = new Quest(
                            q.id(), q.title(), q.subtitle(), q.description(), q.icon(), q.shape(), q.size(),
                            q.position(), cleanedDeps, q.dependencyLogic(), q.optional(), q.policy(), q.tasks(), q.rewards());
                }
                updatedQuests.add(q);
            }

            var cleanedGroups = new ArrayList<dev.albera.definition.QuestGroup>();
            for (var g : ch.groups()) {
                var remainingIds = new ArrayList<>(g.questIds());
                remainingIds.removeAll(toDelete);
                if (!remainingIds.isEmpty()) {
                    cleanedGroups.add(new dev.albera.definition.QuestGroup(g.id(), g.title(), g.color(), remainingIds));
                }
            }

            updatedChapters.add(new Chapter(ch.id(), ch.title(), ch.description(), ch.icon(),
                    ch.appearance(), updatedQuests, cleanedGroups, ch.images(), ch.texts()));
        }

        var updatedCampaign = campaign.withChapters(updatedChapters);
        ClientQuestState.getInstance().putCampaign(updatedCampaign);
        QuestEditorModal.submitCampaignToServer(updatedCampaign);
        selectedQuestIds.clear();
        playUiSound(net.minecraft.sounds.SoundEvents.ITEM_BREAK, 1.0f);
    }

    /**
     * Writes the quest back at dragStartX and dragStartY in the local campaign only; nothing is
     * sent to the server.
     */
    private void revertDraggedQuestPosition() {
        if (draggingQuest == null) return;
        var campaign = ClientQuestState.getInstance().getSelectedCampaign();
        var chapterId = ClientQuestState.getInstance().getSelectedChapterId();
        if (campaign == null || chapterId == null) return;

        var chapter = campaign.getChapter(chapterId);
        if (chapter == null) return;

        Quest revertedQuest = new Quest(
                draggingQuest.id(), draggingQuest.title(), draggingQuest.subtitle(), draggingQuest.description(),
                draggingQuest.icon(), draggingQuest.shape(), draggingQuest.size(),
                new dev.albera.definition.Position(dragStartX, dragStartY),
                draggingQuest.dependencies(), draggingQuest.dependencyLogic(), draggingQuest.optional(),
                draggingQuest.policy(), draggingQuest.tasks(), draggingQuest.rewards());

        java.util.List<Quest> updatedQuests = new java.util.ArrayList<>();
        for (var q : chapter.quests()) {
            if (q.id().equals(draggingQuest.id())) {
                updatedQuests.add(revertedQuest);
            } else {
                updatedQuests.add(q);
            }
        }
        var updatedChapter = new dev.albera.definition.Chapter(
                chapter.id(), chapter.title(), chapter.description(), chapter.icon(),
                chapter.appearance(), updatedQuests, chapter.groups(), chapter.images(), chapter.texts());

        java.util.List<dev.albera.definition.Chapter> updatedChapters = new java.util.ArrayList<>();
        for (var ch : campaign.chapters()) {
            if (ch.id().equals(chapter.id())) {
                updatedChapters.add(updatedChapter);
            } else {
                updatedChapters.add(ch);
            }
        }
        var updatedCamp = campaign.withChapters(updatedChapters);
        ClientQuestState.getInstance().putCampaign(updatedCamp);
    }

    /**
     * Chips are laid out right to left, starting 10 pixels inside the right edge with 6-pixel
     * gaps. Layout stops at the first chip that would come within 10 pixels of the sidebar.
     */
    private void renderPinnedQuestsTray(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<ClientQuestState.PinnedQuestRef> pinned = ClientQuestState.getInstance().getPinnedQuests();
        if (pinned.isEmpty()) return;

        int chipY = 8;
        int chipH = 20;
        int curX = width - 10;

        for (var ref : pinned) {
            // Pins whose quest cannot be found are skipped and take no space.
            var loc = ClientQuestState.getInstance().findQuestLocation(ref.questId());
            if (loc == null || loc.quest() == null) continue;

            var q = loc.quest();
            String fullTitle = localizeOrLiteral(q.title()).getString();
            // Titles over 14 characters keep their first 12 plus "...".
            String shortTitle = fullTitle.length() > 14 ? fullTitle.substring(0, 12) + "..." : fullTitle;
            int chipW = font.width(shortTitle) + 28;
            int chipX = curX - chipW;

            if (chipX < SIDEBAR_WIDTH + 10) break;

            boolean hovered = mouseX >= chipX && mouseX <= chipX + chipW &&
                    mouseY >= chipY && mouseY <= chipY + chipH;

            var prog = ClientQuestState.getInstance().getQuestProgress(ref.campaignId(), ref.questId());
            int borderColor = switch (prog.state()) {
                case COMPLETED, CLAIMED -> 0xFF10B981;
                case CLAIMABLE -> 0xFFF59E0B;
                default -> hovered ? 0xFF60A5FA : 0xFF3B82F6;
            };

            graphics.fill(chipX, chipY, chipX + chipW, chipY + chipH, hovered ? 0xF0252D3C : 0xEE1E222D);
            graphics.outline(chipX, chipY, chipW, chipH, borderColor);

            var item = QuestModalDialog.resolveItemStack(q.icon());
            graphics.item(item, chipX + 3, chipY + 2);
            graphics.text(font, Component.literal(shortTitle), chipX + 22, chipY + 6, 0xFFFFFFFF, false);

            if (hovered && !modalDialog.isOpen()) {
                graphics.setComponentTooltipForNextFrame(font,
                        List.of(
                                Component.literal("📌 ").append(localizeOrLiteral(q.title())).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                                Component.literal(loc.campaignId() + " › " + loc.chapterId()).withStyle(ChatFormatting.GRAY),
                                Component.translatable("albera.canvas.pinned_tooltip").withStyle(ChatFormatting.YELLOW)
                        ), mouseX, mouseY);
            }
            curX = chipX - 6;
        }
    }

    /**
     * Recomputes the exact chip layout of renderPinnedQuestsTray to find the clicked chip, so the
     * two must change together.
     */
    private boolean handlePinnedTrayClick(double mouseX, double mouseY) {
        List<ClientQuestState.PinnedQuestRef> pinned = ClientQuestState.getInstance().getPinnedQuests();
        if (pinned.isEmpty()) return false;

        int chipY = 8;
        int chipH = 20;
        int curX = width - 10;

        for (var ref : pinned) {
            var loc = ClientQuestState.getInstance().findQuestLocation(ref.questId());
            if (loc == null || loc.quest() == null) continue;

            String fullTitle = localizeOrLiteral(loc.quest().title()).getString();
            String shortTitle = fullTitle.length() > 14 ? fullTitle.substring(0, 12) + "..." : fullTitle;
            int chipW = font.width(shortTitle) + 28;
            int chipX = curX - chipW;

            if (chipX < SIDEBAR_WIDTH + 10) break;

            if (mouseX >= chipX && mouseX <= chipX + chipW && mouseY >= chipY && mouseY <= chipY + chipH) {
                navigateToQuest(ref.campaignId(), ref.questId());
                return true;
            }
            curX = chipX - 6;
        }
        return false;
    }

    /**
     * Selects the quest's campaign and chapter, centers the quest at zoom 1 and highlights it for
     * 60 frames. The view is saved for the old chapter first and for the new one after, so
     * returning to either restores it.
     */
    private void navigateToQuest(String campaignId, String questId) {
        var loc = ClientQuestState.getInstance().findQuestLocation(questId);
        if (loc == null || loc.quest() == null) return;

        saveCurrentCanvasState();

        ClientQuestState.getInstance().setSelectedCampaignId(loc.campaignId());
        ClientQuestState.getInstance().setSelectedChapterId(loc.chapterId());

        var q = loc.quest();
        panX = -q.position().x() * gridSpacing();
        panY = -q.position().y() * gridSpacing();
        zoom = 1.0;

        highlightedQuestId = q.id();
        highlightTimer = 60;

        ClientQuestState.getInstance().saveCanvasState(loc.campaignId(), loc.chapterId(), panX, panY, zoom, chapterScrollY);
        ensureSelectedChapterVisible();
        playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.2f);
    }

    private void renderChapterImages(GuiGraphicsExtractor graphics, dev.albera.definition.Chapter chapter, int centerX, int centerY, int mouseX, int mouseY) {
        if (chapter.images() == null || chapter.images().isEmpty()) return;

        int canvasX = SIDEBAR_WIDTH;
        
        for (var img : chapter.images()) {
            double screenX = centerX + (img.x() * gridSpacing() + panX) * zoom;
            double screenY = centerY + (img.y() * gridSpacing() + panY) * zoom;
            double screenW = img.width() * gridSpacing() * zoom;
            double screenH = img.height() * gridSpacing() * zoom;

            // Cull if completely out of canvas view
            if (screenX + screenW < canvasX || screenX > width || screenY + screenH < 0 || screenY > height) continue;

            // A texture that does not resolve is not drawn, but in edit mode its outline and
            // handles still are.
            var tex = dev.albera.client.gui.DynamicTextureHelper.resolveTexture(img.texture());
            int ix = (int) Math.round(screenX);
            int iy = (int) Math.round(screenY);
            int iw = (int) Math.round(screenW);
            int ih = (int) Math.round(screenH);

            if (tex != null && iw > 0 && ih > 0) {
                // Rotate around the image center
                graphics.pose().pushMatrix();
                // Rotates by the given degrees about the image's center: move there, rotate, move
                // back.
                if (img.rotation() != 0.0) {
                    float cx = ix + iw / 2.0f;
                    float cy = iy + ih / 2.0f;
                    graphics.pose().translate(cx, cy);
                    graphics.pose().rotate((float) Math.toRadians(img.rotation()));
                    graphics.pose().translate(-cx, -cy);
                }
                
                // Alpha is scaled to 0–255 and kept at 10 or more, so an image never vanishes;
                // alpha 0.5 gives 127.
                int alphaInt = Mth.clamp((int) (img.alpha() * 255.0), 10, 255);
                // A white tint with that alpha, so only transparency changes.
                int color = (alphaInt << 24) | 0x00FFFFFF;
                
                graphics.blit(RenderPipelines.GUI_TEXTURED, tex, ix, iy, 0.0f, 0.0f, iw, ih, iw, ih, color);
                graphics.pose().popMatrix();
            }

            // Draw standard hover highlights and selection controls if in Edit Mode
            boolean isHovered = mouseX >= ix && mouseX <= ix + iw && mouseY >= iy && mouseY <= iy + ih && mouseX >= canvasX;
            // Edit mode shows selection handles or a hover outline; play mode shows the image's
            // hover text as a tooltip.
            if (isEditMode) {
                boolean isSelected = selectedImage != null && selectedImage.id().equals(img.id());
                if (isSelected) {
                    graphics.outline(ix, iy, iw, ih, 0xFF52D18A);
                    graphics.fill(ix - 2, iy - 2, ix + 3, iy + 3, 0xFF52D18A);
                    graphics.fill(ix + iw - 3, iy - 2, ix + iw + 2, iy + 3, 0xFF52D18A);
                    graphics.fill(ix - 2, iy + ih - 3, ix + 3, iy + ih + 2, 0xFF52D18A);
                    graphics.fill(ix + iw - 3, iy + ih - 3, ix + iw + 2, iy + ih + 2, 0xFF52D18A);
                } else if (isHovered) {
                    graphics.outline(ix, iy, iw, ih, 0x8852D18A);
                }
            } else {
                // Show custom hover tooltip in Play Mode
                if (isHovered && img.hoverText() != null && !img.hoverText().isBlank() && !modalDialog.isOpen()) {
                    graphics.setComponentTooltipForNextFrame(font, List.of(Component.literal(img.hoverText())), mouseX, mouseY);
                }
            }
        }
    }

    private void renderChapterTexts(GuiGraphicsExtractor graphics, dev.albera.definition.Chapter chapter, int centerX, int centerY, int mouseX, int mouseY) {
        if (chapter.texts() == null || chapter.texts().isEmpty()) return;

        int canvasX = SIDEBAR_WIDTH;
        
        for (var txt : chapter.texts()) {
            double screenX = centerX + (txt.x() * gridSpacing() + panX) * zoom;
            double screenY = centerY + (txt.y() * gridSpacing() + panY) * zoom;
            double screenW = txt.width() * gridSpacing() * zoom;
            double screenH = txt.height() * gridSpacing() * zoom;

            // Cull if out of canvas view
            if (screenX + screenW < canvasX || screenX > width || screenY + screenH < 0 || screenY > height) continue;

            int tx = (int) Math.round(screenX);
            int ty = (int) Math.round(screenY);
            int tw = (int) Math.round(screenW);
            int th = (int) Math.round(screenH);

            if (tw > 0 && th > 0) {
                // Determine background style and draw appropriate background
                String bg = txt.background() != null ? txt.background().toLowerCase() : "book";
                if ("book".equals(bg)) {
                    graphics.fill(tx, ty, tx + tw, ty + th, 0xF0E6D6B8);
                    graphics.outline(tx, ty, tw, th, 0xFF8C7355);
                } else if ("dark".equals(bg)) {
                    graphics.fill(tx, ty, tx + tw, ty + th, 0xF0101216);
                    graphics.outline(tx, ty, tw, th, 0xFF353C4C);
                } else if ("wood".equals(bg)) {
                    graphics.fill(tx, ty, tx + tw, ty + th, 0xF08F7148);
                    graphics.outline(tx, ty, tw, th, 0xFF5C4427);
                } else {
                    graphics.fill(tx, ty, tx + tw, ty + th, 0x22000000);
                    graphics.outline(tx, ty, tw, th, 0x44555555);
                }

                // Transform to apply zoom scale and word wrapping within valid container width
                float textScale = (float) (txt.scale() * zoom);
                int padding = Math.max(2, (int) (4.0 * zoom));
                int availableWidth = Math.max(10, (int) ((tw - padding * 2) / textScale));

                graphics.pose().pushMatrix();
                graphics.pose().translate(tx + padding, ty + padding);
                graphics.pose().scale(textScale, textScale);

                String rawContent = txt.text() != null ? txt.text() : "";
                // Parses the raw text into styled lines, and each line is wrapped separately.
                java.util.List<Component> lines = LegacyTextFormatter.parseLines(rawContent);
                
                int curY = 0;
                int lineHeight = font.lineHeight + 1;
                int maxDrawY = (int) ((th - padding * 2) / textScale);
                int defaultColor = "book".equals(bg) ? 0xFF302010 : 0xFFFFFFFF;
                boolean shadow = !"book".equals(bg);

                for (Component comp : lines) {
                    // Drawing stops at the first line that would overflow the box. A maxDrawY of 0
                    // or less turns the limit off.
                    if (curY + lineHeight > maxDrawY && maxDrawY > 0) break;

                    List<net.minecraft.util.FormattedCharSequence> wrapped = font.split(comp, availableWidth);
                    // A line that wraps to nothing still takes one line of height, which keeps
                    // blank separators.
                    if (wrapped.isEmpty()) {
                        curY += lineHeight; // empty line for blank spacing separators
                        continue;
                    }

                    for (net.minecraft.util.FormattedCharSequence seq : wrapped) {
                        if (curY + lineHeight > maxDrawY && maxDrawY > 0) break;
                        graphics.text(font, seq, 0, curY, defaultColor, shadow);
                        curY += lineHeight;
                    }
                }
                graphics.pose().popMatrix();

                // Draw highlight overlays helpers if in Edit Mode
                boolean isHovered = mouseX >= tx && mouseX <= tx + tw && mouseY >= ty && mouseY <= ty + th && mouseX >= canvasX;
                if (isEditMode) {
                    boolean isSelected = selectedText != null && selectedText.id().equals(txt.id());
                    if (isSelected) {
                        graphics.outline(tx, ty, tw, th, 0xFF52D18A);
                        graphics.fill(tx - 2, ty - 2, tx + 3, ty + 3, 0xFF52D18A);
                        graphics.fill(tx + tw - 3, ty - 2, tx + tw + 2, ty + 3, 0xFF52D18A);
                        graphics.fill(tx - 2, ty + th - 3, tx + 3, ty + th + 2, 0xFF52D18A);
                        graphics.fill(tx + tw - 3, ty + th - 3, tx + tw + 2, ty + th + 2, 0xFF52D18A);
                    } else if (isHovered) {
                        graphics.outline(tx, ty, tw, th, 0x8852D18A);
                    }
                }
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false, so the game keeps running in single player while this screen is open.
        return false;
    }
}
