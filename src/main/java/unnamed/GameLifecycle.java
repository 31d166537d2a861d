/*
 * Runs the game in three phases: 0 shows the loading screen until the first menu opens, 1 drives
 * menu pages from the menu tables, and 2 hands ticks and painting to TrackManager during a race.
 * onTick and paint branch on the phase. Menu input becomes an item action in perform, which opens,
 * backs out of or toggles menus itself and passes every other action to TrackManager.handleEvent.
 * Only showMenu sets phase 1, and showMenu with a negative menu, RESUME and RESTART lead through
 * enterPhase2 into phase 2. Settings and per-stage records share one int array kept as store 0,
 * and each stage's ghost recording has its own store. init must run first, since it sizes the
 * per-menu arrays from menuHeaders.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's state machine: start-up, the run loop, menus and screens, settings, records, sound
 * and pause.
 *
 * Menu data (resource 100, type 7), one row per menu id in the last three tables:
 * - GameMain.softKeyRows, soft-key rows: text id (short, -1 shows no label), sprite (-1 = text),
 *   role (0 takes the selected item, 1 goes back, 2 + n takes item n).
 * - menuStyles[menu]: frame style, 0 when drawWindow paints the whole screen (screens 1 to 3).
 * - menuLayouts[menu]: gap between items in pixels, font size of the items (0 small, 1 medium).
 * - menuHeaders[menu]: title text id (short), parent menu (-1 none, -2 the menu it was opened
 *   from), flags (1 skipped when going back, 2 items not listed), left and right soft-key rows.
 * - menuItems[menu][item]: text id (short), action, value (short), condition for
 *   TrackManager.canPerform, flags (1 shown greyed when the condition fails).
 */
public final class GameLifecycle {
    // menu data read from the type-7 resource by ResourceManager.readResource
    static byte[] menuStyles;
    static byte[][] menuLayouts;
    static byte[][] menuHeaders;
    static byte[][][] menuItems;
    /**
     * Height of the title font plus 8, set in init. The title is centred in this band, and the
     * item list starts 4 pixels below it.
     */
    static int headerHeight;

    // item actions handled here; every other action is a TrackManager event
    private static final int OPEN = 1;
    private static final int RESUME = 2;
    private static final int BACK = 3;
    private static final int TOGGLE = 4;
    private static final int EXIT = 5;
    private static final int RESTART = 6;
    private static final int CONTINUE = 7;

    /**
     * Bits of header byte 3, and the parent value that makes showMenu record the menu the page was
     * opened from.
     */
    private static final int SKIP_BACK = 1;
    private static final int UNLISTED = 2;
    private static final int DYNAMIC_PARENT = -2;

    /**
     * SETTINGS is both the length of the settings array and the offset of the records in store 0.
     * SOUND is the setting that playSound checks.
     */
    private static final int SETTINGS = 32;
    private static final int SOUND = 1;
    /**
     * Marks a stage without a record, both in memory and in store 0; getRecord reports it as -1.
     */
    private static final int NO_RECORD = Integer.MIN_VALUE;

    /**
     * 0 until the first showMenu, 1 while a menu is open, 2 during a race. Nothing sets it back to
     * 0.
     */
    private static int phase;
    /**
     * Set when showMenu enters a race, or to openScreen's keep. TrackManager.refreshAll receives
     * it when a toggle changes.
     */
    private static boolean raceLoaded;
    /**
     * -1 during a race and inside openScreen, before the new screen opens.
     */
    private static int currentMenu = -1;
    /**
     * These per-menu arrays are sized in init and hold the selected item, the current parent (-1
     * for none) and the title text id.
     */
    private static int[] selected;
    private static int[] parents;
    private static int[] titles;
    /**
     * Horizontal offset of the menu page in pixels, set by showMenu and eased to 0 by onTick.
     */
    private static int slideX;
    private static int scrollLimit;
    /**
     * Number of pixels the list is scrolled up. showMenu resets it, and paintItems adjusts it to
     * keep the selection in view.
     */
    private static int scrollY;
    private static String hint;

    /**
     * The loading flag covers the whole screen with loadingText. The loadTotal and loadCount pair
     * drives the progress bar shown in phase 0.
     */
    private static boolean loading;
    private static int loadingText = -1;
    private static int loadTotal;
    private static int loadCount;

