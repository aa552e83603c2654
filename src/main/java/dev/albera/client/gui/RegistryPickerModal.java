/*
 * Shows a modal screen listing registry ids as rows, each with an icon, a display name and the id.
 * The player can narrow the list with a search box and page through it seven rows at a time. The
 * static factories build the Entry lists for entities, biomes, structures, dimensions and
 * advancements, and hand them to the constructor; the biome, structure and advancement factories
 * fall back to fixed lists when the live connection gives nothing. Typing runs updateFilter, which
 * rebuilds filteredEntries and resets the page, and both rendering and click handling read
 * filteredEntries and page using the same row geometry. A left click on a row passes its id to the
 * callback and then returns to the parent screen.
 */
package dev.albera.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Universal searchable registry picker modal.
 * Lists, searches, and allows selection of game registry items (Entities, Biomes, Structures, Dimensions, Advancements).
 */
public class RegistryPickerModal extends Screen {
    /**
     * Screen that onClose restores, both on cancel and after a selection.
     */
    private final Screen parent;
    /**
     * Receives the id string of the clicked entry; when it is null, a click on a row only closes
     * the modal.
     */
    private final Consumer<String> onSelect;
    /**
     * Full, unfiltered entry list in the order given; it is never null after construction, because
     * a null argument becomes an empty list.
     */
    private final List<Entry> allEntries;
    /**
     * Entries matching the current query, in the same relative order as allEntries; rendering and
     * clicks index into this list, so it and page must change together.
     */
    private final List<Entry> filteredEntries = new ArrayList<>();

    private EditBox searchBox;
    /**
     * Zero-based index of the visible page; the rows shown are filteredEntries from page*7 up to,
     * but not including, page*7+7.
     */
    private int page = 0;
    /**
     * Seven rows on a 21 pixel pitch, starting 44 below the top, end at about 189, just above the
     * footer buttons at 200; changing this count means moving the modal height or the button row
     * too.
     */
    private static final int ENTRIES_PER_PAGE = 7;

    /**
     * id is the string passed to the callback and matched by search; category only builds the
     * tooltip's translation key; icon may be null or empty, and then no icon is drawn.
     */
    public record Entry(String id, Component displayName, ItemStack icon, String category) {}

    public RegistryPickerModal(Screen parent, Component title, List<Entry> allEntries, Consumer<String> onSelect) {
        super(title);
        this.parent = parent;
        this.onSelect = onSelect;
        this.allEntries = allEntries != null ? allEntries : List.of();
        // The modal starts unfiltered, so every entry is visible before the player types.
        this.filteredEntries.addAll(this.allEntries);
    }

    @Override
    protected void init() {
        super.init();
        // The 280x224 frame is centred on screen; the same numbers appear in extractRenderState
        // and mouseClicked, and all three must stay equal or clicks land on the wrong rows.
        int modalW = 280;
        int modalH = 224;
        int mx = (width - modalW) / 2;
        int my = (height - modalH) / 2;

        // ── Search Box ──
        // A resize runs init again; the new box keeps the query that the list is filtered by.
        String query = this.searchBox != null ? this.searchBox.getValue() : "";
        this.searchBox = new EditBox(font, mx + 12, my + 24, modalW - 24, 16,
                Component.translatable("albera.picker.search"));
        this.searchBox.setMaxLength(128);
        // The responder is attached only after setValue, so restoring the query does not go
        // through updateFilter; filteredEntries and page are fields that already match the query,
        // so the current page survives a resize.
        this.searchBox.setValue(query);
        this.searchBox.setResponder(this::updateFilter);
        addRenderableWidget(this.searchBox);

        // Prev Page
        addRenderableWidget(Button.builder(Component.literal("◀"), b -> {
            // Stops at page 0 instead of going negative.
            if (page > 0) page--;
        }).bounds(mx + 12, my + modalH - 24, 28, 18).build());

        // Next Page
        addRenderableWidget(Button.builder(Component.literal("▶"), b -> {
            // Ceiling with a floor of 1: 15 entries give ceil(15/7) = 3 pages, and 0 entries give
            // 1 page, so this bound and the "1 / 1" counter stay valid.
            int maxPages = Math.max(1, (int) Math.ceil(filteredEntries.size() / (double) ENTRIES_PER_PAGE));
            if (page < maxPages - 1) page++;
        }).bounds(mx + 44, my + modalH - 24, 28, 18).build());

        // Cancel Button
        addRenderableWidget(Button.builder(Component.translatable("albera.editor.btn_cancel"), b -> onClose())
                .bounds(mx + modalW - 74, my + modalH - 24, 62, 18).build());
    }

