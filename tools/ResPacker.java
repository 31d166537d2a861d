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
 * <li>{@code bytes W H} [2], {@code ubytes W H} [9], {@code shorts W H} [3], {@code ushorts W H}
 * [15], {@code ints W H} [4]: a table of H rows of W values.</li>
 * <li>{@code image W H [ARGB]} [1]: a blank placeholder PNG, filled with the colour (default
 * transparent).</li>
 * <li>{@code menu} [7]: menu data as bytes; a number with the suffix {@code s} is written as a
 * big-endian short. Checked against the layout ResourceManager reads.</li>
 * <li>{@code silence MS} [2]: a WAV file of MS milliseconds of silence, one row of bytes.</li>
 * <li>{@code empty} [17]: nothing. Indexes that no entry names are empty too.</li>
 * </ul>
 * {@code file} keeps the payload in {@code r<index>.bin} (flags 64 and 128, loaded on demand).
 * A text line is {@code <id> <text>}, with {@code \n} for a line break; ids no line names are
 * empty strings.
 */
public class ResPacker {
    private static final TreeMap<Integer, byte[]> entries = new TreeMap<>();
    private static final TreeMap<Integer, byte[]> ownFiles = new TreeMap<>();
    private static final TreeMap<Integer, String> texts = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        File source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File[] files = source.listFiles();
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
            for (String t : line.trim().split("\\s+")) {
                if (t.startsWith("#")) {
                    break;
                }
                if (!t.isEmpty()) {
                    tokens.add(t);
                }
            }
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
        if (header != null) {
            addEntry(f, header, data);
        }
    }

    private static void addEntry(File f, List<String> header, List<String> data) throws IOException {
        int index = Integer.parseInt(header.get(0).substring(1));
        String where = f.getName() + " @" + index;
        if (entries.containsKey(index)) {
            throw new IllegalArgumentException(where + ": index given twice");
        }
        boolean own = header.get(1).equals("file");
        List<String> spec = header.subList(own ? 2 : 1, header.size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int type = encode(where, spec, data, out);
        out.flush();
        if (own) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(type);
            file.write(bytes.toByteArray());
            ownFiles.put(index, file.toByteArray());
            entries.put(index, new byte[] {(byte) (type | 64 | 128)});
        } else {
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            entry.write(type);
            entry.write(bytes.toByteArray());
            entries.put(index, entry.toByteArray());
        }
    }

    /** Writes the payload of one entry and returns its type. */
    private static int encode(String where, List<String> spec, List<String> data, DataOutputStream out)
            throws IOException {
        String kind = spec.get(0);
        switch (kind) {
            case "bytes":
            case "ubytes":
            case "shorts":
            case "ushorts":
            case "ints": {
                int w = Integer.parseInt(spec.get(1));
                int h = Integer.parseInt(spec.get(2));
                if (data.size() != w * h) {
                    throw new IllegalArgumentException(where + ": " + data.size() + " values, " + w + " x " + h + " expected");
                }
                out.writeShort(w);
                out.writeShort(h);
                for (String t : data) {
                    int v = number(t);
                    if (kind.endsWith("bytes")) {
                        out.writeByte(v);
                    } else if (kind.endsWith("shorts")) {
                        out.writeShort(v);
                    } else {
                        out.writeInt(v);
                    }
                }
                switch (kind) {
                    case "bytes":
                        return 2;
                    case "ubytes":
                        return 9;
                    case "shorts":
                        return 3;
                    case "ushorts":
                        return 15;
                    default:
                        return 4;
                }
            }
            case "image": {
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
            case "menu": {
                ByteArrayOutputStream menu = new ByteArrayOutputStream();
                for (String t : data) {
                    if (t.endsWith("s")) {
                        int v = number(t.substring(0, t.length() - 1));
                        menu.write(v >> 8);
                        menu.write(v);
                    } else {
                        menu.write(number(t));
                    }
                }
                byte[] b = menu.toByteArray();
                checkMenu(where, b);
                out.write(b);
                return 7;
            }
            case "silence": {
                int samples = 8 * Integer.parseInt(spec.get(1));
                ByteArrayOutputStream wav = new ByteArrayOutputStream();
                DataOutputStream w = new DataOutputStream(wav);
                w.writeBytes("RIFF");
                w.writeInt(Integer.reverseBytes(36 + samples));
                w.writeBytes("WAVEfmt ");
                w.writeInt(Integer.reverseBytes(16));
                w.writeShort(Short.reverseBytes((short) 1));
                w.writeShort(Short.reverseBytes((short) 1));
                w.writeInt(Integer.reverseBytes(8000));
                w.writeInt(Integer.reverseBytes(8000));
                w.writeShort(Short.reverseBytes((short) 1));
                w.writeShort(Short.reverseBytes((short) 8));
                w.writeBytes("data");
                w.writeInt(Integer.reverseBytes(samples));
                for (int i = 0; i < samples; i++) {
                    w.writeByte(128);
                }
                out.writeShort(wav.size());
                out.writeShort(1);
                out.write(wav.toByteArray());
                return 2;
            }
            case "empty":
                return 17;
            default:
                throw new IllegalArgumentException(where + ": unknown kind " + kind);
        }
    }

    /** The type-7 layout: 4-byte rows, bytes, 2-byte rows, 6-byte rows, then 7-byte rows per 6-byte row. */
    private static void checkMenu(String where, byte[] b) {
        int p = 0;
        try {
            p += 1 + (b[p] & 255) * 4;
            p += 1 + (b[p] & 255);
            p += 1 + (b[p] & 255) * 2;
            int menus = b[p];
            p += 1 + menus * 6;
            for (int i = 0; i < menus; i++) {
                p += 1 + b[p] * 7;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            p = Integer.MAX_VALUE;
        }
        if (p != b.length) {
            throw new IllegalArgumentException(where + ": menu data does not match its counts");
        }
    }

    private static void writePng(BufferedImage image, DataOutputStream out) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        out.writeInt(png.size());
        out.write(png.toByteArray());
    }

    private static int number(String t) {
        if (t.startsWith("0x") || t.startsWith("-0x")) {
            long v = Long.parseLong(t.replace("0x", ""), 16);
            return (int) v;
        }
        return Integer.parseInt(t);
    }

    private static void readTexts(File f) throws IOException {
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            if (texts.put(id, space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n")) != null) {
                throw new IllegalArgumentException(f.getName() + ": text " + id + " given twice");
            }
        }
    }

    private static void writeTable(File file) throws IOException {
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                byte[] entry = entries.get(i);
                out.write(entry != null ? entry : new byte[] {17});
            }
        }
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
                out.writeUTF(text != null ? text : "");
            }
        }
    }
}
