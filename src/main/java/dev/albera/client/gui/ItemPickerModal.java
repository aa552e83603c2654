/*
 * Shows a searchable, paged grid of registry items and hands the chosen item's identifier string
 * to a callback. The constructor reads the item registry once into allItems, skipping air, and
 * sorts it by identifier string. The search box's responder rebuilds filteredItems from that cache
 * and returns to the first page. Rendering and click handling each recompute the same centred
 * 260x220 panel and 9x6 slot grid from page and filteredItems, so the slot highlighted under the
 * cursor is the one a click selects.
 */
package dev.albera.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Modal popup allowing users to search and select an item from Minecraft's item registry.
 */
public class ItemPickerModal extends Screen {

    /**
     * Screen that onClose switches back to, whether an item was picked or Cancel was pressed.
     */
    private final Screen parent;
    /**
     * Receives the picked item's full namespace:path identifier. It may be null; mouseClicked
     * checks for that before calling it.
     */
    private final Consumer<String> onSelect;

    private EditBox searchBox;

    /** Cached item info used for searching and rendering. */
    private record ItemEntry(
            Identifier id,
            String idString,
            String path,
            String displayNameLower,
            ItemStack previewStack,
            Component displayName
    ) {}

    /**
     * Filled only in the constructor, in identifier order; every search pass filters from this
     * list.
     */
    private final List<ItemEntry> allItems = new ArrayList<>();
    /**
     * Current search result, kept in allItems order; page and slot positions index into it.
     */
    private final List<ItemEntry> filteredItems = new ArrayList<>();

    /**
     * Zero-based. updateFilter resets it to 0 so it cannot point past a shorter result list.
     */
    private int page = 0;

    private static final int COLS = 9;
    private static final int ROWS = 6;
    /**
     * 54 slots per page.
     */
    private static final int ITEMS_PER_PAGE = COLS * ROWS;

    public ItemPickerModal(Screen parent, Consumer<String> onSelect) {
        super(Component.translatable("albera.picker.title"));
        this.parent = parent;
        this.onSelect = onSelect;

        // Cache registry items
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            Item item = BuiltInRegistries.ITEM.getValue(id);
            // Air is left out because it has no visible stack to show in a slot.
            if (item != null && item != Items.AIR) {
                ItemStack stack = new ItemStack(item);
                Component nameComp = stack.getHoverName();
                
                // Lowercasing with Locale.ROOT keeps matching independent of the player's default
                // locale. The display name is captured once, in the language active when the
                // screen is built.
                allItems.add(new ItemEntry(
                        id,
                        id.toString().toLowerCase(Locale.ROOT),
                        id.getPath().toLowerCase(Locale.ROOT),
                        nameComp.getString().toLowerCase(Locale.ROOT),
                        stack,
                        nameComp
                ));
            }
        }

