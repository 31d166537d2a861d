/*
 * Draws the race HUD from the static panel bounds and cursor fields. paintHud clips three sprites
 * to the panel rectangle. It then draws a progress strip with a marker for each shown car, and
 * then rows of digits whose layout comes from resource 33 and whose values come from
 * TrackManager.digits. paintBar draws a vertical boost gauge at the panel's left edge. The gauge
 * is sized from the space left between the fixed top and bottom parts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HudRenderer
{
    static int panelX;
    static int panelTop;
    static int panelRight;
    static int panelBottom;
    static int cursorX;
    static int cursorY;

    public static final int getPanelHeight()
    {
        // Twice the height of resource 22 plus a 6-pixel margin, e.g. height 14 gives (6 + 14) * 2
        // = 40.
        return (6 + ResourceManager.getResourceHeight(22)) * 2;
    }

    public static final void paintHud(Graphics g)
    {
        int screenWidth = GameMain.getScreenWidth();
        int iconHeight = ResourceManager.getResourceHeight(21);
        int iconX = cursorX + 15;
        int iconY = cursorY - iconHeight;
        // Minus binds tighter than >>, so this centres resource 22: (240 - 100) >> 1 = 70.
        int barX = screenWidth - ResourceManager.getResourceWidth(22) >> 1;
        // saveClip and restoreClip bracket the three sprites, so the panel clip does not limit the
        // strip markers drawn after them.
        GameMain.saveClip(g);
        GameMain.intersectsClip(panelX, panelTop, panelRight - panelX, panelBottom - panelTop);
        GameMain.drawSprite(20, cursorX, cursorY);
        GameMain.drawSprite(21, iconX, iconY);
        GameMain.drawSprite(22, barX, 6);
        GameMain.restoreClip(g);
        int trackX = barX + 3;
        int placeWidth;
        // placeWidth stays set for the car loop below, where it also moves stopped cars.
        if ((placeWidth = TrackManager.getCurrentDisplayValue()) > 0)
            GameMain.drawSpriteClipped(29, trackX + placeWidth, 7, 17);
        int carCount = TrackManager.getUnitCount();
        // The loop counts down, so car 0, drawn in white, lands on top of the red markers of the
        // other cars.
        for (int i = carCount - 1; i >= 0; --i)
        {
            GhostCar car;
            if (!(car = TrackManager.getUnit(i)).shown)
                continue;
            int carX = TrackManager.getUnitDisplayValue(car);
            // While a place value is shown, a stopped car is pinned two pixels left of it.
            if (placeWidth != 0 && car.isStopped())
                carX = placeWidth - 2;
            int color = i != 0 ? 0xFF0000 : 0xFFFFFF;
            g.setColor(color);
            // The two overlapping rectangles, 4x2 and 2x4, form a small cross.
            g.fillRect(trackX + carX, 9, 4, 2);
            g.fillRect(trackX + carX + 1, 8, 2, 4);
        }
        int baseX = HudRenderer.cursorX;
        int baseY = HudRenderer.cursorY;
        int cellWidth = ResourceManager.getResourceWidth(26);
        // The digit sheet holds ten stacked cells, so one cell is a tenth of its height.
        int cellHeight = ResourceManager.getResourceHeight(26) / 10;
        int rowCount = ResourceManager.getResourceHeight(33);
        int[] offsets = TrackManager.digits;
        GameMain.pushClip();
        for (int row = 0; row < rowCount; ++row)
        {
            int x = baseX + ResourceManager.getPixel(33, row, 0);
            int y = baseY + ResourceManager.getPixel(33, row, 1);
            // Each row begins reading offsets at its own start index and advances by one for each
            // cell.
            int offset = ResourceManager.getPixel(33, row, 3);
            int cells = ResourceManager.getPixel(33, row, 4);
            for (int cell = 0; cell < cells; ++cell)
            {
                // The clip is narrowed to one digit slot. The sheet is then shifted up by the
                // digit value times the cell height, so that digit falls inside the slot. pushClip
                // and popClip surround the whole loop.
                GameMain.intersectsClip(x, y, cellWidth, cellHeight);
                GameMain.drawSprite(26, x, y - cellHeight * offsets[offset++]);
                x += cellWidth;
            }
        }
        GameMain.popClip();
    }

    public static final void paintBar(Graphics g, GhostCar car)
    {
        int topHeight = ResourceManager.getResourceHeight(22);
        int frameHeight = ResourceManager.getResourceHeight(20);
        int capHeight = GameMain.getEntryHeight(4);
        int bottomHeight = frameHeight + ((capHeight << 1) + GameMain.getEntryHeight(5));
        // minBottom adds the height of resource 21, and the larger of the two becomes the bottom
        // reserve.
        int minBottom = frameHeight + ((capHeight << 1) + ResourceManager.getResourceHeight(21) + GameMain.getEntryHeight(5));
        if (bottomHeight < minBottom)
            bottomHeight = minBottom;
        int panelHeight = panelBottom - panelTop;
        int space = panelHeight - topHeight - frameHeight - bottomHeight;
        // The bar takes 800/1024 of the leftover space, e.g. 100 pixels of space gives 78.
        int barHeight = space * 800 >> 10;
        int barBottom = panelBottom - bottomHeight;
        int barTop = barBottom - barHeight;
        // boost counts as a fraction of 256, and the result is clamped to the bar. For example, a
        // bar of 78 with boost 128 fills 39.
        int fill = (barHeight << 10) * car.boost / 256 >> 10;
        if (fill > barHeight)
            fill = barHeight;
        int barWidth = GameMain.getEntryWidth(4);
        int left = panelX + 2;
        int right = left + barWidth;
        GameMain.drawMapCell(4, left, barTop - capHeight, 0);
        GameMain.drawMapCell(4, left, barBottom, 1);
        // guardActive adds another map cell just below the lower cap.
        if (TrackManager.guardActive)
            GameMain.drawMapCell(5, left, barBottom + capHeight + 1, 0);
        int[] colors = ResourceManager.getInts(24);
        int colorIndex = 0;
        int fillTop = barBottom - fill;
        // Each pixel column takes its own colour from resource 24 above the fill top, and resource
        // 25 is used the same way below it. Both tables need at least barWidth entries.
        for (int x = left; x < right; ++x)
        {
            g.setColor(colors[colorIndex++]);
            g.drawLine(x, barTop, x, fillTop);
        }
        if (fillTop < barBottom)
        {
            int[] fillColors = ResourceManager.getInts(25);
            colorIndex = 0;
            for (int x = left; x < right; ++x)
            {
                g.setColor(fillColors[colorIndex++]);
                g.drawLine(x, fillTop, x, barBottom);
            }
        }
    }
}
