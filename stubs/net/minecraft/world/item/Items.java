// Stand-in for the game's Items: the item kinds the mod names, plus a few common ones to give and trade.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item BEEF = register("beef");
    public static final Item BELL = register("bell");
    public static final Item BLAZE_ROD = register("blaze_rod");
    public static final Item BONE = register("bone");
    public static final Item BOOK = register("book");
    public static final Item CHERRY_SAPLING = register("cherry_sapling");
    public static final Item CHEST = register("chest");
    public static final Item CHISELED_STONE_BRICKS = register("chiseled_stone_bricks");
    public static final Item COMMAND_BLOCK = register("command_block");
    public static final Item COMPASS = register("compass");
    public static final Item DARK_OAK_SAPLING = register("dark_oak_sapling");
    public static final Item DIAMOND = register("diamond");
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);
    public static final Item DRAGON_HEAD = register("dragon_head");
    public static final Item ECHO_SHARD = register("echo_shard");
    public static final Item EMERALD = register("emerald");
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item END_STONE = register("end_stone");
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle");
    public static final Item FEATHER = register("feather");
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", 1);
    public static final Item GILDED_BLACKSTONE = register("gilded_blackstone");
    public static final Item GRASS_BLOCK = register("grass_block");
    public static final Item GUNPOWDER = register("gunpowder");
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", 1);
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item IRON_PICKAXE = register("iron_pickaxe", 1);
    public static final Item IRON_SWORD = register("iron_sword", 1);
    public static final Item JUNGLE_SAPLING = register("jungle_sapling");
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", 1);
    public static final Item LILY_PAD = register("lily_pad");
    public static final Item LODESTONE = register("lodestone");
    public static final Item MAP = register("map");
    public static final Item MUTTON = register("mutton");
    public static final Item NETHERRACK = register("netherrack");
    public static final Item NETHER_BRICKS = register("nether_bricks");
    public static final Item OAK_SAPLING = register("oak_sapling");
    public static final Item OBSIDIAN = register("obsidian");
    public static final Item PORKCHOP = register("porkchop");
    public static final Item PRISMARINE_BRICKS = register("prismarine_bricks");
    public static final Item PURPUR_BLOCK = register("purpur_block");
    public static final Item RECOVERY_COMPASS = register("recovery_compass");
    public static final Item ROTTEN_FLESH = register("rotten_flesh");
    public static final Item SAND = register("sand");
    public static final Item SCULK = register("sculk");
    public static final Item SHIELD = register("shield", 1);
    public static final Item SKELETON_SKULL = register("skeleton_skull");
    public static final Item SNOWBALL = register("snowball", 16);
    public static final Item SPIDER_EYE = register("spider_eye");
    public static final Item STONE_PICKAXE = register("stone_pickaxe", 1);
    public static final Item TERRACOTTA = register("terracotta");
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", 1);
    public static final Item TRIAL_KEY = register("trial_key");
    public static final Item WATER_BUCKET = register("water_bucket", 1);
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", 1);
    public static final Item WRITABLE_BOOK = register("writable_book", 1);
    public static final Item APPLE = register("apple");
    public static final Item BREAD = register("bread");
    public static final Item STICK = register("stick");
    public static final Item COAL = register("coal");
    public static final Item PAPER = register("paper");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item BIRCH_LOG = register("birch_log");
    public static final Item SPRUCE_LOG = register("spruce_log");
    public static final Item ARROW = register("arrow");

    static {
        // The game's logs tag also holds the other log and wood kinds, but here it holds only
        // these three, so is on the logs tag is false for any other item.
        BuiltInRegistries.ITEM.tag(Identifier.withDefaultNamespace("logs"), OAK_LOG, BIRCH_LOG, SPRUCE_LOG);
        // The game's saplings tag also holds birch, spruce, acacia and other saplings, but here it
        // has only these four.
        BuiltInRegistries.ITEM.tag(Identifier.withDefaultNamespace("saplings"), OAK_SAPLING, DARK_OAK_SAPLING, JUNGLE_SAPLING, CHERRY_SAPLING);
    }

    private Items() {
    }

    private static Item register(String name) {
        return register(name, 64);
    }

    private static Item register(String name, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), new Item(maxStackSize));
    }
}
