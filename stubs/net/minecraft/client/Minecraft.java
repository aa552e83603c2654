// Stand-in for the game's Minecraft client: the singleton with its player, level, connection, GUI, toasts, input
// handlers and window; runTick ticks it (toasts, END_CLIENT_TICK) and draws a frame (HUD, screen, toasts).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public LocalPlayer player;
    public ClientLevel level;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private final Window window = new Window(640, 360);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager;

    public Minecraft(File gameDirectory, ResourceManager resourceManager) {
        this.gameDirectory = gameDirectory;
        this.resourceManager = resourceManager;
        this.gui = new Gui(this);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /**
     * Runs the task at once on any thread, while the game runs it at once only on its own thread
     * and queues it when called from another.
     */
    public void execute(Runnable task) { task.run(); }

    /** Joins a world: the connection, the server entry (null for a local world), the player and the level. */
    public void setConnection(ClientPacketListener connection, ServerData server, LocalPlayer player, ClientLevel level) {
        this.connection = connection;
        this.currentServer = server;
        this.player = player;
        this.level = level;
    }

    public ClientPacketListener getConnection() { return connection; }

    public ServerData getCurrentServer() { return currentServer; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public Window getWindow() { return window; }

    /**
     * The game's tick also updates the world and input, but this stub ticks only the toasts and
     * the END_CLIENT_TICK listeners before it records one frame.
     */
    public void runTick() {
        gui.toastManager().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor();
        extractHud(frame);
        extractScreen(frame);
        gui.toastManager().extractRenderState(frame);
    }

    public void extractHud(GuiGraphicsExtractor graphics) {
        for (HudElement element : HudElementRegistry.ELEMENTS.values()) element.extractRenderState(graphics, DeltaTracker.ONE);
    }

    public void extractScreen(GuiGraphicsExtractor graphics) {
        if (gui.screen() != null) gui.screen().extractRenderState(graphics, (int) mouseHandler.x(), (int) mouseHandler.y(), 1.0F);
    }
}
