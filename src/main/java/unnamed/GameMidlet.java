/*
 * The first startApp stores the instance and starts GameMain and GameLifecycle, later startApp
 * calls resume GameMain, pauseApp suspends it, and destroyApp tears down GameLifecycle.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            GameMain.start(this);
            GameLifecycle.init();
            GameLifecycle.start();
        } else {
            GameMain.resume();
        }
    }

    protected void pauseApp() {
        GameMain.suspend();
    }

    protected void destroyApp(boolean force) {
        GameLifecycle.destroy();
    }

    static final int MBOOSTER_MAX_INSTANCES = 0;
}
