/*
 * Shows a modal that lists every PNG the resource manager finds under "textures", filters the list
 * by a case-insensitive substring, and shows it 40 at a time in an 8 by 5 grid of preview cards.
 * init loads and filters the list, builds the search box and page buttons, and opens on the page
 * that holds the initial texture. Typing refilters and returns to the first page. A single click
 * stores a card's identifier string as the selection; a double click or the select button passes
 * it to the callback and returns to the parent screen, while cancel returns without calling it.
 * The modal's size and position are recomputed the same way in init, rendering and click handling,
 * so a layout change must be made in all three.
 */
package dev.albera.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class TexturePickerModal extends Screen {
  private static final int COLUMNS = 8;
  private static final int ROWS = 5;
  private static final int PAGE_SIZE = COLUMNS * ROWS;
  private static final int CARD_W = 56;
  /**
   * Each grid cell is CARD_W by CARD_H, but the card drawn in it is 4 pixels smaller each way,
   * which leaves a gap between cards.
   */
  private static final int CARD_H = 43;

  private final Screen parent;
  private final String initialTexture;
  private final Consumer<String> onSelect;
  private final List<Identifier> allTextures = new ArrayList<>();
  /**
   * Built by walking allTextures in order, so it keeps the same sorted order.
   */
  private final List<Identifier> filteredTextures = new ArrayList<>();

  private EditBox searchInput;
  private Button previousButton;
  private Button nextButton;
  private int page;
  /**
   * Holds the identifier in string form and is compared by toString; it starts as the initial
   * texture even if no listed texture matches it.
   */
  private String selectedTexture;

  public TexturePickerModal(Screen parent, String initialTexture, Consumer<String> onSelect) {
    super(Component.translatable("albera.texture_picker.title"));
    this.parent = parent;
    // A null initial texture becomes empty, so the isBlank checks in init and selectCurrent need
    // no null test.
    this.initialTexture = initialTexture == null ? "" : initialTexture;
    this.selectedTexture = this.initialTexture;
    this.onSelect = onSelect;
  }

  @Override
  protected void init() {
    int modalW = 480;
    int modalH = 286;
    // Centers the modal; on a screen narrower than 480 the x offset goes negative.
    int modalX = (this.width - modalW) / 2;
    int modalY = (this.height - modalH) / 2;
    // This runs before the buttons exist, so updateNavigation skips them here. The last call in
    // init sets their state once they are built.
    loadTextures();
    searchInput = new EditBox(this.font, modalX + 14, modalY + 24, 316, 18,
        Component.translatable("albera.texture_picker.search"));
    searchInput.setMaxLength(160);
    searchInput.setHint(Component.translatable("albera.texture_picker.search"));
    searchInput.setResponder(this::filterTextures);
    this.addRenderableWidget(searchInput);

    previousButton = Button.builder(Component.literal("◀"), button -> changePage(-1))
        .bounds(modalX + 336, modalY + 24, 28, 18)
        .build();
    nextButton = Button.builder(Component.literal("▶"), button -> changePage(1))
        .bounds(modalX + 368, modalY + 24, 28, 18)
        .build();
    this.addRenderableWidget(previousButton);
    this.addRenderableWidget(nextButton);

    this.addRenderableWidget(Button.builder(Component.translatable("albera.ui.cancel"), button -> onClose())
        .bounds(modalX + 14, modalY + modalH - 25, 76, 18)
        .build());
    this.addRenderableWidget(Button.builder(Component.translatable("albera.texture_picker.select"), button -> selectCurrent())
        .bounds(modalX + modalW - 104, modalY + modalH - 25, 90, 18)
        .build());

    // The search runs on the unfiltered list, because loadTextures just reset the filter. For
    // example, a match at index 85 opens page 85 / 40 = 2; no match leaves the page at 0.
    if (!initialTexture.isBlank()) {
      int selectedIndex = -1;
      for (int i = 0; i < filteredTextures.size(); i++) {
        if (filteredTextures.get(i).toString().equals(initialTexture)) {
          selectedIndex = i;
          break;
        }
      }
      if (selectedIndex >= 0) {
        page = selectedIndex / PAGE_SIZE;
      }
    }
    updateNavigation();
  }

  private void loadTextures() {
    allTextures.clear();
    // keySet gives the identifiers; sorting by their full string orders them by namespace first,
    // then by path.
    allTextures.addAll(Minecraft.getInstance().getResourceManager()
        .listResources("textures", id -> id.getPath().endsWith(".png"))
        .keySet());
    allTextures.sort(Comparator.comparing(Identifier::toString));
    filterTextures("");
  }

  private void filterTextures(String query) {
    // A null or blank query gives an empty string, which keeps every texture.
    String normalized = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
    filteredTextures.clear();
    for (Identifier texture : allTextures) {
      if (normalized.isEmpty() || texture.toString().toLowerCase(java.util.Locale.ROOT).contains(normalized)) {
        filteredTextures.add(texture);
      }
    }
    // Returns to the first page, since the old page can be past the end of a shorter result.
    page = 0;
    updateNavigation();
  }

  private void changePage(int delta) {
    int maxPage = maxPage();
    // Clamps to 0..maxPage; with 3 pages, next on the last page keeps page at 2.
    page = Math.max(0, Math.min(maxPage, page + delta));
    updateNavigation();
  }

  private int maxPage() {
    // Integer division: 40 textures give 0, 41 give 1, and an empty list gives 0, so the counter
    // reads 1/1.
    return Math.max(0, (filteredTextures.size() - 1) / PAGE_SIZE);
  }

  private void updateNavigation() {
    if (previousButton != null) {
      previousButton.active = page > 0;
    }
    if (nextButton != null) {
      nextButton.active = page < maxPage();
    }
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    graphics.fill(0, 0, width, height, 0xAA000000);
    int modalW = 480;
    int modalH = 286;
    int modalX = (width - modalW) / 2;
    int modalY = (height - modalH) / 2;
    int gridX = modalX + 14;
    int gridY = modalY + 48;
    graphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, 0xFF181A22);
    graphics.outline(modalX, modalY, modalW, modalH, 0xFF353C4C);
    graphics.text(font, title.copy().withStyle(ChatFormatting.BOLD), modalX + 14, modalY + 8, 0xFFFFFFFF, true);
    // The counter shown is one-based.
    graphics.text(font, Component.literal((page + 1) + "/" + (maxPage() + 1)), modalX + 406, modalY + 29, 0xFF9FB3C8, false);

    Identifier hovered = null;
    int from = page * PAGE_SIZE;
    // With 85 textures on page 2 this gives from = 80 and to = 85, so the last page draws only 5
    // cards.
    int to = Math.min(filteredTextures.size(), from + PAGE_SIZE);
    for (int index = from; index < to; index++) {
      int local = index - from;
      int col = local % COLUMNS;
      int row = local / COLUMNS;
      int x = gridX + col * CARD_W;
      int y = gridY + row * CARD_H;
      Identifier texture = filteredTextures.get(index);
      boolean selected = texture.toString().equals(selectedTexture);
      // Hover tests only the drawn card, not the gap around it.
      boolean hover = mouseX >= x && mouseX < x + CARD_W - 4 && mouseY >= y && mouseY < y + CARD_H - 4;
      if (hover) {
        hovered = texture;
      }
      graphics.fill(x, y, x + CARD_W - 4, y + CARD_H - 4, selected ? 0xFF1B2820 : hover ? 0xFF252D3C : 0xFF101216);
      graphics.outline(x, y, CARD_W - 4, CARD_H - 4, selected ? 0xFF52D18A : hover ? 0xFF6B7892 : 0xFF2A3140);
      // When no size is known the preview uses a square ratio; it is fitted inside a 46 by 25 box.
      double ratio = DynamicTextureHelper.getTextureSize(texture.toString())
          .map(DynamicTextureHelper.TextureSize::aspectRatio)
          .orElse(1.0);
      ImageAspectRatio.Size preview = ImageAspectRatio.fitWithin(46.0, 25.0, ratio);
      int previewW = Math.max(1, (int) Math.round(preview.width()));
      int previewH = Math.max(1, (int) Math.round(preview.height()));
      // Centers the preview in that box, inset 3 pixels; a 25-wide preview starts at x + 3 + 10.
      int previewX = x + 3 + (46 - previewW) / 2;
      int previewY = y + 3 + (25 - previewH) / 2;
      // UV 0,0 with a texture size equal to the drawn size draws the whole image scaled to
      // previewW by previewH.
      graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
          previewX,
          previewY,
          0, 0, previewW, previewH, previewW, previewH);
      String name = texture.getPath();
      // "textures/block/stone.png" becomes "stone"; names over 8 characters keep 7 plus an
      // ellipsis, so "cobblestone" becomes "cobbles…".
      name = name.substring(name.lastIndexOf('/') + 1);
      if (name.endsWith(".png")) {
        name = name.substring(0, name.length() - 4);
      }
      if (name.length() > 8) {
        name = name.substring(0, 7) + "…";
      }
      graphics.text(font, Component.literal(name), x + 3, y + 29, selected ? 0xFF52D18A : 0xFF9FB3C8, false);
    }
    if (filteredTextures.isEmpty()) {
      graphics.text(font, Component.translatable("albera.texture_picker.empty"), gridX + 8, gridY + 12, 0xFF9FB3C8, false);
    }
    graphics.text(font, Component.translatable("albera.texture_picker.count", filteredTextures.size()),
        modalX + 100, modalY + modalH - 20, 0xFF7F8998, false);
    // Widgets are drawn after the grid, and the tooltip is queued last so it appears above both.
    super.extractRenderState(graphics, mouseX, mouseY, delta);
    if (hovered != null) {
      graphics.setComponentTooltipForNextFrame(font, List.of(Component.literal(hovered.toString())), mouseX, mouseY);
    }
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
    int modalW = 480;
    int modalH = 286;
    int modalX = (width - modalW) / 2;
    int modalY = (height - modalH) / 2;
    int gridX = modalX + 14;
    int gridY = modalY + 48;
    double mouseX = event.x();
    double mouseY = event.y();
    // The hit test uses whole cells, so a click in a gap selects the card to its left or above. A
    // click at gridX + 120 lands in column 120 / 56 = 2.
    if (mouseX >= gridX && mouseX < gridX + COLUMNS * CARD_W && mouseY >= gridY && mouseY < gridY + ROWS * CARD_H) {
      int col = (int) ((mouseX - gridX) / CARD_W);
      int row = (int) ((mouseY - gridY) / CARD_H);
      int index = page * PAGE_SIZE + row * COLUMNS + col;
      // Empty cells on the last page fall outside the filtered list and are not handled here.
      if (index >= 0 && index < filteredTextures.size()) {
        selectedTexture = filteredTextures.get(index).toString();
        if (isDouble) {
          selectCurrent();
        }
        return true;
      }
    }
    // Clicks outside the grid, or on empty cells, go to the widgets through the base class.
    return super.mouseClicked(event, isDouble);
  }

  private void selectCurrent() {
    // With no selection the callback is not called and the modal stays open.
    if (selectedTexture == null || selectedTexture.isBlank()) {
      return;
    }
    onSelect.accept(selectedTexture);
    onClose();
  }

  @Override
  public void onClose() {
    // Used both by cancel and after a confirmed selection; it never calls onSelect itself.
    if (minecraft != null) {
      minecraft.gui.setScreen(parent);
    }
  }
}
