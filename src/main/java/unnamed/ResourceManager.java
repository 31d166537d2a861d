/*
 * Holds the game's resource tables, localized texts and record store caches as static state.
 * loadResourceTable reads /res/res.bin into parallel arrays of type flags, widths, heights and
 * objects indexed by resource number. Entries flagged with bit 128 are read later from their own
 * files by loadResource. loadLanguage fills the text table from /res/text.lng and keeps a copy of
 * the first 35 entries as templates, which the formatting methods rewrite into the live table.
 * Store data is cached per index, with bit masks tracking which stores are loaded and which need
 * saving, and rectangle helpers work on four-int arrays in left, top, right, bottom order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceManager {

    static final int MBOOSTER_MAX_INSTANCES = 0;

    /**
     * Per-resource size arrays of length capacity, read back unsigned through & 65535.
     */
    private static short[] widths;
    private static short[] heights;
    /**
     * Low six bits give the resource type; bit 64 marks an entry with no payload, bit 128 one
     * whose payload is loaded on demand from its own file.
     */
    private static byte[] flags;
    /**
     * Loaded object per index: an Image, byte[], short[], int[] or, for type 16, an Object[]; null
     * until loaded or after releaseResource.
     */
    private static Object[] resources;
    /**
     * Set to resourceCount + 16, so the arrays have slots past the last index the table fills.
     */
    private static int capacity;
    private static int resourceCount;
    /**
     * Entries read so far by loadResourceTable, which is also the index the next entry is stored
     * at.
     */
    private static int loadedCount;
    private static String[] languages;
    private static String currentLanguage;
    /**
     * Position of the chosen language within text.lng's header and the languages table.
     */
    public static int currentLanguageIndex;
    private static String[] texts;
    /**
     * Copy of the first 35 texts made after each language load; serves as the format templates and
     * backs getShortText, so rewriting texts leaves the templates intact.
     */
    private static String[] shortTexts;
    /**
     * Filled in order by addDynamicText, up to the size given to resetDynamicTexts.
     */
    private static String[] dynamicTexts;
    private static int dynamicIndex;
    /**
     * 24 slots filled by setTruncatedText and read by getTruncatedText.
     */
    private static String[] truncatedTexts;
    /**
     * Outcome of the last store read or save: 0 success, 1 store missing or empty, 2 store full, 3
     * any other failure.
     */
    private static int storeStatus;
    private static String[] storeNames;
    private static byte[][] storeData;
    /**
     * Bit i is set when storeData[i] holds the store's current bytes; a failed read leaves it
     * clear so the next access reads again.
     */
    private static int loadedMask;
    /**
     * Bit i is set when storeData[i] differs from what was last saved; saveStore clears it only on
     * success. As int masks, these limit store indices to 0 through 31.
     */
    private static int dirtyMask;
    /**
     * Holds the second rectangle inside intersectRect and is reused by every call.
     */
    private static final int[] scratchRect;

    static {
        // Five language codes packed into ints; setLanguage picks one by index and loadLanguage
        // matches them by position against the header of text.lng.
        languages = new String[5];
        languages[0] = decodeString(17742);
        languages[1] = decodeString(18002);
        languages[2] = decodeString(18772);
        languages[3] = decodeString(17477);
        languages[4] = decodeString(17747);
        scratchRect = new int[4];
    }

    public static int getResourceCount() {
        return resourceCount;
    }

    public static int getLoadedCount() {
        return loadedCount;
    }

    /**
     * Returns null before a language is loaded and for -1. Other negative indices come from signed
     * bytes and are masked back: -56 & 255 gives 200.
     */
    public static final String getText(int index) {
        if (texts != null) {
            if (index == -1) {
                return null;
            }
            if (index < 0) {
                index &= 255;
            }
            return texts[index];
        } else {
            return null;
        }
    }

    /**
     * -1 is what addDynamicText returns for empty text, so it maps back to null here.
     */
    public static final String getDynamicText(int index) {
        if (index == -1) {
            return null;
        }
        return dynamicTexts[index];
    }

    public static final int getTextCount() {
        return texts.length;
    }

    /**
     * Indices below 35 come from the template copy and so give the unformatted text; a byte index
     * of -100 becomes 156 and is read from texts.
     */
    public static final String getShortText(int index) {
        if (index < 0) {
            index &= 255;
        }
        String result;
        if (index < 35)
            result = shortTexts[index];
        else
            result = texts[index];
        return result;
    }

    /**
     * Stores the text unchanged if it fits maxWidth in the given font. Otherwise it reserves room
     * for three dots, counts characters while the prefix stays narrower than the rest, keeps one
     * fewer and appends "...".
     */
    public static final void setTruncatedText(String text, int index, int maxWidth, int font) {
        if (truncatedTexts == null)
            truncatedTexts = new String[24];

        int textWidth;
        if ((textWidth = GameMain.getStringWidth(text, font)) <= maxWidth) {
            truncatedTexts[index] = text;
            return;
        }

        // E.g. maxWidth 60 and a dot width of 4 leave 48 pixels for the text itself.
        int availableWidth = maxWidth - GameMain.getCharWidth('.', font) * 3;
        int length = text.length();
        int charCount = 0;
        while (charCount < length && GameMain.getSubstringWidth(text, 0, charCount, font) < availableWidth) {
            charCount++;
        }

        truncatedTexts[index] = new StringBuffer().append(text.substring(0, charCount - 1)).append("...").toString();
    }

    public static final String getTruncatedText(int index) {
        return truncatedTexts[index];
    }

    // unpacks up to four bytes of an int into a string, skipping leading zero bytes
    private static String decodeString(int packed) {
        // Zero gives null. Otherwise bytes run from most to least significant, and since packed is
        // nonzero the loop stops at a nonzero byte, so a value below 65536 gives at most two
        // characters.
        if (packed == 0) return null;
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (packed >> 24);
        bytes[1] = (byte) (packed >> 16 & 255);
        bytes[2] = (byte) (packed >> 8 & 255);
        bytes[3] = (byte) packed;
        int start = 0;
        while (bytes[start] == 0) start++;
        String result = new String(bytes, start, 4 - start);
        return result;
    }

    ////////////////text constructors//////////////////

    private static int fillPlaceholders(StringBuffer buffer, String[] replacements) {
        int replacedCount = 0;
        int length = replacements.length;
        int i = 0;

        // Stops one character before the end, since a match needs a digit after the %.
        while (i < buffer.length() - 1 && replacedCount < length) {
            if (buffer.charAt(i) == '%' && Character.isDigit(buffer.charAt(i + 1))) {
                // the digit after % is a 1-based slot number
                int replacementIndex = buffer.charAt(i + 1) - '0' - 1;
                buffer.deleteCharAt(i); // remove %
                buffer.deleteCharAt(i); // remove digit
                if (replacements[replacementIndex] != null) {
                    buffer.insert(i, replacements[replacementIndex]);
                }
                replacedCount++;
            }
            i++;
        }

        return replacedCount;
    }

    public static final void setFormattedText(int index, String text) {
        setFormattedText(index, new String[]{text});
    }

    public static final void setFormattedText(int index, String text1, String text2) {
        setFormattedText(index, new String[]{text1, text2});
    }

    /**
     * Always starts from the template in shortTexts, so repeated calls don't stack up; index must
     * be below 35, the template table's length.
     */
    public static final void setFormattedText(int index, String[] args) {
        StringBuffer buffer = new StringBuffer(shortTexts[index]);
        fillPlaceholders(buffer, args);

        texts[index] = buffer.toString();
    }

    public static final void setText(int index, String text) {
        texts[index] = text;
    }

    /**
     * Restarts numbering at 0; a size of 0 or less drops the array, so a positive size is needed
     * before addDynamicText gets nonempty text.
     */
    public static final void resetDynamicTexts(int maxIndex) {
        dynamicIndex = 0;

        if (maxIndex > 0) {
            dynamicTexts = new String[maxIndex];
        } else {
            dynamicTexts = null;
        }
    }

    /**
     * Returns the slot used, counting 0, 1, 2 from the last reset; null or empty text takes no
     * slot and returns -1.
     */
    public static final int addDynamicText(String text) {
        if (text != null && text.length() != 0) {
            dynamicTexts[dynamicIndex] = text;
            return dynamicIndex++;
        } else {
            return -1;
        }
    }

    public static void setLanguage(int languageIndex) {
        loadLanguage(languages[languageIndex]);
    }

    /**
     * Reads text.lng: a skipped short and byte, the language count and the word count, then per
     * language two skipped bytes and a two-byte offset. The offset of the matching language, or of
     * the only one when there is just one, is kept. After the header that many bytes are skipped
     * and wordCount UTF strings are read into texts.
     */
    public static void loadLanguage(String lang) {
        if (currentLanguage != null && currentLanguage.equals(lang))  // already loaded
            return;
        // Both tables are rebuilt below; texts is allocated fresh only when a language matches.
        texts = null;
        shortTexts = null;

        int offset = 0;
        DataInputStream stream = openResourceStream("/res/text.lng");
        try {
            stream.readShort();

            boolean langFound = false;
            stream.readByte();
            int langCount = stream.readUnsignedByte();
            short wordCount = stream.readShort();

            for (int languageIndex = 0; languageIndex < langCount; languageIndex++) {
                stream.readByte();
                stream.readByte();

                // Matching is by position in languages[], so the header order must follow the
                // static table.
                if (lang.equals(languages[languageIndex]) || langCount == 1) {
                    langFound = true;
                    currentLanguageIndex = languageIndex;
                    // Masked to read the offset unsigned: bytes 0x80 0x00 give 32768, not -32768.
                    offset = stream.readShort() & 65535;
                } else {
                    // Two single-byte reads skip the other language's offset so the stream stays
                    // aligned with the next entry.
                    stream.read();
                    stream.read();
                }
            }

            if (langFound) {
                if (texts == null) {
                    texts = new String[wordCount];
                }

                currentLanguage = lang;
                // The offset counts from the end of the header, where the stream now stands.
                stream.skipBytes(offset);

                for (int i = 0; i < wordCount; i++) {
                    texts[i] = stream.readUTF();
                }

            }
        } catch (Exception exception) {
            // ignore
        } finally {
            closeQuietly(stream);
        }
        // Snapshot of the first 35 entries, taken before any formatting rewrites texts.
        shortTexts = new String[35];
        System.arraycopy(texts, 0, shortTexts, 0, 35);

    }

    /**
     * Splits the value with GameMain's helpers and zero-pads each part to at least two digits (7
     * becomes "07", 123 stays "123"). It then fills text 33's template and returns the result,
     * which the next call overwrites.
     */
    public static final String formatTime(int timeValue) {
        int minutes = GameMain.getMinutes(timeValue);
        int seconds = GameMain.getSeconds(timeValue);
        int hundredths = GameMain.getCentiseconds(timeValue);

        String minutesStr = minutes < 10 ? new StringBuffer().append('0').append(String.valueOf(minutes)).toString() : String.valueOf(minutes);
        String secondsStr = seconds < 10 ? new StringBuffer().append('0').append(String.valueOf(seconds)).toString() : String.valueOf(seconds);
        String hundredthsStr = hundredths < 10 ? new StringBuffer().append('0').append(String.valueOf(hundredths)).toString() : String.valueOf(hundredths);

        setFormattedText(33, new String[]{minutesStr, secondsStr, hundredthsStr});
        return getText(33);
    }

    public static final Image getImage(int imageIndex) {
        return (Image) loadResource(imageIndex);
    }

    /**
     * Strips the marker bits 64 and 128 from the flag.
     */
    public static final int getResourceType(int resourceIndex) {
        return flags[resourceIndex] & 63;
    }

    public static final byte[] getBytes(int resourceIndex) {
        return (byte[]) loadResource(resourceIndex);
    }

    public static final short[] getShorts(int resourceIndex) {
        return (short[]) loadResource(resourceIndex);
    }

    public static final int[] getInts(int resourceIndex) {
        return (int[]) loadResource(resourceIndex);
    }

    /**
     * False for negative indices and before the table exists; true only once the object is in
     * memory.
     */
    public static final boolean isResourceLoaded(int resourceIndex) {
        return resourceIndex >= 0 && resources != null && resources[resourceIndex] != null;
    }

    /**
     * Returns the cached object. For a bit-128 entry not yet in memory it opens /res/r<index>.bin,
     * reads a flag byte and the payload through readResource, and returns what that stored, still
     * null if reading failed. Entries without bit 128 are never read here.
     */
    private static final Object loadResource(int resourceIndex) {
        Object resource = resources[resourceIndex];

        if (resource == null && (flags[resourceIndex] & 128) != 0) {
            String resourcePath = getResourcePath(resourceIndex, ".bin");
            DataInputStream dataInputStream = openResourceStream(resourcePath);

            try {
                int header = dataInputStream.readByte();
                // The stored flag is nonzero, so readResource keeps it, unless the file's flag has
                // bit 64, and the entry stays marked for loading on demand after a release.
                readResource(dataInputStream, resourceIndex, (byte) header);
            } catch (Exception exception) {
                // ignore
            } finally {
                closeQuietly(dataInputStream);
            }
            resource = resources[resourceIndex];
        }

        return resource;
    }

    /**
     * E.g. index 12 with ".bin" gives "/res/r12.bin".
     */
    public static final String getResourcePath(int resourceIndex, String resourceName) {
        StringBuffer buffer = new StringBuffer();
        String path = buffer.append("/res/r").append(resourceIndex).append(resourceName).toString();
        return path;
    }

    /**
     * Bit-128 entries come back on the next access; others stay null.
     */
    public static final void releaseResource(int resourceIndex) {
        resources[resourceIndex] = null;
        System.gc();
    }

    public static final int getResourceWidth(int resourceIndex) {
        return widths[resourceIndex] & 65535;
    }

    public static final int getResourceHeight(int resourceIndex) {
        return heights[resourceIndex] & 65535;
    }

    /**
     * Reads the entry count, then reallocates the metadata arrays only when the capacity would
     * change. It reads each entry's flag byte and payload in file order, reporting progress
     * through GameLifecycle. An exception or out-of-memory error ends the loop early, but endLoad
     * still runs.
     */
    protected static final void loadResourceTable() {
        DataInputStream dataInputStream = openResourceStream("/res/res.bin");
        try {
            resourceCount = dataInputStream.readShort();

            // With reused arrays, earlier flags and sizes survive, because readResource only
            // writes those still zero.
            if (resources == null || resourceCount + 16 != resources.length) {
                capacity = resourceCount + 16;
                flags = new byte[capacity];
                widths = new short[capacity];
                heights = new short[capacity];
                resources = new Object[capacity];
            }

            GameLifecycle.beginLoad(resourceCount);

            loadedCount = 0;
            for (int i = 0; i < resourceCount; i++) {
                byte resourceType = dataInputStream.readByte();
                // Entries land at consecutive indices from 0, in file order.
                readResource(dataInputStream, loadedCount, resourceType);
                GameLifecycle.onLoaded(++loadedCount);
            }
        } catch (Exception exception) {
            // ignore
        } catch (OutOfMemoryError error) {
            // ignore
        } finally {
            closeQuietly(dataInputStream);
        }

        System.gc();
        GameLifecycle.endLoad();

    }


    /**
     * Puts an image from a resource path at any index and sets type 1 and its size
     * unconditionally; a failure leaves the slot unchanged.
     */
    public static final void loadImage(String path, int resourceIndex) {
        try {
            Image image = Image.createImage(path);
            resources[resourceIndex] = image;
            widths[resourceIndex] = (short) image.getWidth();
            heights[resourceIndex] = (short) image.getHeight();
            flags[resourceIndex] = 1;
        } catch (Exception e) {
            // ignore
        }
    }

    public static final void preloadResource(int resourceIndex) {
        loadResource(resourceIndex);
    }

    /**
     * Bit-64 entries only set their flag, flag 17 stores nothing, and bit-128 entries read no
     * payload now. Other entries read an Image (1), bytes (2, 9), shorts (3, 15), ints (4) or menu
     * tables (7). Flag, width and height are written only where still zero, so values set earlier
     * win, such as those from readDimensions.
     */
    private static final void readResource(DataInputStream dataInputStream, int resourceIndex, byte flag) throws IOException {
        int width = 0;
        int height = 0;
        int dataSize = 0;

        if ((flag & 64) != 0) {
            flags[resourceIndex] = flag;
            return;
        }
        if (flag == 17) {
            return;
        }

        if ((flag & 128) == 0) {
            if (flag == 1) {
                // Image payloads are an int length followed by encoded image bytes; the size comes
                // from the decoded image.
                byte[] imageData = new byte[dataInputStream.readInt()];
                readFully(dataInputStream, imageData);
                Image storedImage = Image.createImage(imageData, 0, imageData.length);
                width = storedImage.getWidth();
                height = storedImage.getHeight();
                resources[resourceIndex] = storedImage;
            }

            if (flag == 2 || flag == 9) {
                byte[] bytes = new byte[dataSize = readDimensions(dataInputStream, resourceIndex)];
                readFully(dataInputStream, bytes);
                resources[resourceIndex] = bytes;
            }

            if (flag == 3 || flag == 15) {
                short[] words = new short[dataSize = readDimensions(dataInputStream, resourceIndex)];
                short[] ret = words;
                for (int i = 0, len = ret.length; i < len; i++) {
                    ret[i] = dataInputStream.readShort();
                }
                resources[resourceIndex] = words;
            }

            if (flag == 4) {
                int[] dwords = new int[dataSize = readDimensions(dataInputStream, resourceIndex)];
                readInts(dataInputStream, dwords);
                resources[resourceIndex] = dwords;
            }

            // Menu tables are read in a fixed order: soft-key rows, per-menu frame styles, per-menu
            // layouts, per-menu headers, then per-menu item rows. The global tables are assigned
            // only while menuItems is still null, so the first set read stays in place.
            if (flag == 7) {
                byte[][] softKeyRows = new byte[dataInputStream.readUnsignedByte()][4];
                for (int i = 0; i < softKeyRows.length; i++) {
                    readFully(dataInputStream, softKeyRows[i]);
                }

                byte[] menuStyles = new byte[dataInputStream.readUnsignedByte()];
                readFully(dataInputStream, menuStyles);

                byte[][] menuLayouts = new byte[dataInputStream.readUnsignedByte()][2];
                for (int menu = 0; menu < menuLayouts.length; menu++) {
                    readFully(dataInputStream, menuLayouts[menu]);
                }

                // This count is read as a signed byte, unlike the unsigned counts above.
                byte[][] menuHeaders = new byte[dataInputStream.readByte()][6];
                for (int menu = 0; menu < menuHeaders.length; menu++) {
                    readFully(dataInputStream, menuHeaders[menu]);
                }

                // one list of item rows per menu header
                byte[][][] menuItems = new byte[menuHeaders.length][][];
                for (int menu = 0; menu < menuItems.length; menu++) {
                    byte[][] items = new byte[dataInputStream.readByte()][7];
                    menuItems[menu] = items;
                    for (int item = 0; item < items.length; item++) {
                        readFully(dataInputStream, items[item]);
                    }
                }
                if (GameLifecycle.menuItems == null) {
                    GameMain.softKeyRows = softKeyRows;
                    GameLifecycle.menuStyles = menuStyles;
                    GameLifecycle.menuLayouts = menuLayouts;
                    GameLifecycle.menuHeaders = menuHeaders;
                    GameLifecycle.menuItems = menuItems;
                }
            }

        }
        // The zero checks let a reused table keep its earlier values.
        if (flags[resourceIndex] == 0)
            flags[resourceIndex] = flag;

        if (widths[resourceIndex] == 0)
            widths[resourceIndex] = (short) width;

        if (heights[resourceIndex] == 0)
            heights[resourceIndex] = (short) height;

    }

    /**
     * Stores the two shorts as width and height and returns the element count. With the width's
     * top bit set, the pair forms one 31-bit count instead: 0x8001 and 0x0000 give 65536.
     * Otherwise it is the unsigned product, e.g. 20 by 30 gives 600.
     */
    private static final int readDimensions(DataInputStream dataInputStream, int resourceIndex) throws IOException {
        short w = dataInputStream.readShort();
        short h = dataInputStream.readShort();
        widths[resourceIndex] = w;
        heights[resourceIndex] = h;
        return (w & 32768) != 0 ? ((w & 32767) << 16 | h & '\uffff') : (w & '\uffff') * (h & '\uffff');
    }

    /**
     * The sign comes from the high byte: 0xFF 0x10 gives -240.
     */
    public static final int readBigEndianShort(byte[] data, int offset) {
        return data[offset] << 8 | data[offset + 1] & 255;
    }

    /**
     * Loops until the buffer is full or the stream ends; the count returned falls short of the
     * length only at end of stream.
     */
    public static final int readFully(DataInputStream dataInputStream, byte[] buffer) throws IOException {
        int bytesRead = 0;
        int bytesRemaining = buffer.length;

        int currentRead;
        while ((currentRead = dataInputStream.read(buffer, bytesRead, bytesRemaining - bytesRead)) != -1 && (bytesRead += currentRead) < bytesRemaining)
            ;

        return bytesRead;
    }

    private static void readInts(DataInputStream dataInputStream, int[] integers) throws IOException {
        int index = 0;
        int remaining = integers.length;

        while (index < remaining) {
            integers[index++] = dataInputStream.readInt();
        }
    }

    /**
     * Resources are looked up through the MIDlet's class, so paths are absolute within the JAR.
     */
    private static DataInputStream openResourceStream(String path) {
        InputStream inputStream = GameMidlet.instance.getClass().getResourceAsStream(path);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        return dataInputStream;
    }

    /**
     * Type 16 entries are an Object[] whose first element is the element type as a Byte and whose
     * third holds one array per xIndex, read at yIndex. Other types are one flat array read at
     * xIndex * width + yIndex, so width 10 gives offset 23 for (2, 3).
     */
    public static final int getPixel(int resourceIndex, int xIndex, int yIndex) {
        int resourceType = getResourceType(resourceIndex);

        if (resourceType == 16) {
            Object[] rleData = (Object[]) loadResource(resourceIndex);
            int elementType = ((Byte) rleData[0]).byteValue();
            Object rowData = ((Object[]) rleData[2])[xIndex];
            return readPixel(elementType, rowData, yIndex);
        } else {
            Object pixelArray = loadResource(resourceIndex);
            return readPixel(resourceType,
                    pixelArray,
                    xIndex * getResourceWidth(resourceIndex) + yIndex);
        }
    }

    /**
     * Types 2, 3 and 4 return signed values; 9 and 15 read the same arrays unsigned, so byte 0xFF
     * gives 255 rather than -1. Any other type gives 0.
     */
    private static int readPixel(int type, Object data, int offset) {
        switch (type) {
            case 2:
                return ((byte[]) data)[offset];
            case 3:
                return ((short[]) data)[offset];
            case 4:
                return ((int[]) data)[offset];
            case 9:
                return ((byte[]) data)[offset] & 255;
            case 15:
                return ((short[]) data)[offset] & '\uffff';
            default:
                return 0;
        }
    }

    /**
     * Reads by flat offset, without getPixel's width arithmetic.
     */
    public static final int getRawPixel(int resourceIndex, int offset) {
        int resourceType = getResourceType(resourceIndex);
        Object pixelData = loadResource(resourceIndex);
        return readPixel(resourceType, pixelData, offset);
    }

    /**
     * Walks down one column for the first row equal to targetPixel, using the stored height as the
     * row count; returns -1 if none matches.
     */
    public static final int indexOfPixel(int resourceIndex, int columnIndex, int targetPixel) {
        int height = getResourceHeight(resourceIndex);

        for (int rowIndex = 0; rowIndex < height; rowIndex++) {
            int pixelData = getPixel(resourceIndex, rowIndex, columnIndex);
            if (targetPixel == pixelData) {
                return rowIndex;
            }
        }
        return -1;
    }

    public static final DataInputStream openByteStream(byte[] source) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(source);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        return dataInputStream;
    }

    /**
     * Swallows close failures so finally blocks don't throw.
     */
    public static final void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception exception) {
            // ignore
        }
    }

    public static final void closeQuietly(OutputStream stream) {
        try {
            stream.close();
        } catch (Exception exception) {
            // ignore
        }
    }

    /**
     * Must run before the other store methods, which index storeNames and storeData.
     */
    public static final void setStoreNames(String[] names) {
        storeNames = names;
        int length = names.length;
        storeData = new byte[length][];
    }

    /**
     * Makes the next saveStore write this store, provided it is loaded.
     */
    public static final void markStoreDirty(int index) {
        dirtyMask |= 1 << index;
    }

    /**
     * Returns the last read or save status and resets it to 0, so each failure is reported once.
     */
    public static final int takeStoreStatus() {
        int previousStatus;
        previousStatus = storeStatus;
        storeStatus = 0; // clear status after read
        return previousStatus;
    }

    /**
     * Reads the store on first access and caches it. The loaded bit is set only on success, so a
     * missing store returns null with status 1 and is read again next time.
     */
    public static final byte[] getStoreData(int idx, boolean skipLoad) {
        int bitMask = 1 << idx;
        if ((loadedMask & bitMask) == 0) {
            storeData[idx] = readStore(storeNames[idx]);
            if (storeStatus == 0)
                loadedMask |= bitMask;
        }
        return storeData[idx];
    }

    /**
     * Always uses store 0, whatever index is given. The cached bytes are dropped after decoding,
     * and the loaded bit with them, so a later call reads the store again.
     */
    public static final int[] loadStoreInts(int index) {
        int[] resultArray;
        resultArray = null;

        byte[] rawData = getStoreData(0, false);
        if (storeStatus == 0) {
            DataInputStream stream = openByteStream(rawData);
            resultArray = new int[rawData.length >> 2];
            try {
                readInts(stream, resultArray);
            } catch (Exception e) {
                // ignore
            } finally {
                closeQuietly(stream);
            }
            storeData[0] = null;
            loadedMask &= ~1;
        }
        return resultArray;
    }

    /**
     * Caches newData and marks the store loaded. It is marked dirty only when the content differs
     * from the cache: null against non-null, a different length or any differing byte. Setting
     * identical bytes leaves an earlier dirty bit as it was.
     */
    public static final void setStoreData(int idx, byte[] newData) {
        int bitMask = 1 << idx;
        boolean modified = false;
        if (storeData[idx] == null && newData != null) {
            modified = true;
        }
        if (storeData[idx] != null && newData == null) {
            modified = true;
        }
        if (storeData[idx] != null && newData != null && storeData[idx].length != newData.length) {
            modified = true;
        }
        if (!modified && storeData[idx] != null && newData != null && storeData[idx].length == newData.length) {
            for (int i = 0, n = newData.length; i < n; i++) {
                if (storeData[idx][i] != newData[i]) {
                    modified = true;
                    break;
                }
            }
        }
        storeData[idx] = newData;
        if (modified) {
            dirtyMask |= bitMask;
        }
        loadedMask |= bitMask;
    }

    /**
     * Serializes data as big-endian ints, four bytes each, and stores it in slot 0 through
     * setStoreData, so unchanged values don't mark it dirty.
     */
    public static final void setStoreInts(int index, int[] data) {
        setStoreData(0, intsToBytes(data));
    }

    private static byte[] intsToBytes(int[] integers) {
        int length = integers.length;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(length << 2);
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            for (int i = 0; i < length; i++) {
                dataStream.writeInt(integers[i]);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            closeQuietly(dataStream);
        }

        return byteStream.toByteArray();
    }

    /**
     * Writes only a store that is both loaded and dirty: a new store gets one record, otherwise
     * the first enumerated record is overwritten. On success the dirty bit is cleared. A full
     * store sets status 2 and other failures 3, leaving the bit set.
     */
    public static final void saveStore(int idx) {
        if ((dirtyMask & loadedMask & 1 << idx) != 0) {
            RecordStore recordStore = null;
            String storeName = storeNames[idx];
            byte[] storeData = ResourceManager.storeData[idx];
            // Reset here, so a store whose cached data is null counts as saved and loses its dirty
            // bit.
            storeStatus = 0;

            if (storeData != null) {
                try {
                    recordStore = RecordStore.openRecordStore(storeName, true);

                    if (recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(storeData, 0, storeData.length);
                    } else {
                        RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                        int currentRecordId = enumeration.nextRecordId();
                        enumeration.destroy();
                        recordStore.setRecord(currentRecordId, storeData, 0, storeData.length);
                    }
                } catch (RecordStoreFullException e) {
                    storeStatus = 2;
                } catch (Exception e) {
                    storeStatus = 3;
                } finally {
                    try {
                        if (recordStore != null)
                            recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }

            if (storeStatus == 0)
                dirtyMask &= ~(1 << idx);
        }
    }

    /**
     * Opens without creating and returns the record with ID 1. Status becomes 1 when the store is
     * missing or empty, 2 when full and 3 on other errors, and in each of these cases the result
     * stays null.
     */
    private static final byte[] readStore(String storeName) {
        storeStatus = 0;

        byte[] result = null;

        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(storeName, false);

            if (recordStore.getNumRecords() == 0) {
                storeStatus = 1;
            } else {
                result = recordStore.getRecord(1);
            }
        } catch (RecordStoreNotFoundException e) {
            storeStatus = 1;
        } catch (RecordStoreFullException e) {
            storeStatus = 2;
        } catch (Exception e) {
            storeStatus = 3;
        } finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception e) {
                // ignore
            }
        }

        return result;
    }

    public static final void saveAllStores() {
        int storeCount = storeNames.length;
        for (int i = 0; i < storeCount; i++) {
            saveStore(i);
        }
    }

    /**
     * Deletes the record store, ignoring failures such as a missing store, then drops the cache
     * and both bits so the next read goes back to the device.
     */
    public static final void clearStore(int idx) {
        String storeName = storeNames[idx];
        if (storeName != null) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }
        }

        storeData[idx] = null;
        int bitMask = 1 << idx;
        dirtyMask &= ~bitMask;
        loadedMask &= ~bitMask;
    }

    public static final void clearAllStores() {
        int storeCount = storeNames.length;
        for (int i = 0; i < storeCount; i++) {
            clearStore(i);
        }
    }

    /**
     * Converts position and size to edges: left 5 with width 10 gives left 5, right 15.
     */
    public static final void setRect(int[] rect, int left, int top, int width, int height) {
        rect[0] = left;
        rect[2] = left + width;
        rect[1] = top;
        rect[3] = top + height;
    }

    public static final void copyRect(int[] destination, int[] source) {
        System.arraycopy(source, 0, destination, 0, 4);
    }

    /**
     * Shrinks rect in place to its overlap with the given box. A disjoint box leaves right <= left
     * or bottom <= top, which isRectEmpty detects; [0,0,100,100] with box 90,90,20,20 becomes
     * [90,90,100,100].
     */
    public static final void intersectRect(int[] rect, int left, int top, int width, int height) {
        setRect(scratchRect, left, top, width, height);
        int[] other = scratchRect;

        if (rect[0] < other[0]) {
            rect[0] = other[0];
        }

        if (rect[1] < other[1]) {
            rect[1] = other[1];
        }

        if (rect[2] > other[2]) {
            rect[2] = other[2];
        }

        if (rect[3] > other[3]) {
            rect[3] = other[3];
        }
    }

    /**
     * Grows rect in place to the bounding box of both, empty rectangles included.
     */
    public static final void unionRect(int[] rect, int[] other) {
        if (rect[0] > other[0]) {
            rect[0] = other[0];
        }

        if (rect[1] > other[1]) {
            rect[1] = other[1];
        }

        if (rect[2] < other[2]) {
            rect[2] = other[2];
        }

        if (rect[3] < other[3]) {
            rect[3] = other[3];
        }
    }

    /**
     * Right and bottom edges are exclusive, so zero width or height counts as empty.
     */
    public static final boolean isRectEmpty(int[] rect) {
        return rect[2] <= rect[0] || rect[3] <= rect[1];
    }
}
