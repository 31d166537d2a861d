/*
 * Launches platform requests and draws an RGB pixel array cut to the current clip. The drawing
 * method drops the Graphics translation and works in device coordinates, using ResourceManager's
 * four-int rectangles [left, top, right, bottom] held in a shared static array. It restores the
 * translation before returning.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GraphicsUtil {

    /**
     * Shared by every drawClippedRgb call as the clip rectangle, in left, top, right, bottom
     * order.
     */
    private static final int[] clipRect = new int[4];

    /**
     * Returns platformRequest's answer, or false if that call throws anything at all.
     */
    public static final boolean openUrl(MIDlet midlet, String url) {
        boolean result = false;

        try {
            result = midlet.platformRequest(url);
        } catch (Throwable ignore) {
        }

        return result;
    }

    /**
     * Anchors are applied first: RIGHT anchors on the right edge and BOTTOM on the bottom. Clipping
     * is then done in untranslated coordinates, so drawRGB gets an offset that skips the
     * clipped-off rows and columns.
     */
    public static final void drawClippedRgb(Graphics graphics, int[] rgb, int x, int y, int width, int height, int scanlength, boolean processAlpha, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }

        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        // With the translation removed, the clip getters and drawRGB use device coordinates, so
        // the position is shifted by the same amount: translate 10 and x 5 give adjustedX 15.
        graphics.translate(-translateX, -translateY);
        int adjustedX = x + translateX;
        int adjustedY = y + translateY;
        int[] clip;
        ResourceManager.setRect(clip = clipRect, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        ResourceManager.intersectRect(clip, adjustedX, adjustedY, width, height);

        if (!ResourceManager.isRectEmpty(clip)) {
            int left = clip[0];
            int top = clip[1];
            int visibleWidth = clip[2] - left;
            int visibleHeight = clip[3] - top;
            // Skips clipped-off columns and rows in the source: adjustedX 10, left 14, adjustedY
            // 0, top 2 and scanlength 40 give 4 + 2 * 40 = 84.
            int sourceOffset = left - adjustedX + (top - adjustedY) * scanlength;

            try {
                graphics.drawRGB(rgb, sourceOffset, scanlength, left, top, visibleWidth, visibleHeight, processAlpha);
            } catch (Exception e) {
            }
        }

        // Restores the caller's translation even when nothing was drawn.
        graphics.translate(translateX, translateY);
    }
}
