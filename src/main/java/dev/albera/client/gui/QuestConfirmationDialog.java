/*
 * Shows a modal confirm-or-cancel screen over a dimmed backdrop, with a red-outlined panel, a
 * warning header and the word-wrapped prompt. The panel size and centring are worked out
 * separately in init, which places the buttons, and in extractRenderState, which draws the panel,
 * so the two must stay in step. Confirm only runs onConfirm and leaves any screen change to it.
 * Cancel runs onCancel, or goes back to the parent screen when none is given.
 */
package dev.albera.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class QuestConfirmationDialog extends Screen {

    private final Screen parent;
    private final Component prompt;
    private final Runnable onConfirm;
    private final Runnable onCancel;

    public QuestConfirmationDialog(Screen parent, Component prompt, Runnable onConfirm, Runnable onCancel) {
        super(Component.translatable("albera.dialog.confirm"));
        this.parent = parent;
        this.prompt = prompt;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected void init() {
        super.init();

        // For example, on a 400x240 screen these give dx = 60 and dy = 65, the same corner the
        // panel is drawn at.
        int dialogW = 280;
        int dialogH = 110;
        int dx = (width - dialogW) / 2;
        int dy = (height - dialogH) / 2;

        addRenderableWidget(Button.builder(Component.translatable("albera.dialog.confirm").withStyle(ChatFormatting.RED), b -> {
            // The dialog is not closed here, so onConfirm must switch screens itself; with a null
            // onConfirm the button does nothing.
            if (onConfirm != null) onConfirm.run();
        }).bounds(dx + 20, dy + dialogH - 32, 110, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("albera.dialog.cancel"), b -> {
            // A non-null onCancel replaces the default return to the parent and must handle
            // navigation itself.
            if (onCancel != null) onCancel.run();
            else onClose();
        }).bounds(dx + dialogW - 130, dy + dialogH - 32, 110, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xCC000000);

        int dialogW = 280;
        int dialogH = 110;
        int dx = (width - dialogW) / 2;
        int dy = (height - dialogH) / 2;

        graphics.fill(dx, dy, dx + dialogW, dy + dialogH, 0xFF1C1E26);
        graphics.outline(dx, dy, dialogW, dialogH, 0xFFE05252);

        graphics.fill(dx, dy, dx + dialogW, dy + 22, 0xFF2B1F22);
        graphics.centeredText(font, Component.translatable("albera.dialog.warning").withStyle(ChatFormatting.BOLD, ChatFormatting.RED), dx + dialogW / 2, dy + 7, 0xFFFFFFFF);

        graphics.textWithWordWrap(font, prompt, dx + 16, dy + 32, dialogW - 32, 0xFFEEEEEE);

        // Called last so the buttons are painted on top of the panel.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // Skipped when the screen has no client reference yet, so closing is then a no-op.
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
