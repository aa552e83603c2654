/*
 * Edits one quest group of a chapter: its title, its colour chosen from a fixed palette, or its
 * removal. selectedColor is shared state: the palette buttons set it, rendering reads it for the
 * border and the highlight box, and saving writes it into the group. Save and delete both rebuild
 * the chapter and campaign as new objects, replacing entries by id. They then store the result in
 * ClientQuestState, submit it through QuestEditorModal, pass it to the callback and return to the
 * parent screen. Layout numbers appear in both init and extractRenderState and must match.
 */
package dev.albera.client.gui;

import dev.albera.client.ClientQuestState;
import dev.albera.definition.Campaign;
import dev.albera.definition.Chapter;
import dev.albera.definition.QuestGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class QuestGroupModal extends Screen {

    private final Screen parent;
    private final Campaign campaign;
    private final Chapter chapter;
    private final QuestGroup group;
    /**
     * May be null; when set, it receives the rebuilt campaign after either save or delete.
     */
    private final Consumer<Campaign> onSaveCallback;

    private EditBox titleInput;
    /**
     * Starts as the group's stored colour id, which may not be a palette id; it is saved unchanged
     * unless a palette button is pressed.
     */
    private String selectedColor;

    public record ColorPreset(String id, String name, int rgb) {}

    /**
     * List order fixes the button positions, and each id forms the translation key
     * "albera.palette.<id>".
     */
    public static final List<ColorPreset> PALETTE = List.of(
        new ColorPreset("blue", "Azul", 0xFF3B82F6),
        new ColorPreset("emerald", "Esmeralda", 0xFF10B981),
        new ColorPreset("purple", "Púrpura", 0xFF8B5CF6),
        new ColorPreset("amber", "Ámbar", 0xFFF59E0B),
        new ColorPreset("crimson", "Carmesí", 0xFFEF4444),
        new ColorPreset("slate", "Pizarra", 0xFF64748B)
    );

    public QuestGroupModal(Screen parent, Campaign campaign, Chapter chapter, QuestGroup group, Consumer<Campaign> onSaveCallback) {
        super(Component.translatable("albera.group_modal.title"));
        this.parent = parent;
        this.campaign = campaign;
        this.chapter = chapter;
        this.group = group;
        this.onSaveCallback = onSaveCallback;
        this.selectedColor = group.color();
    }

    @Override
    protected void init() {
        super.init();

        int modalW = 280;
        int modalH = 175;
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;

        titleInput = new EditBox(font, mx + 60, my + 34, modalW - 76, 16, Component.translatable("albera.editor.label_title"));
        titleInput.setMaxLength(64);
        titleInput.setValue(group.title());
        addRenderableWidget(titleInput);

        int colorStartX = mx + 16;
        int btnW = 38;
        int btnH = 18;

        for (int i = 0; i < PALETTE.size(); i++) {
            ColorPreset cp = PALETTE.get(i);
            // Index i sits at mx + 16 + i * 42, so index 3 is at mx + 142. The six buttons span 6
            // * 38 + 5 * 4 = 248 px, exactly the 280 - 32 inner width.
            int cx = colorStartX + (i % 6) * (btnW + 4);
            int cy = my + 72;

            addRenderableWidget(Button.builder(
                Component.translatable("albera.palette." + cp.id()),
                b -> selectedColor = cp.id()
            ).bounds(cx, cy, btnW, btnH).build());
        }

        addRenderableWidget(Button.builder(
            Component.translatable("albera.group_modal.delete_container").withStyle(ChatFormatting.RED),
            b -> deleteGroupAndClose()
        ).bounds(mx + 16, my + 110, modalW - 32, 18).build());

        addRenderableWidget(Button.builder(
            Component.translatable("albera.editor.btn_save").withStyle(ChatFormatting.GREEN),
            b -> saveAndClose()
        ).bounds(mx + 20, my + modalH - 26, 110, 18).build());

        addRenderableWidget(Button.builder(
            Component.translatable("albera.editor.btn_cancel"),
            b -> onClose()
        ).bounds(mx + modalW - 130, my + modalH - 26, 110, 18).build());
    }

    private void saveAndClose() {
        // Whitespace is trimmed and a blank title becomes "Grupo"; input is already capped at 64
        // characters.
        String newTitle = titleInput.getValue().trim();
        if (newTitle.isBlank()) newTitle = "Grupo";

        // Id and quest list are kept; only the title and colour change.
        QuestGroup updatedGroup = new QuestGroup(
            group.id(),
            newTitle,
            selectedColor,
            group.questIds()
        );

        List<QuestGroup> newGroups = new ArrayList<>();
        // Replacement by id keeps the groups' order; if no id matches, the list is copied
        // unchanged.
        for (QuestGroup g : chapter.groups()) {
            if (g.id().equals(group.id())) {
                newGroups.add(updatedGroup);
            } else {
                newGroups.add(g);
            }
        }

        // Every other chapter field is passed through as is, so only the group list differs.
        Chapter updatedCh = new Chapter(
            chapter.id(), chapter.title(), chapter.description(), chapter.icon(), chapter.appearance(),
            chapter.quests(), newGroups, chapter.images(), chapter.texts()
        );

        List<Chapter> updatedChapters = new ArrayList<>();
        // Same id-based replacement one level up, keeping the chapter order.
        for (Chapter ch : campaign.chapters()) {
            if (ch.id().equals(chapter.id())) {
                updatedChapters.add(updatedCh);
            } else {
                updatedChapters.add(ch);
            }
        }

        // The local cache, the server submission and the callback all receive the same campaign
        // object.
        Campaign updatedCamp = campaign.withChapters(updatedChapters);
        ClientQuestState.getInstance().putCampaign(updatedCamp);
        QuestEditorModal.submitCampaignToServer(updatedCamp);

        if (onSaveCallback != null) {
            onSaveCallback.accept(updatedCamp);
        }
        onClose();
    }

    /**
     * Only the group entry is dropped; chapter.quests() is passed on unchanged, so the group's
     * quests stay in the chapter.
     */
    private void deleteGroupAndClose() {
        List<QuestGroup> newGroups = new ArrayList<>();
        for (QuestGroup g : chapter.groups()) {
            if (!g.id().equals(group.id())) {
                newGroups.add(g);
            }
        }

        Chapter updatedCh = new Chapter(
            chapter.id(), chapter.title(), chapter.description(), chapter.icon(), chapter.appearance(),
            chapter.quests(), newGroups, chapter.images(), chapter.texts()
        );

        List<Chapter> updatedChapters = new ArrayList<>();
        for (Chapter ch : campaign.chapters()) {
            if (ch.id().equals(chapter.id())) {
                updatedChapters.add(updatedCh);
            } else {
                updatedChapters.add(ch);
            }
        }

        Campaign updatedCamp = campaign.withChapters(updatedChapters);
        ClientQuestState.getInstance().putCampaign(updatedCamp);
        QuestEditorModal.submitCampaignToServer(updatedCamp);

        if (onSaveCallback != null) {
            onSaveCallback.accept(updatedCamp);
        }
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0x88000000);

        int modalW = 280;
        int modalH = 175;
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;

        graphics.fill(mx, my, mx + modalW, my + modalH, 0xFF191C24);
        
        // Follows selectedColor on every frame, so the border changes as soon as a palette button
        // is pressed.
        int borderCol = getColorRgb(selectedColor);
        graphics.outline(mx, my, modalW, modalH, borderCol);

        graphics.fill(mx, my, mx + modalW, my + 22, 0xFF242A38);
        graphics.centeredText(font, Component.translatable("albera.group_modal.header").withStyle(ChatFormatting.BOLD), mx + modalW / 2, my + 7, 0xFFFFFFFF);

        graphics.text(font, Component.translatable("albera.editor.label_title"), mx + 16, my + 37, 0xFFCCCCCC, true);

        graphics.text(font, Component.translatable("albera.group_modal.color"), mx + 16, my + 58, 0xFFCCCCCC, true);

        // If selectedColor matches no palette id, the highlight stays on index 0 (blue). This
        // match is case-sensitive, while getColorRgb ignores case, so "EMERALD" gives an emerald
        // border but a highlight on the first button.
        int activeIdx = 0;
        for (int i = 0; i < PALETTE.size(); i++) {
            if (PALETTE.get(i).id().equals(selectedColor)) {
                activeIdx = i;
                break;
            }
        }
        int btnW = 38;
        int indX = mx + 16 + activeIdx * (btnW + 4);
        // Drawn 1 px outside the 38x18 button, which sits at y = my + 72, giving a 40x20 box.
        graphics.outline(indX - 1, my + 71, btnW + 2, 20, 0xFFFFFFFF);

        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * Case-insensitive lookup. A null or unknown id matches nothing and returns the blue preset's
     * value.
     */
    public static int getColorRgb(String colorId) {
        for (ColorPreset cp : PALETTE) {
            if (cp.id().equalsIgnoreCase(colorId)) {
                return cp.rgb();
            }
        }
        return 0xFF3B82F6;
    }

    @Override
    public void onClose() {
        // Skipped when the screen has no client reference yet.
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the modal is open.
        return false;
    }
}
