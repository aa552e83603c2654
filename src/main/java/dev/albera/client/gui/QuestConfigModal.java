/*
 * Lets the player edit Albera client settings in a centred panel, then either commit or discard
 * the edits. The constructor copies the live config into the current* fields. Each button flips or
 * cycles one field and rewrites its own label. Save copies every field back, persists the config
 * and passes the cable style to QuestScreen. Reset loads a fresh config's defaults into the fields
 * and rebuilds the widgets so the labels match.
 */
package dev.albera.client.gui;

import dev.albera.client.config.HudCorner;
import dev.albera.client.config.AlberaClientConfig;
import dev.albera.client.config.ToastCorner;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * In-game configuration screen for Albera client settings.
 * Previews and controls toast placement, duration, HUD position, and general behavior sounds.
 */
public class QuestConfigModal extends Screen {

    /**
     * Edits go into the working copies below. The shared config is written only by saveAndClose,
     * apart from the toast fields copied in sendTestToast, which Cancel and Escape undo by putting
     * back openedConfig.
     */
    private final Screen parent;
    /**
     * Snapshot built from the live config's JSON text when the screen is constructed, not a
     * reference to the live object. Cancel and Escape put it back as the shared instance.
     */
    private final AlberaClientConfig openedConfig = AlberaClientConfig.fromJson(AlberaClientConfig.get().toJson());

    // Toast settings state
    private ToastCorner currentToastCorner;
    private long currentToastDurationMs;
    private boolean currentToastSound;

    // HUD settings state
    private boolean currentHudEnabled;
    private HudCorner currentHudCorner;
    private int currentHudOffsetX;
    private int currentHudOffsetY;
    private boolean currentHudRewardPulse;

    // General settings state
    private boolean currentAutoPin;
    /**
     * Each cycle leaves it as "straight", "curved" or "orthogonal", but it starts as whatever the
     * config held. It forms part of a translation key in getCableStyleText.
     */
    private String currentCableStyle;

    // Sound settings state
    private boolean currentCompletionSound;
    private boolean currentTaskProgressSound;

    /**
     * Toast durations in milliseconds, shown as 3s, 5s, 7s and 10s.
     */
    private static final long[] DURATION_PRESETS = {3000L, 5000L, 7000L, 10000L};
    /**
     * HUD offsets in pixels; cycleOffset steps through them in order.
     */
    private static final int[] OFFSET_PRESETS = {0, 4, 8, 12, 16, 24, 32, 48, 64};

    public QuestConfigModal(Screen parent) {
        super(Component.translatable("albera.config.title"));
        this.parent = parent;

        // Load current active values
        AlberaClientConfig cfg = AlberaClientConfig.get();
        // Taken from the live instance when the screen is built, so earlier unsaved test-toast
        // writes would already be included.
        this.currentToastCorner = cfg.toastCorner;
        this.currentToastDurationMs = cfg.toastDurationMs;
        this.currentToastSound = cfg.toastSound;
        this.currentHudEnabled = cfg.hudEnabled;
        this.currentHudCorner = cfg.hudCorner;
        this.currentHudOffsetX = cfg.hudOffsetX;
        this.currentHudOffsetY = cfg.hudOffsetY;
        this.currentHudRewardPulse = cfg.hudRewardPulse;
        this.currentAutoPin = cfg.autoPinOnProgress;
        this.currentCableStyle = cfg.cableStyle;
        this.currentCompletionSound = cfg.playCompletionSound;
        this.currentTaskProgressSound = cfg.playTaskProgressSound;
    }

