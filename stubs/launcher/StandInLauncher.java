// Stand-in game's launcher: starts the game in a game directory and runs the console lines read from standard input.
package launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class StandInLauncher {
    private StandInLauncher() {
    }

    /** Arguments: [game directory (default .)] [--server-without-mod]. The client's player, Player (an operator), joins at once. */
    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(List.of(args));
        boolean withoutMod = rest.remove("--server-without-mod");
        StandInGame game = StandInGame.start(Path.of(rest.isEmpty() ? "." : rest.getFirst()), !withoutMod);
        game.run("connect Player op");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!game.isStopped() && (line = in.readLine()) != null) {
            System.out.println("> " + line);
            game.run(line);
        }
        game.close();
    }
}
