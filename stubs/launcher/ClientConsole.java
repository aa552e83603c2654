// Stand-in game, client half: runs the "client" entrypoints, connects the player at this client to the server, ticks
// the client with the server, and reads the client's console lines (keys, mouse, typing, printing what is drawn).
package launcher;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

final class ClientConsole implements StandInGame.Client {
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("SPACE", 32), Map.entry("MINUS", 45),
            Map.entry("EQUAL", 61), Map.entry("ESC", 256), Map.entry("ENTER", 257), Map.entry("TAB", 258),
            Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261), Map.entry("RIGHT", 262), Map.entry("LEFT", 263),
            Map.entry("DOWN", 264), Map.entry("UP", 265), Map.entry("PAGE_UP", 266), Map.entry("PAGE_DOWN", 267),
            Map.entry("HOME", 268), Map.entry("END", 269), Map.entry("F1", 290), Map.entry("F3", 292),
            Map.entry("KP_SUBTRACT", 333), Map.entry("KP_ADD", 334), Map.entry("KP_ENTER", 335));
    private static final String[] HELP = {
            "connect <player> [op]                  the player at this client joins (the server's join, then the client's)",
            "disconnect                             the client leaves (and its player with it)",
            "key [shift+|ctrl+|alt+]<key> ...       press keys: a letter, digit, ESC TAB ENTER BACKSPACE DELETE LEFT RIGHT UP DOWN",
            "                                       HOME END SPACE MINUS EQUAL F1 KP_ADD..., a key mapping (key.albera.open) or a code",
            "type <text>                            type the text (the rest of the line) into the focused widget",
            "click <x> <y> [right|middle] [shift] [ctrl] [alt] [double]   press and release a mouse button there",
            "drag <x1> <y1> <x2> <y2> [right] [shift] [ctrl] [alt]       press at x1 y1, move to x2 y2, release",
            "scroll <x> <y> <amount>                turn the wheel there (positive: up)",
            "hover <x> <y>                          move the mouse there",
            "screen [all]                           the open screen: its widgets, then the text, items and images drawn (all: boxes too)",
            "hud                                    what the HUD draws",
            "toasts                                 the toasts shown and what they draw",
            "clipboard [<text>|@<file>]             print the clipboard, or set it to the text or to a file's content",
            "toast-time <multiplier>                the Notification Time option (default 1.0)",
            "window <width> <height>                the GUI-scaled window size (default 640 360)",
    };

    private final StandInGame game;
    private final Minecraft mc;
    private final List<CustomPacketPayload> incoming = new ArrayList<>();
    private String playerName;
    private ServerPlayer serverPlayer;

    ClientConsole(StandInGame game) throws IOException {
        this.game = game;
        System.setProperty("joml.nounsafe", "true");
        List<Path> assets = new ArrayList<>();
        for (URL url : Collections.list(ClientConsole.class.getClassLoader().getResources("assets"))) {
            try {
                try {
                    assets.add(Path.of(url.toURI()));
                } catch (FileSystemNotFoundException e) {
                    // A resource inside a jar needs its zip file system opened before Path.of can
                    // resolve the URL; the new file system is left open so the path stays usable.
                    FileSystems.newFileSystem(url.toURI(), Map.of());
                    assets.add(Path.of(url.toURI()));
                }
            } catch (Exception e) {
                throw new IOException("Cannot read " + url, e);
            }
        }
        mc = new Minecraft(game.gameDir.toFile(), new MultiPackResourceManager(assets));
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
    }

    @Override
    public String help() {
        return String.join("\n", HELP);
    }

    /** Payloads for this client's player wait here, as on a network, until the client next handles its input. */
    @Override
    public void receive(ServerPlayer to, CustomPacketPayload payload) {
        if (to.getGameProfile().name().equals(playerName)) incoming.add(payload);
    }

    /** Hands the waiting payloads to the client's receivers, then draws a frame as the game would before more input. */
    private void processIncoming() {
        if (serverPlayer == null || incoming.isEmpty()) return;
        while (!incoming.isEmpty()) {
            CustomPacketPayload payload = incoming.removeFirst();
            try {
                ClientPlayNetworking.receive(payload);
            } catch (RuntimeException e) {
                System.out.println("[client] error handling " + payload.type().id() + ": " + e);
            }
        }
        frame();
    }

    @Override
    public void tick() {
        // Identity is compared, not the name, so a player who left and rejoined under the same
        // name counts as gone, and the client disconnects without asking the server to remove
        // anyone.
        if (serverPlayer != null && game.server.getPlayerList().getPlayerByName(playerName) != serverPlayer) disconnect(false);
        if (serverPlayer != null) syncPlayer();
        processIncoming();
        mc.runTick();
    }

    /** Copies what the server tells a client about its own player: place, dimension, game time, inventory, experience. */
    private void syncPlayer() {
        if (mc.level.dimension() != serverPlayer.level().dimension()) {
            mc.level = new ClientLevel(serverPlayer.level().dimension(), game.server.registryAccess());
            mc.player.setLevel(mc.level);
        }
        mc.level.setGameTime(serverPlayer.level().getGameTime());
        mc.player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        for (int i = 0; i < serverPlayer.getInventory().getContainerSize(); i++) {
            mc.player.getInventory().setItem(i, serverPlayer.getInventory().getItem(i).copy());
        }
        mc.player.getInventory().setSelectedSlot(serverPlayer.getInventory().getSelectedSlot());
        mc.player.experienceLevel = serverPlayer.experienceLevel;
        mc.player.totalExperience = serverPlayer.totalExperience;
        mc.player.experienceProgress = serverPlayer.experienceProgress;
    }

    @Override
    public void close() {
        if (serverPlayer != null) disconnect(false);
    }

    private void connect(String name, boolean op) {
        // The old player leaves the server first if still online, so a second connect replaces the
        // player rather than adding another.
        if (serverPlayer != null) disconnect(true);
        playerName = name;
        try {
            serverPlayer = game.join(name, op);
        } catch (RuntimeException e) {
            playerName = null;
            incoming.clear();
            throw e;
        }
        ServerPlayer sp = serverPlayer;
        ClientLevel level = new ClientLevel(sp.level().dimension(), game.server.registryAccess());
        ClientPacketListener connection = new ClientPacketListener(game.server.registryAccess(), game.server.levelKeys(),
                new ClientAdvancements(game.server.getAdvancements().tree()));
        mc.setConnection(connection, new ServerData("localhost"),
                new LocalPlayer(level, new GameProfile(sp.getUUID(), name)), level);
        syncPlayer();
        ClientPlayNetworking.serverSink = game.server.modded ? payload -> ServerPlayNetworking.receive(sp, payload) : null;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, mc);
        System.out.println(name + "'s client connected" + (game.server.modded ? "" : " (server without the mod)"));
        processIncoming();
    }

    private void disconnect(boolean leaveServer) {
        mc.gui.setScreen(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        mc.setConnection(null, null, null, null);
        ClientPlayNetworking.serverSink = null;
        incoming.clear();
        String name = playerName;
        // This is checked before serverPlayer is cleared: the server is asked to remove the player
        // only if it still lists this very object under the name.
        boolean online = game.server.getPlayerList().getPlayerByName(name) == serverPlayer;
        serverPlayer = null;
        playerName = null;
        System.out.println(name + "'s client disconnected");
        if (leaveServer && online) game.leave(name);
    }

    @Override
    public boolean handle(String line) {
        String[] a = line.split("\\s+");
        processIncoming();
        switch (a[0]) {
            case "connect" -> connect(a[1], a.length > 2 && a[2].equals("op"));
            case "disconnect" -> {
                if (serverPlayer == null) throw new IllegalStateException("the client is not connected");
                disconnect(true);
            }
            case "key" -> {
                for (int i = 1; i < a.length; i++) pressKey(a[i]);
            }
            case "type" -> {
                // Skips the five characters of "type " so the text keeps its own spacing, which
                // split would lose; Math.min keeps a bare "type" from throwing and it types
                // nothing.
                for (char c : line.substring(Math.min(line.length(), 5)).toCharArray()) mc.keyboardHandler.charTyped(c);
            }
            case "click", "drag" -> mouse(a);
            case "scroll" -> mc.mouseHandler.scroll(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "hover" -> mc.mouseHandler.hover(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "screen" -> printScreen(a.length > 1 && a[1].equals("all"));
            case "hud" -> {
                GuiGraphicsExtractor g = new GuiGraphicsExtractor();
                mc.extractHud(g);
                if (!print(g, false)) System.out.println("The HUD draws nothing");
            }
            case "toasts" -> printToasts();
            case "clipboard" -> clipboard(line);
            case "toast-time" -> mc.gui.toastManager().notificationDisplayTimeMultiplier = Double.parseDouble(a[1]);
            case "window" -> {
                mc.getWindow().setGuiScaledSize(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                if (mc.gui.screen() != null) mc.gui.screen().init(mc, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            }
            default -> {
                return false;
            }
        }
        processIncoming();
        return true;
    }

    private static int modifiers(String[] words, int from) {
        int mods = 0;
        for (int i = from; i < words.length; i++) {
            mods |= switch (words[i]) {
                case "shift" -> 1;
                case "ctrl" -> 2;
                case "alt" -> 4;
                default -> 0;
            };
        }
        return mods;
    }

    /** A key press goes to the open screen; with none open, it clicks the key mappings and a tick lets them act. */
    private void pressKey(String spec) {
        String[] parts = spec.split("\\+");
        String name = parts[parts.length - 1];
        int mods = modifiers(parts, 0);
        Integer code;
        if (KeyMapping.ALL.containsKey(name)) code = KeyMapping.ALL.get(name).getKey();
        else if (name.matches("\\d{2,}")) code = Integer.parseInt(name);
        else if (name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) code = (int) Character.toUpperCase(name.charAt(0));
        else code = KEYS.get(name.toUpperCase());
        if (code == null) throw new IllegalArgumentException("unknown key " + name);
        boolean screenOpen = mc.gui.screen() != null;
        holdAlt(mods, () -> mc.keyboardHandler.keyPress(new KeyEvent(code, 0, mods)));
        if (screenOpen) frame();
        else game.tick(1);
    }

    private void holdAlt(int mods, Runnable action) {
        if ((mods & 4) != 0) mc.getWindow().heldKeys.add(342);
        try {
            action.run();
        } finally {
            mc.getWindow().heldKeys.remove(342);
        }
    }

    private void mouse(String[] a) {
        boolean drag = a[0].equals("drag");
        int at = drag ? 5 : 3;
        List<String> opts = List.of(a).subList(Math.min(at, a.length), a.length);
        int button = opts.contains("right") ? 1 : opts.contains("middle") ? 2 : 0;
        int mods = modifiers(a, at);
        double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
        double x2 = drag ? Double.parseDouble(a[3]) : x, y2 = drag ? Double.parseDouble(a[4]) : y;
        holdAlt(mods, () -> {
            mc.mouseHandler.press(x, y, button, mods);
            if (!drag && opts.contains("double")) {
                mc.mouseHandler.release(x, y, button, mods);
                mc.mouseHandler.press(x, y, button, mods);
            }
            frame();
            // About one step per 8 units of distance, clamped to 1 to 50: a drag from 0,0 to 30,40
            // is 50 units, so ceil(6.25) gives 7 steps.
            int steps = drag ? (int) Math.clamp(Math.ceil(Math.hypot(x2 - x, y2 - y) / 8), 1, 50) : 0;
            for (int i = 1; i <= steps; i++) {
                mc.mouseHandler.drag(x + (x2 - x) * i / steps, y + (y2 - y) * i / steps, button, mods);
                frame();
            }
            mc.mouseHandler.release(x2, y2, button, mods);
        });
        frame();
    }

    /** Draws one frame (HUD, screen, toasts) and throws it away, as the game draws between inputs. */
    private void frame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        mc.extractHud(g);
        mc.extractScreen(g);
        mc.gui.toastManager().extractRenderState(g);
    }

    private void printScreen(boolean boxes) {
        Screen screen = mc.gui.screen();
        if (screen == null) {
            System.out.println("No screen is open");
            return;
        }
        System.out.println("Screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" "
                + screen.width + "x" + screen.height + ", mouse at " + (int) mc.mouseHandler.x() + "," + (int) mc.mouseHandler.y());
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget w) || !w.visible) continue;
            String value = w instanceof EditBox box ? " value \"" + box.getValue() + "\""
                    : w instanceof MultiLineEditBox box ? " value \"" + box.getValue().replace("\n", "\\n") + "\"" : "";
            System.out.println("  widget " + w.getClass().getSimpleName() + " " + w.getX() + "," + w.getY() + " " + w.getWidth() + "x"
                    + w.getHeight() + " \"" + w.getMessage().getString() + "\"" + value + (w.active ? "" : " [inactive]")
                    + (screen.getFocused() == w ? " [focused]" : ""));
        }
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        mc.extractScreen(g);
        print(g, boxes);
    }

    private void printToasts() {
        ToastManager toasts = mc.gui.toastManager();
        if (toasts.visible().isEmpty()) System.out.println("No toast is shown");
        for (ToastManager.Shown shown : toasts.visible()) {
            System.out.println("Toast " + shown.toast().getClass().getSimpleName() + " in slot " + shown.slot());
            GuiGraphicsExtractor g = new GuiGraphicsExtractor();
            toasts.extractToast(g, shown);
            print(g, false);
        }
    }

    /** Prints the text, items, images and tooltips drawn (and the boxes if asked); false if nothing was. */
    private static boolean print(GuiGraphicsExtractor g, boolean boxes) {
        boolean any = false;
        List<GuiGraphicsExtractor.Drawn> drawn = g.drawn;
        for (int i = 0; i < drawn.size(); i++) {
            GuiGraphicsExtractor.Drawn d = drawn.get(i);
            int same = 0;
            // Consecutive images that differ only in x and y fold into one line: three 16x16
            // copies of one texture at 0,0, 16,0 and 32,0 print as tiled 3 times to 32,0.
            while (d.kind().equals("image") && i + same + 1 < drawn.size() && drawn.get(i + same + 1).equals(
                    new GuiGraphicsExtractor.Drawn("image", drawn.get(i + same + 1).x(), drawn.get(i + same + 1).y(), d.w(), d.h(), d.text(), d.color()))) same++;
            String at = "  " + d.kind() + " " + d.x() + "," + d.y() + (same > 0 ? " (tiled " + (same + 1) + " times to " + drawn.get(i + same).x() + "," + drawn.get(i + same).y() + ")" : "");
            i += same;
            String line = switch (d.kind()) {
                case "text" -> at + " \"" + d.text() + "\"" + ((d.color() >>> 24) == 0 ? " (alpha 0: the game skips it)" : "");
                case "item" -> at + " " + d.text();
                case "image" -> at + " " + d.w() + "x" + d.h() + " " + d.text();
                case "tooltip" -> at + " \"" + d.text() + "\"";
                default -> boxes ? at + " " + d.w() + "x" + d.h() + String.format(" #%08X", d.color()) : null;
            };
            if (line != null) System.out.println(line);
            any = true;
        }
        return any;
    }

    private void clipboard(String line) {
        // Like type, this keeps the raw text after "clipboard " so spaces inside it survive.
        String arg = line.length() > 10 ? line.substring(10) : "";
        if (arg.isEmpty()) {
            System.out.println("Clipboard: " + mc.keyboardHandler.getClipboard());
            return;
        }
        try {
            mc.keyboardHandler.setClipboard(arg.startsWith("@") ? Files.readString(game.gameDir.resolve(arg.substring(1))) : arg);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("Clipboard set (" + mc.keyboardHandler.getClipboard().length() + " chars)");
    }
}
