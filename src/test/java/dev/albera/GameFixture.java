package dev.albera;

import dev.albera.progress.QuestProgress;
import launcher.StandInGame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the stand-in game as the launcher does, in a temporary game directory, and runs console lines in it. */
public final class GameFixture implements AutoCloseable {
    public final Path dir;
    public StandInGame game;

    public GameFixture(Path dir) {
        this.dir = dir;
    }

    /** Writes a campaign file into config/albera/campaigns, where the loader and the editor keep them. */
    public GameFixture campaign(String fileName, String json) {
        try {
            Path file = dir.resolve("config/albera/campaigns").resolve(fileName);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public GameFixture start() {
        return start(true);
    }

    public GameFixture start(boolean serverHasMod) {
        try {
            game = StandInGame.start(dir, serverHasMod);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops and starts again on the same directory, as a player quitting and relaunching. */
    public GameFixture restart() {
        close();
        return start();
    }

    /** Runs the lines in order and returns everything they printed. */
    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(game.run(line));
        return out.toString();
    }

    /** A player's stored progress in a quest, read through the running world's progress repository. */
    public QuestProgress quest(String player, String campaignId, String questId) {
        UUID uuid = game.server.getPlayerList().getPlayerByName(player).getUUID();
        return AlberaMod.getProgressRepository().getProgress(uuid, campaignId).getQuest(questId);
    }

    /** Runs a spawn line and returns the new entity's "#id". */
    public String spawn(String line) {
        Matcher m = Pattern.compile("Spawned (#\\d+)").matcher(run(line));
        if (!m.find()) throw new IllegalStateException("nothing spawned by " + line);
        return m.group(1);
    }

    /** The "#id" of the entity that carries this custom name (an actor's display name), from the entities line. */
    public String named(String name) {
        Matcher m = Pattern.compile("(#\\d+) \\S+ \"" + Pattern.quote(name) + "\"").matcher(run("entities"));
        if (!m.find()) throw new IllegalStateException("no entity named " + name);
        return m.group(1);
    }

    @Override
    public void close() {
        try {
            if (game != null && !game.isStopped()) game.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
