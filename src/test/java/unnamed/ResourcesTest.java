package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packed res.bin and text.lng, read back through ResourceManager as the game reads them. */
public class ResourcesTest {
    @BeforeClass
    public static void boot() {
        // GameLifecycle.init loads the resources and fonts before it starts the run loop
        Emulator.boot();
    }

    @Test
    public void fontsHaveAGlyphCellAndAWidthForEveryAlphabetPosition() {
        for (int font = 0; font < 4; font++) {
            // Column 0 of table 6's row gives the index of the font's image.
            Image image = ResourceManager.getImage(ResourceManager.getPixel(6, font, 0));
            // The image is a 16 x 9 grid of equal cells, 144 in all, the layout ResPacker draws.
            assertEquals(image.getWidth(), FontData.cellWidths[font] * 16);
            assertEquals(image.getHeight(), FontData.cellHeights[font] * 9);
            assertTrue(FontData.cellHeights[font] >= 8 && FontData.cellHeights[font] <= 16);
            byte[] widths = FontData.glyphWidths[font];
            assertEquals(FontData.chars.length, widths.length);
            for (int i = 0; i < widths.length; i++) {
                // These alphabet positions have no glyph and must stay 0; every other position
                // needs a width.
                boolean none = i == 144 || i == 145 || i == 146 || i == 148;
                assertTrue("font " + font + " glyph " + i, none ? widths[i] == 0 : widths[i] > 0);
                // drawText shows each glyph through a clip of its cell
                assertTrue(widths[i] <= FontData.cellWidths[font]);
            }
        }
    }

    @Test
    public void everyColourKeyTheCodeAsksForHasItsFont() {
        int[][] asks = {{0, -1}, {0, -1138688}, {1, -1138688}, {0, 16701443}, {0, 10270191}};
        for (int[] ask : asks) {
            int font = GameMain.findFontIndex(ask[0], ask[1], false);
            // A negative result means the key was found; clearing the sign bit leaves the row of
            // table 6.
            assertTrue(font < 0);
            assertEquals(ask[1], ResourceManager.getPixel(6, font & 0x7fffffff, 3));
        }
    }

    @Test
    public void tablesReadBackAsWritten() {
        assertEquals(0, GameMain.sinFixed(0));
        // A full turn is 1024 steps and 1.0 is 1024. So 128 steps is 45 degrees, and 1024 * sin
        // 45° rounds to 724.
        assertEquals(724, GameMain.sinFixed(128));
        assertEquals(1024, GameMain.sinFixed(256));
        assertEquals(-1024, GameMain.sinFixed(768));
        // HUD digits: the six stats share the 14 slots in order, and each maximum has as many
        // digits as the stat's width, or the digit split in TrackManager.render divides by zero.
        int slot = 0;
        for (int row = 0; row < 6; row++) {
            assertEquals(slot, ResourceManager.getPixel(33, row, 3));
            int count = ResourceManager.getPixel(33, row, 4);
            int power = 1;
            for (int i = 0; i < count; i++) {
                power *= 10;
            }
            // A stat with count digits shows at most 10^count - 1; three digits give 999.
            assertEquals(power, ResourceManager.getPixel(33, row, 5) + 1);
            slot += count;
        }
        assertTrue(slot <= 14);
        // The digits image stacks ten cells of equal height.
        assertEquals(0, ResourceManager.getResourceHeight(26) % 10);
        // the boost bar takes one colour per column from each table
        assertTrue(ResourceManager.getInts(24).length >= GameMain.getEntryWidth(4));
        assertTrue(ResourceManager.getInts(25).length >= GameMain.getEntryWidth(4));
        for (int row = 1; row < 8; row++) {
            // Row r holds 64 << (r - 1): 64 in row 1, 128 in row 2, and so on up to 4096 in row 7.
            assertEquals(64 << (row - 1), ResourceManager.getPixel(45, row, 0));
            assertTrue(ResourceManager.getText(ResourceManager.getPixel(45, row, 1)).length() > 0);
        }
    }

    @Test
    public void templatesFormat() {
        // 125430 ms is 2 minutes, 5 seconds and 43 hundredths.
        assertEquals("02:05.43", ResourceManager.formatTime(125430));
        ResourceManager.setFormattedText(1, "3", "Wheelie");
        assertEquals("3 x Wheelie", ResourceManager.getText(1));
        ResourceManager.setFormattedText(10, ResourceManager.getText(133));
        assertEquals("Ghost: Off", ResourceManager.getText(10));
    }
}
