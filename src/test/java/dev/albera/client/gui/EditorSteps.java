package dev.albera.client.gui;

import dev.albera.AlberaMod;
import dev.albera.GameFixture;
import dev.albera.definition.Campaign;
import dev.albera.definition.CampaignCodec;
import dev.albera.network.SyncCampaignsPayload;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** What the editor job tests share: the stand-in game with the quest book open, clicks on what the screen shows, what Bob is sent. */
abstract class EditorSteps {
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

    /** Player (operator) at the client opens the quest book in edit mode. */
    static final String[] PLAYER = {"connect Player op", "key key.albera.open", "key TAB"};
    /** Alex (operator) at the client, Bob (plain) joined, the book open in edit mode. */
    static final String[] OPERATOR = {"connect Alex op", "join Bob", "key key.albera.open", "key TAB"};

    @TempDir
    Path dir;
    GameFixture game;
    /** The campaigns JSON last sent to Bob. */
    String bobSees = "";

    @AfterEach
    void stop() {
        if (game != null) game.close();
    }

    /** A fresh game with the campaign in t6.json, then the lines (PLAYER if none), with what Bob is sent caught. */
    void start(String campaign, String... lines) {
        game = new GameFixture(dir).campaign("t6.json", campaign).start();
        var sink = ServerPlayNetworking.clientSink;
        ServerPlayNetworking.clientSink = (player, payload) -> {
            if (player.getGameProfile().name().equals("Bob") && payload instanceof SyncCampaignsPayload sync)
                bobSees = String.join("\n", sync.campaignJsons());
            sink.accept(player, payload);
        };
        game.run(lines.length > 0 ? lines : PLAYER);
    }

    /** Starts with PLAYER, clicks the header button and checks the screen it opens shows these. */
    void open(String campaign, String button, String... shows) {
        start(campaign);
        click(button);
        has(run("screen"), shows);
    }

    String run(String... lines) {
        return game.run(lines);
    }

    /** Centre of the widget with this message, else of the text or item drawn with it (top-left + 4); failing both, of one that contains it. */
    int[] find(String label) {
        String screen = run("screen");
        for (boolean exact : new boolean[]{true, false}) {
            String q = (exact ? "" : "[^\"\\n]*") + Pattern.quote(label);
            Matcher m = Pattern.compile("widget \\S+ (-?\\d+),(-?\\d+) (\\d+)x(\\d+) \"" + q + (exact ? "\"" : "")).matcher(screen);
            if (m.find()) return new int[]{n(m, 1) + n(m, 3) / 2, n(m, 2) + n(m, 4) / 2};
            m = Pattern.compile("(?:text|item) (-?\\d+),(-?\\d+) \"?" + q + (exact ? "[\"\\n]" : "")).matcher(screen);
            if (m.find()) return new int[]{n(m, 1) + 4, n(m, 2) + 4};
        }
        return fail("nothing shows " + label + " in:\n" + screen);
    }

    /** Clicks what shows the label, with optional click words (right, shift, ctrl, alt, double). */
    String click(String label, String... words) {
        int[] p = find(label);
        return run(("click " + p[0] + " " + p[1] + " " + String.join(" ", words)).strip());
    }

    /** Replaces the text of the edit box labelled so. */
    void fill(String label, String text) {
        click(label);
        run("key ctrl+A BACKSPACE", "type " + text);
    }

    /** Opens the dropdown and clicks the option, scrolling its list down until the option shows. */
    void choose(String dropdown, String option) {
        int[] p = find(dropdown);
        run("click " + p[0] + " " + p[1]);
        for (int i = 0; i < 10 && !run("screen").contains("\"" + option + "\""); i++) run("scroll " + p[0] + " " + (p[1] + 30) + " -1");
        click(option);
    }

    /** Drags from what shows one label to what shows another (or by dx, dy when to is null). */
    String drag(String from, String to, int dx, int dy, String... words) {
        int[] a = find(from), b = to == null ? new int[]{a[0] + dx, a[1] + dy} : find(to);
        return run(("drag " + a[0] + " " + a[1] + " " + b[0] + " " + b[1] + " " + String.join(" ", words)).strip());
    }

    /** The save reached the server, which answered Alex saved and sent the new campaigns to Bob. */
    static String saved(String out) {
        assertTrue(out.contains("[payload -> Alex] albera:editor_state EditorStateS2CPayload[allowed=true, saving=false, success=true, message=albera.editor.saved"), out);
        assertTrue(out.contains("[payload -> Bob] albera:sync_campaigns"), out);
        return out;
    }

    Campaign bob() {
        return CampaignCodec.fromJson(bobSees);
    }

    /** The check holds for config/albera/campaigns/t6.json, for what Bob was last sent, and for t6:c after /albera reload. */
    void everywhere(Consumer<Campaign> check) {
        try {
            check.accept(CampaignCodec.fromJson(Files.readString(dir.resolve("config/albera/campaigns/t6.json"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        check.accept(bob());
        assertTrue(run("/albera reload").contains("Reloaded 1 campaigns"));
        check.accept(AlberaMod.getLoadedCampaigns().get("t6:c"));
    }

    /** After `/albera reload`, the campaigns JSON a plain player Bob who joins now receives (whole, not the printed 300 chars). */
    String reloadAndJoinBob() {
        has(run("/albera reload"), "[console] Reloaded");
        bobSees = "";
        run("join Bob");
        return bobSees;
    }

    static void has(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "missing \"" + e + "\" in:\n" + out);
    }

    static void hasNot(String out, String... unexpected) {
        for (String e : unexpected) assertFalse(out.contains(e), () -> "unexpected \"" + e + "\" in:\n" + out);
    }

    private static int n(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }
}
