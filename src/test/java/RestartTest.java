/*
 * Runs the game twice in child JVMs that share one temporary user home, so the file record store
 * written by the first run is read by the second. The test spawns each run, waits for it and
 * checks the RESULT lines printed by main, which drives the headless emulator through the Game
 * helpers. Run 1 answers the language menu, starts a new game, reaches stage 1 and exits. Run 2
 * must open on menu 5 instead of the language menu and continue into stage 1.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

/** A saved game survives a restart: two runs of the program in child JVMs sharing the file record store. */
public class RestartTest {
    @Test
    public void savedGameAndLanguageSurviveARestart() throws Exception {
        // A fresh directory, passed to both children as user.home, gives the two runs the same
        // place for their file record store.
        File home = Files.createTempDirectory("restart").toFile();
        try {
            String first = run(home, "1");
            assertTrue(first, first.contains("RESULT first menu -1") && first.contains("RESULT exited"));
            String second = run(home, "2");
            assertTrue(second, second.contains("RESULT first menu 5"));
            assertTrue(second, second.contains("RESULT cursor 0"));
            assertTrue(second, second.contains("RESULT stage 1"));
        } finally {
            // Reverse path order lists files before the directories that contain them, so each
            // directory is already empty when it is deleted.
            try (Stream<Path> files = Files.walk(home.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /** Runs main(run) in a child JVM and returns its output; it must end with code 0. */
    private static String run(File home, String run) throws Exception {
        File log = new File(home, "run" + run + ".txt");
        // Uses the test's own java binary and classpath. Headless AWT and an English locale make
        // the runs independent of the machine, and output and errors go to one log that is read
        // after exit.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=true", "-Duser.language=en", "-Duser.home=" + home,
                RestartTest.class.getName(), run).redirectErrorStream(true).redirectOutput(log).start();
        // A hung emulator would otherwise block forever, so after two minutes the child is killed
        // and the test fails.
        if (!child.waitFor(120, TimeUnit.SECONDS)) {
            child.destroyForcibly();
            fail("run " + run + " timed out");
        }
        String out = new String(Files.readAllBytes(log.toPath()));
        // The log is the assertion message, so a failed run shows the stack trace that main
        // printed to stdout.
        assertEquals(out, 0, child.exitValue());
        return out;
    }

    /** Run 1: new game, stage 1 by cheat A, back to the title, Exit. Run 2: Continue. */
    public static void main(String[] args) {
        // The emulator runs the MIDlet on its own thread with a file record store and the system
        // class loader, so this thread can read the same static game state.
        new Thread(() -> org.microemu.app.Headless.main(
                new String[]{"--rms", "file", "--appclassloader", "system", "GameMIDlet"})).start();
        // Stays 1 unless every step completes, so any exception makes the child exit non-zero and
        // run() fail.
        int code = 1;
        try {
            Game.waitFor("first menu", () -> EventBus.current() instanceof Menu);
            System.out.println("RESULT first menu " + ((Menu)EventBus.current()).menuId);
            // Only the first run shows the language menu; FIRE takes its entry and leads to menu
            // 5.
            if (args[0].equals("1")) {
                Game.press(Game.FIRE);
                Game.waitMenu(5);
            }
            // DOWN then FIRE answers menu 5, and FIRE is repeated every 300 ms until the title
            // menu 0 appears.
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            while (!Game.isMenu(0)) {
                Game.press(Game.FIRE);
                Game.sleep(300);
            }
            System.out.println("RESULT cursor " + ((Menu)EventBus.current()).cursor);
            if (args[0].equals("1")) {
                // After the cheat reaches stage 1, SOFT1 returns to the title and entry 5 exits.
                // Waiting for stopped shows the MIDlet shut down before the JVM ends.
                Game.newGame();
                GameFlowTest.toStage1();
                Game.press(Game.SOFT1);
                Game.waitMenu(0);
                Game.choose(5);
                Game.waitFor("exit", GameFlowTest::stopped);
                System.out.println("RESULT exited");
            } else {
                // Entry 0 continues the saved game, and the stage it loads is printed for the
                // test.
                Game.choose(0);
                Game.play();
                System.out.println("RESULT stage " + GameLevel.currentLevel);
            }
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        // An explicit exit is needed because the emulator thread is not a daemon and could keep
        // the JVM running.
        System.exit(code);
    }
}
