package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Boots the game in MicroEmulator's Headless host, with the system class loader so the tests read
 * the same static state the game runs on, and types keys into its canvas.
 */
final class Emulator {
    /**
     * waitFor polls this every 5 ms until it holds or the time runs out.
     */
    interface Condition {
        boolean holds();
    }

    private Emulator() {
    }

    /** Starts the MIDlet on a 240 x 320 screen, once per test JVM, and waits for its canvas. */
    static synchronized void boot() {
        // Only the first call starts a host; synchronized keeps two callers from both starting
        // one.
        if (GameMidlet.instance == null) {
            Thread host = new Thread() {
                public void run() {
                    // Record stores live in memory here, so each test JVM starts with none.
                    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                            "--resizableDevice", "240", "320", "unnamed.GameMidlet"});
                }
            };
            // A daemon host does not keep the JVM alive once the tests end.
            host.setDaemon(true);
            host.start();
        }
        // Display.getDisplay asked from this thread while startApp still runs gives a display
        // that never shows the canvas, so wait for the run loop that startApp starts last.
        waitFor(new Condition() {
            public boolean holds() {
                return GameMain.running;
            }
        }, 20000);
        waitFor(new Condition() {
            public boolean holds() {
                return canvas() != null;
            }
        }, 20000);
    }

    static GameCanvas canvas() {
        GameMidlet midlet = GameMidlet.instance;
        // Throws ClassCastException when anything but the game canvas is current.
        return midlet == null ? null : (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key as the phone does, then lets the game run the given frames. */
    static void press(int keyCode, int frames) {
        canvas().keyPressed(keyCode);
        // One frame between press and release, so they reach the game in different frames.
        frames(1);
        canvas().keyReleased(keyCode);
        frames(frames);
    }

    /** Waits until the game has painted this many more frames. */
    static void frames(int count) {
        final int end = GameMain.getFrameCount() + count;
        // The limit grows with the count: 3 frames may take up to 20600 ms.
        waitFor(new Condition() {
            public boolean holds() {
                return GameMain.getFrameCount() >= end;
            }
        }, 20000 + count * 200L);
    }

    /** Waits for the condition and fails the test when it does not come within the time given. */
    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