    @Override
    protected void init() {
        super.init();

        int modalW = 380;
        int modalH = 260;
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;
        // colW = (380 - 36) / 2 = 172 and col2X = mx + 194, so the right column ends at mx + 366,
        // leaving the same 14px margin as the left.
        int colW = (modalW - 36) / 2;

        int col1X = mx + 14;
        int col2X = mx + 14 + colW + 8;

        // Button rows start just below the toast header at my + 32 and its rule at my + 41.
        // extractRenderState draws those fixed offsets.
        int y = my + 44;

        // --- TOASTS SECTION ---
        // Toast Corner
        Button toastCornerBtn = Button.builder(getToastCornerText(), b -> {
            currentToastCorner = currentToastCorner.next();
            // A button keeps its message until it is replaced, so each handler sets the label
            // again after changing the value.
            b.setMessage(getToastCornerText());
        }).bounds(col1X, y, colW, 18).build();
        addRenderableWidget(toastCornerBtn);

        // Toast Duration
        Button toastDurationBtn = Button.builder(getToastDurationText(), b -> {
            cycleToastDuration();
            b.setMessage(getToastDurationText());
        }).bounds(col2X, y, colW, 18).build();
        addRenderableWidget(toastDurationBtn);

        y += 22;

        // Toast Sound + Test button
        Button toastSoundBtn = Button.builder(getToastSoundText(), b -> {
            currentToastSound = !currentToastSound;
            b.setMessage(getToastSoundText());
        }).bounds(col1X, y, colW, 18).build();
        addRenderableWidget(toastSoundBtn);

        Button testToastBtn = Button.builder(Component.translatable("albera.config.btn_test_toast"), b -> {
            sendTestToast();
        }).bounds(col2X, y, colW, 18).build();
        addRenderableWidget(testToastBtn);

        // Example: rows at my + 44 and my + 66, then +38 reaches my + 104, just below the HUD
        // header at my + 92 and its rule at my + 101. The next +38 gives my + 164, below the
        // general header at my + 152.
        y += 38;

        // --- HUD TRACKER SECTION ---
        Button hudEnabledBtn = Button.builder(getHudEnabledText(), b -> {
            currentHudEnabled = !currentHudEnabled;
            b.setMessage(getHudEnabledText());
        }).bounds(col1X, y, colW, 18).build();
        addRenderableWidget(hudEnabledBtn);

        Button hudCornerBtn = Button.builder(getHudCornerText(), b -> {
            currentHudCorner = currentHudCorner.next();
            b.setMessage(getHudCornerText());
        }).bounds(col2X, y, colW, 18).build();
        addRenderableWidget(hudCornerBtn);

        y += 22;

        Button hudOffsetXBtn = Button.builder(getHudOffsetXText(), b -> {
            currentHudOffsetX = cycleOffset(currentHudOffsetX);
            b.setMessage(getHudOffsetXText());
        }).bounds(col1X, y, colW, 18).build();
        addRenderableWidget(hudOffsetXBtn);

        Button hudOffsetYBtn = Button.builder(getHudOffsetYText(), b -> {
            currentHudOffsetY = cycleOffset(currentHudOffsetY);
            b.setMessage(getHudOffsetYText());
        }).bounds(col2X, y, colW, 18).build();
        addRenderableWidget(hudOffsetYBtn);

        y += 38;

        // --- GENERAL SECTION ---
        Button cableStyleBtn = Button.builder(getCableStyleText(), b -> {
            cycleCableStyle();
            b.setMessage(getCableStyleText());
        }).bounds(col1X, y, colW, 18).build();
        addRenderableWidget(cableStyleBtn);

        Button compSoundBtn = Button.builder(getCompSoundText(), b -> {
            currentCompletionSound = !currentCompletionSound;
            b.setMessage(getCompSoundText());
        }).bounds(col2X, y, colW, 18).build();
        addRenderableWidget(compSoundBtn);

        y += 22;

        Button taskSoundBtn = Button.builder(getTaskSoundText(), b -> {
            currentTaskProgressSound = !currentTaskProgressSound;
            b.setMessage(getTaskSoundText());
        }).bounds(col1X, y, colW, 18).build();
        addRenderableWidget(taskSoundBtn);

        // This HUD option sits in the general section's second row, at my + 186.
        Button pulseBtn = Button.builder(getRewardPulseText(), b -> {
            currentHudRewardPulse = !currentHudRewardPulse;
            b.setMessage(getRewardPulseText());
        }).bounds(col2X, y, colW, 18).build();
        addRenderableWidget(pulseBtn);

        // Bottom Buttons (Save, Reset, Cancel)
        int botY = my + modalH - 24;
        addRenderableWidget(Button.builder(Component.translatable("albera.config.btn_reset").withStyle(ChatFormatting.RED), b -> {
            resetDefaults();
        }).bounds(mx + 14, botY, 84, 18).build());

        addRenderableWidget(Button.builder(Component.translatable("albera.editor.btn_save").withStyle(ChatFormatting.GREEN), b -> {
            saveAndClose();
        }).bounds(mx + modalW - 170, botY, 84, 18).build());

        addRenderableWidget(Button.builder(Component.translatable("albera.editor.btn_cancel"), b -> {
            // Putting the snapshot back also undoes the toast fields that sendTestToast wrote into
            // the live config.
            AlberaClientConfig.setInstance(openedConfig);
            onClose();
        }).bounds(mx + modalW - 82, botY, 68, 18).build());
    }

