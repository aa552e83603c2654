// Stand-in for the game's MinecraftServer: its levels, players, commands, advancements, packs and ticks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    /** False for a server without the mod: Fabric's events and reload listeners then never reach the mod. */
    public final boolean modded;
    private final Path worldDir;
    private final PackRepository packRepository;
    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
    private final MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    /** Where the server console's command output goes; a text that suggests a command when clicked shows it. */
    public Consumer<Component> consoleOutput = message -> System.out.println("[console] " + message.getString()
            + (message instanceof MutableComponent m && m.getStyle().clickEvent() instanceof ClickEvent.SuggestCommand c ? " (click: " + c.command() + ")" : ""));

    public MinecraftServer(Path worldDir, PackRepository packRepository, boolean modded) {
        this.worldDir = worldDir;
        this.packRepository = packRepository;
        this.modded = modded;
        // The biome and structure lists here are fixed, while the game fills these registries from
        // datapacks, with many more vanilla entries than these.
        for (String b : new String[]{"plains", "forest", "desert", "taiga", "savanna", "jungle", "swamp", "snowy_plains",
                "river", "ocean", "beach", "badlands", "dark_forest", "cherry_grove", "nether_wastes", "the_end"}) {
            biomes.register(Identifier.withDefaultNamespace(b), new Biome());
        }
        for (String s : new String[]{"village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga",
                "pillager_outpost", "desert_pyramid", "jungle_pyramid", "igloo", "swamp_hut", "stronghold", "mineshaft",
                "monument", "mansion", "ancient_city", "trial_chambers", "fortress", "bastion_remnant", "end_city"}) {
            structures.register(Identifier.withDefaultNamespace(s), new Structure());
        }
        registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of(BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.VILLAGER_PROFESSION, BuiltInRegistries.VILLAGER_TYPE, biomes, structures));
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
        if (modded) {
            CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext() {
            }, Commands.CommandSelection.DEDICATED);
        }
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public MappedRegistry<Biome> biomes() { return biomes; }
    public MappedRegistry<Structure> structures() { return structures; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    /** The level of a dimension, made when first reached (as a datapack dimension would be). */
    public ServerLevel getOrCreateLevel(ResourceKey<Level> key) {
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k));
    }

    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public Commands getCommands() { return commands; }
    public PackRepository getPackRepository() { return packRepository; }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, PermissionSet.ALL_PERMISSIONS, consoleOutput, false, "Server");
    }

    /** The stand-in server runs everything on the calling thread, so the task runs at once. */
    public void execute(Runnable task) {
        // The game runs a task at once only when called on the server thread, and queues a task
        // sent from any other thread for that thread.
        task.run();
    }

    /** Reads the given packs again and runs the data reload listeners over them. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        // This completes before it returns, and it neither changes which packs are selected nor
        // tells players about the reload. The game reloads asynchronously, selects the given packs
        // and resends the data to players.
        try {
            if (modded) {
                ResourceManagerHelper.get(PackType.SERVER_DATA).reload(new MultiPackResourceManager(packRepository.dataRoots(selectedIds)));
            }
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** One game tick: every level's time advances, then Fabric's END_SERVER_TICK fires. */
    public void tickServer() {
        // Only game time moves here: START_SERVER_TICK never fires, and no levels, entities or
        // players are ticked, unlike the game.
        for (ServerLevel level : levels.values()) level.setGameTime(level.getGameTime() + 1);
        if (modded) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
