/*
 * Runs a modal editor for one chapter text note: it creates a note when no original text is given
 * and edits or deletes it otherwise. init lays out the widgets, and their lambdas change the
 * shared fields selectedBackground, boxWidth, boxHeight and textScale. extractRenderState reads
 * those fields every frame to draw the colour swatches, the highlights on the active choices and a
 * live preview of the text. Format buttons and swatch clicks both go through insertFormat, which
 * replaces the current selection in the edit box. Save and delete each build a new Chapter with a
 * rewritten text list, then applyChapterUpdate stores the campaign locally, sends it to the
 * server, runs the callback and returns to the parent screen.
 */
package dev.albera.client.gui;

import dev.albera.client.ClientQuestState;
import dev.albera.definition.Campaign;
import dev.albera.definition.Chapter;
import dev.albera.definition.ChapterText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public class ChapterTextEditorModal extends Screen {

    /**
     * Screen that onClose brings back, whether the modal is cancelled, saved or deleted.
     */
    private final Screen parent;
    private final Campaign campaign;
    private final Chapter chapter;
    /**
     * Null when adding a note; otherwise its id and x/y position are reused by saveText and its id
     * is what deleteText removes.
     */
    private final ChapterText originalText;
    /**
     * Decides in init whether the delete button is added, so a note that was never saved cannot be
     * deleted.
     */
    private final boolean isNew;
    /**
     * May be null; when set, applyChapterUpdate passes it the rebuilt campaign after the local
     * store and the server submit.
     */
    private final Consumer<Campaign> onSaveCallback;

    /**
     * Rebuilt on every init call, so any code that holds it must read the field again rather than
     * keep an old reference.
     */
    private MultiLineEditBox textInput;
    private String selectedBackground; // "book", "dark", "wood", "transparent"
    /**
     * Box size of the note, kept between 1 and 24 by the W/H buttons and set to whole numbers by
     * the presets; the default 6 x 4 makes the 6x4 preset show as active.
     */
    private double boxWidth = 6.0D, boxHeight = 4.0D;
    /**
     * Always positive after construction, because a stored scale of zero or less is replaced by
     * 1.0.
     */
    private double textScale = 1.0D;

    // Background selection buttons for state highlighting
    private Button btnBgBook;
    private Button btnBgDark;
    private Button btnBgWood;
    private Button btnBgTransparent;

    /**
     * Kept as fields only so extractRenderState can outline the preset whose exact width and
     * height match the current box.
     */
    private Button btnPre4x3, btnPre6x4, btnPre8x5, btnPre10x6;
    /**
     * Kept as fields so the button whose value equals textScale can be highlighted.
     */
    private Button btnScale075, btnScale100, btnScale125, btnScale150;

    /**
     * Index i here lines up with COLOR_NAMES[i] and COLOR_RGB[i]; clicking swatch i inserts "§"
     * followed by this code.
     */
    private static final String[] COLOR_CODES = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"
    };

    /**
     * Tooltip text shown while the mouse is over swatch i; each entry starts with its own colour
     * code, so the tooltip is drawn in that colour.
     */
    private static final String[] COLOR_NAMES = {
            "§0Negro (§0)", "§1Azul Marino (§1)", "§2Verde Oscuro (§2)", "§3Turquesa (§3)",
            "§4Rojo Oscuro (§4)", "§5Morado (§5)", "§6Dorado (§6)", "§7Gris Claro (§7)",
            "§8Gris Oscuro (§8)", "§9Azul (§9)", "§aVerde Claro (§a)", "§bAguamarina (§b)",
            "§cRojo (§c)", "§dRosa (§d)", "§eAmarillo (§e)", "§fBlanco (§f)"
    };

    /**
     * Opaque ARGB fill for each swatch, drawn in the same order as COLOR_CODES.
     */
    private static final int[] COLOR_RGB = {
            0xFF000000, 0xFF0000AA, 0xFF00AA00, 0xFF00AAAA,
            0xFFAA0000, 0xFFAA00AA, 0xFFFFAA00, 0xFFAAAAAA,
            0xFF555555, 0xFF5555FF, 0xFF55FF55, 0xFF55FFFF,
            0xFFFF5555, 0xFFFF55FF, 0xFFFFFF55, 0xFFFFFFFF
    };

    /**
     * Copies the stored size, background and scale from an existing note; the background is
     * lower-cased so it matches the literal comparisons in render, a null background becomes
     * "book", and a scale of 0 becomes 1.0.
     */
    public ChapterTextEditorModal(Screen parent, Campaign campaign, Chapter chapter, ChapterText originalText, Consumer<Campaign> onSaveCallback) {
        super(Component.translatable(originalText == null ? "albera.text.add_title" : "albera.text.edit_title"));
        this.parent = parent;
        this.campaign = campaign;
        this.chapter = chapter;
        this.originalText = originalText;
        this.isNew = originalText == null;
        this.onSaveCallback = onSaveCallback;

        if (originalText != null) {
            this.boxWidth = originalText.width();
            this.boxHeight = originalText.height();
            this.selectedBackground = originalText.background() != null ? originalText.background().toLowerCase() : "book";
            this.textScale = originalText.scale() > 0 ? originalText.scale() : 1.0;
        } else {
            this.selectedBackground = "book"; // Default is pergamino/book
        }
    }

    @Override
    protected void init() {
        // The modal is a fixed 400 x 264 box centred on the screen; the same numbers are repeated
        // in extractRenderState and mouseClicked, so all three places must change together.
        int modalW = 400;
        int modalH = 264;
        int modalX = (this.width - modalW) / 2;
        int modalY = (this.height - modalH) / 2;

        // 1. Styling Format Buttons Row (y = modalY + 42)
        int styleX = modalX + 14;
        int styleY = modalY + 42;
        
        // Each style button inserts its legacy formatting code at the cursor, or over the
        // selection, via insertFormat.
        addRenderableWidget(Button.builder(Component.literal("B").withStyle(ChatFormatting.BOLD), b -> insertFormat("§l"))
                .tooltip(Tooltip.create(Component.literal("Negrita (§l)")))
                .bounds(styleX, styleY, 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("I").withStyle(ChatFormatting.ITALIC), b -> insertFormat("§o"))
                .tooltip(Tooltip.create(Component.literal("Cursiva (§o)")))
                .bounds(styleX + 22, styleY, 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("U").withStyle(ChatFormatting.UNDERLINE), b -> insertFormat("§n"))
                .tooltip(Tooltip.create(Component.literal("Subrayado (§n)")))
                .bounds(styleX + 44, styleY, 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("S").withStyle(ChatFormatting.STRIKETHROUGH), b -> insertFormat("§m"))
                .tooltip(Tooltip.create(Component.literal("Tachado (§m)")))
                .bounds(styleX + 66, styleY, 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("↺"), b -> insertFormat("§r"))
                .tooltip(Tooltip.create(Component.literal("Restablecer formato (§r)")))
                .bounds(styleX + 88, styleY, 20, 16).build());

        // Starts the symbol buttons just right of the five 20-pixel style buttons: the last one
        // ends at styleX + 108, and this leaves a 4-pixel gap.
        int symX = styleX + 112;
        addRenderableWidget(Button.builder(Component.literal("•"), b -> insertFormat("• "))
                .tooltip(Tooltip.create(Component.literal("Viñeta (• )")))
                .bounds(symX, styleY, 18, 16).build());
        addRenderableWidget(Button.builder(Component.literal("★"), b -> insertFormat("★ "))
                .tooltip(Tooltip.create(Component.literal("Estrella (★ )")))
                .bounds(symX + 20, styleY, 18, 16).build());
        addRenderableWidget(Button.builder(Component.literal("▶"), b -> insertFormat("▶ "))
                .tooltip(Tooltip.create(Component.literal("Flecha (▶ )")))
                .bounds(symX + 40, styleY, 18, 16).build());
        addRenderableWidget(Button.builder(Component.literal("⚔"), b -> insertFormat("⚔ "))
                .tooltip(Tooltip.create(Component.literal("Espadas (⚔ )")))
                .bounds(symX + 60, styleY, 18, 16).build());
        addRenderableWidget(Button.builder(Component.literal("⚡"), b -> insertFormat("⚡ "))
                .tooltip(Tooltip.create(Component.literal("Rayo (⚡ )")))
                .bounds(symX + 80, styleY, 18, 16).build());
        // Inserts a real line break, which the preview renders as a separate line.
        addRenderableWidget(Button.builder(Component.literal("↵"), b -> insertFormat("\n"))
                .tooltip(Tooltip.create(Component.literal("Nueva línea")))
                .bounds(symX + 100, styleY, 18, 16).build());

        // 2. Background Buttons (Right of Styling row)
        int bgX = modalX + 292;
        // The background buttons only set the field; the green highlight on the active one comes
        // from extractRenderState on the next frame.
        btnBgBook = Button.builder(Component.literal("📖"), b -> selectedBackground = "book")
                .tooltip(Tooltip.create(Component.literal("Fondo: Pergamino / Libro")))
                .bounds(bgX, styleY, 22, 16).build();
        addRenderableWidget(btnBgBook);
        
        btnBgDark = Button.builder(Component.literal("⬛"), b -> selectedBackground = "dark")
                .tooltip(Tooltip.create(Component.literal("Fondo: Pizarra Oscura")))
                .bounds(bgX + 24, styleY, 22, 16).build();
        addRenderableWidget(btnBgDark);
        
        btnBgWood = Button.builder(Component.literal("🪵"), b -> selectedBackground = "wood")
                .tooltip(Tooltip.create(Component.literal("Fondo: Madera")))
                .bounds(bgX + 48, styleY, 22, 16).build();
        addRenderableWidget(btnBgWood);
        
        btnBgTransparent = Button.builder(Component.literal("⬜"), b -> selectedBackground = "transparent")
                .tooltip(Tooltip.create(Component.literal("Fondo: Transparente")))
                .bounds(bgX + 72, styleY, 22, 16).build();
        addRenderableWidget(btnBgTransparent);

        // 3. Text Input MULTILINE (50px height, at y = modalY + 62)
        // A resize runs init again; the box then keeps the text typed so far.
        String initialContent = textInput != null ? textInput.getValue() : originalText != null ? originalText.text() : "§6§l¡Nota de Capítulo!\n§7Escribe instrucciones o lore aquí...";
        // Limits are applied before setValue so the initial content goes in under the
        // 2048-character and 40-line caps.
        textInput = MultiLineEditBox.builder()
                .setX(modalX + 14)
                .setY(modalY + 62)
                .setShowBackground(true)
                .setPlaceholder(Component.literal("Escribe tu nota aquí..."))
                .build(this.font, modalW - 28, 50, Component.literal("Texto"));
        textInput.setCharacterLimit(2048);
        textInput.setLineLimit(40);
        textInput.setValue(initialContent);
        addRenderableWidget(textInput);

        // 4. Dimension Adjusters row (y = modalY + 116)
        int ctrlY = modalY + 116;
        // Subtracts one, rounds to one decimal and stops at 1.0; for example a stored 6.25 becomes
        // round(52.5) / 10 = 5.3, and 1.5 becomes 0.5, which is raised to 1.0.
        addRenderableWidget(Button.builder(Component.literal("W -"), b -> boxWidth = Math.max(1.0, Math.round((boxWidth - 1.0) * 10.0) / 10.0))
                .bounds(modalX + 14, ctrlY, 26, 15).build());
        // Same step upwards, capped at 24.0; 23.5 becomes 24.5 and is then held at 24.0.
        addRenderableWidget(Button.builder(Component.literal("W +"), b -> boxWidth = Math.min(24.0, Math.round((boxWidth + 1.0) * 10.0) / 10.0))
                .bounds(modalX + 42, ctrlY, 26, 15).build());
        // Height uses the same rounding and lower bound as width.
        addRenderableWidget(Button.builder(Component.literal("H -"), b -> boxHeight = Math.max(1.0, Math.round((boxHeight - 1.0) * 10.0) / 10.0))
                .bounds(modalX + 72, ctrlY, 26, 15).build());
        addRenderableWidget(Button.builder(Component.literal("H +"), b -> boxHeight = Math.min(24.0, Math.round((boxHeight + 1.0) * 10.0) / 10.0))
                .bounds(modalX + 100, ctrlY, 26, 15).build());

        // Presets
        btnPre4x3 = Button.builder(Component.literal("4x3"), b -> { boxWidth = 4.0; boxHeight = 3.0; })
                .bounds(modalX + 132, ctrlY, 28, 15).build();
        btnPre6x4 = Button.builder(Component.literal("6x4"), b -> { boxWidth = 6.0; boxHeight = 4.0; })
                .bounds(modalX + 162, ctrlY, 28, 15).build();
        btnPre8x5 = Button.builder(Component.literal("8x5"), b -> { boxWidth = 8.0; boxHeight = 5.0; })
                .bounds(modalX + 192, ctrlY, 28, 15).build();
        btnPre10x6 = Button.builder(Component.literal("10x6"), b -> { boxWidth = 10.0; boxHeight = 6.0; })
                .bounds(modalX + 222, ctrlY, 32, 15).build();
        // Presets are built first and added afterwards so the fields already hold the buttons that
        // render highlights.
        addRenderableWidget(btnPre4x3);
        addRenderableWidget(btnPre6x4);
        addRenderableWidget(btnPre8x5);
        addRenderableWidget(btnPre10x6);

        // Scale buttons
        btnScale075 = Button.builder(Component.literal("0.75x"), b -> textScale = 0.75)
                .bounds(modalX + 260, ctrlY, 34, 15).build();
        btnScale100 = Button.builder(Component.literal("1.0x"), b -> textScale = 1.0)
                .bounds(modalX + 296, ctrlY, 30, 15).build();
        btnScale125 = Button.builder(Component.literal("1.25x"), b -> textScale = 1.25)
                .bounds(modalX + 328, ctrlY, 34, 15).build();
        btnScale150 = Button.builder(Component.literal("1.5x"), b -> textScale = 1.5)
                .bounds(modalX + 364, ctrlY, 30, 15).build();
        // The scale buttons assign exactly the literals that extractRenderState compares against,
        // so whichever one was clicked is highlighted.
        addRenderableWidget(btnScale075);
        addRenderableWidget(btnScale100);
        addRenderableWidget(btnScale125);
        addRenderableWidget(btnScale150);

        // 5. Buttons Row (y = modalY + modalH - 24)
        int bottomY = modalY + modalH - 24;
        // Cancel leaves the campaign untouched and only returns to the parent screen.
        addRenderableWidget(Button.builder(Component.translatable("albera.ui.cancel"), b -> this.onClose())
                .bounds(modalX + 14, bottomY, 70, 18).build());

        // Delete appears only when editing an existing note, which matches the null guard at the
        // top of deleteText.
        if (!this.isNew) {
            addRenderableWidget(Button.builder(Component.translatable("albera.text.delete"), b -> deleteText())
                    .bounds(modalX + 90, bottomY, 74, 18).build());
        }

        addRenderableWidget(Button.builder(Component.translatable("albera.ui.save"), b -> saveText())
                .bounds(modalX + modalW - 96, bottomY, 82, 18).build());
    }

    /**
     * Replaces the selected range with code and places the cursor just after it. It uses
     * reflection to reach the box's private textField and its selectCursor, because the selection
     * anchor is not exposed. If the field is null, it appends code at the end of the text instead.
     * Any exception also falls back to appending. It does nothing at all before init has built
     * textInput.
     */
    private void insertFormat(String code) {
        if (this.textInput != null) {
            try {
                Field f = MultiLineEditBox.class.getDeclaredField("textField");
                f.setAccessible(true);
                MultilineTextField tf = (MultilineTextField) f.get(this.textInput);
                if (tf != null) {
                    // Access private selectCursor to get current text selection range
                    Field selectCursorField = MultilineTextField.class.getDeclaredField("selectCursor");
                    selectCursorField.setAccessible(true);
                    int cursor = tf.cursor();
                    int selectCursor = selectCursorField.getInt(tf);
                    // The anchor can be on either side of the cursor, so min and max give the
                    // range; with no selection both are equal and the code is simply inserted.
                    int selectionStart = Math.min(cursor, selectCursor);
                    int selectionEnd = Math.max(cursor, selectCursor);
                    
                    String current = tf.value();
                    // For example, "abcd" with cursor 1 and anchor 3 and code "§l" gives "a" +
                    // "§l" + "d" = "a§ld", and the cursor then moves to 3.
                    String updated = current.substring(0, selectionStart) + code + current.substring(selectionEnd);
                    tf.setValue(updated);
                    tf.seekCursor(Whence.ABSOLUTE, selectionStart + code.length());
                } else {
                    this.textInput.setValue(this.textInput.getValue() + code);
                }
            } catch (Throwable ignored) {
                this.textInput.setValue(this.textInput.getValue() + code);
            }
            // A click sound at pitch 1.2 confirms the insert; it is played on both the reflective
            // path and the append path.
            if (this.minecraft != null) {
                this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2F));
            }
        }
    }

    /**
     * Draws in layers: the dim overlay, the modal frame, the swatches, the active highlights and
     * the preview come first, then super draws the widgets over them, and the colour tooltip is
     * queued last.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Dim world background heavily to focus on editor window
        graphics.fill(0, 0, this.width, this.height, 0xAA000000);

        int modalW = 400;
        int modalH = 264;
        int modalX = (this.width - modalW) / 2;
        int modalY = (this.height - modalH) / 2;

        // Modal backdrop canvas
        graphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, 0xFF181A22);
        graphics.outline(modalX, modalY, modalW, modalH, 0xFF353C4C);

        // Headers
        graphics.text(this.font, this.title.copy().withStyle(ChatFormatting.BOLD), modalX + 14, modalY + 8, 0xFFFFFFFF, true);
        graphics.text(this.font, Component.literal("Fondo:"), modalX + 254, modalY + 46, 0xFF7F8998, false);

        // Color Palette Swatches row (y = modalY + 24)
        int colorStartX = modalX + 14;
        int colorY = modalY + 24;
        int swatchW = 20;
        int swatchH = 14;
        int swatchGap = 3;
        String hoveredColorTooltip = null;

        // Swatch i starts at colorStartX + i * 23, so the last swatch (i = 15) covers modalX + 359
        // to modalX + 379, inside the 400-pixel modal.
        for (int i = 0; i < 16; i++) {
            int sx = colorStartX + i * (swatchW + swatchGap);
            int sy = colorY;
            // The bounds are inclusive on both edges; mouseClicked uses the identical test, so the
            // hovered swatch is always the one a click hits.
            boolean isHovered = mouseX >= sx && mouseX <= sx + swatchW && mouseY >= sy && mouseY <= sy + swatchH;
            
            if (isHovered) {
                hoveredColorTooltip = COLOR_NAMES[i];
            }

            graphics.fill(sx, sy, sx + swatchW, sy + swatchH, COLOR_RGB[i]);
            if (isHovered) {
                graphics.outline(sx - 1, sy - 1, swatchW + 2, swatchH + 2, 0xFFFFFFFF);
            } else {
                graphics.outline(sx, sy, swatchW, swatchH, 0xFF2A3140);
            }
        }

        // Active background highlight borders
        highlightActiveButton(graphics, btnBgBook, "book".equals(selectedBackground));
        highlightActiveButton(graphics, btnBgDark, "dark".equals(selectedBackground));
        highlightActiveButton(graphics, btnBgWood, "wood".equals(selectedBackground));
        highlightActiveButton(graphics, btnBgTransparent, "transparent".equals(selectedBackground));

        // Active preset highlight
        highlightActiveButton(graphics, btnPre4x3, boxWidth == 4.0 && boxHeight == 3.0);
        highlightActiveButton(graphics, btnPre6x4, boxWidth == 6.0 && boxHeight == 4.0);
        highlightActiveButton(graphics, btnPre8x5, boxWidth == 8.0 && boxHeight == 5.0);
        highlightActiveButton(graphics, btnPre10x6, boxWidth == 10.0 && boxHeight == 6.0);

        // Active scale highlight
        highlightActiveButton(graphics, btnScale075, textScale == 0.75);
        highlightActiveButton(graphics, btnScale100, textScale == 1.0);
        highlightActiveButton(graphics, btnScale125, textScale == 1.25);
        highlightActiveButton(graphics, btnScale150, textScale == 1.5);

        // Preview region (y = modalY + 135)
        int prevX = modalX + 14;
        int prevY = modalY + 135;
        int prevW = modalW - 28;
        int prevH = 74;

        // Background covering based on selectedBackground setting
        if ("book".equals(selectedBackground)) {
            graphics.fill(prevX, prevY, prevX + prevW, prevY + prevH, 0xF0E6D6B8);
            graphics.outline(prevX, prevY, prevW, prevH, 0xFF8C7355);
        } else if ("dark".equals(selectedBackground)) {
            graphics.fill(prevX, prevY, prevX + prevW, prevY + prevH, 0xF0101216);
            graphics.outline(prevX, prevY, prevW, prevH, 0xFF353C4C);
        } else if ("wood".equals(selectedBackground)) {
            graphics.fill(prevX, prevY, prevX + prevW, prevY + prevH, 0xF08F7148);
            graphics.outline(prevX, prevY, prevW, prevH, 0xFF5C4427);
        } else {
            // Transparent background
            graphics.fill(prevX, prevY, prevX + prevW, prevY + prevH, 0x22000000);
            graphics.outline(prevX, prevY, prevW, prevH, 0x55667788);
        }

        // Draw live text preview parsed with current scale, color, and formatting inside preview box
        String text = this.textInput != null ? this.textInput.getValue() : "";
        // On the light book background the text is drawn dark with no shadow; the other
        // backgrounds use white text with a shadow.
        int defaultColor = "book".equals(selectedBackground) ? 0xFF302010 : 0xFFFFFFFF;
        boolean shadow = !"book".equals(selectedBackground);

        int padding = 6;
        float scale = (float) textScale;
        // Width is divided by the scale because text is laid out in unscaled units; at 1.5x, (372
        // - 12) / 1.5 = 240, with a floor of 10.
        int availableWidth = Math.max(10, (int) ((prevW - padding * 2) / scale));

        // Clips the preview to the box inset by 2 pixels, so wrapped or tall text never spills
        // onto the controls below. It is set before the pose moves, which would move it as well.
        graphics.enableScissor(prevX + 2, prevY + 2, prevX + prevW - 2, prevY + prevH - 2);
        graphics.pose().pushMatrix();
        // Translating before scaling keeps the 6-pixel padding at screen size, while only the text
        // itself is enlarged.
        graphics.pose().translate(prevX + padding, prevY + padding);
        graphics.pose().scale(scale, scale);

        int curY = 0;
        int lineHeight = this.font.lineHeight + 1;
        // The height limit is in scaled units too; for example, with 62 units free at scale 1.0
        // and a lineHeight of 10, lines start at 0 through 50 and the seventh (60 + 10 > 62) stops
        // the loop.
        int maxDrawY = (int) ((prevH - padding * 2) / scale);

        var parsed = LegacyTextFormatter.parseLines(text);
        for (var comp : parsed) {
            // The inner loop's break only leaves that line's wrapped parts, so this check stops
            // the outer loop once the box is full.
            if (curY + lineHeight > maxDrawY && maxDrawY > 0) break;
            var wrapped = this.font.split(comp, availableWidth);
            // A source line that wraps to nothing still advances curY, so blank lines keep their
            // spacing in the preview.
            if (wrapped.isEmpty()) {
                curY += lineHeight;
                continue;
            }
            for (var seq : wrapped) {
                if (curY + lineHeight > maxDrawY && maxDrawY > 0) break;
                graphics.text(this.font, seq, 0, curY, defaultColor, shadow);
                curY += lineHeight;
            }
        }

        // Clears the clip and restores the pose so the info line and widgets drawn afterwards are
        // neither clipped nor scaled.
        graphics.disableScissor();
        graphics.pose().popMatrix();

        // Measurements text info line (y = modalY + 214)
        graphics.text(this.font, 
                Component.literal(String.format("W: %.1f  H: %.1f  |  Escala: %.2fx  |  Fondo: %s", 
                        boxWidth, boxHeight, textScale, selectedBackground)),
                modalX + 14, modalY + 214, 0xFF7F8998, false);

        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Render tooltip at top level after all components so it is drawn OVER everything else
        if (hoveredColorTooltip != null) {
            // Queued after super so the tooltip appears over every widget, including the text box.
            graphics.setComponentTooltipForNextFrame(this.font, List.of(Component.literal(hoveredColorTooltip)), mouseX, mouseY);
        }
    }

    /**
     * Draws a 1-pixel green outline just outside the button and a translucent green fill over its
     * area; nothing is drawn when the button is null or inactive.
     */
    private void highlightActiveButton(GuiGraphicsExtractor graphics, Button btn, boolean active) {
        if (btn != null && active) {
            graphics.outline(btn.getX() - 1, btn.getY() - 1, btn.getWidth() + 2, btn.getHeight() + 2, 0xFF52D18A);
            graphics.fill(btn.getX(), btn.getY(), btn.getX() + btn.getWidth(), btn.getY() + btn.getHeight(), 0x3352D18A);
        }
    }

    /**
     * Swatches are painted rather than widgets, so clicks on them are caught here using the same
     * layout numbers as render.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        double mouseX = event.x();
        double mouseY = event.y();
        
        int modalW = 400;
        int modalX = (this.width - modalW) / 2;
        int modalY = (this.height - 264) / 2;

        int colorStartX = modalX + 14;
        int colorY = modalY + 24;
        int swatchW = 20;
        int swatchH = 14;
        int swatchGap = 3;

        for (int i = 0; i < 16; i++) {
            int sx = colorStartX + i * (swatchW + swatchGap);
            int sy = colorY;

            // A click on a swatch inserts its colour code and consumes the event, so super never
            // sees it.
            if (mouseX >= sx && mouseX <= sx + swatchW && mouseY >= sy && mouseY <= sy + swatchH) {
                insertFormat("§" + COLOR_CODES[i]);
                return true;
            }
        }

        return super.mouseClicked(event, isDouble);
    }

    /**
     * Builds the note from the current editor state, reusing the original id and position, or a
     * new id at 0,0. The texts list is copied, a note with the same id is swapped in at its old
     * index, and the note is appended when no id matches. Every other chapter field is carried
     * over unchanged.
     */
    private void saveText() {
        String content = this.textInput != null ? this.textInput.getValue() : "";
        // A new id takes the last five digits of the clock in milliseconds; a reading ending in
        // 12345 gives "txt_12345".
        String txtId = this.originalText != null ? this.originalText.id() : "txt_" + (System.currentTimeMillis() % 100000L);
        double posX = this.originalText != null ? this.originalText.x() : 0.0;
        double posY = this.originalText != null ? this.originalText.y() : 0.0;

        ChapterText updatedText = new ChapterText(txtId, posX, posY, boxWidth, boxHeight, content, selectedBackground, textScale);

        List<ChapterText> updatedTexts = new ArrayList<>();
        boolean replaced = false;
        for (ChapterText t : this.chapter.texts()) {
            if (t.id().equals(txtId)) {
                updatedTexts.add(updatedText);
                replaced = true;
            } else {
                updatedTexts.add(t);
            }
        }
        if (!replaced) {
            updatedTexts.add(updatedText);
        }

        Chapter updatedChapter = new Chapter(
                this.chapter.id(), this.chapter.title(), this.chapter.description(), this.chapter.icon(), this.chapter.appearance(),
                this.chapter.quests(), this.chapter.groups(), this.chapter.images(), updatedTexts
        );

        applyChapterUpdate(updatedChapter);
    }

    /**
     * Copies every text whose id differs from the original's, so each entry with that id is
     * dropped while the rest keep their order.
     */
    private void deleteText() {
        if (this.originalText == null) return;

        List<ChapterText> updatedTexts = new ArrayList<>();
        for (ChapterText t : this.chapter.texts()) {
            if (!t.id().equals(this.originalText.id())) {
                updatedTexts.add(t);
            }
        }

        Chapter updatedChapter = new Chapter(
                this.chapter.id(), this.chapter.title(), this.chapter.description(), this.chapter.icon(), this.chapter.appearance(),
                this.chapter.quests(), this.chapter.groups(), this.chapter.images(), updatedTexts
        );

        applyChapterUpdate(updatedChapter);
    }

    /**
     * Swaps the chapter with the matching id into a copy of the campaign's chapter list. It stores
     * the result in ClientQuestState before submitting it to the server, so the client sees the
     * change right away. Then it hands the result to the callback and closes the modal.
     */
    private void applyChapterUpdate(Chapter updatedChapter) {
        List<Chapter> updatedChapters = new ArrayList<>();
        for (Chapter ch : this.campaign.chapters()) {
            if (ch.id().equals(updatedChapter.id())) {
                updatedChapters.add(updatedChapter);
            } else {
                updatedChapters.add(ch);
            }
        }

        Campaign updatedCamp = this.campaign.withChapters(updatedChapters);
        ClientQuestState.getInstance().putCampaign(updatedCamp);
        QuestEditorModal.submitCampaignToServer(updatedCamp);

        if (this.onSaveCallback != null) {
            this.onSaveCallback.accept(updatedCamp);
        }
        this.onClose();
    }

    @Override
    public void onClose() {
        // Goes back to the parent screen; when minecraft is null, no screen change is made.
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(this.parent);
        }
    }
}