    private Component getToastCornerText() {
        return Component.translatable("albera.config.toast_corner", currentToastCorner.getDisplayName());
    }

    private Component getToastDurationText() {
        // Whole seconds with truncation: 7000 shows "7s" and 2500 would show "2s".
        int sec = (int) (currentToastDurationMs / 1000L);
        return Component.translatable("albera.config.toast_duration", sec + "s");
    }

    private Component getToastSoundText() {
        return Component.translatable("albera.config.toast_sound",
                Component.translatable(currentToastSound ? "albera.config.enabled" : "albera.config.disabled"));
    }

    private Component getHudEnabledText() {
        return Component.translatable("albera.config.hud_enabled",
                Component.translatable(currentHudEnabled ? "albera.config.enabled" : "albera.config.disabled"));
    }

    private Component getHudCornerText() {
        return Component.translatable("albera.config.hud_corner", currentHudCorner.getDisplayName());
    }

    private Component getHudOffsetXText() {
        return Component.translatable("albera.config.hud_offset_x", currentHudOffsetX + "px");
    }

    private Component getHudOffsetYText() {
        return Component.translatable("albera.config.hud_offset_y", currentHudOffsetY + "px");
    }

    private Component getCableStyleText() {
        // Find corresponding canvas translation key
        String key = "albera.canvas.cable_style_" + currentCableStyle;
        return Component.translatable("albera.config.cable_style", Component.translatable(key));
    }

    private Component getCompSoundText() {
        return Component.translatable("albera.config.sound_completion",
                Component.translatable(currentCompletionSound ? "albera.config.enabled" : "albera.config.disabled"));
    }

    private Component getTaskSoundText() {
        return Component.translatable("albera.config.sound_task",
                Component.translatable(currentTaskProgressSound ? "albera.config.enabled" : "albera.config.disabled"));
    }

    private Component getRewardPulseText() {
        return Component.translatable("albera.config.reward_pulse",
                Component.translatable(currentHudRewardPulse ? "albera.config.enabled" : "albera.config.disabled"));
    }

    /**
     * Moves to the preset after the current one, wrapping from 10000 to 3000. A value that is not
     * a preset, such as 4000 from a config file, jumps to 5000.
     */
    private void cycleToastDuration() {
        int idx = 0;
        for (int i = 0; i < DURATION_PRESETS.length; i++) {
            if (DURATION_PRESETS[i] == currentToastDurationMs) {
                idx = (i + 1) % DURATION_PRESETS.length;
                currentToastDurationMs = DURATION_PRESETS[idx];
                return;
            }
        }
        currentToastDurationMs = DURATION_PRESETS[1]; // fallback to 5s
    }

    /**
     * Same scheme as durations: 64 wraps to 0, and a value that is not a preset, such as 10,
     * becomes 8.
     */
    private int cycleOffset(int current) {
        for (int i = 0; i < OFFSET_PRESETS.length; i++) {
            if (OFFSET_PRESETS[i] == current) {
                return OFFSET_PRESETS[(i + 1) % OFFSET_PRESETS.length];
            }
        }
        return OFFSET_PRESETS[2]; // fallback to 8px
    }

    private void cycleCableStyle() {
        // Any other value, including null, becomes "straight"; the equals calls on the literals
        // cannot throw on null.
        if ("straight".equals(currentCableStyle)) currentCableStyle = "curved";
        else if ("curved".equals(currentCableStyle)) currentCableStyle = "orthogonal";
        else currentCableStyle = "straight";
    }

    private void sendTestToast() {
        // Writes only the three toast choices into the live config before sending. They stay there
        // until Save rewrites them or Cancel or Escape puts back the snapshot.
        if (minecraft != null && minecraft.gui.toastManager() != null) {
            AlberaClientConfig cfg = AlberaClientConfig.get();
            cfg.toastCorner = currentToastCorner;
            cfg.toastDurationMs = currentToastDurationMs;
            cfg.toastSound = currentToastSound;

            QuestToast.send(
                    minecraft.gui.toastManager(),
                    Component.translatable("albera.config.test_toast_header").withStyle(ChatFormatting.BOLD, ChatFormatting.GREEN),
                    Component.translatable("albera.config.test_toast_body").getString(),
                    "minecraft:compass"
            );
        }
    }

