package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's state machine: start-up, the run loop, menus and screens, settings, records, sound
 * and pause.
 */
public final class GameLifecycle {
    // menu data read from the type-7 resource by ResourceManager.readResource
    static byte[] spriteSizes;
    static byte[][] spriteOffsets;
    static byte[][] spriteBoxes;
    static byte[][][] spriteFrames;
    static int headerHeight;

    public static final void init() {
    }

    public static final void start() {
    }

    public static final void destroy() {
    }

    public static final int getPhase() {
        return 0;
    }

    public static final void onTick() {
    }

    public static final void paint(Graphics g) {
    }

    public static final void onSuspend() {
    }

    public static final void onAction(int action, int slot) {
    }

    public static final void onEvent() {
    }

    public static final void beginLoad(int count) {
    }

    public static final void onLoaded(int loaded) {
    }

    public static final void endLoad() {
    }

    public static final void beginLoading(int textId) {
    }

    public static final void endLoading() {
    }

    public static final void refreshProgress() {
    }

    public static final int getSetting(int index) {
        return 0;
    }

    public static final void setSetting(int index, int value) {
    }

    public static final void setBit(int set, int bit) {
    }

    public static final boolean isBitSet(int set, int bit) {
        return false;
    }

    public static final boolean hasAnyBit(int set, int mask) {
        return false;
    }

    public static final int getRecord(int stage, int slot) {
        return 0;
    }

    public static final boolean submitRecord(int stage, int score, byte[] recording, int direction) {
        return false;
    }

    public static final byte[] loadRecording(int stage, int slot) {
        return null;
    }

    public static final void playSound(int id) {
    }

    public static final void showMenu(int transition, int menu) {
    }

    public static final void returnToMenu(int transition) {
    }

    public static final void openScreen(int screen, boolean keep) {
    }

    public static final void closeMenu(int menu) {
    }

    public static final void showRecordPrompt() {
    }

    public static final int getCurrentMenu() {
        return 0;
    }

    public static final void setMenuParent(int menu, int parent) {
    }

    public static final void setMenuTitle(int menu, int textId) {
    }

    public static final int getTitleTextId(int menu) {
        return 0;
    }

    public static final void addMenuItem(int menu, int textId, int action, int value, int flags) {
    }

    public static final int getItemCount(int menu) {
        return 0;
    }

    public static final int getItemAction(int menu, int item) {
        return 0;
    }

    public static final int getItemValue(int menu, int item) {
        return 0;
    }

    public static final void setItemValue(int menu, int item, int value) {
    }

    public static final void setItemText(int menu, int item, int textId) {
    }

    public static final boolean isItemEnabled(int menu, int item) {
        return false;
    }

    public static final int findItemIndex(int menu, int textId) {
        return -1;
    }

    public static final int findItemSlot(int menu, int value) {
        return -1;
    }

    public static final void setSelectedIndex(int menu, int item) {
    }

    public static final int getMenuHeight(int menu, int gap) {
        return 0;
    }

    public static final void setScrollLimit(int limit) {
    }

    public static final int getContentTop() {
        return 0;
    }

    public static final int getContentBottom() {
        return 0;
    }

    public static final int getFrameStyle() {
        return 0;
    }

    public static final void setHint(String hint) {
    }

    public static final void drawHintBar(Graphics g, int color, int y) {
    }

    public static final void drawOutlinedText(Graphics g, int font, int color, String text, int x, int y, int anchor) {
    }

    public static final Vector wrapText(int font, String text, int width) {
        return null;
    }
}
