/*
 * Runs a MIDP game's main loop and its shared drawing, input and math services. The run thread
 * copies key bits into a per-tick snapshot, ticks GameLifecycle, and then forces a repaint at a
 * fixed frame time. render paints that frame into the Graphics it is given and draws soft-key
 * labels, an FPS counter and a timed message on top. Key events set bits under the class lock, and
 * the consume methods clear them so the next tick no longer sees them. Text and sprite drawing use
 * device fonts or FontData bitmap fonts and a clip stack whose saves and restores must pair within
 * one render.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMain implements Runnable {
    static final int MBOOSTER_MAX_INSTANCES = 0;

    /**
     * The run loop keeps going while this is true; once it is cleared, the loop ends and the
     * MIDlet is destroyed.
     */
    protected static volatile boolean running;
    private static int frameCount;
    private static long totalTime;
    protected static int screenWidth;
    protected static int screenHeight;
    /**
     * Set by setSizeIfChanged after the first size change; from then on setScreenSize leaves the
     * size alone.
     */
    private static boolean sizeLocked;
    /**
     * Key bits queued by queueKey; the next tick removes them from keysPressed only after taking
     * its snapshot, so a key pressed and queued within one tick is still seen as held for that
     * tick.
     */
    private static int pendingKeys;
    /**
     * Bits of keys pressed since the last clear, set by onKeyEvent and cleared by the consume
     * methods, resetState and queued keys.
     */
    private static int keysPressed;
    /**
     * Snapshot of keysPressed taken at the start of each tick; the held and consume tests read
     * only this, so they stay stable through a tick.
     */
    private static int keysHeld;
    private static Canvas canvas;
    private static Graphics graphics;
    private static Font[] fonts;
    /**
     * Event bits 0x20000 and 0x40000 set by onKeyEvent for keycodes -6 and -7; takePendingEvents
     * reads and clears them.
     */
    private static int pendingEvents;
    /**
     * Frame at which the keycode -6 event was last raised, so that event is raised at most once
     * per rendered frame.
     */
    private static int lastSignalFrame = 0;
    /**
     * Rows read by render: bytes 0 and 1 hold a big-endian text id, byte 2 a sprite id, or a
     * negative value to draw the text instead.
     */
    protected static byte[][] softKeyRows;
    /**
     * Row indices into softKeyRows; -1 draws nothing on that side.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    /**
     * Font used for soft-key labels and by getMessageBaseY; initTables sets it to a bitmap font.
     */
    private static int fontIndex;
    public static boolean paused;
    // stack of saved clip rectangles as {left, top, right, bottom}
    private static final int[][] clipStack = new int[8][4];
    /**
     * Index of the top entry of clipStack, -1 when empty; render resets it each frame.
     */
    private static int clipDepth = -1;
    private static long frameDelta;
    private static long fpsTime;
    private static long lastTime;
    /**
     * Frames left until the FPS text is recomputed; the average is taken over 16 frames.
     */
    private static int fpsCountdown = 16;
    private static String fpsText;
    private static StringBuffer fpsBuffer;
    private static String message;
    /**
     * Frames left to show message; render counts it down once per frame.
     */
    private static int messageTimer;
    /**
     * One bit per slot of table 45, toggled through the key sequence in onKeyEvent; bit 3 turns on
     * the FPS overlay.
     */
    private static int flagBits;
    // key bits of '#', '2', '0', '0'
    private static final int[] comboSequence = {65536, 128, 32, 32};
    /**
     * How many keys of comboSequence have been matched in a row.
     */
    private static int comboIndex;
    private static long now;
    private static long lastRunTime;
    private static long sleepTime;
    /**
     * True after a tick until render paints a frame; run ticks only while it is false, so each
     * tick is followed by one painted frame.
     */
    private static boolean redrawn;
    private static volatile boolean ready = true;
    private static volatile boolean busy;
    private static Random random;

    static {
        fonts = new Font[3];
        // Proportional face in three versions: plain small, bold medium and bold large.
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Only the first size that differs from the current one is applied, because that call locks
     * further changes. Example: from 0 x 0, a call with 240 x 320 sets and locks that size, and a
     * later call with 320 x 240 changes nothing.
     */
    protected static final void setSizeIfChanged(int width, int height) {
        if (width != screenWidth || height != screenHeight) {
            GameMain.setScreenSize(width, height);
            sizeLocked = true;
        }
    }

    public static final void setScreenSize(int width, int height) {
        if (!sizeLocked) {
            screenWidth = width;
            screenHeight = height;
        }
    }

    /**
     * Creates the canvas that accumulateTime, repaintNow and mapGameAction use, and shows it; it
     * must run before any of those.
     */
    public static final void start(MIDlet midlet) {
        canvas = new GameCanvas();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /**
     * Builds the bitmap font tables once, while FontData.chars is still null, then picks the label
     * font; later calls only redo the font choice.
     */
    public static final void initTables() {
        if (FontData.chars == null) {
            FontData.chars = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad"
                    .toCharArray();
            FontData.cellWidths = new byte[4];
            FontData.cellHeights = new byte[4];
            FontData.glyphWidths = new byte[4][];
            for (int i1 = 0; i1 < 4; ++i1) {
                // Row i1 of table 6 describes bitmap font i1: column 0 is its image resource and
                // column 1 its glyph-width bytes.
                int imageId = ResourceManager.getPixel(6, i1, 0);
                int widthsId = ResourceManager.getPixel(6, i1, 1);
                // the font image is a grid of 16 x 9 glyph cells
                FontData.cellWidths[i1] = (byte) (ResourceManager.getResourceWidth(imageId) / 16);
                FontData.cellHeights[i1] = (byte) (ResourceManager.getResourceHeight(imageId) / 9);
                FontData.glyphWidths[i1] = ResourceManager.getBytes(widthsId);
            }
        }
        // Since chars is set by now, this returns a bitmap font index with the high bit set,
        // chosen for the small device font's size and key -1.
        fontIndex = GameMain.findFontIndex(0, -1, false);
    }

    /**
     * Clears all queued key and event bits under the class lock, so it cannot interleave with a
     * tick's snapshot.
     */
    public static final synchronized void resetState() {
        pendingEvents = 0;
        pendingKeys = 0;
        keysPressed = 0;
        keysHeld = 0;
    }

    public static final int takePendingEvents() {
        int retval = pendingEvents;
        pendingEvents = 0;
        return retval;
    }

    /**
     * Sits two pixels plus one line of the label font above the bottom of the screen.
     */
    public static final int getMessageBaseY() {
        return screenHeight - (2 + GameMain.getFontHeight(fontIndex));
    }

    /**
     * Paints one frame: it resets clip and translation, lets GameLifecycle paint, then draws the
     * overlays on top. Clearing redrawn at the end lets the run loop perform the next tick.
     */
    public static final void render(Graphics graphics1) {
        GameMain.graphics = graphics1;
        synchronized (graphics1) {
            // Starting from an empty clip stack, a full-screen clip and zero translation keeps
            // state left over from the last frame out of this one.
            clipDepth = -1;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            // Exceptions from the game paint are swallowed, so the overlays and the frame count
            // still advance.
            try {
                GameLifecycle.paint(graphics);
            } catch (Throwable throwable) {
            }
            if (!paused) {
                if (leftSoftKey != -1) {
                    byte sprite = softKeyRows[leftSoftKey][2];
                    int y = screenHeight - 1;
                    if (sprite < 0) {
                        String string = ResourceManager.getText(ResourceManager.readBigEndianShort(softKeyRows[leftSoftKey], 0));
                        // Anchor 36 is BOTTOM | LEFT, so the label sits 3 px from the left edge on
                        // the last row.
                        drawText(graphics, fontIndex, -1, string, 3, y, 36);
                    } else {
                        drawSpriteInternal(sprite, 3, y, true, 36);
                    }
                }
                if (rightSoftKey != -1) {
                    byte sprite = softKeyRows[rightSoftKey][2];
                    int x = screenWidth - 3;
                    int y = screenHeight - 1;
                    if (sprite < 0) {
                        String string = ResourceManager.getText(ResourceManager.readBigEndianShort(softKeyRows[rightSoftKey], 0));
                        // Anchor 40 is BOTTOM | RIGHT, which places the label 3 px from the right
                        // edge.
                        drawText(graphics, fontIndex, -1, string, x, y, 40);
                    } else {
                        drawSpriteInternal(sprite, x, y, true, 40);
                    }
                }
            }
            long l = System.currentTimeMillis();
            if (GameMain.isFlagSet(3)) {
                if (--fpsCountdown == 0) {
                    fpsCountdown = 16;
                    // Time taken by the last 16 frames; shifting it right by 4 gives the average
                    // frame time in ms.
                    int elapsed = (int) (l - fpsTime);
                    fpsTime = l;
                    int frameTime = elapsed >> 4;
                    if (frameTime > 0) {
                        // frames per second in 22.10 fixed point, rounded to one decimal
                        int fps = 1024000 / frameTime + 51;
                        // Adding 51, about 0.05 in this format, rounds to one decimal. Example:
                        // frameTime 30 gives 1024000 / 30 + 51 = 34184, which is 33 whole and (392
                        // * 10) >> 10 = 3 tenths, so the text is 33.3.
                        int whole = fps >> 10;
                        int tenths = (fps - (whole << 10)) * 10 >> 10;
                        if (fpsBuffer == null) {
                            fpsBuffer = new StringBuffer();
                        }
                        fpsBuffer.setLength(0);
                        fpsBuffer.append(whole);
                        fpsBuffer.append('.');
                        fpsBuffer.append(tenths);
                        fpsText = fpsBuffer.toString();
                    }
                }
                if (fpsText != null) {
                    // Opaque black box behind the FPS text, which is drawn in font 0 with anchor
                    // 20, TOP | LEFT.
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 18, GameMain.getStringWidth(fpsText, 0) + 4, GameMain.getFontHeight(0) + 6);
                    drawText(graphics, 0, -1, fpsText, 2, 20, 20);
                }
            }
            GameMain.accumulateTime(l);
            if (messageTimer > 0) {
                graphics.setColor(-16777216);
                // Black band across the middle of the screen; anchor 17 is HCENTER | TOP, which
                // centres the message horizontally.
                graphics.fillRect(0, (screenHeight >> 1) - 2, screenWidth, GameMain.getFontHeight(0) + 4);
                drawText(graphics, 0, -1, message, screenWidth >> 1, screenHeight >> 1, 17);
                messageTimer--;
            }
            frameCount++;
            redrawn = false;
        }
    }

    /**
     * Adds the time since the last call to totalTime while the canvas is shown. A gap of 672 ms or
     * more is not counted but still moves lastTime on, so a stall does not jump the total.
     * Example: calls at 1000 and 1040 add 40, and a following call at 2000 adds nothing.
     */
    private static final void accumulateTime(long time) {
        if (canvas.isShown()) {
            long elapsed = Math.abs(time - lastTime);
            if (elapsed < 672L) {
                totalTime += elapsed;
            }
            lastTime = time;
        }
    }

    /**
     * Tests bit number flag of flagBits; for example, flag 3 tests 0x8.
     */
    public static final boolean isFlagSet(int flag) {
        if ((flagBits & 1 << flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts at the wall-clock time at which run began and grows only by the frame gaps that are
     * counted.
     */
    public static final long getTotalTime() {
        return totalTime;
    }

    /**
     * serviceRepaints waits until pending repaints are handled, so while the canvas is shown a
     * requested frame has been painted when this returns.
     */
    public static final void repaintNow() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Keeps totalTime moving for code that runs outside render.
     */
    public static final void tickClock() {
        GameMain.accumulateTime(System.currentTimeMillis());
    }

    /**
     * Handles a key press: it advances the key-sequence tracker and records the key's bit in
     * keysPressed. Keycodes -6 and -7 map to no bit and raise an event bit instead.
     */
    public static final void onKeyEvent(int keycode) {
        int key = 0;
        // Keycodes 0, -6 and -7 never get a key bit, so they reach the event handling below.
        if (keycode != -6 && keycode != 0 && keycode != -7) {
            key = GameMain.mapKeyCode(keycode);
        }
        // The key sequence is tracked only outside phase 0.
        if (GameLifecycle.getPhase() != 0) {
            if (comboIndex == comboSequence.length) {
                // after the full sequence, the next key toggles the flag bound to it
                int slot = 0;
                while (slot < 8) {
                    // Table 45 has eight slots: the low 16 bits of column 0 hold the key bit that
                    // selects a slot, column 1 holds a label text id, and columns 2 and 3 hold
                    // action codes.
                    if (key != (ResourceManager.getPixel(45, slot, 0) & 0xffff)) {
                        slot++;
                        continue;
                    }
                    int type = -1;
                    int event = 1 << slot;
                    // A set flag is cleared and reported with text 133. An unset flag with a
                    // column 2 action runs that action, stays unset and shows no message.
                    // Otherwise the column 3 action runs if it is non-zero, and the flag is set
                    // and reported with text 132.
                    if ((flagBits & event) != 0) {
                        flagBits &= ~event;
                        type = 133;
                    } else {
                        int action = ResourceManager.getPixel(45, slot, 2);
                        if (action != 0) {
                            GameLifecycle.onAction(action, slot);
                        } else {
                            int fallback = ResourceManager.getPixel(45, slot, 3);
                            if (fallback != 0) {
                                GameLifecycle.onAction(fallback, slot);
                            }
                            flagBits |= event;
                            type = 132;
                        }
                    }
                    int label = ResourceManager.getPixel(45, slot, 1);
                    if (label != -1 && type != -1) {
                        String statusMsg = new StringBuffer().append(ResourceManager.getText(label)).append(" ")
                                .append(ResourceManager.getText(type)).toString();
                        // A message already on screen is kept and the new one is dropped, but
                        // onEvent still runs.
                        if (messageTimer <= 0) {
                            message = statusMsg;
                            messageTimer = 30;
                            GameMain.repaintNow();
                            Thread.yield();
                        }
                        GameLifecycle.onEvent();
                    }
                    break;
                }
                // The sequence restarts, and the key just handled is also tested below as the
                // first key of a new sequence.
                comboIndex = 0;
            }
            // A wrong key resets the count to 0 without being retested as a first key, so '#',
            // '#', '2', '0', '0' does not complete the sequence.
            if (comboSequence[comboIndex] == key) {
                comboIndex++;
            } else {
                comboIndex = 0;
            }
        }
        if (key != 0) {
            // Key bits build up in keysPressed until a consume call or queued release clears them.
            // They are written under the lock that the tick and the consume calls clear them under.
            synchronized (GameMain.class) {
                keysPressed |= key;
            }
            return;
        }
        // Keycode -7 always raises 0x40000. Keycode -6 raises 0x20000 only if a frame has been
        // rendered since it last did so. Other keys that map to no bit do nothing.
        if (keycode != -6) {
            if (keycode == -7) {
                pendingEvents |= 0x40000;
            }
        } else if (frameCount - lastSignalFrame > 0) {
            pendingEvents |= 0x20000;
            lastSignalFrame = frameCount;
            return;
        }
    }

    /**
     * Marks keys for removal from keysPressed at the next tick.
     */
    public static final synchronized void queueKey(int keycode) {
        pendingKeys |= mapKeyCode(keycode);
    }

    /**
     * Tests the tick's snapshot, not live presses.
     */
    public static final boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 0x802 is RIGHT or the 6 key, as mapKeyCode assigns them.
     */
    public static final boolean isRightHeld() {
        if ((0x802 & keysHeld) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 0x208 is LEFT or the 4 key.
     */
    public static final boolean isLeftHeld() {
        if ((0x208 & keysHeld) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears the bits from keysPressed, so the next tick's snapshot lacks them unless the key is
     * pressed again. keysHeld is left as it is, so isKeyHeld stays true for the rest of this tick.
     */
    public static final synchronized boolean consumeKey(int mask) {
        if (GameMain.isKeyHeld(mask)) {
            keysPressed &= ~mask;
            return true;
        }
        return false;
    }

    /**
     * 0x81 is UP or the 2 key.
     */
    public static final synchronized boolean consumeUp() {
        if ((0x81 & keysHeld) != 0) {
            keysPressed &= ~0x81;
            return true;
        }
        return false;
    }

    /**
     * 0x2004 is DOWN or the 8 key.
     */
    public static final synchronized boolean consumeDown() {
        if ((0x2004 & keysHeld) != 0) {
            keysPressed &= ~0x2004;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeLeft() {
        if (GameMain.isLeftHeld()) {
            keysPressed &= ~0x208;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeRight() {
        if (GameMain.isRightHeld()) {
            keysPressed &= ~0x802;
            return true;
        }
        return false;
    }

    /**
     * 0x410 is FIRE or the 5 key.
     */
    public static final synchronized boolean consumeFire() {
        if ((0x410 & keysHeld) != 0) {
            keysPressed &= ~0x410;
            return true;
        }
        return false;
    }

    /**
     * Turns a device key code into one of the bits 1, 2, 4, 8 or 16; an exception from
     * getGameAction or an action not listed gives 0.
     */
    private static final int mapGameAction(int keycode) {
        int n = 0;
        try {
            n = canvas.getGameAction(keycode);
        } catch (Exception exception) {
        }
        switch (n) {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 8;
            case Canvas.RIGHT:
                return 2;
            case Canvas.DOWN:
                return 4;
            case Canvas.FIRE:
                return 16;
            default:
                return 0;
        }
    }

    // number keys, '*' and '#' get their own bits; other keys fall back to game actions
    private static final int mapKeyCode(int code) {
        int n;
        switch (code) {
            case Canvas.KEY_POUND:
                n = 65536;
                break;
            case Canvas.KEY_STAR:
                n = 32768;
                break;
            case Canvas.KEY_NUM0:
                n = 32;
                break;
            case Canvas.KEY_NUM1:
                n = 64;
                break;
            case Canvas.KEY_NUM2:
                n = 128;
                break;
            case Canvas.KEY_NUM3:
                n = 256;
                break;
            case Canvas.KEY_NUM4:
                n = 512;
                break;
            case Canvas.KEY_NUM5:
                n = 1024;
                break;
            case Canvas.KEY_NUM6:
                n = 2048;
                break;
            case Canvas.KEY_NUM7:
                n = 4096;
                break;
            case Canvas.KEY_NUM8:
                n = 8192;
                break;
            case Canvas.KEY_NUM9:
                n = 16384;
                break;
            default:
                n = 0;
                break;
        }
        if (n != 0) {
            return n;
        }
        // Codes -6 and -7 are never passed to getGameAction and give 0.
        if (code != -6 && code != -7) {
            return GameMain.mapGameAction(code);
        }
        return 0;
    }

    /**
     * Exceptions from onSuspend are ignored, so busy is still cleared.
     */
    public static final void suspend() {
        try {
            GameLifecycle.onSuspend();
        } catch (Exception exception) {
        }
        busy = false;
    }

    public static final void resume() {
        if (!busy) {
            busy = true;
        }
    }

    /**
     * Ticks GameLifecycle only after the previous frame was painted, requests a repaint, then
     * sleeps to hold a frame time of 74 ms in phase 2 and 42 ms otherwise.
     */
    public final void run() {
        running = true;
        long l = System.currentTimeMillis();
        lastRunTime = l;
        lastTime = l;
        // totalTime starts at the current wall-clock time and then grows through accumulateTime.
        totalTime = l;
        while (running) {
            if (!redrawn) {
                try {
                    // Game code sees a stable key snapshot for the whole tick; a release queued
                    // meanwhile waits for the next one.
                    synchronized (GameMain.class) {
                        keysHeld = keysPressed;
                        keysPressed &= ~pendingKeys;
                        pendingKeys = 0;
                    }
                    GameLifecycle.onTick();
                } catch (Throwable throwable) {
                }
                redrawn = true;
            }
            // If render did not run, redrawn stays true, so the next pass skips the tick and
            // requests a repaint again.
            if (redrawn) {
                GameMain.repaintNow();
            }
            // frameDelta is the time since the loop last woke, which covers the tick and the
            // repaint. Example: 30 ms outside phase 2 gives a sleep of 42 - 30 = 12 ms; at 40 ms
            // or more the sleep stays at 2 ms.
            frameDelta = Math.abs((now = System.currentTimeMillis()) - lastRunTime);
            long delay = sleepTime = Math.max(2L, (GameLifecycle.getPhase() == 2 ? 74L : 42L) - frameDelta);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException interruptedException) {
            }
            lastRunTime = System.currentTimeMillis();
        }
        if (!running) {
            // Reached once running is cleared; the MIDlet is then destroyed.
            GameMidlet.instance.notifyDestroyed();
        }
    }

    // negative font indices (high bit set) refer to bitmap fonts in FontData
    public static final int getFontHeight(int index) {
        // Example: index 0x80000002 is bitmap font 2, while index 1 is the bold medium device
        // font.
        if (index < 0) {
            return FontData.cellHeights[index & 0x7fffffff];
        }
        return fonts[index].getHeight();
    }

    public static final int getSubstringWidth(String s, int offset, int length, int fontIndex) {
        if (fontIndex < 0) {
            return FontData.substringWidth(fontIndex & 0x7fffffff, s, offset, length);
        }
        return fonts[fontIndex].substringWidth(s, offset, length);
    }

    public static final int getCharWidth(char ch, int fontIndex) {
        if (fontIndex < 0) {
            return FontData.charWidth(fontIndex & 0x7fffffff, ch);
        }
        return fonts[fontIndex].charWidth(ch);
    }

    public static final int getStringWidth(String s, int fontIndex) {
        if (fontIndex < 0) {
            return FontData.stringWidth(fontIndex & 0x7fffffff, s);
        }
        return fonts[fontIndex].stringWidth(s);
    }

    public static final int getStringWidthById(int textId, int fontIndex) {
        String string = ResourceManager.getText(textId);
        return GameMain.getStringWidth(string, fontIndex);
    }

    /**
     * Row indices into softKeyRows, -1 for none; render draws them each frame unless paused.
     */
    public static final void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Fills the current clip of the Graphics last passed to render.
     */
    public static final void fillClipColor(int color) {
        graphics.setColor(color);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    /**
     * Anchor 20 is TOP | LEFT.
     */
    public static final void drawSprite(int resourceId, int x, int y) {
        GameMain.drawSpriteClipped(resourceId, x, y, 20);
    }

    public static final void drawSpriteClipped(int resourceId, int x, int y, int anchor) {
        GameMain.drawSpriteGraphics(graphics, resourceId, x, y, true, anchor);
    }

    private static void drawSpriteInternal(int resourceId, int x, int y, boolean processAlpha, int anchor) {
        GameMain.drawSpriteGraphics(graphics, resourceId, x, y, true, anchor);
    }

    /**
     * Draws according to resource type: 1 is an Image, 4 is an int RGB array drawn through
     * GraphicsUtil with its width as scan length, and 5 or any other type draws nothing.
     */
    private static void drawSpriteGraphics(Graphics g, int resourceId, int x, int y, boolean processAlpha, int anchor) {
        int type = ResourceManager.getResourceType(resourceId);
        if (type == 1) {
            g.drawImage(ResourceManager.getImage(resourceId), x, y, anchor);
            return;
        }
        if (type == 4) {
            int rgbWidth = ResourceManager.getResourceWidth(resourceId);
            GraphicsUtil.drawClippedRgb(g, ResourceManager.getInts(resourceId), x, y, rgbWidth,
                    ResourceManager.getResourceHeight(resourceId), rgbWidth, processAlpha, anchor);
            return;
        }
        if (type == 5) {
            return;
        }
    }

    /**
     * With a non-negative font index, the device font draws the text in color with the given
     * anchor. With a bitmap font, the anchor is applied by hand, color is not used, and each glyph
     * is cut from the font image with a clip.
     */
    public static final void drawText(Graphics graphics, int fontIndex, int color, String text, int x, int y, int anchor) {
        if (fontIndex < 0) {
            int font = fontIndex & 0x7fffffff;
            int length = text.length();
            // Bitmap text is placed from its top-left corner. HCENTER and RIGHT move x back by
            // half or all of the text width, BOTTOM moves y up by the cell height, and BASELINE
            // moves it up by the cell height minus 2.
            if (anchor != 0) {
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= FontData.stringWidth(font, text) >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= FontData.stringWidth(font, text);
                }
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= FontData.cellHeights[font];
                } else if ((anchor & Graphics.BASELINE) != 0) {
                    y -= FontData.cellHeights[font] - 2;
                }
            }
            Image image = ResourceManager.getImage(ResourceManager.getPixel(6, font, 0));
            byte glyphW = FontData.cellWidths[font];
            byte glyphH = FontData.cellHeights[font];
            byte[] glyphWidths = FontData.glyphWidths[font];
            if (length > text.length()) {
                length = text.length();
            }
            // The saved clip is the bound that each glyph clip is intersected with, so glyph clips
            // do not shrink one another.
            GameMain.saveClip(graphics);
            for (int idx = 0; idx < length; idx++) {
                char theChar = text.charAt(idx);
                int glyphIndex;
                if (theChar == '\u0093') {
                    glyphIndex = 0;
                } else {
                    switch (glyphIndex = FontData.indexOf(theChar)) {
                        // These indices are skipped without drawing and without moving x.
                        case 144:
                        case 145:
                        case 146:
                        case 148:
                            glyphIndex = -1;
                            break;
                        default:
                            break;
                    }
                }
                byte advance;
                // Glyphs with a width of 0 or less take no space and are not drawn.
                if (glyphIndex != -1 && (advance = glyphWidths[glyphIndex]) > 0) {
                    // glyphs are laid out 16 per row in the font image
                    int column = glyphIndex & 0xf;
                    int row = glyphIndex >> 4;
                    if (GameMain.setClipIntersect(graphics, x, y, glyphW, glyphH)) {
                        // Drawing the whole image shifted puts the wanted cell at x, y, and the
                        // clip hides the rest. Example: glyph 37 is column 5, row 2, so the image
                        // is drawn at x - 5 * glyphW, y - 2 * glyphH.
                        graphics.drawImage(image, x - column * glyphW, y - row * glyphH, 20);
                    }
                    x += advance;
                }
            }
            GameMain.restoreClip(graphics);
            return;
        }
        graphics.setFont(fonts[fontIndex]);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws entry cellIndex of table 42 at x, y. Column 0 is a resource holding a vertical strip
     * of cells, columns 2 and 3 hold an offset subtracted from the position, and column 4 holds
     * the height of one cell; row picks the cell within the strip.
     */
    public static final void drawMapCell(int cellIndex, int x, int y, int row) {
        Graphics g = GameMain.graphics;
        int gfxOffset = ResourceManager.getPixel(42, cellIndex, 0);
        int offX = ResourceManager.getPixel(42, cellIndex, 2);
        int offY = ResourceManager.getPixel(42, cellIndex, 3);
        int cellHeight = ResourceManager.getPixel(42, cellIndex, 4);
        int cellWidth = ResourceManager.getResourceWidth(gfxOffset);
        int drawX = x - offX;
        int drawY = y - offY;
        if (g != GameMain.graphics) {
            GameMain.saveClip(g);
            if (GameMain.setClipIntersect(g, drawX, drawY, cellWidth, cellHeight)) {
                GameMain.drawSpriteGraphics(g, gfxOffset, drawX, drawY - row * cellHeight, true, 20);
            }
            GameMain.restoreClip(g);
            return;
        }
        // The clip is narrowed to one cell and the strip is drawn row * cellHeight higher, so only
        // that cell shows. Example: row 2 with 16 px cells draws the strip 32 px above drawY.
        GameMain.saveClip(GameMain.graphics);
        if (GameMain.intersectsClip(drawX, drawY, cellWidth, cellHeight)) {
            GameMain.drawSpriteClipped(gfxOffset, drawX, drawY - row * cellHeight, 20);
        }
        GameMain.restoreClip(GameMain.graphics);
    }

    /**
     * Width of the entry's resource, which is also its cell width.
     */
    public static final int getEntryWidth(int cellIndex) {
        return ResourceManager.getResourceWidth(ResourceManager.getPixel(42, cellIndex, 0));
    }

    /**
     * Height of one cell, not of the whole resource.
     */
    public static final int getEntryHeight(int cellIndex) {
        return ResourceManager.getPixel(42, cellIndex, 4);
    }

    // integer square root by bit-pair digits, rounded, returned shifted left by 5
    public static final long fixedSqrtLong(long value) {
        long result = 0L;
        long remainder = value;
        long bit = 1073741824L;
        do {
            long trial = result + bit;
            result >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                result += bit;
            }
        } while ((bit >>= 2) != 0L);
        if (result < remainder) {
            result += 1L;
        }
        return result << 5;
    }

    /**
     * Finds the root's bits from the top down, subtracting result + bit from the remainder when it
     * fits, then adds 1 when the remainder exceeds the result. Example: n = 25600 gives 160,
     * returned as 5120. A negative n gives 0.
     */
    public static final int fixedSqrt(int n) {
        int result = 0;
        int remainder = n;
        int bit = 1073741824;
        do {
            int trial = result + bit;
            result >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                result += bit;
            }
        } while ((bit >>= 2) != 0);
        if (result < remainder) {
            result++;
        }
        return result << 5;
    }

    // 1024 steps per full turn; table 7 holds the first quarter
    public static final int sinFixed(int angle) {
        // The angle is wrapped to 0..1023 and folded onto table entries 0..256, negated in the
        // second half turn. Example: 300 reads entry 212, and 700 reads entry 188 and negates it.
        int n = angle & 0x3ff;
        if (n <= 256) {
            return ResourceManager.getRawPixel(7, n);
        }
        if (n <= 512) {
            return ResourceManager.getRawPixel(7, 512 - n);
        }
        if (n <= 768) {
            return -ResourceManager.getRawPixel(7, n - 512);
        }
        return -ResourceManager.getRawPixel(7, 1024 - n);
    }

    /**
     * Sine taken a quarter turn, 256 steps, ahead.
     */
    public static final int cosFixed(int angle) {
        return GameMain.sinFixed(angle + 256);
    }

    /**
     * Equal bounds return min, which avoids a modulo by zero. Example: randomRange(3, 7) gives 3
     * plus the random int's absolute value modulo 4.
     */
    public static final int randomRange(int min, int max) {
        if (random == null) {
            random = new Random();
        }
        if (max == min) {
            return min;
        }
        int n = random.nextInt();
        return min + (n < 0 ? -n : n) % (max - min);
    }

    /**
     * Length of (dx, dy) in the same units. Squaring adds 10 fractional bits, the shift removes
     * them, and the shift by 5 inside fixedSqrt restores the scale. Example: 3072 and 4096, that
     * is 3.0 and 4.0, give 25600, whose root 160 is returned as 5120, or 5.0.
     */
    public static final int fixedLength(int dx, int dy) {
        long lx = dx;
        long ly = dy;
        return GameMain.fixedSqrt((int) (lx * lx + ly * ly >> 10));
    }

    /**
     * Returns 1 over the length with 10 fractional bits, computed as 2^20 divided by the length.
     * Example: (3072, 4096) has length 5120, giving 1048576 / 5120 = 204, about 0.2. A zero vector
     * returns 1.
     */
    public static final int reciprocalLength(int dx, int dy) {
        long lx = dx;
        long ly = dy;
        int n = (int) (lx * lx + ly * ly >> 10);
        if (n == 0) {
            return 1;
        }
        if (GameMain.fixedSqrt(n) > 0) {
            return 1048576 / GameMain.fixedSqrt(n);
        }
        // fallback: approximate the length from the larger and smaller component
        int ay = dy;
        int ax = dx;
        if (dx < 0) {
            ax = -ax;
        }
        if (ay < 0) {
            ay = -ay;
        }
        int minor;
        int major;
        if (ax < ay) {
            minor = ax;
            major = ay;
        } else {
            minor = ay;
            major = ax;
        }
        int length = major * 1007 + minor * 441;
        if (major < minor << 4) {
            length -= major * 40;
        }
        return 1048576 / (length + 512 >> 10);
    }

    /**
     * Counts set bits by summing neighbouring 1-, 2-, 4-, 8- and then 16-bit groups in parallel.
     * Example: 0xB gives 3.
     */
    public static final int popCount(int value) {
        int n = value - (value >>> 1 & 0x55555555);
        n = (n >>> 2 & 0x33333333) + (n & 0x33333333);
        n = (n >>> 4) + n & 0xf0f0f0f;
        n = n + (n >>> 8);
        n = n + (n >>> 16);
        return n & 0x3f;
    }

    public static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Example: 125430 ms is 2 minutes, 5 seconds and 43 centiseconds across these three methods.
     */
    public static final int getMinutes(int ms) {
        return ms / 60000;
    }

    public static final int getSeconds(int ms) {
        return ms % 60000 / 1000;
    }

    public static final int getCentiseconds(int ms) {
        return ms % 1000 / 10;
    }

    /**
     * Picks a row of table 6 to match device font baseIndex. It first tries the row whose column 3
     * equals fontKey and whose column 2 mask includes the font's size, then the first row matching
     * the size alone, then row 0. The result has the high bit set; before initTables, or with
     * force, baseIndex itself is returned.
     */
    public static final int findFontIndex(int baseIndex, int fontKey, boolean force) {
        if (FontData.chars != null && !force) {
            Font baseFont = fonts[baseIndex];
            int size = baseFont.getSize();
            // SIZE_MEDIUM is 0, so give it a bit of its own
            if (size == 0) {
                size++;
            }
            int found = -1;
            for (int idx = 0; idx < 4; idx++) {
                if (ResourceManager.getPixel(6, idx, 3) == fontKey && (size & ResourceManager.getPixel(6, idx, 2)) != 0) {
                    found = idx;
                    break;
                }
            }
            if (found == -1) {
                found = 0;
                for (int idx = 0; idx < 4; idx++) {
                    if ((size & ResourceManager.getPixel(6, idx, 2)) != 0) {
                        found = idx;
                        break;
                    }
                }
            }
            return found | 0x80000000;
        }
        return baseIndex;
    }

    public static final int getFrameCount() {
        return frameCount;
    }

    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Pairs with popClip; both act on the Graphics last passed to render.
     */
    public static final void pushClip() {
        GameMain.saveClip(graphics);
    }

    /**
     * Pushes the current clip as edges. At most eight saves can be open at once, and each must be
     * matched by restoreClip.
     */
    public static final void saveClip(Graphics graphics) {
        int[] clipEntry = clipStack[++clipDepth];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        clipEntry[0] = clipX;
        clipEntry[2] = clipX + graphics.getClipWidth();
        clipEntry[1] = clipY;
        clipEntry[3] = clipY + graphics.getClipHeight();
    }

    public static final boolean intersectsClip(int x, int y, int width, int height) {
        return GameMain.setClipIntersect(graphics, x, y, width, height);
    }

    /**
     * Sets the clip to the rectangle intersected with the top saved clip, not the current one, so
     * repeated calls between one save and its restore do not compound. Returns false and leaves
     * the clip as it is when nothing overlaps. Example: a saved clip 0, 0 to 240, 320 and a 20 x
     * 20 box at 230, 10 give setClip(230, 10, 10, 20).
     */
    public static final boolean setClipIntersect(Graphics graphics, int x, int y, int width, int height) {
        int[] clipEntry = clipStack[clipDepth];
        int left = clipEntry[0];
        int top = clipEntry[1];
        int right = clipEntry[2];
        int bottom = clipEntry[3];
        int x1 = x + width;
        int y1 = y + height;
        if (left < x) {
            left = x;
        }
        if (top < y) {
            top = y;
        }
        if (right > x1) {
            right = x1;
        }
        if (bottom > y1) {
            bottom = y1;
        }
        if (right > left && bottom > top) {
            graphics.setClip(left, top, right - left, bottom - top);
            return true;
        }
        return false;
    }

    public static final void popClip() {
        GameMain.restoreClip(graphics);
    }

    /**
     * Pops the top entry and puts its clip back.
     */
    public static final void restoreClip(Graphics graphics) {
        int[] clipEntry = clipStack[clipDepth--];
        int left = clipEntry[0];
        int top = clipEntry[1];
        graphics.setClip(left, top, clipEntry[2] - left, clipEntry[3] - top);
    }
}