    private static int[] settings = new int[SETTINGS];
    private static int[] records = new int[0];
    private static Player player;

    /**
     * Steps run in this order: headerHeight and the per-menu arrays, then the stores, then
     * TrackManager.initGame. Opening menu 0 comes last, and that also moves the phase from 0 to 1.
     */
    public static final void init() {
        ResourceManager.loadResourceTable();
        ResourceManager.setLanguage(0);
        GameMain.initTables();
        headerHeight = GameMain.getFontHeight(titleFont()) + 8;
        int menus = menuHeaders.length;
        selected = new int[menus];
        parents = new int[menus];
        titles = new int[menus];
        for (int menu = 0; menu < menus; menu++) {
            // Parents are copied so that showMenu and setMenuParent can change them, while
            // menuHeaders keeps the defaults that closeMenu restores.
            parents[menu] = menuHeaders[menu][2];
            titles[menu] = ResourceManager.readBigEndianShort(menuHeaders[menu], 0);
        }
        loadStores();
        TrackManager.initGame();
        showMenu(5, 0);
    }

    // Store 0 holds the settings followed by one record per stage; store 1 + stage holds the
    // ghost recording of that stage's record.
    private static void loadStores() {
        // The stage count is the row count of resource 332. Each stage gets a store name, so its
        // ghost lives in store 1 + stage.
        int stages = ResourceManager.getResourceHeight(332);
        String[] names = new String[1 + stages];
        names[0] = "settings";
        for (int stage = 0; stage < stages; stage++) {
            names[1 + stage] = "ghost" + stage;
        }
        ResourceManager.setStoreNames(names);
        records = new int[stages];
        int[] saved = ResourceManager.loadStoreInts(0);
        ResourceManager.takeStoreStatus();
        // With no saved array, every stage starts without a record, TrackManager.resetSettings
        // runs, sound is switched on and everything is saved.
        if (saved == null) {
            for (int stage = 0; stage < stages; stage++) {
                records[stage] = NO_RECORD;
            }
            TrackManager.resetSettings();
            setSetting(SOUND, 1);
            refreshProgress();
        } else {
            System.arraycopy(saved, 0, settings, 0, SETTINGS);
            // Copies only as many records as both the saved array and the stage count hold. For
            // example, 40 saved ints with 10 stages copy 8 records.
            System.arraycopy(saved, SETTINGS, records, 0, Math.min(stages, saved.length - SETTINGS));
        }
    }

    private static void storeSettings() {
        // Store 0 holds 32 settings followed by one int per stage, so 10 stages give 42 ints.
        int[] values = new int[SETTINGS + records.length];
        System.arraycopy(settings, 0, values, 0, SETTINGS);
        System.arraycopy(records, 0, values, SETTINGS, records.length);
        ResourceManager.setStoreInts(0, values);
    }

    public static final void start() {
        // The run loop is GameMain's run method, on a thread of its own.
        new Thread(new GameMain()).start();
    }

    public static final void destroy() {
        // Stores are written before the running flag is cleared. The EXIT action also comes here.
        ResourceManager.saveAllStores();
        GameMain.running = false;
    }

    public static final int getPhase() {
        return phase;
    }

    /**
     * Called once per frame. In phase 2, event bit 0x20000 opens pause screen 4 with the race
     * kept; in menus, that same bit fires the left soft-key row.
     */
    public static final void onTick() {
        if (phase == 2) {
            if ((GameMain.takePendingEvents() & 0x20000) != 0) {
                openScreen(4, true);
                return;
            }
            TrackManager.tick();
            return;
        }
        if (phase != 1) {
            return;
        }
        // the slide of a page change closes a quarter of the way each frame
        slideX -= slideX / 4 + (slideX > 0 ? 1 : slideX < 0 ? -1 : 0);
        // For example, 240 goes to 179, then 134, then 100. The ±1 term keeps small offsets
        // moving, and the snap clears the last few pixels.
        if (slideX > -4 && slideX < 4) {
            slideX = 0;
        }
        int menu = currentMenu;
        // The selection is repaired before input is read. At most one input is handled per frame,
        // in this order: left soft key, right soft key, fire, up, down, left, right.
        checkSelection(menu);
        int events = GameMain.takePendingEvents();
        if ((events & 0x20000) != 0) {
            softKey(menuHeaders[menu][4]);
        } else if ((events & 0x40000) != 0) {
            softKey(menuHeaders[menu][5]);
        } else if (GameMain.consumeFire()) {
            takeItem(menu, selected[menu]);
        } else if (GameMain.consumeUp()) {
            moveSelection(menu, -1);
        } else if (GameMain.consumeDown()) {
            moveSelection(menu, 1);
        } else if (GameMain.consumeLeft()) {
            TrackManager.changePage(menu, -1);
        } else if (GameMain.consumeRight()) {
            TrackManager.changePage(menu, 1);
        }
    }