        // Sort alphabetically by registry name initially
        allItems.sort(Comparator.comparing(ItemEntry::idString));
        // With no query yet, every item is shown.
        filteredItems.addAll(allItems);
    }

    @Override
    protected void init() {
        super.init();

        int modalW = 260;
        int modalH = 220;
        // These layout numbers also appear in extractRenderState and mouseClicked; all three must
        // change together or clicks will no longer match the drawn slots.
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;

        this.searchBox = new EditBox(font, mx + 12, my + 24, modalW - 24, 16, Component.translatable("albera.picker.search"));
        // The responder runs on every edit to the box, so results update as the player types.
        this.searchBox.setResponder(this::updateFilter);
        addRenderableWidget(this.searchBox);

        // Pagination buttons
        addRenderableWidget(Button.builder(Component.literal("◀"), b -> {
            if (page > 0) page--;
        }).bounds(mx + 12, my + modalH - 24, 30, 18).build());

        addRenderableWidget(Button.builder(Component.literal("▶"), b -> {
            // With 120 results, ceil(120/54) = 3, so page can advance to 2 at most. Math.max keeps
            // one page when nothing matches, so the button never moves page off 0.
            int maxPages = Math.max(1, (int) Math.ceil(filteredItems.size() / (double) ITEMS_PER_PAGE));
            if (page < maxPages - 1) page++;
        }).bounds(mx + 50, my + modalH - 24, 30, 18).build());

        addRenderableWidget(Button.builder(Component.translatable("albera.editor.btn_cancel"), b -> onClose())
                .bounds(mx + modalW - 74, my + modalH - 24, 62, 18).build());
    }

    private void updateFilter(String query) {
        filteredItems.clear();
        // Trimming and lowercasing the query makes it comparable with the lowercased cached
        // fields.
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            filteredItems.addAll(allItems);
        } else {
            for (ItemEntry entry : allItems) {
                // A substring match in the identifier, its path or the display name is enough to
                // keep the entry.
                if (entry.idString.contains(q) || entry.path.contains(q) || entry.displayNameLower.contains(q)) {
                    filteredItems.add(entry);
                }
            }
        }
        this.page = 0;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Fullscreen transparent dark overlay
        graphics.fill(0, 0, width, height, 0xB8000000);

        int modalW = 260;
        int modalH = 220;
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;

        // Modal BG
        graphics.fill(mx, my, mx + modalW, my + modalH, 0xFF191C26);
        graphics.outline(mx, my, modalW, modalH, 0xFF4A5568);

        // Header
        graphics.fill(mx, my, mx + modalW, my + 20, 0xFF242A38);
        graphics.centeredText(font, Component.translatable("albera.picker.title").withStyle(ChatFormatting.BOLD), mx + modalW / 2, my + 6, 0xFFFFFFFF);

        // Draw Grid Slots
        int gridX = mx + 12;
        int gridY = my + 46;
        int slotSize = 26;

        // Example: page 1 with 60 results gives start 54 and end 60, so six slots get items and
        // the other 48 are drawn empty.
        int startIndex = page * ITEMS_PER_PAGE;
        int endIndex = Math.min(filteredItems.size(), startIndex + ITEMS_PER_PAGE);

        ItemEntry hoveredEntry = null;

        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            int col = i % COLS;
            int row = i / COLS;
            int sx = gridX + col * slotSize;
            int sy = gridY + row * slotSize;

            int itemIndex = startIndex + i;
            boolean hasItem = itemIndex < endIndex;
            // Hover covers the full 26px cell, including the 2px gap beyond the 24px box drawn
            // below it.
            boolean isHover = mouseX >= sx && mouseX < sx + slotSize && mouseY >= sy && mouseY < sy + slotSize;

            // Draw Slot Box
            graphics.fill(sx, sy, sx + slotSize - 2, sy + slotSize - 2, isHover ? 0xFF2F384C : 0xFF141720);
            graphics.outline(sx, sy, slotSize - 2, slotSize - 2, isHover ? 0xFF55FFFF : 0xFF353C4C);

            if (hasItem) {
                ItemEntry entry = filteredItems.get(itemIndex);
                // Render item stack
                graphics.item(entry.previewStack, sx + 4, sy + 4);

                if (isHover) {
                    hoveredEntry = entry;
                }
            }
        }

        // Pagination info
        int maxPages = Math.max(1, (int) Math.ceil(filteredItems.size() / (double) ITEMS_PER_PAGE));
        String pageInfo = (page + 1) + " / " + maxPages + " (" + filteredItems.size() + ")";
        graphics.text(font, Component.literal(pageInfo), mx + 86, my + modalH - 18, 0xFF9AA5B8, false);

        // Widgets are drawn after the grid, so the search box and buttons appear over it.
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Tooltip is queued after the widgets so it renders in front of buttons
        if (hoveredEntry != null) {
            java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
            // copy() lets the yellow bold style be applied without changing the cached display
            // name.
            tip.add(hoveredEntry.displayName.copy().withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
            tip.add(Component.literal(hoveredEntry.id.toString()).withStyle(ChatFormatting.GRAY));
            graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean isDouble) {
        double mouseX = event.x();
        double mouseY = event.y();
        
        int modalW = 260;
        int mx = (width - modalW) / 2;
        int my = (height - 220) / 2;

        int gridX = mx + 12;
        int gridY = my + 46;
        int slotSize = 26;

        int startIndex = page * ITEMS_PER_PAGE;
        int endIndex = Math.min(filteredItems.size(), startIndex + ITEMS_PER_PAGE);

        // Clicking grid slots
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            int col = i % COLS;
            int row = i / COLS;
            int sx = gridX + col * slotSize;
            int sy = gridY + row * slotSize;

            int itemIndex = startIndex + i;
            // The empty slots at the end of the last page are ignored. A hit is consumed here,
            // before any widget sees the click.
            if (itemIndex < endIndex && mouseX >= sx && mouseX < sx + slotSize && mouseY >= sy && mouseY < sy + slotSize) {
                ItemEntry selected = filteredItems.get(itemIndex);
                if (onSelect != null) {
                    // The callback runs before the screen switches back to the parent.
                    onSelect.accept(selected.id.toString());
                }
                onClose();
                return true;
            }
        }

        // Clicks outside the filled slots go to the search box and buttons.
        return super.mouseClicked(event, isDouble);
    }



    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Closing never calls onSelect, so Cancel returns without a selection.
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the picker is open.
        return false;
    }
}
