package dev.albera.client.gui;

import dev.albera.GameFixture;
import dev.albera.network.SyncCampaignsPayload;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Steps the editor job tests share: the quest book in edit mode as an operator, clicks on what the screen shows. */
final class EditorSteps {
    /** Campaign "t6:one": two linked check quests in a group, and one actor with a skin. */
    static final String CAMPAIGN = """
        { "id": "t6:one", "title": "T one",
          "actors": [ { "id": "t6:smith", "display_name": "Smith", "anchor_type": "structure", "anchor_target": "minecraft:igloo", "skin": "steve_custom" } ],
          "chapters": [ { "id": "t6:ch", "title": "Ch",
            "groups": [ { "id": "t6:g", "title": "Grp", "color": "blue", "quest_ids": ["t6:q1", "t6:q2"] } ],
            "quests": [
              { "id": "t6:q1", "title": "Q1", "position": {"x": 0, "y": 0}, "tasks": [ { "id": "t6:t1", "type": "albera:check" } ] },
              { "id": "t6:q2", "title": "Q2", "position": {"x": 3, "y": 0}, "dependencies": ["t6:q1"],
                "tasks": [ { "id": "t6:t2", "type": "albera:check" } ] } ] } ] }
        """;

    private EditorSteps() {
    }

    /** A fresh game with the campaign; Player (operator) connects and opens the quest book in edit mode. */
    static GameFixture start(Path dir, String campaign) {
        GameFixture game = new GameFixture(dir).campaign("t6.json", campaign).start();
        game.run("connect Player op", "key key.albera.open", "key TAB");
        return game;
    }

    /** Clicks the middle of the first visible widget, else the first drawn text, whose label contains the words. */
    static String click(GameFixture game, String label, String... options) {
        String screen = game.run("screen");
        Matcher w = Pattern.compile("widget \\S+ (-?\\d+),(-?\\d+) (\\d+)x(\\d+) \"[^\"\\n]*" + Pattern.quote(label)).matcher(screen);
        Matcher t = Pattern.compile("text (-?\\d+),(-?\\d+) \"[^\"\\n]*" + Pattern.quote(label)).matcher(screen);
        String at;
        if (w.find()) at = (num(w, 1) + num(w, 3) / 2) + " " + (num(w, 2) + num(w, 4) / 2);
        else if (t.find()) at = (num(t, 1) + 2) + " " + (num(t, 2) + 3);
        else throw new AssertionError("nothing labelled \"" + label + "\" on:\n" + screen);
        return game.run("click " + at + " " + String.join(" ", options));
    }

    /** Replaces the text of the edit box labelled so. */
    static void fill(GameFixture game, String label, String text) {
        click(game, label);
        game.run("key ctrl+A BACKSPACE", "type " + text);
    }

    private static int num(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    /** After `/albera reload`, the campaigns JSON a plain player who joins now receives (whole, not the printed 300 chars). */
    static String reloadAndJoinBob(GameFixture game) {
        has(game.run("/albera reload"), "[console] Reloaded");
        BiConsumer<net.minecraft.server.level.ServerPlayer, net.minecraft.network.protocol.common.custom.CustomPacketPayload> sink = ServerPlayNetworking.clientSink;
        StringBuilder seen = new StringBuilder();
        ServerPlayNetworking.clientSink = (player, payload) -> {
            if (payload instanceof SyncCampaignsPayload sync && player.getGameProfile().name().equals("Bob")) seen.append(sync.campaignJsons());
            sink.accept(player, payload);
        };
        try {
            game.run("join Bob");
        } finally {
            ServerPlayNetworking.clientSink = sink;
        }
        return seen.toString();
    }

    static void has(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "missing \"" + e + "\" in:\n" + out);
    }

    static void hasNot(String out, String... unexpected) {
        for (String e : unexpected) assertFalse(out.contains(e), () -> "unexpected \"" + e + "\" in:\n" + out);
    }
}