    /**
     * Role 1 goes back, role 0 takes the selected item, and 2 + n takes item n, so role 4 takes
     * item 2. takeItem drops an index outside the menu.
     */
    private static void softKey(int row) {
        if (row < 0) {
            return;
        }
        int role = GameMain.softKeyRows[row][3];
        if (role == 1) {
            goBack();
        } else {
            takeItem(currentMenu, role == 0 ? selected[currentMenu] : role - 2);
        }
    }

    private static void takeItem(int menu, int item) {
        // The bounds test must come first, because isSelectable reads the item's row.
        if (item < 0 || item >= getItemCount(menu) || !isSelectable(menu, item)) {
            return;
        }
        perform(getItemAction(menu, item), getItemValue(menu, item));
    }

    /**
     * Actions 1 to 7 are handled here and 0 does nothing; any other action goes to
     * TrackManager.handleEvent. The value is the item's value, or the slot passed to onAction.
     */
    private static void perform(int action, int value) {
        switch (action) {
            case 0:
                break;
            case OPEN:
                showMenu(5, value);
                break;
            case RESUME:
                enterPhase2();
                break;
            case BACK:
                goBack();
                break;
            case TOGGLE:
                // Flips the setting between 0 and 1, treating any nonzero as set. It is saved, the
                // open menu's toggle texts are rewritten, and TrackManager refreshes.
                setSetting(value, getSetting(value) != 0 ? 0 : 1);
                formatToggles(currentMenu);
                TrackManager.refreshAll(raceLoaded);
                break;
            case EXIT:
                destroy();
                break;
            case RESTART:
                // The stage is reloaded before the race resumes.
                TrackManager.loadStage(true);
                enterPhase2();
                break;
            case CONTINUE: {
                // After a result, event 12 may show a prompt of its own; otherwise the menu named
                // by the value follows.
                int menu = currentMenu;
                TrackManager.handleEvent(12, 0);
                // If handleEvent changed the phase or the menu, it opened something itself, so the
                // follow-up menu is not shown over it.
                if (phase == 1 && currentMenu == menu) {
                    showMenu(5, value);
                }
                break;
            }
            default:
                TrackManager.handleEvent(action, value);
                break;
        }
    }

    /**
     * Walks up past parents flagged SKIP_BACK and does nothing once no parent is left. Transition
     * 7 slides the page in from the left and keeps that menu's recorded dynamic parent.
     */
    private static void goBack() {
        int parent = parents[currentMenu];
        while (parent >= 0 && (menuHeaders[parent][3] & SKIP_BACK) != 0) {
            parent = parents[parent];
        }
        if (parent >= 0) {
            showMenu(7, parent);
        }
    }

    private static void moveSelection(int menu, int dir) {
        int count = getItemCount(menu);
        int item = selected[menu];
        for (int i = 0; i < count; i++) {
            // Wraps around and tries at most count items. With 4 items, 0 moving up becomes 3. If
            // none can be taken, the selection stays; an empty menu never enters the loop, so the
            // modulo by zero is never reached.
            item = (item + dir + count) % count;
            if (isSelectable(menu, item)) {
                selected[menu] = item;
                return;
            }
        }
    }

    // keeps the selection on an item that can be taken, e.g. after a debug flag hid one
    private static void checkSelection(int menu) {
        int item = selected[menu];
        // A negative index is clamped to 0, then the search starts one item after it, wrapping
        // through the menu. Item 0 itself is therefore checked last.
        if (item < 0 || item >= getItemCount(menu) || !isSelectable(menu, item)) {
            selected[menu] = item < 0 ? 0 : item;
            moveSelection(menu, 1);
        }
    }

