/*
 * A full-screen Canvas that forwards painting, key presses and releases, visibility changes and
 * resizes to static methods of GameMain.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public GameCanvas() {
        // Full-screen mode is set before the size is read, so GameMain receives the full-screen
        // dimensions.
        this.setFullScreenMode(true);
        GameMain.setScreenSize(this.getWidth(), this.getHeight());
    }

    protected final void paint(Graphics g) {
        GameMain.render(g);
    }

    protected final void keyPressed(int keyCode) {
        GameMain.onKeyEvent(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        GameMain.queueKey(keyCode);
    }

    protected final void hideNotify() {
        GameMain.suspend();
    }

    protected final void showNotify() {
        GameMain.resume();
    }

    protected final void sizeChanged(int w, int h) {
        GameMain.setScreenSize(w, h);
    }
}
