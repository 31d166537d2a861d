package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as GameMidlet starts it: menus, a race to its result, pause, debug code, and a restart
 * of the MIDlet (in two further JVMs) that keeps the record and an option. Each test starts and
 * ends in the main menu with its first item selected.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameLifecycleTest {
    // key codes of MicroEmulator's default device
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Boots once for all tests and waits for the main menu, the state every test starts from.
     */
    @BeforeClass
    public static void boot() {
        Emulator.boot();
        waitForMenu(0);
    }

    static void waitForMenu(final int menu) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Phase 1 is when a menu shows, so a race in progress does not match.
                return GameLifecycle.getPhase() == 1 && GameLifecycle.getCurrentMenu() == menu;
            }
        }, 20000);
    }

    static void press(int key) {
        // Three frames after each key give the game time to act on it before the next.
        Emulator.press(key, 3);
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // A char is used as its key code: '#' is 35 and '2' is 50, the MIDP codes of those
            // keys.
            press(keys.charAt(i));
        }
    }

    /** Main menu to a race on stage 0 (Play, Level 1, Stage 1, Race, bike), then the start key. */
    static void raceStage0WithBestTier() {
        press(FIRE);
        assertEquals(9, GameLifecycle.getCurrentMenu());
        press(FIRE);
        assertEquals(10, GameLifecycle.getCurrentMenu());
        press(FIRE);
        assertEquals(5, GameLifecycle.getCurrentMenu());
        press(FIRE);
        assertEquals(6, GameLifecycle.getCurrentMenu());
        press(FIRE);
        assertEquals(2, GameLifecycle.getPhase());
        // The code toggles flag 6, so it is typed only when the flag is off; typing it again would
        // turn it off.
        if (!GameMain.isFlagSet(6)) {
            // typed during the start prompt, where these keys do nothing else
            type("#2006");
        }
        assertTrue(GameMain.isFlagSet(6));
        press(FIRE);
        // Menu 20 comes only once the race has run to its result, which can take many frames.
        waitForMenu(20);
    }

    @Test
    public void a_startsIntoTheMainMenu() {
        assertEquals(1, GameLifecycle.getPhase());
        assertEquals(0, GameLifecycle.getCurrentMenu());
        assertEquals(266, GameLifecycle.getTitleTextId(0));
    }

    @Test
    public void b_keysMoveThroughTheMenusAndBack() {
        press(UP);
        // up from the first item wraps to the last, Exit, whose screen asks first
        press(FIRE);
        assertEquals(1, GameLifecycle.getCurrentMenu());
        press(RIGHT_SOFT);
        assertEquals(0, GameLifecycle.getCurrentMenu());
        press(DOWN);
        press(FIRE);
        assertEquals(9, GameLifecycle.getCurrentMenu());
        press(DOWN);
        // levels 2 to 5 have no open stage: the selection stays on level 1
        press(FIRE);
        assertEquals(10, GameLifecycle.getCurrentMenu());
        press(RIGHT_SOFT);
        assertEquals(9, GameLifecycle.getCurrentMenu());
        press(RIGHT_SOFT);
        assertEquals(0, GameLifecycle.getCurrentMenu());
    }

    @Test
    public void c_debugCodeTogglesAFlagAndShowsItsMessage() throws Exception {
        // Flags keep their state between tests in this JVM, so the test compares with the state
        // found.
        boolean before = GameMain.isFlagSet(3);
        // '2' moves the selection up twice; the two downs put it back
        type("#2003");
        assertTrue(GameMain.isFlagSet(3) != before);
        Field message = GameMain.class.getDeclaredField("message");
        message.setAccessible(true);
        // message is private and static, so it is read by reflection; 132 or 133 follows the state
        // before the toggle.
        assertEquals(ResourceManager.getText(ResourceManager.getPixel(45, 3, 1)) + " " + ResourceManager.getText(before ? 133 : 132), message.get(null));
        type("#2003");
        assertEquals(before, GameMain.isFlagSet(3));
        press(DOWN);
        press(DOWN);
        // Menu 9 opens only if the selection is back on the first item.
        press(FIRE);
        assertEquals(9, GameLifecycle.getCurrentMenu());
        press(RIGHT_SOFT);
    }

    @Test
    public void d_aStageIsRacedToItsResultAndItsMedalAndRecordKept() {
        raceStage0WithBestTier();
        assertTrue(GameLifecycle.isBitSet(15, 0));
        // This is the same record value that test g expects after a restart.
        assertEquals(ResourceManager.getPixel(332, 0, 9), GameLifecycle.getRecord(0, 0));
        // Continue: the record prompt, then the offer to race again, declined
        press(LEFT_SOFT);
        assertEquals(22, GameLifecycle.getCurrentMenu());
        press(FIRE);
        assertEquals(3, GameLifecycle.getCurrentMenu());
        press(RIGHT_SOFT);
        assertEquals(15, GameLifecycle.getCurrentMenu());
        press(RIGHT_SOFT);
        assertEquals(10, GameLifecycle.getCurrentMenu());
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(0, GameLifecycle.getCurrentMenu());
    }

    @Test
    public void e_onlyABetterRunReplacesTheRecordAndItsGhost() {
        // Relies on test d, run first by name order, having set the record for stage 0.
        int record = GameLifecycle.getRecord(0, 0);
        // A better run differs from the record by direction, so record - direction is worse and
        // record + direction better.
        int direction = ResourceManager.getPixel(330, ResourceManager.getPixel(331, ResourceManager.getPixel(332, 0, 1), 3), 1);
        assertFalse(GameLifecycle.submitRecord(0, record - direction, new byte[] {1}, direction));
        assertEquals(record, GameLifecycle.getRecord(0, 0));
        // The rejected run leaves no ghost for stage 0.
        assertNull(GameLifecycle.loadRecording(0, 0));
        assertTrue(GameLifecycle.submitRecord(0, record + direction, new byte[] {2}, direction));
        assertEquals(record + direction, GameLifecycle.getRecord(0, 0));
        assertEquals(2, GameLifecycle.loadRecording(0, 0)[0]);
    }

    @Test
    public void f_pauseOpensOnHideNotifyAndResumes() {
        press(DOWN);
        press(FIRE);
        assertEquals(2, GameLifecycle.getPhase());
        // Hiding the canvas opens the pause menu 4; showing it again does not resume, FIRE does.
        Emulator.canvas().hideNotify();
        assertEquals(1, GameLifecycle.getPhase());
        assertEquals(4, GameLifecycle.getCurrentMenu());
        Emulator.canvas().showNotify();
        press(FIRE);
        assertEquals(2, GameLifecycle.getPhase());
        press(LEFT_SOFT);
        assertEquals(4, GameLifecycle.getCurrentMenu());
        // up wraps to Quit race, which asks first; yes leads to the main menu
        press(UP);
        press(FIRE);
        assertEquals(2, GameLifecycle.getCurrentMenu());
        press(LEFT_SOFT);
        assertEquals(0, GameLifecycle.getCurrentMenu());
        // Puts the selection back on the first item for the next test.
        press(UP);
    }

    @Test
    public void g_restartKeepsTheRecordAndAnOptionAndExitEndsTheMidlet() throws Exception {
        // A fresh user.home holds the file stores that the "play" JVM writes and the "check" JVM
        // reads.
        File home = Files.createTempDirectory("game-home").toFile();
        assertEquals("ended", runMidlet("play", home));
        String expected = "record " + ResourceManager.getPixel(332, 0, 9) + " gold true sound 0";
        assertEquals(expected, runMidlet("check", home));
    }

    /** Runs main in a JVM of its own, with record stores kept in files under home. */
    static String runMidlet(String mode, File home) throws Exception {
        // Under Surefire, java.class.path can be the booter's own; this property gives the test
        // class path when set.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", classPath,
                GameLifecycleTest.class.getName(), mode);
        // Merged into one stream so a single reader drains the child and its output can be shown
        // on failure.
        builder.redirectErrorStream(true);
        final Process process = builder.start();
        Thread timeout = new Thread() {
            public void run() {
                try {
                    Thread.sleep(120000);
                    // Destroying the process ends its output, so the read loop below cannot hang.
                    process.destroy();
                } catch (InterruptedException e) {
                }
            }
        };
        timeout.setDaemon(true);
        timeout.start();
        String result = null;
        StringBuffer all = new StringBuffer();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = out.readLine()) != null;) {
            all.append(line).append('\n');
            if (line.startsWith("RESULT ")) {
                // Seven characters is the length of "RESULT ".
                result = line.substring(7);
            }
        }
        process.waitFor();
        timeout.interrupt();
        if (result == null) {
            // The whole output is printed only when no result came, to show why.
            System.out.println(all);
        }
        return result;
    }

    /** "play": a best-tier race and sound off, then Exit; "check": what the stores gave back. */
    public static void main(String[] args) {
        Thread host = new Thread() {
            public void run() {
                // File stores kept under user.home are what carries over to the next JVM.
                Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "240",
                        "320", "unnamed.GameMidlet"});
            }
        };
        host.setDaemon(true);
        host.start();
        try {
            run(args[0]);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        // The emulator can leave threads running, so exit ends the JVM once the result is printed.
        System.exit(0);
    }

    private static void run(String mode) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameMain.running && Emulator.canvas() != null;
            }
        }, 20000);
        waitForMenu(0);
        if (mode.equals("play")) {
            raceStage0WithBestTier();
            press(LEFT_SOFT);
            press(FIRE);
            press(RIGHT_SOFT);
            press(RIGHT_SOFT);
            press(RIGHT_SOFT);
            press(RIGHT_SOFT);
            press(RIGHT_SOFT);
            waitForMenu(0);
            // Menu 17 holds setting 1, which "check" reports as sound and expects to be 0.
            press(UP);
            press(UP);
            press(FIRE);
            waitForMenu(17);
            press(UP);
            press(FIRE);
            press(RIGHT_SOFT);
            waitForMenu(0);
            press(DOWN);
            press(FIRE);
            // Menu 1 is the question that Exit asks first, as in test b.
            waitForMenu(1);
            // the game paints no more frames once it has ended
            Emulator.canvas().keyPressed(LEFT_SOFT);
            // the run loop ends and the host destroys the MIDlet's context
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return !GameMain.running && MIDletBridge.getMIDletContext(GameMidlet.instance) == null;
                }
            }, 20000);
            System.out.println("RESULT ended");
        } else {
            // The format must match the expected string in test g exactly.
            System.out.println("RESULT record " + GameLifecycle.getRecord(0, 0) + " gold " + GameLifecycle.isBitSet(15, 0)
                    + " sound " + GameLifecycle.getSetting(1));
        }
    }
}