    // the text an item shows in the list, or null when it is hidden or has none
    private static String listedText(int menu, int item) {
        // Empty texts count as absent, so they neither draw nor take up height in getMenuHeight.
        String text = isVisible(menu, item) ? ResourceManager.getText(getItemText(menu, item)) : null;
        return text == null || text.length() == 0 ? null : text;
    }

    private static boolean isVisible(int menu, int item) {
        byte[] row = menuItems[menu][item];
        // An item is listed when its condition holds, or when flag 1 asks for it to be shown
        // greyed. Being listed does not make it selectable.
        return TrackManager.canPerform(row[5], getItemValue(menu, item)) || (row[6] & 1) != 0;
    }

    private static boolean isSelectable(int menu, int item) {
        // Selectable also needs a nonzero action and TrackManager.isActionEnabled, so greyed items
        // and labels are passed over by moveSelection.
        return getItemAction(menu, item) != 0 && isItemEnabled(menu, item);
    }

    /**
     * Clearing currentMenu also makes getFrameStyle return 0. The soft keys lose their labels.
     */
    private static void enterPhase2() {
        phase = 2;
        currentMenu = -1;
        GameMain.setSoftKeys(-1, -1);
        GameMain.resetState();
    }

    public static final void paint(Graphics g) {
        // Loading is tested before the phase, so the loading text covers races and menus alike.
        if (loading || phase == 0) {
            paintLoading(g);
            return;
        }
        if (phase == 2) {
            TrackManager.render(g);
            return;
        }
        int menu = currentMenu;
        int x = slideX;
        int width = GameMain.getScreenWidth();
        // Menus draw back to front: TrackManager's panel, then the title and items unless the
        // frame style is 0, then drawWindow's content, then the hint bar.
        TrackManager.drawPanel(g, menu, x);
        if (getFrameStyle() != 0) {
            String title = ResourceManager.getText(titles[menu]);
            if (title != null) {
                // The y is (headerHeight - font height) >> 1, which is 4 because headerHeight is
                // that height plus 8. Anchor 17 is TOP | HCENTER, and adding x moves the title
                // with the slide.
                GameMain.drawText(g, titleFont(), -1138688, title, (width >> 1) + x, headerHeight - GameMain.getFontHeight(titleFont()) >> 1, 17);
            }
            if ((menuHeaders[menu][3] & UNLISTED) == 0) {
                paintItems(g, menu, x);
            }
        }
        if (TrackManager.drawWindow(g, menu, selected[menu], x) != 3 && hint != null) {
            // The hint bar sits just above the content bottom and is 2 pixels taller than the hint
            // font. It is skipped when drawWindow returns 3.
            int y = getContentBottom() - GameMain.getFontHeight(hintFont()) - 2;
            g.setColor(-12451840);
            g.fillRect(0, y, width, GameMain.getFontHeight(hintFont()) + 2);
            drawHintBar(g, 16701443, y);
        }
    }

