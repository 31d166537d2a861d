import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build tool: packs the readable resource source into the files ResourceManager reads.
 *
 * <p>Usage: {@code java ResPacker.java <source folder> <output folder>}. Every {@code *.res} file
 * of the source folder holds resource entries, every {@code *.txt} file texts; the output gets
 * {@code res.bin}, {@code text.lng} and one {@code r<index>.bin} per entry kept in its own file.
 *
 * <p>An entry starts with a line {@code @<index> [file] <kind> <arguments>}; the tokens up to the
 * next entry are its data, and a token starting with {@code #} comments out the rest of its line.
 * Numbers are decimal or 0x hexadecimal. Kinds (resource type in brackets):
 * <ul>
 * <li>{@code bytes W H} [2], {@code shorts W H} [3], {@code ints W H} [4]: a table of H rows of W
 * values.</li>
 * <li>{@code image W H [ARGB]} [1]: a blank placeholder PNG, filled with the colour (default
 * transparent).</li>
 * <li>{@code font SIZE plain|bold ARGB} [1]: a bitmap font image, the alphabet of
 * {@code GameMain.initTables} drawn in the JDK's sans-serif font of SIZE pixels, in the colour
 * (made opaque), one glyph per cell of a grid of 16 x 9 equal cells on a transparent
 * background. The alphabet's last five positions fall outside the grid: four have no width, and
 * the no-break space draws nothing anyway.</li>
 * <li>{@code widths FONT} [2]: the glyph width table of the font entry FONT (given earlier), one
 * advance per alphabet position, 0 for the positions the game draws with no width.</li>
 * <li>{@code digits SIZE plain|bold ARGB} [1]: the digits 0 to 9 drawn like a font, stacked in
 * ten cells of equal height.</li>
 * <li>{@code menu} [7]: menu data as bytes; a number with the suffix {@code s} is written as a
 * big-endian short. Checked against the layout ResourceManager reads.</li>
 * <li>{@code silence MS} [2]: a WAV file of MS milliseconds of silence, one row of bytes.</li>
 * </ul>
 * Indexes that no entry names are empty entries [17].
 * {@code file} keeps the payload in {@code r<index>.bin} (flags 64 and 128, loaded on demand).
 * A text line is {@code <id> <text>}, with {@code \n} for a line break; ids no line names are
 * empty strings.
 */
public class ResPacker {
    /**
     * TreeMaps keep indexes sorted, so lastKey gives the table's size and gaps show as missing
     * keys.
     */
    private static final TreeMap<Integer, byte[]> entries = new TreeMap<>();
    private static final TreeMap<Integer, byte[]> ownFiles = new TreeMap<>();
    private static final TreeMap<Integer, String> texts = new TreeMap<>();
    /** The fonts of the font entries packed so far, for the width tables that name them. */
    private static final TreeMap<Integer, Font> fonts = new TreeMap<>();

    /** The alphabet in the order GameMain.initTables sets it; glyph i is in column i & 15, row i >> 4. */
    private static final String ALPHABET = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad";

    public static void main(String[] args) throws Exception {
        File source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File[] files = source.listFiles();
        // Files are read in name order, so a widths entry fails when its font entry sits in a
        // later-named file. A source that is not a folder also fails, because listFiles then gives
        // null.
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().endsWith(".res")) {
                readEntries(f);
            } else if (f.getName().endsWith(".txt")) {
                readTexts(f);
            }
        }
        writeTable(new File(out, "res.bin"));
        writeTexts(new File(out, "text.lng"));
    }

    private static void readEntries(File f) throws IOException {
        List<String> header = null;
        List<String> data = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            List<String> tokens = new ArrayList<>();
            // A blank line splits into one empty token, which is dropped.
            for (String t : line.trim().split("\\s+")) {
                // Only a token that starts with # ends the line; a # inside a token is kept.
                if (t.startsWith("#")) {
                    break;
                }
                if (!t.isEmpty()) {
                    tokens.add(t);
                }
            }
            // A header line holds only the header, and data starts on the next line. Tokens before
            // the first header of a file are dropped.
            if (!tokens.isEmpty() && tokens.get(0).startsWith("@")) {
                if (header != null) {
                    addEntry(f, header, data);
                }
                header = tokens;
                data = new ArrayList<>();
            } else {
                data.addAll(tokens);
            }
        }
        // The last entry of a file has no header after it, so it is added here.
        if (header != null) {
            addEntry(f, header, data);
        }
    }

    private static void addEntry(File f, List<String> header, List<String> data) throws IOException {
        int index = Integer.parseInt(header.get(0).substring(1));
        String where = f.getName() + " @" + index;
        // The map spans all files, so an index may appear only once in the whole source.
        if (entries.containsKey(index)) {
            throw new IllegalArgumentException(where + ": index given twice");
        }
        // A header needs a word after the index; "@5" alone throws.
        boolean own = header.get(1).equals("file");
        List<String> spec = header.subList(own ? 2 : 1, header.size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int type = encode(index, where, spec, data, out);
        out.flush();
        if (own) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(type);
            file.write(bytes.toByteArray());
            ownFiles.put(index, file.toByteArray());
            // res.bin keeps only the type with flags 64 and 128 set, so 4 becomes 196. The own
            // file repeats the plain type before the payload.
            entries.put(index, new byte[] {(byte) (type | 64 | 128)});
        } else {
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            entry.write(type);
            entry.write(bytes.toByteArray());
            entries.put(index, entry.toByteArray());
        }
    }

    /** Writes the payload of one entry and returns its type. */
    private static int encode(int index, String where, List<String> spec, List<String> data, DataOutputStream out)
            throws IOException {
        String kind = spec.get(0);
        switch (kind) {
            case "bytes":
            case "shorts":
            case "ints": {
                int w = Integer.parseInt(spec.get(1));
                int h = Integer.parseInt(spec.get(2));
                // For "ints 3 2", exactly six values must follow.
                if (data.size() != w * h) {
                    throw new IllegalArgumentException(where + ": " + data.size() + " values, " + w + " x " + h + " expected");
                }
                // writeShort keeps only the low 16 bits, so W and H above 65535 do not survive.
                out.writeShort(w);
                out.writeShort(h);
                for (String t : data) {
                    int v = number(t);
                    if (kind.equals("bytes")) {
                        // Only the low 8 or 16 bits are written, so 255 and -1 give the same byte;
                        // values are not range checked.
                        out.writeByte(v);
                    } else if (kind.equals("shorts")) {
                        out.writeShort(v);
                    } else {
                        out.writeInt(v);
                    }
                }
                return kind.equals("bytes") ? 2 : kind.equals("shorts") ? 3 : 4;
            }
            case "image": {
                // Without the ARGB argument, the fill is 0, transparent black.
                int argb = spec.size() > 3 ? number(spec.get(3)) : 0;
                BufferedImage image = new BufferedImage(Integer.parseInt(spec.get(1)), Integer.parseInt(spec.get(2)),
                        BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, argb);
                    }
                }
                writePng(image, out);
                return 1;
            }
            case "font": {
                Font font = awtFont(spec);
                fonts.put(index, font);
                FontMetrics metrics = metrics(font);
                // The cell width is the widest advance in the alphabet; the zero-width positions
                // do not widen it.
                int w = 0;
                for (int i = 0; i < ALPHABET.length(); i++) {
                    w = Math.max(w, glyphWidth(metrics, i));
                }
                // The cell height is ascent plus descent, with no leading.
                writePng(glyphs(font, number(spec.get(3)), ALPHABET, 16, 9, w, metrics.getAscent() + metrics.getDescent()), out);
                return 1;
            }
            case "widths": {
                // Fonts are keyed by entry index, and only entries packed earlier in the reading
                // order are found.
                Font font = fonts.get(number(spec.get(1)));
                if (font == null) {
                    throw new IllegalArgumentException(where + ": no font entry " + spec.get(1) + " before it");
                }
                FontMetrics metrics = metrics(font);
                // The table is one row of ALPHABET.length() bytes: W is the alphabet length and H
                // is 1.
                out.writeShort(ALPHABET.length());
                out.writeShort(1);
                for (int i = 0; i < ALPHABET.length(); i++) {
                    // Each advance is stored in one byte.
                    out.writeByte(glyphWidth(metrics, i));
                }
                return 2;
            }
            case "digits": {
                Font font = awtFont(spec);
                // The cell width is the advance of '0', so any wider digit is clipped to it.
                FontMetrics metrics = metrics(font);
                // Digits stand on the baseline, so the cells need no room below it.
                writePng(glyphs(font, number(spec.get(3)), "0123456789", 1, 10, metrics.charWidth('0'), metrics.getAscent()), out);
                return 1;
            }
            case "menu": {
                ByteArrayOutputStream menu = new ByteArrayOutputStream();
                for (String t : data) {
                    // A token 300s writes 0x01 0x2C, high byte first; a plain token writes its low
                    // byte.
                    if (t.endsWith("s")) {
                        int v = number(t.substring(0, t.length() - 1));
                        menu.write(v >> 8);
                        menu.write(v);
                    } else {
                        menu.write(number(t));
                    }
                }
                byte[] b = menu.toByteArray();
                // The layout is checked before writing, so data that disagrees with its counts
                // stops the build.
                checkMenu(where, b);
                out.write(b);
                return 7;
            }
            case "silence": {
                // At 8000 one-byte samples a second there are 8 per millisecond, so 250 ms gives
                // 2000 samples.
                int samples = 8 * Integer.parseInt(spec.get(1));
                ByteArrayOutputStream wav = new ByteArrayOutputStream();
                DataOutputStream w = new DataOutputStream(wav);
                w.writeBytes("RIFF");
                // RIFF fields are little-endian and DataOutputStream writes big-endian, hence
                // reverseBytes. 36 + samples counts the bytes after this field: WAVE, the 24-byte
                // fmt chunk, the 8-byte data header and the samples.
                w.writeInt(Integer.reverseBytes(36 + samples));
                w.writeBytes("WAVEfmt ");
                w.writeInt(Integer.reverseBytes(16));
                // PCM format 1, one channel.
                w.writeShort(Short.reverseBytes((short) 1));
                w.writeShort(Short.reverseBytes((short) 1));
                // Sample rate and byte rate are both 8000, since each sample is one byte.
                w.writeInt(Integer.reverseBytes(8000));
                w.writeInt(Integer.reverseBytes(8000));
                // Block align 1, 8 bits per sample.
                w.writeShort(Short.reverseBytes((short) 1));
                w.writeShort(Short.reverseBytes((short) 8));
                w.writeBytes("data");
                w.writeInt(Integer.reverseBytes(samples));
                for (int i = 0; i < samples; i++) {
                    // 8-bit PCM is unsigned, so silence is 128, not 0.
                    w.writeByte(128);
                }
                // The WAV is stored as a bytes table of one row whose width is the WAV size. With
                // the 44-byte header, a 16-bit width holds MS up to 8186.
                out.writeShort(wav.size());
                out.writeShort(1);
                out.write(wav.toByteArray());
                return 2;
            }
            default:
                throw new IllegalArgumentException(where + ": unknown kind " + kind);
        }
    }

    /** The type-7 layout: 4-byte rows, bytes, 2-byte rows, 6-byte rows, then 7-byte rows per 6-byte row. */
    private static void checkMenu(String where, byte[] b) {
        // Each section starts with a count byte, and p moves past the count and its rows.
        int p = 0;
        try {
            p += 1 + (b[p] & 255) * 4;
            p += 1 + (b[p] & 255);
            p += 1 + (b[p] & 255) * 2;
            // Unlike the three counts above, this count and those read in the loop are signed, so
            // a value over 127 counts as negative.
            int menus = b[p];
            p += 1 + menus * 6;
            for (int i = 0; i < menus; i++) {
                p += 1 + b[p] * 7;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Running past the end counts as a mismatch.
            p = Integer.MAX_VALUE;
        }
        // Bytes left over after the last section fail too.
        if (p != b.length) {
            throw new IllegalArgumentException(where + ": menu data does not match its counts");
        }
    }

    private static Font awtFont(List<String> spec) {
        // Any style word other than bold gives a plain font.
        return new Font(Font.SANS_SERIF, spec.get(2).equals("bold") ? Font.BOLD : Font.PLAIN, Integer.parseInt(spec.get(1)));
    }

    private static FontMetrics metrics(Font font) {
        // The 1 x 1 image only supplies a Graphics to ask for the metrics.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = g.getFontMetrics(font);
        g.dispose();
        return metrics;
    }

    /** The advance of alphabet position i; the positions FontData.charWidth skips get 0. */
    private static int glyphWidth(FontMetrics metrics, int i) {
        // These are the same four positions that ResourcesTest expects to be 0.
        switch (i) {
            case 144:
            case 145:
            case 146:
            case 148:
                return 0;
            default:
                return metrics.charWidth(ALPHABET.charAt(i));
        }
    }

    /** Draws the characters one per cell, row by row; those past the last row are left out. */
    private static BufferedImage glyphs(Font font, int argb, String chars, int columns, int rows, int w, int h) {
        // Font entries use 16 columns and 9 rows; digits use 1 column and 10 rows.
        BufferedImage image = new BufferedImage(columns * w, rows * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        // Some colour keys the game asks for have no alpha byte; the glyphs are opaque all the same.
        g.setColor(new Color(argb | 0xff000000, true));
        // Drawing at the cell top plus the ascent puts the baseline inside the cell.
        int ascent = g.getFontMetrics().getAscent();
        // Positions past columns * rows are skipped: ALPHABET's last five fall past the 144 cells
        // of a font grid.
        for (int i = 0; i < chars.length() && i < columns * rows; i++) {
            char c = chars.charAt(i);
            // Control and format characters (line break, soft hyphen, ...) have no glyph.
            if (Character.isISOControl(c) || Character.getType(c) == Character.FORMAT) {
                continue;
            }
            // Glyph i lands in column i % columns and row i / columns; in the font grid, i = 33 is
            // column 1, row 2.
            int x = i % columns * w;
            int y = i / columns * h;
            // The game shows each glyph through a clip of its cell, so nothing may spill over.
            g.setClip(x, y, w, h);
            g.drawString(String.valueOf(c), x, y + ascent);
        }
        g.dispose();
        return image;
    }

    private static void writePng(BufferedImage image, DataOutputStream out) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The PNG's length goes first, as a 4-byte big-endian int.
        out.writeInt(png.size());
        out.write(png.toByteArray());
    }

    private static int number(String t) {
        if (t.startsWith("0x")) {
            // The value is parsed as a long and cast, so 0xff8a6a3a gives its negative int instead
            // of failing as parseInt would.
            return (int) Long.parseLong(t.substring(2), 16);
        }
        return Integer.parseInt(t);
    }

    private static void readTexts(File f) throws IOException {
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // Only a # in the first column marks a comment line, and blank lines are skipped.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            // A line holding only an id gives an empty text. Otherwise the text is everything
            // after the first space, further spaces included.
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            // The two characters \n become a line break. An id may appear only once across all
            // text files.
            if (texts.put(id, space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n")) != null) {
                throw new IllegalArgumentException(f.getName() + ": text " + id + " given twice");
            }
        }
    }

    private static void writeTable(File file) throws IOException {
        // The count is the highest index plus 1, so every entry stays at its index.
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                byte[] entry = entries.get(i);
                // The single byte 17 is an empty entry.
                out.write(entry != null ? entry : new byte[] {17});
            }
        }
        // Own files go beside res.bin.
        for (Integer index : ownFiles.keySet()) {
            Files.write(new File(file.getParentFile(), "r" + index + ".bin").toPath(), ownFiles.get(index));
        }
    }

    private static void writeTexts(File file) throws IOException {
        // The game keeps the first 35 texts as templates, so there are at least that many.
        int count = Math.max(35, texts.isEmpty() ? 0 : texts.lastKey() + 1);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte(1);
            out.writeShort(count);
            out.writeByte(0);
            out.writeByte(0);
            out.writeShort(0);
            for (int i = 0; i < count; i++) {
                String text = texts.get(i);
                // writeUTF writes a 2-byte length and modified UTF-8, so a text over 65535 encoded
                // bytes throws.
                out.writeUTF(text != null ? text : "");
            }
        }
    }
}
