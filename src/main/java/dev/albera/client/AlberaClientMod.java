package dev.albera.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.albera.client.config.AlberaClientConfig;
import dev.albera.client.gui.QuestScreen;
import dev.albera.client.hud.QuestHudOverlay;
import dev.albera.client.network.ClientNetworking;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlberaClientMod implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("albera-client");

    private static KeyMapping openQuestKey;

    @Override
    public void onInitializeClient() {
        // The version string is used only in the log line below; "1.5.0" stands in when no mod
        // container with id "albera" is found.
        String version = FabricLoader.getInstance().getModContainer("albera")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("1.5.0");
        LOGGER.info("Initializing Albera Client {}...", version);

        AlberaClientConfig.load();

        var category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("albera", "category"));
        // 161 is the GLFW key code for GLFW_KEY_WORLD_1
        openQuestKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.albera.open",
                InputConstants.Type.KEYSYM,
                161,
                category));

        ClientNetworking.init();

        ClientQuestState.getInstance().loadLocalCampaigns();

        try {
            // Creates imports/albera/images under the game directory; any failure is swallowed
            // so client init still completes.
            Path imgDir = FabricLoader.getInstance().getGameDir().resolve("imports").resolve("albera").resolve("images");
            if (!Files.exists(imgDir)) Files.createDirectories(imgDir);
        } catch (Exception ignored) {}

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every click queued since the last tick; presses made while not in a world or
            // while a screen is open are consumed and dropped.
            while (openQuestKey.consumeClick()) {
                if (client.player != null && client.gui.screen() == null) {
                    client.gui.setScreen(new QuestScreen());
                }
            }
            // Tasks are evaluated on the client only when not connected to a Albera server, and
            // then once every 20 game ticks (gameTime % 20 == 0), one second at the normal tick
            // rate.
            if (client.player != null && client.level != null
                    && !ClientQuestState.getInstance().isConnectedToAlberaServer()
                    && client.level.getGameTime() % 20 == 0) {
                ClientQuestState.getInstance().evaluateClientTasks(client.player);
            }
        });

        // Added last, so it follows the HUD elements already registered.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("albera", "hud"),
                new QuestHudOverlay());

        LOGGER.info("Albera Client initialized.");
    }

    public static KeyMapping getOpenQuestKey() {
        return openQuestKey;
    }
}
