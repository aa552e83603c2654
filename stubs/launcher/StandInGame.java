// Stand-in game: starts the mod and the server with its world under a game directory, and runs console lines.
package launcher;

import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Runs a whole game in one process with no network. start loads the mods once, builds the server
 * and its world from WorldSave, and sends chat and payloads to standard output. run parses each
 * console line and acts on the server directly, and close saves through WorldSave. Unlike a real
 * dedicated server, time passes only when a tick line runs, never on a thread of its own.
 */
public final class StandInGame implements AutoCloseable {
    /** The client half (stubs/launcher/ClientConsole): console lines the server does not know, ticks, and payloads sent to players. */
    public interface Client {
        boolean handle(String line);

        void tick();

        void receive(ServerPlayer to, CustomPacketPayload payload);

        String help();

        void close();
    }

    private static final String[] HELP = {
            "help                                   this list",
            "join <player> [op]                     a player joins (op: with operator rights)",
            "leave <player>                         a player leaves",
            "/<command> or <command>                run a command at the server console (operator)",
            "as <player> <command>                  run a command as the player",
            "tick [n]                               let n ticks pass (default 1)",
            "move <player|#id> <x> <y> <z> [dim]    move a player or entity (dimension id, e.g. minecraft:the_nether)",
            "mark biome|structure <id> <x1> <y1> <z1> <x2> <y2> <z2> [dim]   mark a box of blocks as a biome or structure",
            "mark village <x1> <y1> <z1> <x2> <y2> <z2> [dim]                mark a box of blocks as a village",
            "grant <player> <advancement>           the player earns the advancement",
            "spawn <type> <x> <y> <z> [dim] | spawn <type> <player>   spawn an entity (e.g. minecraft:villager)",
            "hit <player> <#id> [damage]            the player hits the entity (default 1 damage)",
            "kill <player> <#id>                    the player deals the entity a lethal hit",
            "use <player> <#id> [slot]              the player sneak-uses the entity with the item in hand (slot: select it first)",
            "inv <player>                           the player's inventory, experience and position",
            "entities                               every entity and every marked box",
            "give <player> <item> [count]           (command) give items",
            "xp add <player> <amount>               (command) give experience points",
            "say <message>                          (command) a chat line to everyone",
            "stop                                   save and stop",
    };

    public final Path gameDir;
    public final MinecraftServer server;
    /** Set when the client starts (see createClient); null for a server alone. */
    public Client client;
    private final WorldSave save;
    private boolean stopped;
    private static boolean modsStarted;

    private StandInGame(Path gameDir, MinecraftServer server, WorldSave save) {
        this.gameDir = gameDir;
        this.server = server;
        this.save = save;
    }

    /** Starts the mods' main entrypoints, the server with its world and datapacks, and the client. */
    public static StandInGame start(Path gameDir, boolean serverHasMod) throws IOException {
        gameDir = gameDir.toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        FabricLoader.getInstance().setGameDir(gameDir);
        // As in the game, the mods start once per process; later starts (a restart, another test) reuse them.
        if (!modsStarted) {
            modsStarted = true;
            for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
        }
        Path worldDir = gameDir.resolve("world");
        MinecraftServer server = new MinecraftServer(worldDir, new PackRepository(modDataRoots(), worldDir.resolve("datapacks")), serverHasMod);
        GameCommands.register(server.getCommands().getDispatcher());
        StandInGame game = new StandInGame(gameDir, server, new WorldSave(worldDir));
        ServerPlayer.systemMessageSink = (player, message) -> System.out.println("[chat -> " + player.getGameProfile().name() + "] " + message.getString());
        ServerPlayNetworking.clientSink = game::deliver;
        game.save.loadWorld(server);
        server.reloadResources(server.getPackRepository().getSelectedIds()).join();
        // Only SERVER_STARTED fires here; Fabric on a real server also fires SERVER_STARTING
        // before it.
        if (server.modded) ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        game.save.loadEntities(server);
        game.client = createClient(game);
        System.out.println("Server started in " + gameDir + (serverHasMod ? "" : " (server without the mod)") + "; type help for the console lines");
        return game;
    }

    /** H2: create the client here (ClientConsole: it runs the "client" entrypoints and connects a player). */
    private static Client createClient(StandInGame game) throws IOException {
        return new ClientConsole(game);
    }

    /** The mods' data/ folders on the classpath (pack "fabric"). */
    private static List<Path> modDataRoots() throws IOException {
        List<Path> roots = new ArrayList<>();
        for (URL url : Collections.list(StandInGame.class.getClassLoader().getResources("data"))) {
            try {
                URI uri = url.toURI();
                try {
                    roots.add(Path.of(uri));
                } catch (FileSystemNotFoundException e) {
                    FileSystems.newFileSystem(uri, Map.of());
                    roots.add(Path.of(uri));
                }
            } catch (Exception e) {
                throw new IOException("Cannot read " + url, e);
            }
        }
        return roots;
    }