    private void resetDefaults() {
        // A new instance is used only for its field defaults; nothing is persisted until Save.
        AlberaClientConfig def = new AlberaClientConfig();
        this.currentToastCorner = def.toastCorner;
        this.currentToastDurationMs = def.toastDurationMs;
        this.currentToastSound = def.toastSound;
        this.currentHudEnabled = def.hudEnabled;
        this.currentHudCorner = def.hudCorner;
        this.currentHudOffsetX = def.hudOffsetX;
        this.currentHudOffsetY = def.hudOffsetY;
        this.currentHudRewardPulse = def.hudRewardPulse;
        this.currentAutoPin = def.autoPinOnProgress;
        this.currentCableStyle = def.cableStyle;
        this.currentCompletionSound = def.playCompletionSound;
        this.currentTaskProgressSound = def.playTaskProgressSound;

        // Rebuilding the widgets re-creates every button from the reset fields. Without this, the
        // labels would keep showing the old values.
        clearWidgets();
        init();
    }

    private void saveAndClose() {
        // All working fields are written into the live instance before save() persists it.
        AlberaClientConfig cfg = AlberaClientConfig.get();
        cfg.toastCorner = currentToastCorner;
        cfg.toastDurationMs = currentToastDurationMs;
        cfg.toastSound = currentToastSound;
        cfg.hudEnabled = currentHudEnabled;
        cfg.hudCorner = currentHudCorner;
        cfg.hudOffsetX = currentHudOffsetX;
        cfg.hudOffsetY = currentHudOffsetY;
        cfg.hudRewardPulse = currentHudRewardPulse;
        cfg.autoPinOnProgress = currentAutoPin;
        cfg.cableStyle = currentCableStyle;
        cfg.playCompletionSound = currentCompletionSound;
        cfg.playTaskProgressSound = currentTaskProgressSound;

        AlberaClientConfig.save();
        QuestScreen.setCableStyle(currentCableStyle);
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The section text and rules below use the same fixed offsets as the button rows placed in
        // init.
        graphics.fill(0, 0, width, height, 0x88000000);

        int modalW = 380;
        int modalH = 260;
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;

        // Modal BG
        graphics.fill(mx, my, mx + modalW, my + modalH, 0xF0141822);
        graphics.outline(mx, my, modalW, modalH, 0xFF353C4C);

        // Header
        graphics.fill(mx, my, mx + modalW, my + 24, 0xFF1C2230);
        graphics.fill(mx, my + 24, mx + modalW, my + 25, 0xFF353C4C);
        graphics.text(font, Component.translatable("albera.config.title").withStyle(ChatFormatting.BOLD), mx + 14, my + 8, 0xFFFFD700, true);

        // Section headers
        graphics.text(font, Component.translatable("albera.config.section_toasts").withStyle(ChatFormatting.AQUA), mx + 14, my + 32, 0xFF6EA8E8, false);
        graphics.fill(mx + 14, my + 41, mx + modalW - 14, my + 42, 0xFF283040);

        graphics.text(font, Component.translatable("albera.config.section_hud").withStyle(ChatFormatting.AQUA), mx + 14, my + 92, 0xFF6EA8E8, false);
        graphics.fill(mx + 14, my + 101, mx + modalW - 14, my + 102, 0xFF283040);

        graphics.text(font, Component.translatable("albera.config.section_general").withStyle(ChatFormatting.AQUA), mx + 14, my + 152, 0xFF6EA8E8, false);
        graphics.fill(mx + 14, my + 161, mx + modalW - 14, my + 162, 0xFF283040);

        // Save/cancel panel separator
        graphics.fill(mx + 14, my + modalH - 30, mx + modalW - 14, my + modalH - 29, 0xFF283040);

        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        // 256 is GLFW's Escape key code. Escape restores the snapshot like Cancel, and returning
        // true stops the default key handling.
        if (event.key() == 256) {
            AlberaClientConfig.setInstance(openedConfig);
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Closing does not restore anything itself, so Save keeps its writes; only the Cancel and
        // Escape paths put back the snapshot first.
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }
}