    /**
     * Rebuilds filteredEntries from scratch on every change to the search text.
     */
    private void updateFilter(String query) {
        filteredEntries.clear();
        // Trimming and lowercasing let "  Zom" match "minecraft:zombie"; both sides use
        // Locale.ROOT, so the match does not depend on the player's locale.
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            filteredEntries.addAll(allEntries);
        } else {
            for (Entry entry : allEntries) {
                // Substring match on either the id or the resolved display name, so "pig" finds
                // "minecraft:pig" and also any entry whose translated name contains it.
                if (entry.id().toLowerCase(Locale.ROOT).contains(q)
                        || entry.displayName().getString().toLowerCase(Locale.ROOT).contains(q)) {
                    filteredEntries.add(entry);
                }
            }
        }
        // A shorter list could leave page past its end, so every change of the query returns to
        // the first page.
        page = 0;
    }

    /**
     * Draws back to front: overlay, frame, title, rows, footer, then super last so the search box
     * and buttons appear above the frame.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Draw dim overlay background
        graphics.fill(0, 0, this.width, this.height, 0xB8000000);

        int modalW = 280;
        int modalH = 224;
        int mx = (this.width - modalW) / 2;
        int my = (this.height - modalH) / 2;

        // Main frame
        graphics.fill(mx, my, mx + modalW, my + modalH, 0xFF191C24);
        graphics.outline(mx, my, modalW, modalH, 0xFF4A5568);

        // Title
        graphics.text(font, getTitle().copy().withStyle(ChatFormatting.BOLD), mx + 12, my + 8, 0xFFFFFFFF, true);

        // ── Render entry slots ──
        int startIdx = page * ENTRIES_PER_PAGE;
        // The end is clamped to the list size; with 15 entries, the last page (page 2) draws only
        // index 14.
        int endIdx = Math.min(filteredEntries.size(), startIdx + ENTRIES_PER_PAGE);
        int listY = my + 44;

        for (int i = startIdx; i < endIdx; i++) {
            Entry entry = filteredEntries.get(i);
            int slotIdx = i - startIdx;
            // Rows are 19 pixels tall on a 21 pixel pitch, leaving a 2 pixel gap; with inclusive
            // bounds one row covers 20 pixels, so two adjacent rows can never both test as
            // hovered.
            int slotY = listY + slotIdx * 21;

            int slotW = modalW - 24;
            int slotH = 19;
            int slotX = mx + 12;

            boolean hovered = mouseX >= slotX && mouseX <= slotX + slotW && mouseY >= slotY && mouseY <= slotY + slotH;
            int bg = hovered ? 0xFF2A3446 : 0xFF1D212B;
            int border = hovered ? 0xFF38BDF8 : 0xFF374151;

            // Row background
            graphics.fill(slotX, slotY, slotX + slotW, slotY + slotH, bg);
            graphics.outline(slotX, slotY, slotW, slotH, border);

            // Icon
            if (entry.icon() != null && !entry.icon().isEmpty()) {
                graphics.item(entry.icon(), slotX + 2, slotY + 2);
            }

            // Text titles
            int textX = slotX + 22;
            // slotW is 256, so text gets 230 pixels after the 22 pixel offset that leaves room for
            // the 16 pixel item drawn at +2.
            int maxTextW = slotW - 26;

            String titleStr = entry.displayName().getString();
            // A long name is cut to 8 pixels less than the room, so the added ellipsis still fits
            // inside the row.
            if (font.width(titleStr) > maxTextW) {
                titleStr = font.plainSubstrByWidth(titleStr, maxTextW - 8) + "…";
            }

            graphics.text(font, Component.literal(titleStr).withStyle(hovered ? ChatFormatting.YELLOW : ChatFormatting.WHITE),
                    textX, slotY + 2, hovered ? 0xFFFFD700 : 0xFFEEEEEE, false);

            // The id line is clipped at the full width with no ellipsis.
            String idStr = font.plainSubstrByWidth(entry.id(), maxTextW);
            graphics.text(font, Component.literal(idStr), textX, slotY + 10, 0xFF7F8998, false);

            // Hover tooltip
            if (hovered) {
                // The category is turned into a nested key, e.g. "entity" becomes
                // "albera.category.entity".
                graphics.setComponentTooltipForNextFrame(font, List.of(
                        entry.displayName().copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        Component.literal(entry.id()).withStyle(ChatFormatting.GRAY),
                        Component.translatable("albera.picker.category", Component.translatable("albera.category." + entry.category())).withStyle(ChatFormatting.DARK_GRAY)
                ), mouseX, mouseY);
            }
        }

        // Pagination footer
        int maxPages = Math.max(1, (int) Math.ceil(filteredEntries.size() / (double) ENTRIES_PER_PAGE));
        // One-based page number over the page count, for example "2 / 3".
        Component pageText = Component.literal((page + 1) + " / " + maxPages);
        // Centred at mx+100, in the gap between the next-page button ending at mx+72 and the
        // cancel button starting at mx+206.
        graphics.centeredText(font, pageText, mx + 100, my + modalH - 19, 0xFF9FB3C8);

        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDouble) {
        // Only the left button selects; other buttons, and clicks outside the rows, go to super so
        // the search box and buttons still get them.
        if (event.button() == 0) {
            int modalW = 280;
            int mx = (this.width - modalW) / 2;
            // Repeats the geometry used in init and extractRenderState; 224 is the modal height.
            int my = (this.height - 224) / 2;
            int listY = my + 44;

            int startIdx = page * ENTRIES_PER_PAGE;
            int endIdx = Math.min(filteredEntries.size(), startIdx + ENTRIES_PER_PAGE);

            for (int i = startIdx; i < endIdx; i++) {
                int slotIdx = i - startIdx;
                int slotY = listY + slotIdx * 21;

                int slotW = modalW - 24;
                int slotH = 19;
                int slotX = mx + 12;

                // Uses the same inclusive bounds as the hover test, so the highlighted row is the
                // one that gets selected.
                if (event.x() >= slotX && event.x() <= slotX + slotW && event.y() >= slotY && event.y() <= slotY + slotH) {
                    Entry selected = filteredEntries.get(i);
                    if (onSelect != null) {
                        // The callback runs before onClose, while this modal is still the current
                        // screen; the parent is shown afterwards.
                        onSelect.accept(selected.id());
                    }
                    onClose();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, isDouble);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Goes back to the parent instead of closing every screen; when minecraft is null,
            // nothing happens.
            minecraft.gui.setScreen(parent);
        }
    }

    // ── Pre-built specific factory helpers ──

    public static RegistryPickerModal createEntityPicker(Screen parent, Consumer<String> onSelect) {
        List<Entry> entries = new ArrayList<>();
        // No fallback list is needed here, because the entity list comes from the built-in
        // registry, which does not depend on a connection.
        for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
            if (type != null) {
                Component name = type.getDescription();
                ItemStack icon = resolveEntityIcon(id);
                entries.add(new Entry(id.toString(), name, icon, "entity"));
            }
        }
        // Sorts by the lowercased resolved name, so the order follows the current language rather
        // than the id.
        entries.sort(Comparator.comparing(e -> e.displayName().getString().toLowerCase(Locale.ROOT)));
        return new RegistryPickerModal(parent, Component.translatable("albera.picker.title_entity"), entries, onSelect);
    }

    public static RegistryPickerModal createBiomePicker(Screen parent, Consumer<String> onSelect) {
        Minecraft mc = Minecraft.getInstance();
        List<Entry> entries = new ArrayList<>();

        // Try to fetch dynamic/synced biomes
        Set<Identifier> ids = new LinkedHashSet<>();
        // The registry synced over the connection is preferred when present, and the LinkedHashSet
        // drops any repeated id.
        if (mc != null && mc.getConnection() != null && mc.getConnection().registryAccess() != null) {
            Optional<Registry<Biome>> biomeReg = mc.getConnection().registryAccess().lookup(Registries.BIOME);
            biomeReg.ifPresent(reg -> reg.keySet().forEach(ids::add));
        }

        // If not synced or empty, fall back to a fixed list
        if (ids.isEmpty()) {
            // Fallback standard vanilla biomes
            List<String> defaults = List.of(
                    "minecraft:plains", "minecraft:sunflower_plains", "minecraft:snowy_plains", "minecraft:desert",
                    "minecraft:swamp", "minecraft:mangrove_swamp", "minecraft:forest", "minecraft:flower_forest",
                    "minecraft:birch_forest", "minecraft:dark_forest", "minecraft:old_growth_birch_forest",
                    "minecraft:taiga", "minecraft:snowy_taiga", "minecraft:old_growth_pine_taiga", "minecraft:jungle",
                    "minecraft:sparse_jungle", "minecraft:bamboo_jungle", "minecraft:badlands", "minecraft:eroded_badlands",
                    "minecraft:wooded_badlands", "minecraft:savanna", "minecraft:savanna_plateau", "minecraft:windswept_savanna",
                    "minecraft:cherry_grove", "minecraft:meadow", "minecraft:grove", "minecraft:snowy_slopes",
                    "minecraft:jagged_peaks", "minecraft:stony_peaks", "minecraft:frozen_peaks", "minecraft:river",
                    "minecraft:frozen_river", "minecraft:beach", "minecraft:snowy_beach", "minecraft:stony_shore",
                    "minecraft:ocean", "minecraft:warm_ocean", "minecraft:lukewarm_ocean", "minecraft:cold_ocean",
                    "minecraft:deep_ocean", "minecraft:frozen_ocean", "minecraft:deep_dark", "minecraft:dripstone_caves",
                    "minecraft:lush_caves", "minecraft:nether_wastes", "minecraft:soul_sand_valley", "minecraft:crimson_forest",
                    "minecraft:warped_forest", "minecraft:basalt_deltas", "minecraft:the_end", "minecraft:small_end_islands",
                    "minecraft:end_midlands", "minecraft:end_highlands", "minecraft:end_barrens"
            );
            for (String s : defaults) ids.add(Identifier.parse(s));
        }

        for (Identifier id : ids) {
            // The name is a translation key built from the id, for example minecraft:cherry_grove
            // gives biome.minecraft.cherry_grove.
            Component name = Component.translatable("biome." + id.getNamespace() + "." + id.getPath());
            ItemStack icon = resolveBiomeIcon(id);
            entries.add(new Entry(id.toString(), name, icon, "biome"));
        }

        entries.sort(Comparator.comparing(e -> e.displayName().getString().toLowerCase(Locale.ROOT)));
        return new RegistryPickerModal(parent, Component.translatable("albera.picker.title_biome"), entries, onSelect);
    }

    public static RegistryPickerModal createStructurePicker(Screen parent, Consumer<String> onSelect) {
        Minecraft mc = Minecraft.getInstance();
        List<Entry> entries = new ArrayList<>();

        // Try to fetch dynamic/synced structures
        Set<Identifier> ids = new LinkedHashSet<>();
        if (mc != null && mc.getConnection() != null && mc.getConnection().registryAccess() != null) {
            Optional<Registry<Structure>> structReg = mc.getConnection().registryAccess().lookup(Registries.STRUCTURE);
            structReg.ifPresent(reg -> reg.keySet().forEach(ids::add));
        }

        // If not synced or empty, fall back to standard vanilla structures
        if (ids.isEmpty()) {
            List<String> defaults = List.of(
                    "minecraft:village_plains", "minecraft:village_desert", "minecraft:village_savanna", "minecraft:village_snowy", "minecraft:village_taiga",
                    "minecraft:ancient_city", "minecraft:mineshaft", "minecraft:monument", "minecraft:mansion", "minecraft:stronghold",
                    "minecraft:fortress", "minecraft:bastion_remnant", "minecraft:end_city", "minecraft:pillager_outpost", "minecraft:trial_chambers",
                    "minecraft:desert_pyramid", "minecraft:jungle_pyramid", "minecraft:swamp_hut", "minecraft:igloo", "minecraft:shipwreck",
                    "minecraft:ocean_ruin_cold", "minecraft:ocean_ruin_warm", "minecraft:buried_treasure"
            );
            for (String s : defaults) ids.add(Identifier.parse(s));
        }

        for (Identifier id : ids) {
            // The path becomes the label, for example "ancient_city" becomes "ancient city"; the
            // namespace is left out of the name but still shows on the id line.
            Component name = Component.literal(id.getPath().replace('_', ' '));
            // This default icon is replaced by the first matching substring below; for example
            // "village_plains" contains "village" and gets a bell.
            ItemStack icon = new ItemStack(Items.CHISELED_STONE_BRICKS);
            if (id.getPath().contains("village")) icon = new ItemStack(Items.BELL);
            else if (id.getPath().contains("ancient_city")) icon = new ItemStack(Items.ECHO_SHARD);
            else if (id.getPath().contains("mansion")) icon = new ItemStack(Items.TOTEM_OF_UNDYING);
            else if (id.getPath().contains("monument")) icon = new ItemStack(Items.PRISMARINE_BRICKS);
            else if (id.getPath().contains("fortress")) icon = new ItemStack(Items.NETHER_BRICKS);
            else if (id.getPath().contains("bastion")) icon = new ItemStack(Items.GILDED_BLACKSTONE);
            else if (id.getPath().contains("end_city")) icon = new ItemStack(Items.PURPUR_BLOCK);
            else if (id.getPath().contains("trial")) icon = new ItemStack(Items.TRIAL_KEY);

            entries.add(new Entry(id.toString(), name, icon, "structure"));
        }

        entries.sort(Comparator.comparing(e -> e.displayName().getString().toLowerCase(Locale.ROOT)));
        return new RegistryPickerModal(parent, Component.translatable("albera.picker.title_structure"), entries, onSelect);
    }

    public static RegistryPickerModal createDimensionPicker(Screen parent, Consumer<String> onSelect) {
        Minecraft mc = Minecraft.getInstance();
        List<Entry> entries = new ArrayList<>();

        Set<String> dimIds = new LinkedHashSet<>();
        // Ids of levels known to the connection come first, in the order the connection gives
        // them.
        if (mc != null && mc.getConnection() != null) {
            for (ResourceKey<Level> levelKey : mc.getConnection().levels()) {
                dimIds.add(levelKey.identifier().toString());
            }
        }
        // The three standard dimensions are always offered; an id already added by the connection
        // is not added twice.
        dimIds.add("minecraft:overworld");
        dimIds.add("minecraft:the_nether");
        dimIds.add("minecraft:the_end");

        for (String dim : dimIds) {
            Component name;
            ItemStack icon;
            // Classifies by substring, checking "nether" before "end": "minecraft:the_nether" gets
            // the nether name and "minecraft:the_end" the end name, while any id with neither,
            // such as "minecraft:overworld", gets the overworld name and grass icon; several
            // dimensions can therefore share a name and are told apart by the id line.
            if (dim.contains("nether")) {
                name = Component.translatable("albera.dimension.nether");
                icon = new ItemStack(Items.NETHERRACK);
            } else if (dim.contains("end")) {
                name = Component.translatable("albera.dimension.end");
                icon = new ItemStack(Items.END_STONE);
            } else {
                name = Component.translatable("albera.dimension.overworld");
                icon = new ItemStack(Items.GRASS_BLOCK);
            }
            entries.add(new Entry(dim, name, icon, "dimension"));
        }

        // Unlike the other pickers, this list is not sorted, so the connection's order followed by
        // the three standard ids is kept.
        return new RegistryPickerModal(parent, Component.translatable("albera.picker.title_dimension"), entries, onSelect);
    }

    public static RegistryPickerModal createAdvancementPicker(Screen parent, Consumer<String> onSelect) {
        Minecraft mc = Minecraft.getInstance();
        List<Entry> entries = new ArrayList<>();

        // With no connection or no advancement tree, entries stays empty and the fixed list below
        // is used instead.
        if (mc != null && mc.getConnection() != null && mc.getConnection().getAdvancements() != null && mc.getConnection().getAdvancements().getTree() != null) {
            for (AdvancementNode node : mc.getConnection().getAdvancements().getTree().nodes()) {
                AdvancementHolder advHolder = node.holder();
                Identifier id = advHolder.id();
                Optional<DisplayInfo> display = advHolder.value().display();
                // An advancement without display info gets its path as the title and a knowledge
                // book as the icon, for example minecraft:story/root is shown as "story/root".
                Component title = display.isPresent() ? display.get().getTitle() : Component.literal(id.getPath());
                ItemStack icon = display.isPresent() ? display.get().getIcon().create() : new ItemStack(Items.KNOWLEDGE_BOOK);
                entries.add(new Entry(id.toString(), title, icon, "advancement"));
            }
        }

        // If no advancements are available, populate with vanilla ones
        if (entries.isEmpty()) {
            entries.add(new Entry("minecraft:story/root", Component.literal("Minecraft"), new ItemStack(Items.GRASS_BLOCK), "advancement"));
            entries.add(new Entry("minecraft:story/mine_stone", Component.literal("Stone Age"), new ItemStack(Items.WOODEN_PICKAXE), "advancement"));
            entries.add(new Entry("minecraft:story/upgrade_tools", Component.literal("Getting an Upgrade"), new ItemStack(Items.STONE_PICKAXE), "advancement"));
            entries.add(new Entry("minecraft:story/smelt_iron", Component.literal("Acquire Hardware"), new ItemStack(Items.IRON_INGOT), "advancement"));
            entries.add(new Entry("minecraft:story/suit_up", Component.literal("Suit Up"), new ItemStack(Items.IRON_CHESTPLATE), "advancement"));
            entries.add(new Entry("minecraft:story/iron_tools", Component.literal("Isn't It Iron Pick"), new ItemStack(Items.IRON_PICKAXE), "advancement"));
            entries.add(new Entry("minecraft:story/deflect_arrow", Component.literal("Not Today, Thank You"), new ItemStack(Items.SHIELD), "advancement"));
            entries.add(new Entry("minecraft:story/form_obsidian", Component.literal("Ice Bucket Challenge"), new ItemStack(Items.OBSIDIAN), "advancement"));
            entries.add(new Entry("minecraft:story/mine_diamond", Component.literal("Diamonds!"), new ItemStack(Items.DIAMOND), "advancement"));
            entries.add(new Entry("minecraft:story/enter_the_nether", Component.literal("We Need to Go Deeper"), new ItemStack(Items.FLINT_AND_STEEL), "advancement"));
            entries.add(new Entry("minecraft:nether/root", Component.literal("Nether"), new ItemStack(Items.NETHERRACK), "advancement"));
            entries.add(new Entry("minecraft:nether/fast_travel", Component.literal("Subspace Bubble"), new ItemStack(Items.MAP), "advancement"));
            entries.add(new Entry("minecraft:nether/find_fortress", Component.literal("A Terrible Fortress"), new ItemStack(Items.NETHER_BRICKS), "advancement"));
            entries.add(new Entry("minecraft:nether/obtain_blaze_rod", Component.literal("Into Fire"), new ItemStack(Items.BLAZE_ROD), "advancement"));
            entries.add(new Entry("minecraft:end/root", Component.literal("The End"), new ItemStack(Items.END_STONE), "advancement"));
            entries.add(new Entry("minecraft:end/kill_dragon", Component.literal("Free the End"), new ItemStack(Items.DRAGON_HEAD), "advancement"));
            entries.add(new Entry("minecraft:adventure/root", Component.literal("Adventure"), new ItemStack(Items.MAP), "advancement"));
            entries.add(new Entry("minecraft:adventure/kill_a_mob", Component.literal("Monster Hunter"), new ItemStack(Items.IRON_SWORD), "advancement"));
            entries.add(new Entry("minecraft:adventure/kill_all_mobs", Component.literal("Monsters Hunted"), new ItemStack(Items.DIAMOND_SWORD), "advancement"));
        }

        // Both the live list and the fallback list are sorted by title.
        entries.sort(Comparator.comparing(e -> e.displayName().getString().toLowerCase(Locale.ROOT)));
        return new RegistryPickerModal(parent, Component.translatable("albera.picker.title_advancement"), entries, onSelect);
    }

    /**
     * Returns the entity's spawn egg when the item registry has one, otherwise a themed item,
     * otherwise an iron sword.
     */
    private static ItemStack resolveEntityIcon(Identifier entityId) {
        // Try finding the entity's corresponding spawn egg in the item registry
        try {
            // Builds the egg id by appending a suffix to the path, for example minecraft:zombie
            // becomes minecraft:zombie_spawn_egg.
            Identifier eggId = Identifier.fromNamespaceAndPath(entityId.getNamespace(), entityId.getPath() + "_spawn_egg");
            if (BuiltInRegistries.ITEM.containsKey(eggId)) {
                Item item = BuiltInRegistries.ITEM.getValue(eggId);
                if (item != null && item != Items.AIR) {
                    return new ItemStack(item);
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // Fallbacks for iconic mobs
        String path = entityId.getPath();
        // Exceptions from building or looking up the egg id are swallowed so this table still
        // runs; the checks go in order and the first match wins.
        if (path.contains("zombie")) return new ItemStack(Items.ROTTEN_FLESH);
        if (path.contains("skeleton")) return new ItemStack(Items.BONE);
        if (path.contains("creeper")) return new ItemStack(Items.GUNPOWDER);
        if (path.contains("spider")) return new ItemStack(Items.SPIDER_EYE);
        if (path.contains("enderman")) return new ItemStack(Items.ENDER_PEARL);
        if (path.contains("blaze")) return new ItemStack(Items.BLAZE_ROD);
        if (path.contains("dragon")) return new ItemStack(Items.DRAGON_HEAD);
        if (path.contains("pig")) return new ItemStack(Items.PORKCHOP);
        if (path.contains("cow")) return new ItemStack(Items.BEEF);
        if (path.contains("sheep")) return new ItemStack(Items.MUTTON);
        if (path.contains("chicken")) return new ItemStack(Items.FEATHER);
        // Returned when the path matches no substring in the table above.
        return new ItemStack(Items.IRON_SWORD);
    }

    /**
     * Maps a biome path to an icon by substring, and the first match wins: "frozen_river" hits the
     * river check and gets a water bucket, while "snowy_beach" passes the water check and reaches
     * "snow", giving a snowball.
     */
    private static ItemStack resolveBiomeIcon(Identifier biomeId) {
        String path = biomeId.getPath();
        if (path.contains("nether")) return new ItemStack(Items.NETHERRACK);
        if (path.contains("end")) return new ItemStack(Items.END_STONE);
        if (path.contains("desert")) return new ItemStack(Items.SAND);
        if (path.contains("ocean") || path.contains("river")) return new ItemStack(Items.WATER_BUCKET);
        if (path.contains("cherry")) return new ItemStack(Items.CHERRY_SAPLING);
        if (path.contains("dark_forest")) return new ItemStack(Items.DARK_OAK_SAPLING);
        if (path.contains("swamp")) return new ItemStack(Items.LILY_PAD);
        if (path.contains("jungle")) return new ItemStack(Items.JUNGLE_SAPLING);
        if (path.contains("badlands")) return new ItemStack(Items.TERRACOTTA);
        if (path.contains("deep_dark") || path.contains("cave")) return new ItemStack(Items.SCULK);
        if (path.contains("taiga") || path.contains("snow")) return new ItemStack(Items.SNOWBALL);
        // Returned for any path with none of the listed substrings, such as plains or meadow.
        return new ItemStack(Items.GRASS_BLOCK);
    }
}
