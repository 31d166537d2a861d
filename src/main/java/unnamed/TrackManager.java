/*
 * Runs one stage of a race between the player's unit and an optional ghost unit, and also drives
 * the menus for stage choice, bike and rider preview and results. enterStage reads the stage row
 * from table 332 and its mode row from table 331, then loadStage resets the units, the HUD caches
 * and the message ring, and starts recording, ghost playback or replay. tick runs two scene
 * sub-steps per call and maps keys to commands and control bits for unit 0; render draws the scene
 * and HUD from the same static fields. endRun arms a 30-tick countdown, after which scoreRun picks
 * a tier, stores tier bits and opens a results screen. handleEvent and onMenuOpened route menu
 * actions back into stage selection, replay and preview, and initGame must run first because it
 * creates the two units and, when resources exist, the scene.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TrackManager {
    static final int MBOOSTER_MAX_INSTANCES;
    /**
     * Frame counter that advances by one per sub-step in tick, so by two per tick, and is reset to
     * 0 by loadStage. render blinks the crash icons on bit 0 and the replay marker on bit 0 of
     * animFrame / 5.
     */
    public static int animFrame;
    private static boolean introPhase; // true during intro sequence
    /**
     * Countdown to scoreRun. It is -1 when idle, loadStage sets it to -1, and endRun sets it to
     * 30.
     */
    private static int delayTicks;
    /**
     * Set at the end of every render call.
     */
    private static boolean rendered;
    private static boolean replaying; // true while the saved run is replayed
    /**
     * Holds the result of submitRecord from the last scoreRun. Event 12 consumes it to show menu
     * 22 and the record prompt once.
     */
    private static boolean recordPending;
    private static int selectedStage; // index of the stage level being used
    private static int earnedTier; // medal tier earned by the last run
    private static int previousTier; // best medal tier recorded for the stage
    private static int lastSelected; // stage chosen in the menu
    /**
     * Bike type in play, loaded from setting 20 by initGame and written by event 47, resetSettings
     * and events 13 and 67.
     */
    private static int bikeType;
    private static int riderType;
    /**
     * Item number unlocked by a reward of kind 3; applyReward also sets that bit in set 22.
     */
    private static int pendingItem;
    private static int stageMode; // stage mode enum value
    private static int stageKind; // stage category from resource 331
    /**
     * Position that markDistance counts from, in the same units as trackX; enterStage sets it and
     * leaves it 0 unless stageKind is 1.
     */
    private static int markPosition;
    /**
     * Column 7 of the mode row, nonzero meaning timed. With stageKind 1 it changes how a positive
     * mark distance ends a unit's run.
     */
    private static boolean timedMode;
    private static int specialCount; // number of type-1 entries in the stage list
    /**
     * Number of active slots in units, 1 for a live run alone or a replay and 2 when a ghost
     * recording was loaded.
     */
    private static int unitCount; // unit count for current run
    /**
     * Two slots created by initGame: slot 0 is the player, or the replayed run, and slot 1 is the
     * ghost. Most methods compare against units[0] to tell the player apart.
     */
    private static final GhostCar[] units;
    /**
     * Scene that holds the track; it is created once in initGame and reused across stages through
     * loadStage and restart.
     */
    private static Solver scene;
    /**
     * Total messages ever added; its low four bits pick the next ring slot in addMessage, so it is
     * never reset between runs.
     */
    private static int messageCount; // circular buffer write counter
    private static String[] messageTexts; // circular buffer of message strings (16 slots)
    private static byte[] messageTimers; // per-slot display timer (frames remaining)
    /**
     * Set to 0 by scoreTricks whenever it added messages for unit 0.
     */
    private static int messageIndex;
    /**
     * Six HUD numbers rebuilt on every render: minutes, seconds, centiseconds, trick points,
     * special count and penalty.
     */
    private static final int[] statValues;
    /**
     * Value each stat had when its digits were last split. loadStage fills it with -1 so the next
     * render re-splits every stat.
     */
    private static final int[] lastStatValues;
    /**
     * Decimal digits of the six stats, packed one after another. Each stat takes as many slots as
     * column 4 of its table-33 row gives, and the total must not exceed 14.
     */
    protected static final int[] digits;
    /**
     * Accumulated redraw bits: 65535 marks everything, 64 marks a guard change, and each stat adds
     * column 2 of its table-33 row when it changes.
     */
    private static int dirtyMask;
    protected static boolean guardActive;
    static int stateFlags;
    static int trackFlags;
    /**
     * Two ints that scene.fillBounds fills when event 53 arrives.
     */
    private static final int[] bounds;
    /**
     * Whether unit 1 may race the stored recording; column 8 of the mode row, and false while an
     * action is focused.
     */
    private static boolean ghostAllowed;
    private static boolean replayAllowed;
    private static boolean recordAllowed;
    /**
     * Player recording kept by endRun when replayAllowed is set. enterStage drops it when a
     * different stage is entered, and loadStage replays it when replaying is set.
     */
    private static byte[] savedState;
    /**
     * Ghost recording loaded by loadStage for unit 1, or null; condition 16 of canPerform reports
     * whether it exists.
     */
    private static byte[] loadedState;
    /**
     * Stage-list position of the last type-2 entry, shifted left by 5. It is Integer.MIN_VALUE
     * when the stage has no such entry.
     */
    private static int targetPosition;
    /**
     * Bike highlighted in the preview menus; it only becomes bikeType when event 47 applies it.
     */
    private static int previewBike;
    private static int previewRider;
    /**
     * Positions of the two preview sprites in 10-bit fixed point. animateCamera eases the values
     * and draws the sprites at them shifted right by 10.
     */
    private static int cameraX1;
    private static int cameraY1;
    private static int cameraX2;
    private static int cameraY2;
    /**
     * Row of resource -1 for the focused action, or -1 for none. Column 2 holds its hint text and
     * column 4 a mask of blocked commands.
     */
    private static int focusedAction;
    /**
     * Cleared by initGame, together with offsetY, before the viewport is set.
     */
    private static int offsetY;
    private static int offsetX;
    /**
     * Screen size captured by initGame. render uses it to place the message column at the bottom
     * right.
     */
    private static int screenWidth;
    private static int screenHeight;
    
    /**
     * All members are static, so the class is never instantiated.
     */
    private TrackManager() {
    }
    
    /**
     * Action ids 15, 19 and 20 are reported disabled; every other id is enabled.
     */
    public static final boolean isActionEnabled(final int id) {
        switch (id) {
            case 15:
            case 19:
            case 20: {
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    public static final Solver getScene() {
        return scene;
    }
    
    /**
     * Draws one frame in layers: the scene inside a saved clip, the intro prompt, the digit
     * caches, the HUD banner and bar, one status line, the hit, drop and combo icons, the action
     * hint, the replay marker, the message column and the optional coordinate overlay. Each call
     * also ages the message timers, so render must run once per displayed frame.
     */
    public static final void render(final Graphics g) {
        GameMain.saveClip(g);
        scene.paint(g);
        // The intro prompt is centred in the width left after a margin of 4 plus entry width 4.
        // With a 240-pixel screen and a 20-pixel margin the area is 220 wide and its centre is x =
        // 130.
        if (TrackManager.introPhase) {
            final String s = ResourceManager.getText(220);
            final int screenWidth = GameMain.getScreenWidth();
            final int g2 = 4 + GameMain.getEntryWidth(4);
            final int n = screenWidth - g2;
            final int g3 = GameMain.findFontIndex(0, -1138688, false);
            if (n < GameMain.getStringWidth(s, g3)) {
                final int n2 = n >> 1;
                final int n3 = n2 + g2;
                // A prompt too wide for the area is broken at its last space into two lines,
                // placed half a font height above and below the vertical centre. A prompt with no
                // space stays on one line even though it overflows.
                final int lastIndex = s.lastIndexOf(' ');
                if (lastIndex != -1) {
                    final String substring = s.substring(0, lastIndex);
                    final String substring2 = s.substring(lastIndex + 1);
                    final int n4 = GameMain.getFontHeight(g3) >> 1;
                    drawCenteredText(g, substring, n3, (GameMain.getScreenHeight() >> 1) - n4, 17);
                    drawCenteredText(g, substring2, n3, (GameMain.getScreenHeight() >> 1) + n4, 17);
                }
                else {
                    drawCenteredText(g, s, n3, GameMain.getScreenHeight() >> 1, 17);
                }
            }
            else {
                drawCenteredText(g, s, (n >> 1) + g2, GameMain.getScreenHeight() >> 1, 17);
            }
        }
        GameMain.restoreClip(g);
        final GhostCar ghostCar = TrackManager.units[0];
        // The low 22 bits of unit 0's score are sign-extended and multiplied by 60 before GameMain
        // splits them into minutes, seconds and centiseconds for the first three stats.
        final int signExtend10 = signExtend10(ghostCar.score) * 60;
        TrackManager.statValues[0] = GameMain.getMinutes(signExtend10);
        TrackManager.statValues[1] = GameMain.getSeconds(signExtend10);
        TrackManager.statValues[2] = GameMain.getCentiseconds(signExtend10);
        TrackManager.statValues[3] = ghostCar.trickPoints;
        TrackManager.statValues[4] = TrackManager.specialCount;
        TrackManager.statValues[5] = ghostCar.penalty;
        int n5 = 0;
        int i = 0;
        // n5 is the running offset into digits, so each stat's digits follow the previous stat's.
        // The offset advances even when a stat is unchanged, which keeps every stat at a fixed
        // position.
        while (i < 6) {
            final int mult = ResourceManager.getPixel(33, i, 4);
            final int n6 = TrackManager.statValues[i];
            if (n6 != TrackManager.lastStatValues[i]) {
                TrackManager.lastStatValues[i] = n6;
                markDirty(ResourceManager.getPixel(33, i, 2));
                final int n7 = ResourceManager.getPixel(33, i, 5);
                // Column 5 of the row is the largest displayable value, and the start divisor is
                // one tenth of that value plus one. With a maximum of 99 and 2 digits, the value 7
                // gives 0 and 7, and 150 is clamped to 99, giving 9 and 9.
                int min = (n6 >= n7) ? n7 : n6;
                int a = (n7 + 1) / 10;
                // split the clamped value into decimal digits
                for (int n8 = n5, j = 0; j < mult; ++j) {
                    final int b = min / a;
                    min -= b * a;
                    a /= 10;
                    TrackManager.digits[n8++] = b;
                }
            }
            n5 += mult;
            ++i;
        }
        final int g4 = GameMain.findFontIndex(0, 10270191, false);
        final int fontHeight = GameMain.getFontHeight(g4);
        HudRenderer.paintHud(g);
        // The two end sprites sit 3 pixels inside the banner of resource 20. When the banner is
        // wider than the screen, cursorX is negative and both ends are pulled in by that much. For
        // example, cursorX -10 with width 260 puts the left end at x = 3 and the right end at x =
        // 237.
        final int resourceWidth = ResourceManager.getResourceWidth(20);
        final int cursorX = HudRenderer.cursorX;
        final int cursorY = HudRenderer.cursorY;
        final int n10 = cursorX + 3;
        final int n11 = cursorX + resourceWidth - 3;
        int n12 = n10;
        int n13 = n11;
        if (cursorX < 0) {
            n12 = n10 - cursorX;
            n13 = n11 + cursorX;
        }
        GameMain.drawSprite(31, n12, cursorY + 11);
        // Anchor 24 is RIGHT plus TOP in the MIDP Graphics constants, so this sprite hangs from
        // its right edge.
        GameMain.drawSpriteClipped(32, n13, cursorY + 11, 24);
        HudRenderer.paintBar(g, ghostCar);
        final int panelHeight = HudRenderer.getPanelHeight();
        // Only one status line is shown. Active effects come first, then the mark distance, then
        // front air, rear air, and finally the state label. Among the effects, the first slot with
        // a running timer wins.
        if (ghostCar.isEffectActive()) {
            // Slot k's row in effectTable gives the label text and the bar maximum, and its timer
            // is the bar value. The loop breaks after the first running slot, so only one effect
            // is drawn.
            for (int k = 0; k < 5; ++k) {
                final int effectTimer = ghostCar.getEffectTimer(k);
                if (effectTimer > 0) {
                    drawUnitBar(g, GameMain.getScreenWidth() >> 1, panelHeight, GhostCar.effectTable[k][0], effectTimer, GhostCar.effectTable[k][1]);
                    break;
                }
            }
        }
        else if (ghostCar.markDistance != 0 && ghostCar.markDistance > -15) {
            // Distances from -14 to -1 show as a countdown bar out of 15; for example, -5 gives
            // 10 of 15. Positive values exceed the maximum, so drawUnitBar prints them as a
            // number.
            drawUnitBar(g, GameMain.getScreenWidth() >> 1, panelHeight, 148, 15 + ghostCar.markDistance, 15);
        }
        else if (ghostCar.frontAirFrames > 15) {
            // Front air shows only after more than 15 frames and fills against a maximum of 35.
            // For example, 40 frames prints "5" below the label instead of a bar.
            drawUnitBar(g, GameMain.getScreenWidth() >> 1, panelHeight, 37, ghostCar.frontAirFrames, 35);
        }
        else if (ghostCar.rearAirFrames > 15) {
            drawUnitBar(g, GameMain.getScreenWidth() >> 1, panelHeight, 38, ghostCar.rearAirFrames, 30);
        }
        else {
            // With no other status line, the state's label comes from column 0 of table 324. A
            // value of -1 skips it, and the arguments 0 and -1 make drawUnitBar draw the label
            // with no bar or number.
            final int state = ghostCar.getState();
            if (state >= 0) {
                final int pixel = ResourceManager.getPixel(324, state, 0);
                if (pixel != -1) {
                    drawUnitBar(g, GameMain.getScreenWidth() >> 1, panelHeight, pixel, 0, -1);
                }
            }
        }
        // The icon row starts to the right of the banner, past the widths of resources 21 and 28,
        // and sits one resource-21 height above the banner's top.
        final int n17 = HudRenderer.cursorX + 15 + ResourceManager.getResourceWidth(21) + ResourceManager.getResourceWidth(28);
        final int n18 = HudRenderer.cursorY - ResourceManager.getResourceHeight(21);
        final int n19 = n17;
        final GhostCar ghostCar3 = ghostCar;
        // While unit 0 is crashed, the icons are drawn only on even frames, so they blink.
        if (!ghostCar.isCrashed() || (TrackManager.animFrame & 0x1) == 0x0) {
            final int min2 = Math.min(ghostCar3.hitCount, 5);
            final int min3 = Math.min(ghostCar3.dropCount, 5);
            final int min4 = Math.min(ghostCar3.comboCount, 5);
            // Drop icons (cell 1) come first, then hit icons (cell 0), then combo icons (cell 2),
            // each limited to 5. Every icon advances x by the cell width plus one pixel.
            final int entryWidth2 = GameMain.getEntryWidth(6);
            int n20 = n19 + (entryWidth2 >> 1);
            for (int l = 0; l < min3; ++l) {
                GameMain.drawMapCell(6, n20, n18, 1);
                n20 += entryWidth2 + 1;
            }
            for (int n21 = 0; n21 < min2; ++n21) {
                GameMain.drawMapCell(6, n20, n18, 0);
                n20 += entryWidth2 + 1;
            }
            for (int n22 = 0; n22 < min4; ++n22) {
                GameMain.drawMapCell(6, n20, n18, 2);
                n20 += entryWidth2 + 1;
            }
        }
        // With an action focused, a filled strip one font line high plus 2 is drawn two HUD font
        // lines below the panel, and the hint text goes on top of it.
        if (hasAction()) {
            final int n23 = HudRenderer.getPanelHeight() + fontHeight * 2;
            g.setColor(-11534336);
            g.fillRect(0, n23, GameMain.getScreenWidth(), GameMain.getFontHeight(GameMain.findFontIndex(0, 16701443, false)) + 2);
            GameLifecycle.drawHintBar(g, 16701443, n23);
        }
        // During a replay a marker sprite blinks at the right edge, on for 5 frames and off for 5.
        // It is kept at least 20 pixels down, and otherwise 2 pixels below the scene's vertical
        // view offset.
        if (TrackManager.replaying && (TrackManager.animFrame / 5 & 0x1) != 0x0) {
            GameMain.drawSpriteClipped(30, GameMain.getScreenWidth() - 4, Math.max(20, scene.getViewOffset()[1] + 2), 24);
        }
        final int n25 = 2;
        // Messages are right-aligned 2 pixels from the right edge. They start one font line above
        // a baseline 26 pixels from the bottom and stack upward, one font height plus 2 apart.
        final int n26 = TrackManager.screenHeight - n25 - 24;
        final int g7 = GameMain.findFontIndex(0, 16701443, false);
        final int fontHeight2 = GameMain.getFontHeight(g7);
        final int n27 = TrackManager.screenWidth - n25;
        int n28 = n26 - fontHeight2;
        // Slots are visited from 15 down to 0, not by age, and only slots with time left are
        // drawn. Each drawn frame takes 2 from the timer, so the 80 set by addMessage lasts 40
        // frames.
        for (int n29 = 15; n29 >= 0; --n29) {
            if (TrackManager.messageTimers[n29] > 0) {
                drawCenteredText(g, TrackManager.messageTexts[n29], n27, n28, 24);
                TrackManager.messageTimers[n29] -= 2;
                n28 -= fontHeight2 + 2;
            }
        }
        // position overlay of the primary unit
        if (GameMain.isFlagSet(7)) {
            final GhostCar primaryUnit = getPrimaryUnit();
            // The bounds centre is stored in 10-bit fixed point, so shifting right by 10 gives
            // whole units for the overlay text.
            final int n31 = primaryUnit.boundsCenterX >> 10;
            final int n32 = primaryUnit.boundsCenterY >> 10;
            final String string = new StringBuffer().append(n31).append(", ").append(n32).toString();
            final int n34 = GameMain.getStringWidth(string, 0) + 2;
            final int fontHeight3 = GameMain.getFontHeight(0);
            g.setColor(0);
            g.fillRect(0, 0, n34, fontHeight3);
            g.setColor(-1);
            GameMain.drawText(g, 0, -1, string, 1, 0, 20);
        }
        TrackManager.rendered = true;
    }
    
    public static final void onUnitTouched(final GhostCar ghostCar) {
        // Only the player's unit reacts: sound 49 plays and the guard is released, and
        // setGuardActive marks the HUD only if the guard was on.
        if (ghostCar == TrackManager.units[0]) {
            GameLifecycle.playSound(49);
            setGuardActive(false);
        }
    }
    
    /**
     * Applies a one-shot command to any unit and reports whether that unit is the player. Command
     * 1 adds a penalty and 16 boost without clamping, command 2 stops the unit and ends the run if
     * it is the player, and commands 3 to 6 start effect slots 1, 2, 0 and 3. Any other command
     * changes nothing but still returns the comparison.
     */
    public static final boolean applyCommand(final GhostCar unit, final int command) {
        switch (command) {
            case 1: {
                ++unit.penalty;
                unit.boost += 16;
                break;
            }
            case 2: {
                unit.stopPlayback();
                if (unit == TrackManager.units[0]) {
                    endRun();
                    break;
                }
                break;
            }
            case 3: {
                unit.startEffect(1);
                break;
            }
            case 4: {
                unit.startEffect(2);
                break;
            }
            case 5: {
                unit.startEffect(0);
                break;
            }
            case 6: {
                unit.startEffect(3);
                break;
            }
        }
        return unit == TrackManager.units[0];
    }
    
    private static final void markDirty(final int bits) {
        // Bits are only ever OR-ed in here, so marking the same area twice has the same effect as
        // once.
        TrackManager.dirtyMask |= bits;
    }
    
    /**
     * Menus 6 and 8 are the two pages of the bike and rider choice; menu 8 counts only once some
     * bit in set 17 is set.
     */
    public static final boolean hasOtherPage(final int menu) {
        return menu == 6 || (menu == 8 && GameLifecycle.hasAnyBit(17, -1));
    }
    
    /**
     * Menu 6 always flips to page 8. Page 8 flips back to 6 only while some bit in set 17 is set,
     * matching hasOtherPage. Both flips give the menu parent 5 first.
     */
    public static final void changePage(final int menu, final int direction) {
        // A negative direction slides in with transition 7 instead of 6.
        final int transition = (direction < 0) ? 7 : 6;
        if (menu == 6) {
            GameLifecycle.setMenuParent(menu, 5);
            GameLifecycle.showMenu(transition, 8);
        }
        if (menu == 8 && GameLifecycle.hasAnyBit(17, -1)) {
            GameLifecycle.setMenuParent(menu, 5);
            GameLifecycle.showMenu(transition, 6);
        }
    }
    
    /**
     * Draws the label text n3 centred at (n, n2) and, two pixels below it, either a bar or an
     * overflow number. When n4 is at most n5 the bar fills n4/n5 of the label width in 10-bit
     * fixed point, so n5 must not be 0 then. When n4 exceeds n5 the excess n4 - n5 is printed,
     * unless n5 is -1; label -1 draws nothing.
     */
    private static final void drawUnitBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n3 == -1) {
            return;
        }
        final String text = ResourceManager.getText(n3);
        final int g = GameMain.findFontIndex(0, -1138688, false);
        final int stringWidth = GameMain.getStringWidth(text, g);
        drawCenteredText(graphics, text, n, n2, 17);
        final int fontHeight = GameMain.getFontHeight(g);
        final int n6 = 2;
        final int n7 = n2 + (fontHeight + n6);
        if (n4 <= n5) {
            // For a label 80 wide with n5 = 15 and n4 = 10: 80 << 10 is 81920, divided by 15 gives
            // 5461, and 10 × 5461 >> 10 gives 53 pixels.
            final int n8 = n4 * ((stringWidth << 10) / n5) >> 10;
            final int n9 = n - (stringWidth >> 1);
            graphics.setColor(-16119286);
            // The full-width backing strip is drawn one pixel right and down from the fill, so it
            // shows as a shadow 2 pixels tall.
            graphics.fillRect(n9 + n6 - 1, n7 + n6 - 1, stringWidth, n6);
            graphics.setColor(-864252);
            graphics.fillRect(n9, n7, n8, n6);
            return;
        }
        if (n5 != -1) {
            drawCenteredText(graphics, String.valueOf(n4 - n5), n, n7, 17);
        }
    }
    
    private static final void drawCenteredText(final Graphics g, final String text, final int x, final int y, final int anchor) {
        // Outlined text in one fixed font and colour; the caller picks the anchor, and the message
        // column passes 24 to right-align.
        GameLifecycle.drawOutlinedText(g, GameMain.findFontIndex(0, 16701443, false), 16701443, text, x, y, anchor);
    }
    
    // sign-extends the low 22 bits
    private static final int signExtend10(int n) {
        // Shifting left 10 and then arithmetically right 10 copies bit 21 into the top bits. For
        // example, 0x3FFFFF becomes -1, and 100 stays 100.
        n <<= 10;
        n >>= 10;
        return n;
    }
    
    protected static final int getUnitDisplayValue(final GhostCar ghostCar) {
        // scene.toProgress turns a track position into a 10-bit fraction, and toBarWidth scales
        // that to 0 to 191 pixels.
        return toBarWidth(scene.toProgress(ghostCar.trackX));
    }
    
    protected static final int getCurrentDisplayValue() {
        return toBarWidth(scene.toProgress(TrackManager.targetPosition));
    }
    
    private static final int toBarWidth(final int n) {
        final int n2 = 191;
        // A progress of 512, which is half of 1024, gives 512 × 191 >> 10 = 95. The clamp keeps
        // positions before the start or past the end inside the bar.
        return GameMain.clamp(n * n2 >> 10, 0, n2);
    }
    
    private static final boolean hasAction() {
        return TrackManager.focusedAction >= 0;
    }
    
    public static final void tick() {
        // The scene is updated twice before anything else, even during the intro and the scoring
        // countdown, so the view keeps moving while input is ignored.
        for (int i = 0; i < 2; ++i) {
            scene.update(false);
        }
        // delayTicks is -1 when idle. endRun sets it to 30, and scoreRun runs exactly once,
        // on the tick it reaches 0, after which the counter falls back to -1.
        if (TrackManager.delayTicks >= 0) {
            if (TrackManager.delayTicks == 0) {
                scoreRun();
            }
            --TrackManager.delayTicks;
        }
        else {
            // During the intro nothing else runs. Key mask 1040 ends the intro and turns the guard
            // on. Debug flags 4 to 6 score the run at once, with the score forced inside
            // scoreRun.
            if (TrackManager.introPhase) {
                if (GameMain.consumeKey(1040)) {
                    TrackManager.introPhase = false;
                    setGuardActive(true);
                    GameLifecycle.playSound(47);
                    if (GameMain.isFlagSet(6)) {
                        scoreRun();
                    }
                    else if (GameMain.isFlagSet(5)) {
                        scoreRun();
                    }
                    else if (GameMain.isFlagSet(4)) {
                        scoreRun();
                    }
                }
                return;
            }
            final GhostCar player = TrackManager.units[0];
            int leanBits = 0;
            int command = -1;
            // While the player is settling, only key mask 129 counts and gives command 7.
            // Otherwise the first pressed key in the chain wins, and keys after it are not
            // consumed this tick.
            if (player.isSettling()) {
                if (GameMain.consumeKey(129)) {
                    command = 7;
                }
            }
            else if (GameMain.consumeKey(256)) {
                command = 1;
            }
            else if (GameMain.consumeKey(4096)) {
                command = 3;
            }
            else if (GameMain.consumeKey(16384)) {
                command = 2;
            }
            else if (GameMain.consumeKey(64)) {
                command = 6;
            }
            else if (GameMain.consumeKey(32)) {
                command = 4;
            }
            else if (GameMain.consumeKey(65536)) {
                command = 5;
            }
            // Commands 8 and 10 are tested after the chain and replace whatever it picked, with 10
            // taking precedence over 8.
            if (player.isStableEnough() && GameMain.consumeKey(129)) {
                command = 8;
            }
            if (GameMain.consumeKey(32768)) {
                command = 10;
            }
            int pendingCommand = command;
            // Column 4 of the focused action is a bit mask of the commands it blocks. With no
            // command, command is -1 and Java shifts by 31, so bit 31 is tested; pendingCommand
            // ends up -1 in that case either way.
            if (hasAction() && (1 << command & ResourceManager.getPixel(-1, TrackManager.focusedAction, 4)) != 0x0) {
                pendingCommand = -1;
            }
            // With setting 7 on, the guard acts as a latch. Holding 1040 gives bits 192 and sets
            // it, a tap toggles it with bits 128, holding 8196 gives 64 only while settling and
            // clears it, and a set guard keeps bits 128 with no key. With setting 7 off, holding
            // 1040 gives 192 and holding 8196 while settling gives 64.
            int throttleBits = 0;
            if (GameLifecycle.getSetting(7) != 0) {
                if (GameMain.isKeyHeld(1040)) {
                    throttleBits = 192;
                    setGuardActive(true);
                }
                else if (GameMain.consumeKey(1040)) {
                    throttleBits = 128;
                    setGuardActive(!TrackManager.guardActive);
                }
                else if (GameMain.isKeyHeld(8196)) {
                    if (player.isSettling()) {
                        throttleBits = 64;
                    }
                    setGuardActive(false);
                }
                else if (TrackManager.guardActive) {
                    throttleBits = 128;
                }
            }
            else if (GameMain.isKeyHeld(1040)) {
                throttleBits = 192;
            }
            else if (GameMain.isKeyHeld(1040)) {
                throttleBits = 128;
            }
            else if (GameMain.isKeyHeld(8196) && player.isSettling()) {
                throttleBits = 64;
            }
            // Lean bits are recomputed every tick from held keys, so releasing the key stops
            // leaning on the next tick.
            if (GameMain.isLeftHeld()) {
                leanBits = 16;
            }
            // Right overrides left because it is tested second.
            if (GameMain.isRightHeld()) {
                leanBits = 32;
            }
            // Each tick runs two sub-steps. The command is applied only in the first, because
            // pendingCommand is cleared after use, while the control bits are fed on both. During
            // a replay no live input reaches unit 0.
            for (int j = 0; j < 2; ++j) {
                if (!TrackManager.replaying) {
                    if (pendingCommand >= 0) {
                        player.setInputBits(pendingCommand);
                        pendingCommand = -1;
                    }
                    player.addInput(throttleBits);
                    player.addInput(leanBits);
                }
                // For stageKind 1, each crashed unit's score is capped at 85 while in state 12,
                // and at 75 otherwise.
                if (TrackManager.stageKind == 1) {
                    for (int k = 0; k < TrackManager.unitCount; ++k) {
                        final GhostCar unit = TrackManager.units[k];
                        if (unit.isCrashed()) {
                            if (unit.getState() == 12) {
                                if (unit.score > 85) {
                                    unit.score = 85;
                                }
                            }
                            else if (unit.score > 75) {
                                unit.score = 75;
                            }
                        }
                        // In timed mode, a positive mark distance freezes the unit and, once the
                        // unit is settling and driving, stops it; unit 0 stopping ends the run.
                        // In other modes, a driving unit past the mark gets command 9.
                        if (TrackManager.timedMode) {
                            if (unit.markDistance > 0) {
                                unit.frozen = true;
                                if (unit.isSettling() && unit.isDriving()) {
                                    unit.stopPlayback();
                                    if (k == 0) {
                                        endRun();
                                    }
                                }
                            }
                        }
                        else if (unit.markDistance > 0 && unit.isDriving()) {
                            unit.setInputBits(9);
                        }
                        if (!unit.isStopped()) {
                            int position;
                            if (unit.isDriving()) {
                                position = unit.trackX;
                            }
                            else {
                                position = scene.getScrollPosition();
                            }
                            // The counter is recomputed after the checks above, so those checks
                            // see the value from the previous sub-step. A position 65536 past
                            // markPosition gives 65536 >> 15 = 2; positions before markPosition
                            // give negative values.
                            unit.markDistance = position - TrackManager.markPosition >> 10 >> 5;
                        }
                    }
                }
                scene.step();
                // Column 5 of the mode row makes score a counter. Value 5 counts down once per
                // sub-step and stops the unit at 0, ending the run if it is the player; for
                // example, 60 runs out after 30 ticks. Value 4 counts up, and any other value
                // leaves score alone.
                switch (ResourceManager.getPixel(331, TrackManager.stageMode, 5)) {
                    case 5: {
                        for (int k = 0; k < TrackManager.unitCount; ++k) {
                            final GhostCar unit = TrackManager.units[k];
                            if (!unit.isStopped()) {
                                --unit.score;
                                if (unit.score <= 0) {
                                    unit.score = 0;
                                    unit.stopPlayback();
                                    if (k == 0) {
                                        endRun();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        for (int k = 0; k < TrackManager.unitCount; ++k) {
                            final GhostCar unit = TrackManager.units[k];
                            if (!unit.isStopped()) {
                                ++unit.score;
                            }
                        }
                        break;
                    }
                }
                // Advancing animFrame inside the sub-step loop makes it grow by 2 per tick, which
                // the blink checks in render depend on.
                ++TrackManager.animFrame;
            }
        }
    }
    
    /**
     * Turns a unit's trick counters into points and boost, then clears all 18 counters, including
     * those the mode masks out. Mode type 4 counts only bit 14, type 5 only bit 15, and every
     * other type counts all bits. For unit 0 it also queues one message per trick and a summary of
     * the multiplier and base.
     */
    public static final void scoreTricks(final GhostCar ghostCar) {
        final int[] counters = ghostCar.counters;
        int n = 0;
        int n2 = 0;
        final int lastIndex = TrackManager.messageCount;
        int n3 = -1;
        final int pixel = ResourceManager.getPixel(331, TrackManager.stageMode, 3);
        if (pixel == 4) {
            n3 = 16384;
        }
        if (pixel == 5) {
            n3 = 32768;
        }
        for (int i = 0; i < 18; ++i) {
            final int n4 = counters[i];
            if (n4 > 0 && (n3 & 1 << i) != 0x0) {
                // Column 11 adds to the multiplier and column 10 to the base, each times the
                // count. Once any trick counts, the multiplier is raised to at least 1, so a
                // column 11 of 0 still lets the base score.
                n += ResourceManager.getPixel(324, i, 11) * n4;
                n2 += ResourceManager.getPixel(324, i, 10) * n4;
                if (n == 0) {
                    n = 1;
                }
                final boolean b = ResourceManager.getPixel(324, i, 8) != 0;
                ghostCar.stats[i] += n4;
                if (ghostCar == TrackManager.units[0]) {
                    final int pixel2 = ResourceManager.getPixel(324, i, 0);
                    if (pixel2 != -1) {
                        final String text = ResourceManager.getText(pixel2);
                        // A trick counted more than once uses template 1 with the count, unless
                        // column 8 is set; then the plain name is shown once.
                        if (n4 > 1 && !b) {
                            ResourceManager.setFormattedText(1, String.valueOf(n4), text);
                            addMessage(ResourceManager.getText(1));
                        }
                        else {
                            addMessage(text);
                        }
                    }
                }
            }
            counters[i] = 0;
        }
        if (ghostCar == TrackManager.units[0]) {
            if (n > 1) {
                ResourceManager.setFormattedText(3, String.valueOf(n));
                addMessage(ResourceManager.getText(3));
            }
            if (n2 > 0) {
                ResourceManager.setFormattedText(2, String.valueOf(n2));
                addMessage(ResourceManager.getText(2));
            }
            // A change in messageCount shows that this call queued something, which is when
            // messageIndex is reset.
            if (lastIndex != TrackManager.messageCount) {
                TrackManager.messageIndex = 0;
            }
        }
        // A single counter of 3, with column 10 = 5 and column 11 = 2, gives multiplier 6 and base
        // 15. trickPoints then grows by 90, and boost by 90 × 128 >> 10 = 11, clamped to 0..256.
        final int n6 = n2 * n;
        ghostCar.trickPoints += n6;
        // Shifting left 7 and then right 10 takes one eighth of the points as boost. The clamp
        // keeps boost within 0 to 256, also absorbing the unclamped additions from applyCommand.
        ghostCar.boost = GameMain.clamp(ghostCar.boost + (n6 << 7 >> 10), 0, 256);
    }
    
    private static final void addMessage(final String s) {
        // The slot is the old count modulo 16. For example, the 17th message lands in slot 0 and
        // overwrites the oldest text with a fresh 80-frame timer.
        final int n = TrackManager.messageCount++ & 0xF;
        TrackManager.messageTimers[n] = 80;
        TrackManager.messageTexts[n] = s;
    }
    
    /**
     * Builds the two units, then either creates the scene or, on a repeated call, refreshes the
     * hint and reuses the scene. It then sizes the viewport and HUD panel to the screen and loads
     * the bike and rider settings. Menu 29 receives seven items from table 334 plus a closing
     * item, and calling this twice would add them again.
     */
    public static final void initGame() {
        for (int i = 0; i < 2; ++i) {
            TrackManager.units[i] = new GhostCar();
            TrackManager.units[i].initTrack();
        }
        if (ResourceManager.getResourceCount() != 0) {
            if (TrackManager.scene == null) {
                scene = new Solver();
            }
            else {
                updateHint();
            }
            TrackManager.offsetX = 0;
            TrackManager.offsetY = 0;
            TrackManager.screenWidth = GameMain.getScreenWidth();
            TrackManager.screenHeight = GameMain.getScreenHeight();
            scene.setViewport(0, 0, TrackManager.screenWidth, TrackManager.screenHeight);
        }
        TrackManager.scene.init();
        final int screenWidth = GameMain.getScreenWidth();
        final int screenHeight = GameMain.getScreenHeight();
        final int resourceWidth = ResourceManager.getResourceWidth(20);
        final int resourceHeight = ResourceManager.getResourceHeight(20);
        HudRenderer.panelX = 0;
        HudRenderer.panelRight = screenWidth;
        HudRenderer.panelTop = 0;
        HudRenderer.panelBottom = screenHeight;
        // The banner of resource 20 is centred horizontally and rests on the bottom edge. For
        // example, a 240-wide screen with a 200-wide banner gives cursorX = 20.
        HudRenderer.cursorX = screenWidth - resourceWidth >> 1;
        HudRenderer.cursorY = screenHeight - resourceHeight;
        TrackManager.bikeType = GameLifecycle.getSetting(20);
        TrackManager.riderType = GameLifecycle.getSetting(21);
        for (int j = 0; j < 7; ++j) {
            GameLifecycle.addMenuItem(29, ResourceManager.getPixel(334, j, 0), 36, j, 0);
        }
        GameLifecycle.addMenuItem(29, 105, 3, -1, 0);
    }
    
    private static int getRequiredLevel(final int stage) {
        // Finds the menu-9 item whose value matches the stage's title text from column 0 of table
        // 332, and returns that item's value. Events 15 and 16 use it as the menu id that lists
        // the stage.
        return GameLifecycle.getItemValue(9, GameLifecycle.findItemIndex(9, ResourceManager.getPixel(332, stage, 0)));
    }
    
    /**
     * Prepares the stage chosen in the menu: it fixes selectedStage, reads the mode row, loads the
     * scene, computes the mark and the special count, then calls loadStage inside a loading
     * screen. The recorded tier is read before the run so event 12 can compare it with the tier
     * the run earns.
     */
    public static final void enterStage(final boolean b) {
        GameLifecycle.beginLoading(193);
        if (TrackManager.selectedStage != TrackManager.lastSelected) {
            TrackManager.savedState = null;
        }
        GameLifecycle.refreshProgress();
        // previousTier holds the stage's recorded tier from before this run, for comparison with
        // the new tier.
        TrackManager.previousTier = getRecordedTier(TrackManager.selectedStage = TrackManager.lastSelected);
        TrackManager.stageMode = ResourceManager.getPixel(332, TrackManager.selectedStage, 1);
        TrackManager.scene.loadStage(TrackManager.selectedStage);
        TrackManager.markPosition = 0;
        TrackManager.stageKind = ResourceManager.getPixel(331, TrackManager.stageMode, 6);
        TrackManager.timedMode = (ResourceManager.getPixel(331, TrackManager.stageMode, 7) != 0);
        // For stageKind 1, the mark distance counts from markPosition. In timed mode it is scene
        // marker 1. Otherwise it is row 0, column 1 of the table named in column 8 of table 328,
        // shifted left by 5, provided that table has rows. In every other case it stays 0.
        if (TrackManager.stageKind == 1) {
            final int pixel = ResourceManager.getPixel(332, TrackManager.selectedStage, 2);
            if (TrackManager.timedMode) {
                TrackManager.markPosition = TrackManager.scene.getMarker(1);
            }
            else {
                final int pixel2 = ResourceManager.getPixel(328, pixel, 8);
                if (pixel2 >= 0) {
                    if (ResourceManager.getResourceHeight(pixel2) > 0) {
                        TrackManager.markPosition = ResourceManager.getPixel(pixel2, 0, 1) << 5;
                    }
                }
            }
        }
        // The ghost, raced from the stored recording, is off while an action is focused.
        // recordAllowed decides whether the run is recorded at all.
        TrackManager.ghostAllowed = (ResourceManager.getPixel(331, TrackManager.stageMode, 8) != 0 && !hasAction());
        TrackManager.replayAllowed = (ResourceManager.getPixel(331, TrackManager.stageMode, 9) != 0);
        TrackManager.recordAllowed = (TrackManager.ghostAllowed || TrackManager.replayAllowed);
        final int pixel3 = ResourceManager.getPixel(332, TrackManager.selectedStage, 4);
        TrackManager.targetPosition = Integer.MIN_VALUE;
        // The stage list is the table named in column 4 of the stage row, or none when that column
        // is negative. Each entry's column 0 is matched against column 2 of table 334; a match of
        // type 1 adds to specialCount, and a match of type 2 sets targetPosition from the entry's
        // column 1 shifted left by 5. A later type-2 entry overwrites an earlier one.
        int specialCount;
        if (pixel3 < 0) {
            specialCount = 0;
        }
        else {
            final int resourceHeight = ResourceManager.getResourceHeight(pixel3);
            final int resourceHeight2 = ResourceManager.getResourceHeight(334);
            specialCount = 0;
            for (int i = 0; i < resourceHeight; ++i) {
                final int pixel4 = ResourceManager.getPixel(pixel3, i, 0);
                for (int j = 0; j < resourceHeight2; ++j) {
                    if (pixel4 == ResourceManager.getPixel(334, j, 2)) {
                        final int type = ResourceManager.getPixel(334, j, 3);
                        if (type == 1) {
                            ++specialCount;
                        }
                        if (type == 2) {
                            TrackManager.targetPosition = ResourceManager.getPixel(pixel3, i, 1) << 5;
                        }
                    }
                }
            }
        }
        TrackManager.specialCount = specialCount;
        loadStage(false);
        GameLifecycle.endLoading();
    }
    
    /**
     * Resets everything for a fresh attempt on the selected stage without reading the stage tables
     * again, so enterStage must have run first. The scene restarts before marker 0 is read as
     * every unit's start, and scene.update(true) runs only after the units are set. With b set,
     * the work is wrapped in its own loading screen.
     */
    public static final void loadStage(final boolean b) {
        if (b) {
            GameLifecycle.beginLoading(193);
        }
        final int n = 0;
        int n2 = 0;
        TrackManager.loadedState = null;
        // The ghost recording is loaded only for a live run with the ghost allowed. A recording
        // that is found adds unit 1, so unitCount is 1 or 2.
        if (!TrackManager.replaying && TrackManager.ghostAllowed) {
            TrackManager.loadedState = GameLifecycle.loadRecording(TrackManager.selectedStage, 0);
        }
        if (TrackManager.loadedState != null) {
            ++n2;
        }
        // The player always occupies slot 0, and a loaded recording adds slot 1, giving 1 or 2.
        TrackManager.unitCount = GameMain.clamp(n2 + 1, 1, 2);
        TrackManager.units[n].setCarType(TrackManager.bikeType);
        TrackManager.units[n].setRider(TrackManager.riderType);
        scene.restart();
        TrackManager.introPhase = true;
        TrackManager.animFrame = 0;
        TrackManager.delayTicks = -1;
        setGuardActive(false);
        // New arrays drop any messages still showing from the previous attempt, while messageCount
        // keeps counting.
        TrackManager.messageTexts = new String[16];
        TrackManager.messageTimers = new byte[16];
        final int c = TrackManager.scene.getMarker(n);
        for (int n3 = n; n3 < TrackManager.unitCount; ++n3) {
            final GhostCar ghostCar = TrackManager.units[n3];
            ghostCar.shown = true;
            ghostCar.setReady(false);
            ghostCar.startRun(TrackManager.selectedStage);
            ghostCar.lastPos = c;
            ghostCar.resetState();
            // For stageKind 1 without timed mode, every unit starts frozen.
            if (TrackManager.stageKind == 1) {
                if (!TrackManager.timedMode) {
                    ghostCar.frozen = true;
                }
            }
        }
        for (int n4 = n; n4 < TrackManager.lastStatValues.length; ++n4) {
            TrackManager.lastStatValues[n4] = -1;
        }
        markDirty(65535);
        // Column 4 of the mode row set to 2 presets each unit's score from column 6 of the stage
        // row. Shifting left 10 and dividing by 1024 returns the value unchanged while it fits in
        // 21 bits.
        final int pixel = ResourceManager.getPixel(331, TrackManager.stageMode, 4);
        for (int n5 = n; n5 < TrackManager.unitCount; ++n5) {
            final GhostCar ghostCar2 = TrackManager.units[n5];
            switch (pixel) {
                case 2: {
                    ghostCar2.score = (ResourceManager.getPixel(332, TrackManager.selectedStage, 6) << 10) / 1024;
                    break;
                }
            }
        }
        final GhostCar ghostCar3 = TrackManager.units[n];
        // In a replay, unit 0 plays back the saved run instead of taking input. Otherwise unit 1,
        // if a recording was loaded, replays it as a ghost, and unit 0 records whenever
        // recordAllowed is set.
        if (TrackManager.replaying) {
            ghostCar3.loadRecording(TrackManager.savedState);
            ghostCar3.startPlayback();
        }
        else {
            if (TrackManager.ghostAllowed && TrackManager.loadedState != null) {
                final GhostCar ghostCar4 = TrackManager.units[1];
                ghostCar4.setReady(true);
                // updateLoadedState replaces the shown flag set above with the value taken from
                // setting 8.
                updateLoadedState();
                ghostCar4.loadRecording(TrackManager.loadedState);
                ghostCar4.startPlayback();
            }
            if (TrackManager.recordAllowed) {
                ghostCar3.startRecording();
            }
        }
        scene.update(true);
        updateHint();
        if (b) {
            GameLifecycle.endLoading();
        }
    }
    
    private static void updateHint() {
        // The hint is always cleared first, so dropping the focused action also removes its text.
        GameLifecycle.setHint(null);
        if (hasAction()) {
            final int hintText = ResourceManager.getPixel(-1, TrackManager.focusedAction, 2);
            GameLifecycle.setHint(ResourceManager.getText(hintText));
        }
    }
    
    private static final void setGuardActive(final boolean guardActive) {
        // Only a real change marks bit 64, so repeated calls with the same value cost no redraw.
        if (guardActive != TrackManager.guardActive) {
            markDirty(64);
        }
        TrackManager.guardActive = guardActive;
    }
    
    private static final void updateLoadedState() {
        // Unit 1 is shown only while setting 8 is nonzero. refreshAll calls this again so a
        // changed setting takes effect without reloading.
        if (TrackManager.loadedState != null) {
            final GhostCar ghostCar = TrackManager.units[1];
            boolean shown = false;
            if (GameLifecycle.getSetting(8) != 0) {
                shown = true;
            }
            ghostCar.shown = shown;
        }
    }
    
    public static final int getUnitCount() {
        return TrackManager.unitCount;
    }
    
    /**
     * Searches only the active slots and returns 0 for a unit it does not find, so an unknown unit
     * is indistinguishable from the player here.
     */
    public static final int indexOfUnit(final GhostCar ghostCar) {
        int n = 0;
        for (int unitCount = TrackManager.unitCount, i = 0; i < unitCount; ++i) {
            if (TrackManager.units[i] == ghostCar) {
                n = i;
                break;
            }
        }
        return n;
    }
    
    public static final GhostCar getUnit(final int n) {
        // No bounds check; valid indices are 0 and 1.
        return TrackManager.units[n];
    }
    
    public static final GhostCar getPrimaryUnit() {
        // With at least one active unit, this returns slot 0.
        int n = 0;
        if (0 >= TrackManager.unitCount) {
            n = TrackManager.unitCount - 1;
        }
        return TrackManager.units[n];
    }
    
    /**
     * This ends the player's run, and scoreRun follows 30 ticks later. The recording is
     * stopped, and it is kept in savedState for replay only when replayAllowed is set.
     */
    private static final void endRun() {
        TrackManager.delayTicks = 30;
        GameLifecycle.playSound(48);
        if (TrackManager.recordAllowed) {
            final GhostCar ghostCar = TrackManager.units[0];
            if (ghostCar.isRecording()) {
                // The recording is closed before saveRecording, so savedState holds the finished
                // run.
                ghostCar.stopRecording(false);
                if (TrackManager.replayAllowed) {
                    TrackManager.savedState = ghostCar.saveRecording();
                }
            }
        }
    }
    
    /**
     * Replays only return to screen 15. A live run picks a score by mode type, checks the mode's
     * fail condition, maps the score to a tier through the stage's three thresholds, and stores
     * the tier bit and the record. It then fills the result texts and opens screen 20 with a medal
     * or screen 19 without.
     */
    private static final void scoreRun() {
        if (TrackManager.replaying) {
            GameLifecycle.openScreen(15, false);
            return;
        }
        final int scoreKind = ResourceManager.getPixel(331, TrackManager.stageMode, 3);
        final int tier3Score = ResourceManager.getPixel(332, TrackManager.selectedStage, 7);
        final int tier2Score = ResourceManager.getPixel(332, TrackManager.selectedStage, 8);
        final int tier1Score = ResourceManager.getPixel(332, TrackManager.selectedStage, 9);
        final int thresholdFormat = ResourceManager.getPixel(330, scoreKind, 2);
        final int scoreFormat = ResourceManager.getPixel(330, scoreKind, 0);
        // Column 1 of table 330 sets the comparison direction. Multiplying score and thresholds by
        // it lets one set of greater-or-equal tests serve both higher-is-better and
        // lower-is-better scores.
        final int direction = ResourceManager.getPixel(330, scoreKind, 1);
        final int scoreLabel = ResourceManager.getPixel(330, scoreKind, 3);
        final GhostCar player = TrackManager.units[0];
        int score;
        // The mode's type in column 3 picks the score: 1, 4 and 5 use trickPoints, 2 uses
        // penalty, 3 the mark distance, and anything else the sign-extended time.
        switch (scoreKind) {
            case 1:
            case 4:
            case 5: {
                score = player.trickPoints;
                break;
            }
            case 2: {
                score = player.penalty;
                break;
            }
            case 3: {
                score = player.markDistance;
                break;
            }
            default: {
                score = signExtend10(player.score);
                break;
            }
        }
        String failReason = null;
        // Mode 3 fails when the time exceeds the limit in column 10 of the stage row. Modes 4 and
        // 10 fail when any required item in the same column's mask was never collected, and the
        // missing names become the reason.
        if (TrackManager.stageMode != 4 && TrackManager.stageMode != 10) {
            if (TrackManager.stageMode == 3) {
                final int timeLimit = ResourceManager.getPixel(332, TrackManager.selectedStage, 10);
                if (signExtend10(player.score) > timeLimit) {
                    failReason = formatValue(timeLimit, 0);
                }
            }
        }
        else {
            int collected = 0;
            for (int i = 0; i < 18; ++i) {
                if (player.stats[i] > 0) {
                    collected |= 1 << i;
                }
            }
            final StringBuffer list;
            if ((list = buildItemList(TrackManager.selectedStage, collected, false)).length() > 0) {
                failReason = list.toString();
            }
        }
        // Debug flags 6, 5 and 4 force the score to the tier 1, 2 or 3 threshold and clear any
        // fail reason, checked in that order.
        if (GameMain.isFlagSet(6)) {
            score = tier1Score;
            failReason = null;
        }
        else if (GameMain.isFlagSet(5)) {
            score = tier2Score;
            failReason = null;
        }
        else if (GameMain.isFlagSet(4)) {
            score = tier3Score;
            failReason = null;
        }
        int tier = 0;
        // The tiers are checked from easiest to hardest, and each success narrows to a better
        // tier. With direction -1 and thresholds 6000, 5000 and 4000, a score of 4500 scales to
        // -4500, which passes -6000 and -5000 but not -4000, giving tier 2.
        if (failReason == null) {
            final int scaled = score * direction;
            if (scaled >= tier3Score * direction) {
                tier = 3;
                if (scaled >= tier2Score * direction) {
                    tier = 2;
                    if (scaled >= tier1Score * direction) {
                        tier = 1;
                    }
                }
            }
        }
        final String scoreText = formatValue(score, scoreFormat);
        ResourceManager.setText(234, ResourceManager.getText(scoreLabel));
        ResourceManager.setText(236, scoreText);
        boolean medal;
        TrackManager.recordPending = false;
        if (tier == 0) {
            String failText;
            // Without a fail reason, text 235 shows the tier-3 threshold, so a plain miss tells
            // the player what was needed.
            if ((failText = failReason) == null) {
                failText = formatValue(tier3Score, thresholdFormat);
            }
            ResourceManager.setText(235, failText);
            GameLifecycle.setSelectedIndex(15, GameLifecycle.findItemIndex(15, 207));
            medal = false;
        }
        else {
            final String tierText = ResourceManager.getText(ResourceManager.getPixel(326, tier, 0));
            ResourceManager.setText(237, tierText);
            final int recordedTier = getRecordedTier(TrackManager.selectedStage);
            if (tier != 0) {
                // Smaller tier numbers are better, so a bit is written only when this run beats
                // the recorded tier or no tier is recorded yet. Tier 1 goes to set 15, tier 2 to
                // set 13 and tier 3 to set 11, the same order getRecordedTier reads them in.
                if (tier < recordedTier || recordedTier == 0) {
                    switch (tier) {
                        case 1: {
                            GameLifecycle.setBit(15, TrackManager.selectedStage);
                            break;
                        }
                        case 2: {
                            GameLifecycle.setBit(13, TrackManager.selectedStage);
                            break;
                        }
                        case 3: {
                            GameLifecycle.setBit(11, TrackManager.selectedStage);
                            break;
                        }
                    }
                }
            }
            TrackManager.earnedTier = tier;
            byte[] recording = null;
            // The saved run goes along with the record only when the ghost is allowed.
            // recordPending remembers that the record was accepted, for event 12.
            if (TrackManager.ghostAllowed && TrackManager.savedState != null) {
                recording = TrackManager.savedState;
            }
            if (TrackManager.recordPending = GameLifecycle.submitRecord(TrackManager.selectedStage, score, recording, direction)) {
                ResourceManager.setFormattedText(29, tierText, scoreText);
            }
            GameLifecycle.setSelectedIndex(15, GameLifecycle.findItemIndex(15, 208));
            medal = true;
        }
        if (medal) {
            GameLifecycle.openScreen(20, false);
            return;
        }
        GameLifecycle.openScreen(19, false);
    }
    
    private static int getRecordedTier(final int stage) {
        // The bits are read best first, so a stage holding several tier bits reports the best one.
        if (GameLifecycle.isBitSet(15, stage)) {
            return 1;
        }
        if (GameLifecycle.isBitSet(13, stage)) {
            return 2;
        }
        return GameLifecycle.isBitSet(11, stage) ? 3 : 0;
    }
    
    /**
     * Format 0 shows a time after multiplying by 60, or text 245 for a negative value. Format 1
     * shows the plain number, format 2 fills template 32, and format 3 names tiers 3, 2 and 1 with
     * texts 149 to 151. Any other format or tier returns null.
     */
    private static String formatValue(final int n, final int n2) {
        String s = null;
        switch (n2) {
            case 0: {
                if (n < 0) {
                    s = ResourceManager.getText(245);
                    break;
                }
                s = ResourceManager.formatTime(n * 60);
                break;
            }
            case 1: {
                s = String.valueOf(n);
                break;
            }
            case 2: {
                ResourceManager.setFormattedText(32, String.valueOf(n));
                s = ResourceManager.getText(32);
                break;
            }
            case 3: {
                switch (n) {
                    case 3: {
                        s = ResourceManager.getText(149);
                        break;
                    }
                    case 2: {
                        s = ResourceManager.getText(150);
                        break;
                    }
                    case 1: {
                        s = ResourceManager.getText(151);
                        break;
                    }
                    default: {
                        s = null;
                        break;
                    }
                }
                break;
            }
            default: {
                s = null;
                break;
            }
        }
        return s;
    }
    
    public static final void refreshAll(final boolean b) {
        // Nothing happens unless b is set. When it is, the whole HUD is marked dirty, the scene
        // refreshes, and the ghost's visibility is taken from setting 8 again.
        if (b) {
            markDirty(65535);
            TrackManager.scene.refresh(b);
            updateLoadedState();
        }
    }
    
    public static final void resetSettings() {
        // Default settings: 7 is on, 8 shows the ghost, 17 sets its nine low bits, and 22 holds
        // only bit 1. Bike and rider return to 1.
        GameLifecycle.setSetting(7, 1);
        GameLifecycle.setSetting(8, 1);
        GameLifecycle.setSetting(17, 511);
        GameLifecycle.setSetting(22, 2);
        TrackManager.riderType = (TrackManager.bikeType = 1);
        GameLifecycle.setSetting(20, TrackManager.bikeType);
        GameLifecycle.setSetting(21, TrackManager.riderType);
    }
    
    /**
     * Cases that break out of the labeled block share the ending after it. Replay mode is cleared,
     * then menu 6 opens if any bit in set 17 is set; otherwise the bike resets to 1 and menu 8
     * returns. Every other case returns directly.
     */
    public static final void handleEvent(final int event, final int value) {
        resume: {
            switch (event) {
                // Event 9 goes straight to the shared ending, which leaves replay mode and picks
                // the next menu.
                case 9: {
                    break resume;
                }
                case 10: {
                    // The menu summary is rebuilt for the stage actually played whenever another
                    // stage was browsed since.
                    if (TrackManager.lastSelected != TrackManager.selectedStage) {
                        selectStage(TrackManager.selectedStage);
                    }
                    break resume;
                }
                case 11: {
                    // Setting replaying makes the next loadStage replay savedState.
                    TrackManager.replaying = true;
                    if (TrackManager.lastSelected != TrackManager.selectedStage) {
                        selectStage(TrackManager.selectedStage);
                    }
                    GameLifecycle.returnToMenu(8);
                    return;
                }
                case 12: {
                    if (TrackManager.earnedTier != 0) {
                        if (TrackManager.selectedStage >= 0 && TrackManager.selectedStage < -1) {
                            if (TrackManager.previousTier == 0 || TrackManager.previousTier > TrackManager.earnedTier) {
                                int maxUnlocks = 1;
                                if (TrackManager.previousTier == 0 && TrackManager.earnedTier == 1) {
                                    maxUnlocks = 2;
                                }
                                int unlocked = 0;
                                for (int i = TrackManager.selectedStage + 1; i < -1; ++i) {
                                    if (!canPerform(7, i)) {
                                        GameLifecycle.setBit(17, i);
                                        ++unlocked;
                                        if (unlocked >= maxUnlocks) {
                                            break;
                                        }
                                    }
                                }
                                TrackManager.previousTier = TrackManager.earnedTier;
                                if (unlocked > 0) {
                                    boolean shown = false;
                                    final int reward = (unlocked > 1) ? 1 : 0;
                                    if (reward >= 0) {
                                        if (ResourceManager.getPixel(329, ResourceManager.getPixel(333, reward, 1), 2) == 0) {
                                            applyReward(reward);
                                            GameLifecycle.showMenu(5, 21);
                                            shown = true;
                                        }
                                        else if (!GameLifecycle.isBitSet(19, reward)) {
                                            GameLifecycle.setBit(19, reward);
                                            applyReward(reward);
                                            GameLifecycle.showMenu(5, 21);
                                            shown = true;
                                        }
                                    }
                                    if (shown) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // An accepted record is announced once; the flag is cleared before menu 22
                    // opens so the prompt cannot repeat.
                    if (TrackManager.recordPending) {
                        TrackManager.recordPending = false;
                        GameLifecycle.showMenu(5, 22);
                        GameLifecycle.showRecordPrompt();
                        return;
                    }
                    // After the record check, a stage that now holds any tier goes to menu 3.
                    // Otherwise the inner switch break reaches the plain return, not the shared
                    // ending.
                    GameLifecycle.refreshProgress();
                    if (getRecordedTier(TrackManager.selectedStage) != 0) {
                        GameLifecycle.showMenu(6, 3);
                        return;
                    }
                    break;
                }
                case 15: {
                    // Returns to the menu that lists the selected stage, found through
                    // getRequiredLevel.
                    GameLifecycle.showMenu(7, getRequiredLevel(TrackManager.selectedStage));
                    return;
                }
                case 16: {
                    final int stage = TrackManager.selectedStage;
                    // When stage 1 is selected, or the next stage sits in another menu, the menu-9
                    // entry after this stage's title is preselected. That entry is found through
                    // title text + 1, or slot 9 once the title reaches 205. Otherwise the next
                    // playable stage is preselected in the same menu.
                    if (stage == 1 || getRequiredLevel(stage) != getRequiredLevel(stage + 1)) {
                        final int titleText = ResourceManager.getPixel(332, TrackManager.selectedStage, 0);
                        GameLifecycle.setSelectedIndex(9, GameLifecycle.findItemSlot(9, (titleText < 205) ? GameLifecycle.getItemValue(9, GameLifecycle.findItemIndex(9, titleText + 1)) : 9));
                        GameLifecycle.showMenu(6, 9);
                        return;
                    }
                    final int levelMenu = getRequiredLevel(TrackManager.selectedStage);
                    final int slot = GameLifecycle.findItemSlot(levelMenu, findNextValid(TrackManager.selectedStage));
                    GameLifecycle.setSelectedIndex(levelMenu, slot);
                    GameLifecycle.showMenu(6, levelMenu);
                    return;
                }
                case 36: {
                    // Shows item value as a detail page in menu 30, using title, description and
                    // item value from table 334. The single item is created the first time and
                    // rewritten on later calls.
                    final int titleText = ResourceManager.getPixel(334, value, 0);
                    final int descriptionText = ResourceManager.getPixel(334, value, 1);
                    final int itemValue = ResourceManager.getPixel(334, value, 2);
                    GameLifecycle.setMenuTitle(30, titleText);
                    if (GameLifecycle.getItemCount(30) == 0) {
                        GameLifecycle.addMenuItem(30, -1, 3, itemValue, 0);
                    }
                    GameLifecycle.setItemText(30, 0, descriptionText);
                    GameLifecycle.setItemValue(30, 0, itemValue);
                    GameLifecycle.setItemText(30, 0, descriptionText);
                    GameLifecycle.showMenu(5, 30);
                    return;
                }
                case 45: {
                    // The scene is cleared before menu value opens.
                    TrackManager.scene.clear();
                    GameLifecycle.showMenu(5, value);
                    return;
                }
                case 46: {
                    // Picking a stage drops any focused action and fills the stage summary. Menu
                    // 19 gets the current menu as its parent so it can return there.
                    TrackManager.focusedAction = -1;
                    selectStage(value);
                    GameLifecycle.setMenuParent(19, GameLifecycle.getCurrentMenu());
                    GameLifecycle.showMenu(5, 5);
                    return;
                }
                case 47: {
                    // The bike and rider picked in the preview are applied and stored in
                    // settings 20 and 21.
                    TrackManager.bikeType = TrackManager.previewBike;
                    TrackManager.riderType = TrackManager.previewRider;
                    GameLifecycle.setSetting(20, TrackManager.bikeType);
                    GameLifecycle.setSetting(21, TrackManager.riderType);
                    if (GameLifecycle.getCurrentMenu() == 7) {
                        GameLifecycle.showMenu(5, 9);
                        return;
                    }
                    GameLifecycle.returnToMenu(8);
                    return;
                }
                case 53: {
                    // Event 53 only fills bounds and returns.
                    scene.fillBounds(TrackManager.bounds);
                    return;
                }
                case 65: {
                    // Event 65 returns early when both stage indexes are -2, and otherwise reaches
                    // the same plain return.
                    if (TrackManager.selectedStage == TrackManager.lastSelected && TrackManager.selectedStage == -2) {
                        return;
                    }
                    break;
                }
                case 67: {
                    // Events 67 and 13 start over from stage 0 with bike and rider 1, without
                    // writing the settings. They differ in menu 19's parent, 0 against 2, and 67
                    // also asks for garbage collection first.
                    TrackManager.focusedAction = -1;
                    System.gc();
                    selectStage(0);
                    GameLifecycle.setMenuParent(19, 0);
                    TrackManager.bikeType = 1;
                    TrackManager.riderType = 1;
                    GameLifecycle.showMenu(8, -1);
                    return;
                }
                case 13: {
                    TrackManager.focusedAction = -1;
                    selectStage(0);
                    GameLifecycle.setMenuParent(19, 2);
                    TrackManager.bikeType = 1;
                    TrackManager.riderType = 1;
                    GameLifecycle.showMenu(8, -1);
                    return;
                }
                default: {
                    break;
                }
            }
            // Every case that breaks only the switch, including default, ends here without the
            // shared ending.
            return;
        }
        TrackManager.replaying = false;
        // With any bit in set 17 set, menu 6 opens. Otherwise the bike goes back to 1 and menu 8
        // returns.
        if (GameLifecycle.hasAnyBit(17, -1)) {
            GameLifecycle.showMenu(5, 6);
            return;
        }
        TrackManager.bikeType = 1;
        GameLifecycle.returnToMenu(8);
    }
    
    /**
     * Applies reward row n of table 333: column 1 is the reward kind, column 0 its name text and
     * column 2 its value. Column 0 of table 329 for that kind is the template the message fills,
     * and the finished message is copied into text 238.
     */
    private static final void applyReward(final int n) {
        final int pixel = ResourceManager.getPixel(333, n, 1);
        final int pixel2 = ResourceManager.getPixel(333, n, 0);
        final int pixel3 = ResourceManager.getPixel(329, pixel, 0);
        switch (pixel) {
            case 1: {
                ResourceManager.setFormattedText(pixel3, String.valueOf(ResourceManager.getPixel(333, n, 2)));
                break;
            }
            case 3: {
                // Kind 3 unlocks the item whose number is in column 2, marking it in set 22 and
                // naming it in the message.
                TrackManager.pendingItem = ResourceManager.getPixel(333, n, 2);
                GameLifecycle.setBit(22, TrackManager.pendingItem);
                ResourceManager.setFormattedText(pixel3, ResourceManager.getText(pixel2));
                break;
            }
            case 2: {
                // Kind 2 unlocks stage value in set 17. It is named by the first row of resource
                // -1 whose column 3 equals that stage, or else by its mode's name.
                final int pixel4 = ResourceManager.getPixel(333, n, 2);
                final int pixel5 = ResourceManager.getPixel(332, pixel4, 1);
                GameLifecycle.setBit(17, pixel4);
                final int index = ResourceManager.indexOfPixel(-1, 3, pixel4);
                int n2;
                if (index >= 0) {
                    n2 = ResourceManager.getPixel(-1, index, 0);
                }
                else {
                    n2 = ResourceManager.getPixel(331, pixel5, 0);
                }
                ResourceManager.setFormattedText(pixel3, ResourceManager.getText(n2));
                break;
            }
        }
        ResourceManager.setText(238, ResourceManager.getText(pixel3));
    }
    
    /**
     * Makes a stage current in the menus and fills the texts that describe it: 74 the mode name,
     * 75 the goal, 6 the three thresholds and 29 the best record or a placeholder. focusedAction
     * is cleared first, so texts 76 and 77 are emptied.
     */
    private static final void selectStage(final int lastSelected) {
        TrackManager.lastSelected = lastSelected;
        TrackManager.focusedAction = -1;
        final int pixel = ResourceManager.getPixel(332, lastSelected, 1);
        final int pixel2 = ResourceManager.getPixel(332, lastSelected, 7);
        final int pixel3 = ResourceManager.getPixel(332, lastSelected, 8);
        final int pixel4 = ResourceManager.getPixel(332, lastSelected, 9);
        final int pixel5 = ResourceManager.getPixel(331, pixel, 3);
        final int pixel6 = ResourceManager.getPixel(330, pixel5, 2);
        if (hasAction()) {
            final int pixel7 = ResourceManager.getPixel(-1, TrackManager.focusedAction, 1);
            final int pixel8 = ResourceManager.getPixel(-1, TrackManager.focusedAction, 2);
            ResourceManager.setText(76, ResourceManager.getText(pixel7));
            ResourceManager.setText(77, ResourceManager.getText(pixel8));
        }
        else {
            ResourceManager.setText(76, "");
            ResourceManager.setText(77, "");
        }
        ResourceManager.setText(74, ResourceManager.getText(ResourceManager.getPixel(331, pixel, 0)));
        final int pixel9 = ResourceManager.getPixel(331, pixel, 2);
        // Column 10 of the stage row means a time limit for mode 3 and a required-item mask for
        // modes 4 and 10, so the goal text is built from it differently for each.
        if (pixel == 3) {
            ResourceManager.setFormattedText(pixel9, formatValue(ResourceManager.getPixel(332, lastSelected, 10), 0));
        }
        else if (pixel == 4 || pixel == 10) {
            ResourceManager.setFormattedText(pixel9, buildItemList(lastSelected, 0, true).toString());
        }
        ResourceManager.setText(75, ResourceManager.getText(pixel9));
        ResourceManager.setFormattedText(6, new String[] { formatValue(pixel2, pixel6), formatValue(pixel3, pixel6), formatValue(pixel4, pixel6) });
        ResourceManager.setText(7, "");
        // Only a stage holding a tier shows its stored record. Any other stage shows texts 152 and
        // 245.
        if (canPerform(9, lastSelected)) {
            final int pixel10 = ResourceManager.getPixel(332, TrackManager.lastSelected, 1);
            final int pixel11 = ResourceManager.getPixel(331, pixel10, 3);
            final int pixel12 = ResourceManager.getPixel(330, pixel11, 0);
            final int pixel13 = ResourceManager.getPixel(330, pixel11, 3);
            final String record = formatValue(GameLifecycle.getRecord(TrackManager.lastSelected, 0), pixel12);
            ResourceManager.setFormattedText(29, ResourceManager.getText(pixel13), record);
            return;
        }
        ResourceManager.setFormattedText(29, ResourceManager.getText(152), ResourceManager.getText(245));
    }
    
    /**
     * Lists the names of items required by the stage's column 10 mask that are not in n2, one per
     * line, with a trailing newline. Flag b picks name column 1 over column 0, and an empty result
     * means nothing is missing.
     */
    private static StringBuffer buildItemList(final int n, final int n2, final boolean b) {
        final StringBuffer sb = new StringBuffer();
        for (int pixel = ResourceManager.getPixel(332, n, 10), i = 0; i < 18; ++i) {
            final int n3 = 1 << i;
            if ((pixel & n3) != 0x0) {
                if ((n2 & n3) == 0x0) {
                    final String text = ResourceManager.getText(ResourceManager.getPixel(324, i, b ? 1 : 0));
                    sb.append(text);
                    sb.append('\n');
                }
            }
        }
        return sb;
    }
    
    public static final void onMenuOpened(final int menu, final int from) {
        switch (menu) {
            case 6:
            case 7:
            case 8: {
                // The bike and rider are snapshotted, and the preview sprites are placed at their
                // starting positions.
                if (!hasOtherPage(from)) {
                    TrackManager.previewBike = TrackManager.bikeType;
                    TrackManager.previewRider = TrackManager.riderType;
                    animateCamera(null, true, true, 0);
                }
                // Menu 7 holds only rider slots. Menus 6 and 8 refresh both slot sets and set
                // their parent to 5.
                if (menu == 7) {
                    refreshSlots(7, 336, 0, TrackManager.previewRider);
                    return;
                }
                GameLifecycle.setMenuParent(menu, 5);
                refreshSlots(8, 336, 0, TrackManager.previewRider);
                refreshSlots(6, 325, 0, TrackManager.previewBike);
                return;
            }
            case 15: {
                // Arriving from menu 5 after browsing another stage restores the summary of the
                // stage in play before menu 15 closes.
                if (from == 5 && TrackManager.lastSelected != TrackManager.selectedStage) {
                    selectStage(TrackManager.selectedStage);
                }
                GameLifecycle.closeMenu(menu);
                return;
            }
            default: {
                // Menu 17 fills template 10 with text 132 when the ghost setting is on and 133
                // when it is off.
                if (menu == 17) {
                    int textId;
                    if (GameLifecycle.getSetting(8) != 0) {
                        textId = 132;
                    }
                    else {
                        textId = 133;
                    }
                    ResourceManager.setFormattedText(10, ResourceManager.getText(textId));
                }
            }
        }
    }
    
    /**
     * Refreshes the text of every menu item with a value other than -1: enabled items get column 0
     * of row value in table n2, and disabled items get text 103. The enabled item whose value
     * equals n4 becomes selected, and a negative n4 selects none.
     */
    private static void refreshSlots(final int n, final int n2, final int n3, final int n4) {
        for (int i = GameLifecycle.getItemCount(n), j = 0; j < i; ++j) {
            final int e = GameLifecycle.getItemValue(n, j);
            if (e != -1) {
                if (GameLifecycle.isItemEnabled(n, j)) {
                    GameLifecycle.setItemText(n, j, ResourceManager.getPixel(n2, e, 0));
                    if (n4 >= 0 && e == n4) {
                        GameLifecycle.setSelectedIndex(n, j);
                    }
                }
                else {
                    GameLifecycle.setItemText(n, j, 103);
                }
            }
        }
    }
    
    /**
     * Answers menu conditions, and unknown conditions are allowed. Condition 7 admits only stages
     * 0 and 1 that are unlocked in set 17 or opened by debug flag 1. Condition 6 holds when menu
     * value has any stage item, with action 46, that passes condition 7.
     */
    public static final boolean canPerform(final int condition, final int value) {
        switch (condition) {
            case 11: {
                return !TrackManager.introPhase;
            }
            case 12: {
                return true;
            }
            case 19: {
                return true;
            }
            case 9: {
                return getRecordedTier(TrackManager.lastSelected) != 0;
            }
            case 6: {
                for (int count = GameLifecycle.getItemCount(value), i = 0; i < count; ++i) {
                    if (GameLifecycle.getItemAction(value, i) == 46) {
                        if (TrackManager.canPerform(7, GameLifecycle.getItemValue(value, i))) {
                            return true;
                        }
                    }
                }
                return false;
            }
            case 8: {
                return findNextValid(TrackManager.selectedStage) > -1;
            }
            case 7: {
                return value < 2 && (GameMain.isFlagSet(1) || GameLifecycle.isBitSet(17, value));
            }
            case 13: {
                return TrackManager.savedState != null;
            }
            case 14: {
                return TrackManager.replaying;
            }
            case 15: {
                return !TrackManager.replaying;
            }
            case 16: {
                return TrackManager.loadedState != null;
            }
            case 17: {
                // Condition 17 needs at least two bits in setting 22, or debug flag 2. With the
                // default of 2 only one bit is set.
                return GameMain.isFlagSet(2) || GameMain.popCount(GameLifecycle.getSetting(22)) > 1;
            }
            case 18: {
                return GameMain.isFlagSet(2) || GameLifecycle.isBitSet(22, value);
            }
            default: {
                return true;
            }
        }
    }
    
    private static final int findNextValid(final int stage) {
        // Scans forward from the stage after stage and stops below 2, so the result is 1 or -1 in
        // practice.
        for (int i = stage + 1; i < 2; ++i) {
            if (TrackManager.canPerform(7, i)) {
                return i;
            }
        }
        return -1;
    }
    
    public static final void drawPanel(final Graphics graphics, final int n, final int n2) {
        // Nothing is drawn when the frame style is 0, or for screens 1 to 3, which drawWindow
        // draws in full.
        if (GameLifecycle.getFrameStyle() == 0) {
            return;
        }
        if (n == 1 || n == 3 || n == 2) {
            return;
        }
        GameMain.fillClipColor(-11534336);
        final int screenHeight = GameMain.getScreenHeight();
        final int screenWidth = GameMain.getScreenWidth();
        final int headerHeight = GameLifecycle.headerHeight;
        final int n4 = GameMain.getMessageBaseY() - 4;
        graphics.setColor(-12451840);
        graphics.fillRect(0, 0, screenWidth, headerHeight);
        graphics.fillRect(0, n4, screenWidth, screenHeight - n4);
        // A positive n2 also fills a strip n2 pixels wide down the left edge; n2 is the same
        // offset drawWindow takes as n3.
        if (n2 > 0) {
            graphics.fillRect(0, 0, n2, screenHeight);
        }
        int n3 = 1;
        switch (n) {
            case 6:
            case 8:
            case 19:
            case 20: {
                n3 = 0;
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                n3 = 0;
                break;
            }
            default: {
                break;
            }
        }
        if (n3 != 0) {
            GameMain.drawSpriteClipped(12, n2, GameMain.getMessageBaseY(), 36);
        }
        final int resourceWidth = ResourceManager.getResourceWidth(11);
        int n5 = 0;
        final int[] ints = ResourceManager.getInts(11);
        // Each entry of resource 11's int array colours one column at the right edge, from the
        // header down to 4 pixels above the message line. An entry of 0 leaves its column
        // untouched.
        for (int i = screenWidth - resourceWidth; i < screenWidth; ++i) {
            final int n6 = ints[n5++];
            if (n6 == 0) {
                continue;
            }
            graphics.setColor(n6);
            graphics.drawLine(i, headerHeight, i, n4);
        }
    }
    
    /**
     * Draws the extra content of menu window n, where n2 is the focused item and n3 a horizontal
     * offset. It returns 0, or 3 for screens 1 to 3, or 1 for the result screens 19 and 20 when
     * they draw.
     */
    public static final int drawWindow(final Graphics graphics, final int n, final int n2, final int n3) {
        int n4 = 0;
        switch (n) {
            case 6:
            case 7:
            case 8: {
                GameLifecycle.setScrollLimit(GameMain.getScreenHeight() - GameLifecycle.getMenuHeight(n, 3));
                // Landing on an item with action 47 updates the pending bike or rider and
                // advances the preview one step.
                if (GameLifecycle.getItemAction(n, n2) == 47) {
                    if (n == 6) {
                        TrackManager.previewBike = GameLifecycle.getItemValue(n, n2);
                    }
                    if (n == 8 || n == 7) {
                        TrackManager.previewRider = GameLifecycle.getItemValue(n, n2);
                    }
                    animateCamera(graphics, n == 6, false, n3);
                }
                // With a second page available, arrow cells 0 and 1 are drawn at the left, moved
                // by the offset, and at the right, one cell height below the header.
                if (hasOtherPage(n)) {
                    final int entryWidth = GameMain.getEntryWidth(1);
                    final int entryHeight = GameMain.getEntryHeight(1);
                    GameMain.drawMapCell(1, entryWidth + n3, GameLifecycle.headerHeight + entryHeight, 0);
                    GameMain.drawMapCell(1, GameMain.getScreenWidth() - entryWidth, GameLifecycle.headerHeight + entryHeight, 1);
                }
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                GameLifecycle.setScrollLimit(GameMain.getScreenHeight() - GameLifecycle.getMenuHeight(n, 3));
                // A focused stage item previews its stage in the scene, clipped to the content
                // area so it cannot paint over the header or footer.
                if (GameLifecycle.getItemAction(n, n2) == 46) {
                    final int item = GameLifecycle.getItemValue(n, n2);
                    GameMain.saveClip(graphics);
                    final int contentTop = GameLifecycle.getContentTop();
                    final int bottom = GameMain.getMessageBaseY() - 4;
                    GameMain.intersectsClip(graphics.getClipX() + n3, contentTop, graphics.getClipWidth(), bottom - contentTop);
                    scene.paintPreview(graphics, item);
                    GameMain.restoreClip(graphics);
                }
                break;
            }
            case 1:
            case 3:
            case 2: {
                // Screen 1 uses sprite 37 and texts 261 and 265. Screens 2 and 3 use sprite 38 and
                // texts 262 or 263 with 264, and only they repeat text 261 as a small heading.
                int n5 = 38;
                String text = null;
                String text2 = null;
                if (n == 1) {
                    text = ResourceManager.getText(261);
                    text2 = ResourceManager.getText(265);
                    n5 = 37;
                }
                else if (n == 2) {
                    text = ResourceManager.getText(262);
                    text2 = ResourceManager.getText(264);
                }
                else if (n == 3) {
                    text = ResourceManager.getText(263);
                    text2 = ResourceManager.getText(264);
                }
                final int g = GameMain.findFontIndex(2, -8750470, true);
                final int g2 = GameMain.findFontIndex(0, -8750470, true);
                final int fontHeight = GameMain.getFontHeight(g);
                final int fontHeight2 = GameMain.getFontHeight(g2);
                final int boxWidth = GameMain.getScreenWidth() - 24;
                final int frameWidth = GameMain.getScreenWidth() - 24;
                final Vector lines = GameLifecycle.wrapText(g, text, frameWidth);
                final Vector lines2 = GameLifecycle.wrapText(g2, text2, boxWidth - 24 - 8);
                int boxHeight = lines2.size() * fontHeight2 + 16;
                if (boxHeight < 32) {
                    boxHeight = 32;
                }
                final int textHeight = (lines2.size() - 1) * fontHeight2 + (lines.size() - 1) * fontHeight;
                final int footerY = GameMain.getScreenHeight() - 8 - fontHeight;
                drawFrame(39, 1, 0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
                // The frame takes 775/1024 of the screen height, with two thirds of the spare
                // space above it. On a 320-high screen that is 242 high at y = 52, and if it would
                // reach the footer it moves to one font line down and stops 8 pixels above the
                // footer.
                int frameHeight = GameMain.getScreenHeight() * 775 >> 10;
                int frameTop;
                if ((frameTop = (GameMain.getScreenHeight() - frameHeight) / 3 << 1) + frameHeight + 8 > footerY) {
                    frameTop = fontHeight + 4;
                    frameHeight = footerY - 8 - frameTop;
                }
                drawFrame(40, 1, 8, frameTop, frameWidth, frameHeight);
                final int lineY = frameTop + frameHeight + 3;
                // Nine separator lines, each 7 shades darker and shorter by step pixels on each
                // side. A 216-wide frame gives step 12, and the shade runs from 253 down to 197.
                final int step = frameWidth / 9 >> 1;
                int x1 = 8;
                int x2 = frameWidth + 8;
                int shade = 253;
                // shaded separator lines, each shorter and darker
                for (int i = 0; i < 9; ++i) {
                    graphics.setColor(shade, shade, shade);
                    graphics.drawLine(x1, lineY, x2, lineY);
                    x1 += step;
                    x2 -= step;
                    shade -= 7;
                }
                final int resourceHeight = ResourceManager.getResourceHeight(n5);
                // The sprite is lifted by the wrapped text height so that sprite and text stay
                // roughly centred in the frame, but never starts above frameTop + 2.
                final int max = Math.max(frameTop + 2, frameTop + (frameHeight - (resourceHeight / 3 << 2)) / 2 - textHeight);
                GameMain.drawSpriteClipped(n5, (GameMain.getScreenWidth() - n3) / 2, max, 17);
                int y = Math.min(max + resourceHeight, footerY - fontHeight - 16 - boxHeight);
                if (n != 1) {
                    drawTextLine(graphics, ResourceManager.getText(261), GameMain.getScreenWidth() >> 1, y - fontHeight2, 17, g2);
                }
                y += 2;
                for (int size2 = lines.size(), j = 0; j < size2; ++j) {
                    drawTextLine(graphics, (String) lines.elementAt(j), GameMain.getScreenWidth() >> 1, y, 17, g);
                    y += fontHeight;
                }
                GameMain.saveClip(graphics);
                drawFrame(41, 2, 24, y, boxWidth - 24, boxHeight);
                y += 8;
                for (int size3 = lines2.size(), k = 0; k < size3; ++k) {
                    drawTextLine(graphics, (String) lines2.elementAt(k), GameMain.getScreenWidth() >> 1, y, 17, g2);
                    y += fontHeight2;
                }
                final String s = (n == 1) ? ResourceManager.getText(260) : ResourceManager.getText(257);
                final String text3 = (n == 1) ? ResourceManager.getText(104) : ResourceManager.getText(258);
                int leftX = 12;
                int rightX = GameMain.getScreenWidth() - 12;
                final int centerX = GameMain.getScreenWidth() >> 1;
                // When both footer labels together exceed the screen width minus 24, the margins
                // shrink to 4 on the left and to 4 from the right edge.
                if (GameMain.getStringWidth(s, g) + GameMain.getStringWidth(text3, g) > GameMain.getScreenWidth() - 24) {
                    leftX = 4;
                    rightX += 8;
                }
                drawTextLine(graphics, s, leftX, footerY, 20, g);
                drawTextLine(graphics, text3, rightX, footerY, 24, g);
                drawTextLine(graphics, ResourceManager.getText(GameLifecycle.getTitleTextId(n)), centerX, Math.max(2, frameTop - fontHeight - fontHeight / 2), 17, g);
                n4 = 3;
                break;
            }
            case 30: {
                GameLifecycle.setScrollLimit(GameMain.getScreenHeight() - GameLifecycle.getMenuHeight(n, 3));
                final int e = GameLifecycle.getItemValue(n, 0);
                scene.paintItem(graphics, e);
                break;
            }
            case 20: {
                // The rider's sprite comes from column 1 of table 336. The six label lines are
                // centred in the content area below the top, but never start above it.
                final int pixel = ResourceManager.getPixel(336, TrackManager.riderType, 1);
                final int g4 = GameMain.findFontIndex(1, -1138688, false);
                final int n43 = GameMain.getFontHeight(g4) + 2;
                final int resourceHeight = ResourceManager.getResourceHeight(pixel);
                final int n6 = n43 * 6;
                final int n7 = GameMain.getMessageBaseY() - GameLifecycle.getContentTop();
                int n44;
                if ((n44 = GameLifecycle.getContentTop() + (n7 - resourceHeight - n6 >> 1) + (n43 >> 1)) < GameLifecycle.getContentTop()) {
                    n44 = GameLifecycle.getContentTop();
                }
                final int n45 = 0 + (GameMain.getScreenWidth() >> 1);
                final int n46 = 0 + (GameMain.getScreenWidth() - ResourceManager.getResourceWidth(pixel) - GameMain.getEntryWidth(3) >> 1);
                final int min = Math.min(n44 + (n43 << 2) + (n43 >> 1), GameMain.getScreenHeight() - resourceHeight - 4);
                GameMain.drawSprite(pixel, n46, min);
                // The cell frame is earnedTier - 1, so earnedTier must be between 1 and
                // 3 here.
                GameMain.drawMapCell(3, n46 + ResourceManager.getResourceWidth(pixel) + (GameMain.getEntryWidth(3) >> 1), min + (resourceHeight >> 1), TrackManager.earnedTier - 1);
                drawLabel(graphics, n44, n45, 234);
                final int n47 = n44 + n43;
                drawLabel(graphics, n47, n45, 236);
                final int n48 = n47 + n43;
                // Right-hand labels end at 950/1024 of the screen width, because drawInfoText
                // right-aligns them.
                final int n49 = 0 + (GameMain.getScreenWidth() * 950 >> 10);
                drawLabel(graphics, n48, n49, 233);
                drawLabel(graphics, n48 + n43, n49, 237);
                n4 = 1;
                break;
            }
            case 19: {
                if (TrackManager.stageMode != 4) {
                    final int pixel2 = ResourceManager.getPixel(336, TrackManager.riderType, 1);
                    final int g5 = GameMain.findFontIndex(1, -1138688, false);
                    final int n50 = GameMain.getFontHeight(g5) + 2;
                    final int resourceHeight = ResourceManager.getResourceHeight(pixel2);
                    final int n6 = n50 * 6;
                    final int n7 = GameMain.getMessageBaseY() - GameLifecycle.getContentTop();
                    int n51;
                    if ((n51 = GameLifecycle.getContentTop() + (n7 - resourceHeight - n6 >> 1) + (n50 >> 1)) < GameLifecycle.getContentTop()) {
                        n51 = GameLifecycle.getContentTop();
                    }
                    final int n52 = 0 + (GameMain.getScreenWidth() >> 1);
                    final String b = ResourceManager.getText(232);
                    // When text 232 is too wide, it is split at its first space over two lines,
                    // and the sprite moves down one line to make room.
                    final boolean wrap = GameMain.getStringWidth(b, g5) > GameMain.getScreenWidth() - 4;
                    final int min = Math.min(n51 + (n50 << 2) + (n50 >> 1) + (wrap ? n50 : 0), GameMain.getScreenHeight() - resourceHeight - 4);
                    GameMain.drawSprite(pixel2, 0 + (GameMain.getScreenWidth() - ResourceManager.getResourceWidth(pixel2) >> 1), min);
                    drawLabel(graphics, n51, n52, 234);
                    final int n63 = n51 + n50;
                    drawLabel(graphics, n63, n52, 236);
                    final int n64 = n63 + n50;
                    final int n65 = 0 + (GameMain.getScreenWidth() * 950 >> 10);
                    int n66;
                    if (wrap) {
                        final int index = b.indexOf(32);
                        final String substring = b.substring(0, index);
                        final String substring2 = b.substring(index + 1);
                        drawInfoText(graphics, n64, n65, substring);
                        final int n67 = n64 + n50;
                        drawInfoText(graphics, n67, n65, substring2);
                        n66 = n67 + n50;
                    }
                    else {
                        drawInfoText(graphics, n64, n65, b);
                        n66 = n64 + n50;
                    }
                    drawInfoText(graphics, n66, n65, ResourceManager.getText(235));
                    n4 = 1;
                }
                break;
            }
        }
        return n4;
    }
    
    private static final void drawTextLine(final Graphics g, final String text, final int x, final int y, final int anchor, final int font) {
        GameMain.drawText(g, font, -8750470, text, x, y, anchor);
    }
    
    // fills the area with the tile sprite, then draws its edges and corners
    private static void drawFrame(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // n2 × 8 is the border thickness and the corner size, in 8-pixel cells. Every 8-pixel cell
        // is drawn through its own clip, with the sprite's origin shifted so the window shows the
        // part meant for the interior, an edge or a corner.
        final int n7 = n3 + n5;
        final int n8 = n4 + n6;
        GameMain.pushClip();
        final int n9 = n2 * 8;
        GameMain.intersectsClip(n3, n4, n5, n6);
        GameMain.pushClip();
        for (int i = n4; i < n8; i += 8) {
            for (int j = n3; j < n7; j += 8) {
                if (GameMain.intersectsClip(j, i, 8, 8)) {
                    GameMain.drawSprite(n, j - n9, i - n9);
                }
            }
        }
        for (int k = n3; k < n7; k += 8) {
            if (GameMain.intersectsClip(k, n4, 8, 8)) {
                GameMain.drawSprite(n, k - n9, n4);
            }
        }
        final int n16 = n8 - 8;
        for (int l = n3; l < n7; l += 8) {
            if (GameMain.intersectsClip(l, n16, 8, 8)) {
                GameMain.drawSprite(n, l - n9, n16 - n9 * 2);
            }
        }
        for (int n20 = n4; n20 < n8; n20 += 8) {
            if (GameMain.intersectsClip(n3, n20, 8, 8)) {
                GameMain.drawSprite(n, n3, n20 - n9);
            }
        }
        final int n23 = n7 - 8;
        for (int n24 = n4; n24 < n8; n24 += 8) {
            if (GameMain.intersectsClip(n23, n24, 8, 8)) {
                GameMain.drawSprite(n, n23 - n9 * 2, n24 - n9);
            }
        }
        if (GameMain.intersectsClip(n3, n4, n9, n9)) {
            GameMain.drawSprite(n, n3, n4);
        }
        final int n27 = n7 - n9;
        final int n29 = n9 + 8;
        if (GameMain.intersectsClip(n27, n4, n9, n9)) {
            GameMain.drawSprite(n, n27 - n29, n4);
        }
        final int n31 = n8 - n9;
        final int n32 = n9 + 8;
        if (GameMain.intersectsClip(n3, n31, n9, n9)) {
            GameMain.drawSprite(n, n3, n31 - n32);
        }
        final int n33 = n7 - n9;
        final int n34 = n8 - n9;
        final int n35 = n9 + 8;
        final int n36 = n9 + 8;
        if (GameMain.intersectsClip(n33, n34, n9, n9)) {
            GameMain.drawSprite(n, n33 - n35, n34 - n36);
        }
        // Two pops match the two pushes, restoring the clip the caller had.
        GameMain.popClip();
        GameMain.popClip();
    }
    
    /**
     * Places or eases the two preview sprites. With b2 set, both jump to start positions off the
     * top and left. Otherwise each moves a quarter of the way toward its target per call, and b
     * decides which sprite takes the upper-left target and is drawn first. The graphics
     * translation is removed while drawing and restored afterwards.
     */
    private static final void animateCamera(final Graphics graphics, final boolean b, final boolean b2, final int n) {
        int translateX = 0;
        int translateY = 0;
        if (graphics != null) {
            translateX = graphics.getTranslateX();
            translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
        }
        final int n2 = GameLifecycle.getContentTop() + 4;
        final int contentBottom = GameLifecycle.getContentBottom();
        final int pixel = ResourceManager.getPixel(325, TrackManager.previewBike, 1);
        final int pixel2 = ResourceManager.getPixel(336, TrackManager.previewRider, 1);
        int n3;
        int n4;
        if (b) {
            n3 = pixel;
            n4 = pixel2;
        }
        else {
            n3 = pixel2;
            n4 = pixel;
        }
        final int n5 = GameMain.getScreenWidth() - n;
        final int n6 = contentBottom - n2;
        final int resourceHeight = ResourceManager.getResourceHeight(n3);
        final int resourceHeight2 = ResourceManager.getResourceHeight(n4);
        // The upper-left target is 60/1024 of the width in from the offset, and a quarter of the
        // spare height down. The lower-right target is 50/1024 in from the right edge, and a
        // quarter of the spare height up from the bottom, but at least y = 4.
        final int n7 = n + (n5 * 60 >> 10);
        int n8;
        if ((n8 = n2 + (n6 - resourceHeight >> 2)) < n2) {
            n8 = n2;
        }
        final int n9 = n + n5 - ResourceManager.getResourceWidth(n4) - (n5 * 50 >> 10);
        int n10;
        if ((n10 = contentBottom - resourceHeight2 - (n6 - resourceHeight2 >> 2)) > contentBottom - resourceHeight2) {
            n10 = contentBottom - resourceHeight2;
        }
        if (n10 < 4) {
            n10 = 4;
        }
        final int n11 = n7 << 10;
        final int n12 = n8 << 10;
        final int n13 = n9 << 10;
        final int n14 = n10 << 10;
        if (b2) {
            TrackManager.cameraX1 = n11 - (ResourceManager.getResourceWidth(n3) << 10);
            TrackManager.cameraY1 = n12;
            TrackManager.cameraX2 = n13;
            TrackManager.cameraY2 = -(ResourceManager.getResourceHeight(n4) << 10);
        }
        else if (b) {
            // Shifting left 8 and then right 10 takes a quarter of the remaining distance. A
            // sprite 100 pixels away moves 25, then about 19, then 14, closing in smoothly without
            // ever overshooting.
            TrackManager.cameraX1 += (n11 - TrackManager.cameraX1 << 8 >> 10);
            TrackManager.cameraY1 += (n12 - TrackManager.cameraY1 << 8 >> 10);
            TrackManager.cameraX2 += (n13 - TrackManager.cameraX2 << 8 >> 10);
            TrackManager.cameraY2 += (n14 - TrackManager.cameraY2 << 8 >> 10);
            GameMain.drawSprite(pixel2, TrackManager.cameraX2 >> 10, TrackManager.cameraY2 >> 10);
            GameMain.drawSprite(pixel, TrackManager.cameraX1 >> 10, TrackManager.cameraY1 >> 10);
        }
        else {
            TrackManager.cameraX1 += (n13 - TrackManager.cameraX1 << 8 >> 10);
            TrackManager.cameraY1 += (n14 - TrackManager.cameraY1 << 8 >> 10);
            TrackManager.cameraX2 += (n11 - TrackManager.cameraX2 << 8 >> 10);
            TrackManager.cameraY2 += (n12 - TrackManager.cameraY2 << 8 >> 10);
            GameMain.drawSprite(pixel, TrackManager.cameraX1 >> 10, TrackManager.cameraY1 >> 10);
            GameMain.drawSprite(pixel2, TrackManager.cameraX2 >> 10, TrackManager.cameraY2 >> 10);
        }
        if (graphics != null) {
            graphics.translate(translateX, translateY);
        }
    }
    
    private static void drawLabel(final Graphics graphics, final int n, final int n2, final int n3) {
        drawInfoText(graphics, n, n2, ResourceManager.getText(n3));
    }
    
    private static void drawInfoText(final Graphics graphics, final int n, final int n2, final String s) {
        final int g = GameMain.findFontIndex(1, -1138688, false);
        int n3;
        // The text ends at x = n2 but its left edge never goes below x = 2. For example, a
        // 100-pixel text aimed at 222 starts at 122.
        if ((n3 = n2 - GameMain.getStringWidth(s, g)) < 2) {
            n3 = 2;
        }
        GameMain.drawText(graphics, g, -1138688, s, n3, n, 20);
    }
    
    static {
        MBOOSTER_MAX_INSTANCES = 0;
        // The intro starts as active and no action is focused until a stage sets one.
        TrackManager.introPhase = true;
        units = new GhostCar[2];
        statValues = new int[6];
        lastStatValues = new int[6];
        digits = new int[14];
        bounds = new int[2];
        TrackManager.focusedAction = -1;
    }
}
