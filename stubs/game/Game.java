/*
 * Stand-in for the game that Bulldog edits (shared/DAEMON.md): it keeps a few numbers in memory,
 * prints its pid, then prints "NAME VALUE" for each number at the start and whenever it changes,
 * by play or from outside. A line "NAME DELTA" on its stdin changes a number, as playing would.
 * Run it with a small heap and a collector that moves nothing, so that the numbers stay put
 * below 4 GB:
 *   java -Xmx8m -XX:+UnlockExperimentalVMOptions -XX:+UseEpsilonGC -Xlog:disable \
 *        -cp target/classes game.Game
 */
package game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class Game {
    static final String[] NAMES = { "gold", "hp", "level" };
    /** One above 65535, one below 65536, one below 256. */
    static final int[] numbers = { 1234567, 4321, 77 };

    public static void main(String[] args) throws Exception {
        System.out.println(ProcessHandle.current().pid());
        Thread watcher = new Thread(Game::watch);
        watcher.setDaemon(true);
        watcher.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            int i = Arrays.asList(NAMES).indexOf(words[0]);
            if (i >= 0 && words.length == 2) {
                numbers[i] += Integer.parseInt(words[1]);
            }
        }
    }

    private static void watch() {
        // The complement of each number last printed, so that no second copy of a number
        // stands in memory for a search to find.
        int[] shown = new int[numbers.length];
        for (int i = 0; i < shown.length; ++i) {
            shown[i] = ~numbers[i] ^ 1;
        }
        while (true) {
            for (int i = 0; i < shown.length; ++i) {
                if (~shown[i] != numbers[i]) {
                    shown[i] = ~numbers[i];
                    System.out.println(NAMES[i] + " " + Integer.toUnsignedString(numbers[i]));
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
