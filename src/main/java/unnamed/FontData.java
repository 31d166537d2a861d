/*
 * Measures text width in pixels from static tables. A character is found by a linear search in
 * chars, and its position picks a width from that font's row of glyphWidths. substringWidth adds
 * these widths over a clamped range, and stringWidth covers the whole string.
 */
package unnamed;

public final class FontData
{
    static char[] chars;
    static byte[] cellWidths;
    static byte[] cellHeights;
    static byte[][] glyphWidths;

    /**
     * Returns the first matching position, or -1 when the character is not in the table.
     */
    static final int indexOf(char c)
    {
        for (int i = 0; i < chars.length; ++i)
        {
            char candidate = chars[i];
            if (c != candidate)
                continue;
            return i;
        }
        return -1;
    }

    public static final int charWidth(int font, char c)
    {
        int width = 0;
        // '\223' goes straight to index 0 without a search. The listed index values fall through
        // to -1, so those glyphs measure zero, as unknown ones do.
        int index = c == '\223' ? 0 : FontData.indexOf(c);
        switch (index)
        {
            case 144:
            case 145:
            case 146:
            case 148:
                index = -1;
            default:
        }
        if (index != -1)
            width = glyphWidths[font][index];
        return width;
    }

    public static final int stringWidth(int font, String text)
    {
        return FontData.substringWidth(font, text, 0, text.length());
    }

    public static final int substringWidth(int font, String text, int start, int count)
    {
        int total = 0;
        int length = text.length();
        count += start;
        // The end is clamped to the string length, so start 3 and count 10 on a 5-character string
        // cover positions 3 and 4. Widths of zero or less add nothing.
        int end = count > length ? length : count;
        for (int pos = start; pos < end; ++pos)
        {
            int width = FontData.charWidth(font, text.charAt(pos));
            if (width <= 0)
                continue;
            total += width;
        }
        return total;
    }
}
