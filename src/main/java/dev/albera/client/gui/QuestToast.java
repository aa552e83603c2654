package dev.albera.client.gui;

import dev.albera.client.config.AlberaClientConfig;
import dev.albera.client.config.ToastCorner;
import dev.albera.definition.Quest;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Toast de misión completada. Esquina, duración y sonido se leen de
 * {@link AlberaClientConfig}.
 */
public class QuestToast implements Toast {

    private final Component header;
    private final Component subtitle;
    private final ItemStack iconStack;

    /**
     * Only ever changes from SHOW to HIDE.
     */
    private Visibility visibility = Visibility.SHOW;

    public QuestToast(Quest quest) {
        this(
            Component.translatable("albera.toast.completed").withStyle(ChatFormatting.BOLD, ChatFormatting.GREEN),
            QuestModalDialog.resolveText(quest.title()),
            QuestModalDialog.resolveItemStack(quest.icon())
        );
    }

    public QuestToast(Component header, Component subtitle, String icon) {
        this(header, subtitle, QuestModalDialog.resolveItemStack(icon));
    }

    public QuestToast(Component header, Component subtitle, ItemStack iconStack) {
        this.header = header;
        this.subtitle = subtitle;
        this.iconStack = iconStack;
    }

    /**
     * A null manager means nothing is queued. The text is shown literally, not translated.
     */
    public static void send(ToastManager manager, Component header, String text, String icon) {
        if (manager != null) {
            manager.addToast(new QuestToast(header, Component.literal(text), icon));
        }
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long visibleTime) {
        // Config is read on every update, so a changed duration applies to toasts already showing.
        long duration = AlberaClientConfig.get().toastDurationMs;
        // 5000 ms with a multiplier of 1.5 hides at 7500 ms.
        if (visibleTime >= (long) (duration * manager.getNotificationDisplayTimeMultiplier())) {
            visibility = Visibility.HIDE;
        }
    }

    /**
     * Entrada horizontal desde el borde izquierdo o derecho según la esquina configurada.
     */
    @Override
    public float xPos(int screenWidth, float progress) {
        ToastCorner corner = AlberaClientConfig.get().toastCorner;
        int w = width();
        int margin = 8;
        return switch (corner) {
            // progress runs from 0 to 1. On the left, x goes from -160 (off screen) to 8; on the
            // right, from screenWidth to screenWidth - 168.
            case TOP_LEFT, BOTTOM_LEFT -> (w + margin) * progress - w;
            case TOP_RIGHT, BOTTOM_RIGHT -> screenWidth - (w + margin) * progress;
        };
    }

    /**
     * Apila los toasts hacia abajo desde el borde superior o hacia arriba desde el
     * inferior; en las esquinas inferiores se usa la altura escalada de la GUI.
     */
    @Override
    public float yPos(int slotIndex) {
        ToastCorner corner = AlberaClientConfig.get().toastCorner;
        int h = height();
        int margin = 8;
        int slotSpacing = 4;
        return switch (corner) {
            // Slot 0 sits at y 8 and slot 1 at 8 + 36 = 44.
            case TOP_LEFT, TOP_RIGHT -> margin + slotIndex * (h + slotSpacing);
            case BOTTOM_LEFT, BOTTOM_RIGHT -> {
                int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
                // On a 240-high GUI, slot 0 sits at 240 - 8 - 32 = 200 and slot 1 at 240 - 8 - 64
                // - 4 = 164.
                yield screenHeight - margin - (slotIndex + 1) * h - slotIndex * slotSpacing;
            }
        };
    }

    /**
     * Dibuja fondo, borde esmeralda con acento izquierdo, icono, cabecera y el
     * subtítulo recortado con puntos suspensivos si no cabe.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long visibleTime) {
        int w = width();
        int h = height();

        graphics.fill(0, 0, w, h, 0xF0141822);
        graphics.outline(0, 0, w, h, 0xFF10B981); // borde esmeralda (accent)
        graphics.fill(0, 0, 4, h, 0xFF10B981);    // acento vertical izquierdo

        // Icono de la misión.
        graphics.item(iconStack, 8, 8);

        Component headerComp = header != null ? header
            : Component.translatable("albera.toast.completed").withStyle(ChatFormatting.BOLD, ChatFormatting.GREEN);

        graphics.text(font, headerComp, 30, 6, 0xFFFFFFFF, true);

        String titleStr = subtitle != null ? subtitle.getString() : "";
        // Text starts at x 30. Trimming to w - 44 = 116 px leaves room for the ellipsis within the
        // 124 px limit.
        if (font.width(titleStr) > w - 36) {
            titleStr = font.plainSubstrByWidth(titleStr, w - 44) + "…";
        }
        graphics.text(font, Component.literal(titleStr).withStyle(ChatFormatting.WHITE), 30, 18, 0xFFEEEEEE, true);
    }

    /**
     * Sonido de reto completado si {@code toastSound} está activo en la config; si no, ninguno.
     */
    @Override
    public SoundEvent getSoundEvent() {
        // null means the toast plays no sound.
        return AlberaClientConfig.get().toastSound ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : null;
    }

    public int width() {
        return 160;
    }

    public int height() {
        return 32;
    }
}