    private void deliver(ServerPlayer to, CustomPacketPayload payload) {
        String text = payload.toString().replaceAll("\\s+", " ");
        System.out.println("[payload -> " + to.getGameProfile().name() + "] " + payload.type().id() + " "
                + (text.length() > 300 ? text.substring(0, 300) + "... (" + text.length() + " chars)" : text));
        if (client != null) client.receive(to, payload);
    }

    /** Runs one console line and returns what was printed meanwhile (also shown on standard output). */
    public synchronized String run(String line) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { original.write(b); buffer.write(b); }
            @Override public void write(byte[] b, int off, int len) { original.write(b, off, len); buffer.write(b, off, len); }
        }, true, StandardCharsets.UTF_8));
        try {
            handle(line.strip());
        } catch (RuntimeException | IOException e) {
            String word = line.strip().split("\\s+")[0];
            System.out.println("Error: " + (e instanceof ArrayIndexOutOfBoundsException ? "missing arguments" : e.getMessage()));
            for (String h : HELP) if (h.startsWith(word + " ")) System.out.println("Usage: " + h);
        } finally {
            System.out.flush();
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    public boolean isStopped() {
        return stopped;
    }

    private void handle(String line) throws IOException {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (stopped) throw new IllegalStateException("the server has stopped");
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "help" -> {
                for (String h : HELP) System.out.println(h);
                if (client != null) System.out.println(client.help());
            }
            case "stop" -> close();
            case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
            case "leave" -> leave(a[1]);
            case "as" -> server.getCommands().performPrefixedCommand(player(a[1]).createCommandSourceStack(), line.split("\\s+", 3)[2]);
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "move" -> {
                Entity entity = entity(a[1]);
                ServerLevel level = a.length > 5 ? level(a[5]) : (ServerLevel) entity.level();
                entity.setPos(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                if (level != entity.level()) level.addFreshEntity(entity);
                System.out.println("Moved " + describe(entity));
            }
            case "mark" -> mark(a);
            case "grant" -> {
                ServerPlayer player = player(a[1]);
                Identifier id = id(a[2]);
                player.getAdvancements().award(WorldSave.addAdvancement(server, id));
                System.out.println(player.getGameProfile().name() + " has made the advancement " + id);
            }
            case "spawn" -> spawn(a);
            case "hit", "kill" -> {
                ServerPlayer player = player(a[1]);
                if (!(entity(a[2]) instanceof LivingEntity target)) throw new IllegalArgumentException(a[2] + " cannot be hurt");
                float amount = a[0].equals("kill") ? target.getHealth() : a.length > 3 ? Float.parseFloat(a[3]) : 1.0f;
                // The damage goes straight to hurt, without the game's attack path (Player.attack
                // and Fabric's AttackEntityCallback), so weapons and enchantments play no part.
                boolean hurt = target.hurt(new DamageSource("player", player), amount);
                System.out.println(player.getGameProfile().name() + (a[0].equals("kill") ? " strikes " : " hits ") + describe(target) + ": "
                        + (target.isRemoved() ? "it died" : "health now " + target.getHealth() + "/" + target.getMaxHealth() + (hurt ? "" : " (damage cancelled)")));
            }
            case "use" -> use(player(a[1]), entity(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : -1);
            case "inv" -> inventory(player(a[1]));
            case "entities" -> listEntities();
            default -> {
                if (!line.startsWith("/") && client != null && client.handle(line)) return;
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            }
        }
    }

    /** A player joins: placed where they left (or at the spawn), then Fabric's JOIN fires. */
    public ServerPlayer join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
        GameProfile profile = new GameProfile(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        ServerLevel level = save.restorePlayer(server, player);
        player.setPermissions(op ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS);
        new ServerGamePacketListenerImpl(player);
        server.getPlayerList().add(player);
        level.addFreshEntity(player);
        System.out.println(name + " joined the game" + (op ? " (operator)" : ""));
        // Only JOIN fires here; a real Fabric server fires INIT before it, and DISCONNECT when the
        // player leaves, which leave does not do.
        if (server.modded) {
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> ServerPlayNetworking.send(player, payload), server);
        }
        return player;
    }

    public void leave(String name) {
        ServerPlayer player = player(name);
        save.storePlayer(player);
        server.getPlayerList().remove(player);
        player.level().removeEntity(player);
        System.out.println(name + " left the game");
    }

    /** Lets ticks pass: each one advances game time and fires END_SERVER_TICK, then the client ticks. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            // Each tick happens only here, on the caller's thread; a real server ticks on its own
            // thread about twenty times a second.
            server.tickServer();
            if (client != null) client.tick();
        }
        System.out.println(count + " tick(s) passed; game time " + server.overworld().getGameTime());
    }

    private void mark(String[] a) {
        boolean village = a[1].equals("village");
        if (!village && !a[1].equals("biome") && !a[1].equals("structure")) throw new IllegalArgumentException("mark biome, structure or village");
        int at = village ? 2 : 3;
        Identifier id = village ? Identifier.withDefaultNamespace("village") : id(a[2]);
        double[] c = new double[6];
        for (int i = 0; i < 6; i++) c[i] = Double.parseDouble(a[at + i]);
        ServerLevel level = a.length > at + 6 ? level(a[at + 6]) : server.overworld();
        AABB box = new AABB(Math.min(c[0], c[3]), Math.min(c[1], c[4]), Math.min(c[2], c[5]),
                Math.max(c[0], c[3]) + 1, Math.max(c[1], c[4]) + 1, Math.max(c[2], c[5]) + 1);
        WorldSave.mark(server, level, a[1], id, box);
        System.out.println("Marked " + a[1] + (village ? "" : " " + id) + " " + box + " in " + level.dimension().identifier());
    }

    private void spawn(String[] a) {
        Identifier id = id(a[1]);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw new IllegalArgumentException("unknown entity type " + id);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        ServerLevel level;
        double x, y, z;
        if (a.length == 3) {
            ServerPlayer near = player(a[2]);
            level = (ServerLevel) near.level();
            x = near.getX() + 1;
            y = near.getY();
            z = near.getZ();
        } else {
            level = a.length > 5 ? level(a[5]) : server.overworld();
            x = Double.parseDouble(a[2]);
            y = Double.parseDouble(a[3]);
            z = Double.parseDouble(a[4]);
        }
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) throw new IllegalArgumentException(id + " cannot be spawned");
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        System.out.println("Spawned " + describe(entity));
    }

    private void use(ServerPlayer player, Entity target, int slot) {
        if (slot >= 0) player.getInventory().setSelectedSlot(slot);
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(true);
        // Only the Fabric callback runs here, and without the mod nothing runs at all. Unlike the
        // game, a PASS result does not go on to the entity's own interaction.
        InteractionResult result = server.modded
                ? UseEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target, new EntityHitResult(target))
                : InteractionResult.PASS;
        player.setShiftKeyDown(false);
        System.out.println(player.getGameProfile().name() + " sneak-uses " + describe(target) + " holding "
                + (held.isEmpty() ? "nothing" : held) + ": " + result);
    }

    private void inventory(ServerPlayer p) {
        System.out.println(describe(p) + ", xp " + p.totalExperience + " points (level " + p.experienceLevel
                + "), selected slot " + p.getInventory().getSelectedSlot() + (p.permissions() == PermissionSet.ALL_PERMISSIONS ? ", operator" : ""));
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (!stack.isEmpty()) System.out.println("  slot " + i + ": " + stack + " \"" + stack.getHoverName().getString() + "\"");
        }
    }

    private void listEntities() {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getEntities()) System.out.println(describe(e) + (e.entityTags().isEmpty() ? "" : " tags " + e.entityTags()));
            for (Level.Mark m : level.marks) System.out.println("mark " + m.kind() + " " + m.id() + " " + m.box() + " in " + level.dimension().identifier());
        }
    }

    private static String describe(Entity e) {
        String text = e instanceof Player p ? p.getGameProfile().name() + " (" + e + ")" : e.toString();
        if (!(e instanceof LivingEntity l)) return text;
        return text + " health " + l.getHealth() + "/" + l.getMaxHealth() + (l.getActiveEffectsMap().isEmpty() ? "" : " effects " + l.getActiveEffectsMap().values());
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    /** "#5" or "5" is entity number 5; any other word is an online player's name. */
    private Entity entity(String ref) {
        if (!ref.matches("#?\\d+")) return player(ref);
        int id = Integer.parseInt(ref.replace("#", ""));
        for (ServerLevel level : server.getAllLevels()) for (Entity e : level.getEntities()) if (e.getId() == id) return e;
        throw new IllegalArgumentException("no entity #" + id);
    }

    private ServerLevel level(String dimension) {
        return server.getOrCreateLevel(ResourceKey.create(Registries.DIMENSION, id(dimension)));
    }

    private static Identifier id(String text) {
        Identifier id = Identifier.tryParse(text);
        if (id == null) throw new IllegalArgumentException("invalid id " + text);
        return id;
    }

    /** Stops as the game does: SERVER_STOPPING, then the world and players are saved. */
    @Override
    public void close() throws IOException {
        if (stopped) return;
        stopped = true;
        // Only SERVER_STOPPING fires here; Fabric on a real server also fires SERVER_STOPPED once
        // shutdown ends.
        if (server.modded) ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        save.save(server);
        if (client != null) client.close();
        System.out.println("Server stopped");
    }
}