    private static void paintItems(Graphics g, int menu, int x) {
        int width = GameMain.getScreenWidth();
        // scrollLimit lets drawWindow reserve space above the list; a limit under the content top
        // changes nothing. Everything is clipped to the list area, and the caller's clip is
        // restored at the end.
        int top = Math.max(getContentTop(), scrollLimit);
        int bottom = getContentBottom();
        int gap = menuLayouts[menu][0];
        int y = top - scrollY;
        GameMain.saveClip(g);
        GameMain.setClipIntersect(g, 0, top, width, bottom - top);
        for (int i = 0, n = getItemCount(menu); i < n; i++) {
            String text = listedText(menu, i);
            if (text == null) {
                continue;
            }
            // Labels (action 0) are wrapped to the width less 16 and centred line by line. The gap
            // is added once after the whole label.
            if (getItemAction(menu, i) == 0) {
                int font = labelFont();
                Vector lines = wrapText(font, text, width - 16);
                for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                    GameMain.drawText(g, font, -1138688, (String) lines.elementAt(lineIndex), (width >> 1) + x, y, 17);
                    y += GameMain.getFontHeight(font);
                }
                y += gap;
                continue;
            }
            // The colour also picks the font: greyed for items that cannot be taken, highlighted
            // for the selection, -1 otherwise.
            int color = -1;
            if (!isSelectable(menu, i)) {
                color = 10270191;
            } else if (i == selected[menu]) {
                color = 16701443;
            }
            int font = itemFont(menu, color);
            int height = GameMain.getFontHeight(font);
            if (i == selected[menu]) {
                g.setColor(-7667712);
                g.fillRect(x + 4, y - 1, width - 8, height + 2);
                // scrolls a selection outside the list area into view on the next frame
                if (y + height > bottom) {
                    // For example, with bottom 200 and the selected item 14 high at y 190, scrollY
                    // grows by 4.
                    scrollY += y + height - bottom;
                } else if (y < top) {
                    scrollY -= top - y;
                }
            }
            // Truncated texts live in slots 0 to 23. Items from 23 on share slot 23, which is set
            // and drawn at once; drawHintBar uses the same slot.
            int slot = Math.min(i, 23);
            ResourceManager.setTruncatedText(text, slot, width - 16, font);
            GameMain.drawText(g, font, color, ResourceManager.getTruncatedText(slot), (width >> 1) + x, y, 17);
            y += height + gap;
        }
        GameMain.restoreClip(g);
    }

    private static void paintLoading(Graphics g) {
        int width = GameMain.getScreenWidth();
        int height = GameMain.getScreenHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (loading) {
            String text = ResourceManager.getText(loadingText);
            if (text != null) {
                GameMain.drawText(g, titleFont(), -1, text, width >> 1, height >> 1, 17);
            }
            return;
        }
        // progress of the resource table, before any font is there
        int barWidth = width - 40;
        g.setColor(-1);
        g.drawRect(20, height >> 1, barWidth, 8);
        if (loadTotal > 0) {
            g.setColor(16701443);
            // A 240-pixel screen gives barWidth 200, and 50 of 100 loaded fills 98 pixels.
            g.fillRect(22, (height >> 1) + 2, (barWidth - 3) * loadCount / loadTotal, 5);
        }
    }

    public static final void onSuspend() {
        // A suspended race becomes pause screen 4 with the race kept. Stores are saved in every
        // phase except 0.
        if (phase == 2) {
            openScreen(4, true);
        }
        if (phase != 0) {
            ResourceManager.saveAllStores();
        }
    }

    public static final void onAction(int action, int slot) {
        // Fires a menu action without an item, with slot as its value.
        perform(action, slot);
    }

    public static final void onEvent() {
        // Only acts on an open menu. A change elsewhere may alter toggle states or which items are
        // enabled, so both are refreshed and the menu is repainted at once.
        if (phase == 1) {
            formatToggles(currentMenu);
            checkSelection(currentMenu);
            GameMain.repaintNow();
        }
    }

    public static final void beginLoad(int count) {
        loadTotal = count;
        loadCount = 0;
    }

    public static final void onLoaded(int loaded) {
        loadCount = loaded;
        // Repaints only at 0, 16, 32 and so on, not for every item.
        if ((loaded & 15) == 0) {
            GameMain.repaintNow();
        }
    }

    public static final void endLoad() {
        // Fills the bar whatever count onLoaded last reported.
        loadCount = loadTotal;
        GameMain.repaintNow();
    }

    public static final void beginLoading(int textId) {
        loading = true;
        loadingText = textId;
        // GameMain stays paused until endLoading.
        GameMain.paused = true;
        GameMain.repaintNow();
    }

    public static final void endLoading() {
        loading = false;
        GameMain.paused = false;
    }

    /** Writes the progress (settings, medals, records) to the phone's record stores. */
    public static final void refreshProgress() {
        ResourceManager.saveAllStores();
    }

    public static final int getSetting(int index) {
        return settings[index];
    }

    public static final void setSetting(int index, int value) {
        // Every change rewrites the whole store-0 array through storeSettings.
        settings[index] = value;
        storeSettings();
    }

    public static final void setBit(int set, int bit) {
        // For example, bit 3 ORs in 8 and saves.
        setSetting(set, getSetting(set) | 1 << bit);
    }

    public static final boolean isBitSet(int set, int bit) {
        return (getSetting(set) & 1 << bit) != 0;
    }

    public static final boolean hasAnyBit(int set, int mask) {
        return (getSetting(set) & mask) != 0;
    }

    /** One record per stage: slot is always 0. -1 when the stage has none. */
    public static final int getRecord(int stage, int slot) {
        int record = records[stage];
        return record == NO_RECORD ? -1 : record;
    }

    /**
     * direction says which way is better: +1 keeps higher scores, -1 lower ones. With -1, record
     * 5000 and score 4800, -4800 <= -5000 fails, so 4800 becomes the record. An equal score never
     * replaces a record, and a stage without one takes any score.
     */
    public static final boolean submitRecord(int stage, int score, byte[] recording, int direction) {
        int record = records[stage];
        if (record != NO_RECORD && score * direction <= record * direction) {
            return false;
        }
        records[stage] = score;
        storeSettings();
        // an empty recording replaces the ghost of an older record
        ResourceManager.setStoreData(1 + stage, recording != null ? recording : new byte[0]);
        return true;
    }

    public static final byte[] loadRecording(int stage, int slot) {
        // slot is not read. An empty ghost store reads as no recording.
        byte[] data = ResourceManager.getStoreData(1 + stage, false);
        ResourceManager.takeStoreStatus();
        return data != null && data.length > 0 ? data : null;
    }

    public static final void playSound(int id) {
        if (getSetting(SOUND) == 0) {
            return;
        }
        try {
            // Only one Player exists at a time; the previous one is closed first.
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(new ByteArrayInputStream(ResourceManager.getBytes(id)), "audio/x-wav");
            player.start();
        } catch (Throwable t) {
            // a phone without sound plays none
        }
    }

    /**
     * Transition 5 opens a menu, 6 and 7 slide the next or previous page in, 8 (with menu -1)
     * leaves the menus for a race.
     */
    public static final void showMenu(int transition, int menu) {
        // A negative menu enters a race through TrackManager.enterStage(false). returnToMenu gets
        // here with transition 8, or when the current menu's parent is -1.
        if (menu < 0) {
            TrackManager.enterStage(false);
            raceLoaded = true;
            enterPhase2();
            return;
        }
        int from = currentMenu;
        // A DYNAMIC_PARENT menu records the menu it came from, which is -1 after openScreen.
        // Transition 7 is a step back, so the recorded parent is kept.
        if (transition != 7 && menuHeaders[menu][2] == DYNAMIC_PARENT) {
            parents[menu] = from;
        }
        phase = 1;
        currentMenu = menu;
        // 6 starts the page one screen width to the right and 7 one width to the left.
        slideX = transition == 6 ? GameMain.getScreenWidth() : transition == 7 ? -GameMain.getScreenWidth() : 0;
        scrollLimit = 0;
        scrollY = 0;
        TrackManager.onMenuOpened(menu, from);
        formatToggles(menu);
        // label gives -1 for a row whose text id is negative, so that soft key shows no label.
        GameMain.setSoftKeys(label(menuHeaders[menu][4]), label(menuHeaders[menu][5]));
    }

    private static int label(int row) {
        if (row < 0 || ResourceManager.readBigEndianShort(GameMain.softKeyRows[row], 0) < 0) {
            return -1;
        }
        return row;
    }

    // toggle items show their setting through their template text
    private static void formatToggles(int menu) {
        for (int i = 0, n = getItemCount(menu); i < n; i++) {
            if (getItemAction(menu, i) == TOGGLE) {
                // Text 132 or 133 goes into the item's template text, depending on whether the
                // setting is nonzero.
                int stateText = getSetting(getItemValue(menu, i)) != 0 ? 132 : 133;
                ResourceManager.setFormattedText(getItemText(menu, i), ResourceManager.getText(stateText));
            }
        }
    }

    public static final void returnToMenu(int transition) {
        // Transition 8 starts the race; otherwise the current menu's parent opens.
        showMenu(transition, transition == 8 ? -1 : parents[currentMenu]);
    }

    /** Shows a screen from a race; keep leaves the race to resume (the pause menu). */
    public static final void openScreen(int screen, boolean keep) {
        // Clearing currentMenu first means a DYNAMIC_PARENT screen records -1 as its parent.
        // goBack then does nothing there, and returnToMenu enters the race.
        raceLoaded = keep;
        currentMenu = -1;
        GameMain.resetState();
        showMenu(5, screen);
    }

    /** The menu goes back to its parent of the menu data. */
    public static final void closeMenu(int menu) {
        // A dynamic parent stays as last recorded.
        if (menuHeaders[menu][2] != DYNAMIC_PARENT) {
            parents[menu] = menuHeaders[menu][2];
        }
    }

    /** The prompt shows the new record (text 29), which is saved at once. */
    public static final void showRecordPrompt() {
        // The last item of menu 22 is selected.
        selected[22] = getItemCount(22) - 1;
        refreshProgress();
    }

    public static final int getCurrentMenu() {
        return currentMenu;
    }

    public static final void setMenuParent(int menu, int parent) {
        parents[menu] = parent;
    }

    public static final void setMenuTitle(int menu, int textId) {
        titles[menu] = textId;
    }

    public static final int getTitleTextId(int menu) {
        return titles[menu];
    }

    /**
     * The row array is replaced by one a row longer, so existing item indexes stay. Text id and
     * value keep only their low 16 bits, and condition byte 0 goes to TrackManager.canPerform like
     * any other.
     */
    public static final void addMenuItem(int menu, int textId, int action, int value, int flags) {
        byte[][] items = menuItems[menu];
        byte[][] grown = new byte[items.length + 1][];
        System.arraycopy(items, 0, grown, 0, items.length);
        grown[items.length] = new byte[] {(byte) (textId >> 8), (byte) textId, (byte) action, (byte) (value >> 8),
                (byte) value, 0, (byte) flags};
        menuItems[menu] = grown;
    }

    public static final int getItemCount(int menu) {
        return menuItems[menu].length;
    }

    /** 0 (no action) for an index outside the menu, such as the selection of an empty menu. */
    public static final int getItemAction(int menu, int item) {
        if (item < 0 || item >= getItemCount(menu)) {
            return 0;
        }
        return menuItems[menu][item][2];
    }

    public static final int getItemValue(int menu, int item) {
        byte[] row = menuItems[menu][item];
        // Reads a big-endian signed 16-bit value: bytes 0xFF and 0xFE give -2.
        return (short) (row[3] << 8 | row[4] & 255);
    }

    public static final void setItemValue(int menu, int item, int value) {
        // Writes into the row in place, dropping bits above 16.
        byte[] row = menuItems[menu][item];
        row[3] = (byte) (value >> 8);
        row[4] = (byte) value;
    }

    private static int getItemText(int menu, int item) {
        return ResourceManager.readBigEndianShort(menuItems[menu][item], 0);
    }

    public static final void setItemText(int menu, int item, int textId) {
        byte[] row = menuItems[menu][item];
        row[0] = (byte) (textId >> 8);
        row[1] = (byte) textId;
    }

    public static final boolean isItemEnabled(int menu, int item) {
        // Both the item's condition and TrackManager's check of its action must pass.
        return TrackManager.canPerform(menuItems[menu][item][5], getItemValue(menu, item))
                && TrackManager.isActionEnabled(getItemAction(menu, item));
    }

    public static final int findItemIndex(int menu, int textId) {
        // The first item with that text id wins; -1 when there is none.
        for (int i = 0, n = getItemCount(menu); i < n; i++) {
            if (getItemText(menu, i) == textId) {
                return i;
            }
        }
        return -1;
    }

    public static final int findItemSlot(int menu, int value) {
        // The first item with that value wins; -1 when there is none.
        for (int i = 0, n = getItemCount(menu); i < n; i++) {
            if (getItemValue(menu, i) == value) {
                return i;
            }
        }
        return -1;
    }

    public static final void setSelectedIndex(int menu, int item) {
        // There is no range check; checkSelection moves an invalid index on the next menu frame.
        selected[menu] = item;
    }

    /** Height of the menu's listed items with the gap given, plus the soft-key bar below them. */
    public static final int getMenuHeight(int menu, int gap) {
        int width = GameMain.getScreenWidth();
        // Starts from the screen height below the content bottom. Each listed item then adds its
        // wrapped label lines, or one line of the unselected item font, plus the gap. Hidden items
        // add nothing.
        int height = GameMain.getScreenHeight() - getContentBottom();
        for (int i = 0, n = getItemCount(menu); i < n; i++) {
            String text = listedText(menu, i);
            if (text == null) {
                continue;
            }
            if (getItemAction(menu, i) == 0) {
                height += wrapText(labelFont(), text, width - 16).size() * GameMain.getFontHeight(labelFont()) + gap;
            } else {
                height += GameMain.getFontHeight(itemFont(menu, -1)) + gap;
            }
        }
        return height;
    }

    /**
     * Where the item list starts from the next frame on, so drawWindow's own content above it
     * stays clear.
     */
    public static final void setScrollLimit(int limit) {
        scrollLimit = limit;
    }

    public static final int getContentTop() {
        // The list starts 4 pixels below the title band.
        return headerHeight + 4;
    }

    public static final int getContentBottom() {
        return GameMain.getMessageBaseY() - 4;
    }

    public static final int getFrameStyle() {
        // 0 while no menu is open.
        return currentMenu < 0 ? 0 : menuStyles[currentMenu];
    }

    public static final void setHint(String hint) {
        GameLifecycle.hint = hint;
    }

    public static final void drawHintBar(Graphics g, int color, int y) {
        if (hint == null) {
            return;
        }
        // The hint is truncated to the width less 8 and drawn centred, 1 pixel below y.
        int font = GameMain.findFontIndex(0, color, false);
        int width = GameMain.getScreenWidth();
        ResourceManager.setTruncatedText(hint, 23, width - 8, font);
        drawOutlinedText(g, font, color, ResourceManager.getTruncatedText(23), width >> 1, y + 1, 17);
    }

    /**
     * System fonts get a black outline; bitmap fonts are drawn as they are, their glyphs carry
     * their own colours.
     */
    public static final void drawOutlinedText(Graphics g, int font, int color, String text, int x, int y, int anchor) {
        // The outline is four black copies, one pixel left, right, above and below, with the
        // coloured text on top.
        if (font >= 0) {
            GameMain.drawText(g, font, 0, text, x - 1, y, anchor);
            GameMain.drawText(g, font, 0, text, x + 1, y, anchor);
            GameMain.drawText(g, font, 0, text, x, y - 1, anchor);
            GameMain.drawText(g, font, 0, text, x, y + 1, anchor);
        }
        GameMain.drawText(g, font, color, text, x, y, anchor);
    }

    /** Breaks the text at '\n' and at the spaces that keep each line within the width. */
    public static final Vector wrapText(int font, String text, int width) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        int start = 0;
        while (true) {
            int newline = text.indexOf('\n', start);
            String line = text.substring(start, newline < 0 ? text.length() : newline);
            int lineStart = 0;
            int lastSpace = -1;
            // For example, with "aa bb cc" and room for 5 characters, the end of the text finds
            // "aa bb cc" too wide. It emits "aa bb" and carries "cc" on.
            for (int i = 0, n = line.length(); i <= n; i++) {
                if (i == n || line.charAt(i) == ' ') {
                    // Breaks only at a space after lineStart, so a word wider than the whole width
                    // stays on one line.
                    if (lastSpace > lineStart && GameMain.getSubstringWidth(line, lineStart, i - lineStart, font) > width) {
                        lines.addElement(line.substring(lineStart, lastSpace));
                        lineStart = lastSpace + 1;
                    }
                    lastSpace = i;
                }
            }
            // The rest of each line is always added, even when empty. Empty text gives one empty
            // line, and a trailing '\n' gives an empty last line.
            lines.addElement(line.substring(lineStart));
            if (newline < 0) {
                return lines;
            }
            start = newline + 1;
        }
    }

    private static int titleFont() {
        // Titles use font size 1; labels and hints use size 0.
        return GameMain.findFontIndex(1, -1138688, false);
    }

    private static int labelFont() {
        return GameMain.findFontIndex(0, -1138688, false);
    }

    private static int hintFont() {
        return GameMain.findFontIndex(0, 16701443, false);
    }

    private static int itemFont(int menu, int color) {
        // The font depends on the menu's size byte and on the colour.
        return GameMain.findFontIndex(menuLayouts[menu][1], color, false);
    }
}
