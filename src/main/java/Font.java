/*
 * Measures and draws text stored as glyph-index bytes, and builds such byte records. loadFonts
 * reads two font sprites with their char maps and scans the /txt entry headers; loadFontResource
 * then reads one text table into shared static buffers, where string i occupies charData bytes
 * charOffsets[i] up to charOffsets[i+1]. A string is referenced by an int whose low 16 bits give
 * its index and whose bit 16 asks for wrapping. layoutText stores the width, font and wrap slot of
 * such a reference, and getMaxLineWidth, getTextHeight and drawIndexed read what it stored, so it
 * has to run on a reference after each table load. Wrapped strings share 28 slots of per-line
 * widths and break offsets, which buildLines fills and drawLines walks, while the write and append
 * helpers grow plain byte[] records and leave their end offset in lastLength for chaining the next
 * call.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

public final class Font {
    public static int lastIndex = -1;

    /// Line height, in pixels, of each loaded font.
    public static int[] lineHeights = null;

    /**
     * The two font sprites loaded by loadFonts; measureHeight uses font 0's line height for any
     * plain record.
     */
    public static Sprite[] fonts = null;
    /**
     * Per font, a string whose char positions are the glyph indices; indexOfChar, writeChar and
     * writeString look characters up here.
     */
    public static String[] charMaps = null;

    /**
     * Number of leading records in the /txt table whose type byte is 9, as counted by loadFonts.
     */
    public static int pageCount = 0;

    /**
     * Data block of each text entry, as read by readEntry; filled only when more than one entry
     * exists.
     */
    public static Object[] entryData = null;

    public static int currentId = -1;
    /**
     * Glyph-index bytes of every string in the loaded table, back to back; kept across loads when
     * the previous table's length was at least as large.
     */
    private static Object charData = null;
    /**
     * Byte length of the current table's string data, as given by its header.
     */
    private static int charDataLength = 0;

    /// Start offset of each string in charData
    private static short[] charOffsets = null;
    private static short[] charWrapIndex = null;   // Width of a string, or -(wrap slot + 1) when it is wrapped
    private static byte[] charFontIndex = null;    // Font index for a string
    private static short[] spaceOffsets = null;    // Positions of forced line breaks
    private static int spaceCount = 0;
    private static int[] extraValues = null;
    private static int extraCount = 0;
    private static short[] softBreaks = null;    // Positions of special characters where words can be wrapped mid word
    private static int softBreakCount = 0;
    private static short[] lineCounts = null;     // Number of lines per wrap slot
    private static short[][] lineStarts = null;     // Width of each line
    private static short[][] breakOffsets = null;    // Offsets into the string for each line break
    /// End offset after the most recent write into a buffer.
    public static int lastLength = 0;

    /**
     * Loads text table id into the shared buffers. All 28 wrap slots and every string's width and
     * font are reset, so strings must be laid out again with layoutText.
     */
    public static final void loadFontResource(int id, int progress) throws IOException {
        // Stored first so getCurrentId reports this id even while the table is still being read.
        currentId = id;
        // The 28 slot arrays are allocated once and reused; the loop below empties them so
        // layoutText sees every slot as free.
        if (lineStarts == null) {
            lineStarts = new short[28][];
            breakOffsets = new short[28][];
            lineCounts = new short[28];
        }
        for(int i = 0; i < 28; ++i) {
            lineStarts[i] = null;
            breakOffsets[i] = null;
            lineCounts[i] = 0;
        }

        // Reset char wrap values
        if (charWrapIndex != null) {
            for(int i = 0; i < charWrapIndex.length; ++i) {
                charWrapIndex[i] = 0;
                charFontIndex[i] = 0;
            }
        }

        // Runs a collection before readCharTable may allocate new, larger buffers, so memory from
        // the slots dropped above can be reclaimed first.
        System.gc();
        // Record id of the /txt archive; the finally block closes the stream even when parsing
        // fails.
        InputStream resource = Archive.openRecord("/txt", id, true);
        try {
            readCharTable(resource, progress);
        } finally {
            resource.close();
        }
    }

    /// Id staged by the last call to loadFontResource().
    public static final int getCurrentId() {
        return currentId;
    }

    public static final char readChar(InputStream inputStream) throws IOException {
        // The second byte is shifted up by 8, so the pair is read low byte first.
        int value = Archive.readByte(inputStream) + (Archive.readByte(inputStream) << 8);
        return (char)value;
    }

    public static final String readFixedString(InputStream inputStream) throws IOException {
        StringBuffer buffer = new StringBuffer(5);

        // Always consumes exactly 5 chars, 10 bytes, whatever they contain.
        for(int i = 0; i < 5; ++i) {
            buffer.append(readChar(inputStream));
        }

        return buffer.toString();
    }

    // 5-char name followed by seven 16-bit header values
    public static final void readEntry(InputStream inputStream, int id, String[] nameList, Object[] dataList) throws IOException {
        // Names are stored lower-cased, so the prefix tests in loadFonts match against lower-case
        // text.
        nameList[id] = readFixedString(inputStream).toLowerCase();
        int count1 = Archive.readUnsignedShort(inputStream);
        int count2 = Archive.readUnsignedShort(inputStream);
        int count3 = Archive.readUnsignedShort(inputStream);
        int count4 = Archive.readUnsignedShort(inputStream);
        int recordSize = Archive.readUnsignedShort(inputStream);
        int dataStart = Archive.readUnsignedShort(inputStream);
        int dataEnd = Archive.readUnsignedShort(inputStream);

        // Skips the tables between the header and the data: count1 - 2 + count2 + count3 +
        // 2*count4 16-bit values, hence the final << 1 to turn them into bytes. Example: counts 3,
        // 1, 1, 2 skip (3-2+1+1+4)*2 = 14 bytes.
        Archive.skipFully(inputStream, (count1 - 2 + count2 + count3 + (count4 << 1)) << 1);
        // Only the dataEnd - dataStart bytes are kept; a dataEnd below dataStart gives a negative
        // size, which Java rejects with an exception.
        byte[] data = new byte[dataEnd - dataStart];

        Archive.readWithProgress(inputStream, data, 0, data.length, 0);
        // The remainder of the recordSize bytes is skipped, so the stream ends on the start of the
        // next entry.
        Archive.skipFully(inputStream, recordSize - data.length);
        dataList[id] = data;
    }

    public static final void readCharTable(InputStream inputStream, int totalProgress) throws IOException {
        // The 5-char table name is read only to move past it.
        readFixedString(inputStream);
        // Saved before the header overwrites charDataLength, to decide below whether the old
        // charData is big enough.
        int previousLength = charDataLength;
        int stringCount = Archive.readUnsignedShort(inputStream);
        spaceCount = Archive.readUnsignedShort(inputStream);
        softBreakCount = Archive.readUnsignedShort(inputStream);
        extraCount = Archive.readUnsignedShort(inputStream);
        charDataLength = Archive.readUnsignedShort(inputStream);
        // Existing arrays are dropped only when too small for this table; larger ones stay, so
        // repeated loads avoid new allocations.
        if (spaceOffsets != null && spaceOffsets.length < spaceCount) {
            spaceOffsets = null;
        }

        if (softBreaks != null && softBreaks.length < softBreakCount) {
            softBreaks = null;
        }

        if (extraValues != null && extraValues.length < extraCount) {
            extraValues = null;
        }

        if (charData != null && previousLength < charDataLength) {
            charData = null;
        }

        System.gc();
        // The per-string arrays are allocated only when absent, sized by this table's string
        // count, with one extra offset for the sentinel.
        if (charOffsets == null) {
            charOffsets = new short[stringCount + 1];
            charWrapIndex = new short[stringCount];
            charFontIndex = new byte[stringCount];
        }

        if (spaceOffsets == null) {
            spaceOffsets = new short[spaceCount];
        }

        if (softBreaks == null) {
            softBreaks = new short[softBreakCount];
        }

        if (extraValues == null) {
            extraValues = new int[extraCount];
        }

        if (charData == null) {
            charData = new byte[charDataLength];
        }

        // Sentinel end offset, so string i always spans charOffsets[i] to charOffsets[i+1], the
        // last string included.
        charOffsets[stringCount] = (short)charDataLength;

        int i;
        // Stream order after the header: string start offsets, forced-break offsets, soft-break
        // offsets, 32-bit extra values, then the glyph bytes.
        for(i = 0; i < stringCount; ++i) {
            charOffsets[i] = (short)Archive.readUnsignedShort(inputStream);
        }

        for(i = 0; i < spaceCount; ++i) {
            spaceOffsets[i] = (short)Archive.readUnsignedShort(inputStream);
        }

        for(i = 0; i < softBreakCount; ++i) {
            softBreaks[i] = (short)Archive.readUnsignedShort(inputStream);
        }

        for(i = 0; i < extraCount; ++i) {
            extraValues[i] = Archive.readInt(inputStream);
        }

        byte[] data = (byte[])charData;
        Archive.readWithProgress(inputStream, data, 0, charDataLength, totalProgress);
    }

    /**
     * getSprite must leave a char map in Sprite.text; otherwise an IOException is thrown.
     * lineHeights gets the signed points[0][1], which drawLines uses as the line height.
     */
    public static final void setupFont(int index, Archive handle, int charLimit) throws IOException {
        fonts[index] = handle.getSprite(charLimit);
        if (Sprite.text != null) {
            charMaps[index] = Sprite.text;
            lineHeights[index] = getBaseline(index);
        } else {
            throw new IOException("No char map");
        }
    }

    public static final void loadFonts(int totalProgress) throws IOException {
        fonts = new Sprite[2];
        charMaps = new String[2];
        lineHeights = new int[2];
        // Half of totalProgress goes to the font archive and the rest is shared among the text
        // entries. Example: 101 gives 50 to fonts and 51 to entries.
        int fontProgress = totalProgress >> 1;
        int remainingProgress = totalProgress - fontProgress;
        Archive handle = Archive.load("/font", null, false, fontProgress);

        int index;
        // Both fonts come from the same archive handle, one getSprite call each, font 0 first.
        for(index = 0; index < 2; ++index) {
            setupFont(index, handle, 0);
        }

        // With the empty prefix every name matches, so matchIndex ends at the last entry read; the
        // two-letter fallback needs a prefix longer than 2 chars.
        String prefix = "";
        // An absolute path makes getResourceAsStream read /txt from the classpath root; the String
        // class only serves as the anchor for the lookup.
        InputStream stream = "/txt".getClass().getResourceAsStream("/txt");
        try {
            // The leading chunk is a table of 6-byte records: a 4-byte size, then a type byte at
            // offset 4.
            byte[] table = Archive.readChunk(stream);

            // Each table record is 6 bytes; type 9 marks a text entry
            for(index = 0; index < table.length && table[index + 4] == 9; index += 6) {
                ++pageCount;
            }

            // A single entry is not parsed here; after the stream closes it is selected as index
            // 0.
            if (pageCount > 1) {
                String[] nameList = new String[pageCount];
                entryData = new Object[pageCount];
                int matchIndex = -1;
                int entryId = -1;
                int byteOffset = 0;

                // Entries are read in table order, so each readEntry consumes exactly its own
                // record from the shared stream.
                for(int offset = 0; offset < pageCount; ++offset) {
                    int size = Archive.readInt(table, byteOffset + 0);
                    if (table[byteOffset + 4] == 9) {
                        readEntry(stream, offset, nameList, entryData);
                        if (nameList[offset].startsWith(prefix)) {
                            matchIndex = offset;
                        } else if (matchIndex < 0 && entryId < 0 && prefix.length() > 2 && nameList[offset].indexOf(prefix.substring(0, 2)) == 0) {
                            entryId = offset;
                        }
                    } else {
                        Archive.skipFully(stream, size);
                    }

                    // The share asked for is the remaining progress divided by the entries still
                    // to read. Example: 51 over 3 entries asks for 17 on the first step.
                    remainingProgress -= GameView.addProgress(remainingProgress / (pageCount - offset));
                    byteOffset += 6;
                }

                // Falls back to the two-letter match when nothing matched the full prefix; both
                // can still be -1.
                if (matchIndex < 0) {
                    matchIndex = entryId;
                }

                // Slot 3 of the Archive setting arrays holds the selected text entry; the current
                // value is replaced only while it is still negative.
                Archive.defaultValues[3] = matchIndex;
                if (Archive.currentValues[3] < 0) {
                    Archive.currentValues[3] = matchIndex;
                }

                Archive.kinds[3] = pageCount > 1 ? (byte)1 : (byte)0;
            }
        } finally {
            stream.close();
        }

        if (pageCount == 1) {
            Archive.defaultValues[3] = 0;
            Archive.currentValues[3] = 0;
        }

    }

    /**
     * The low 16 bits of ch select the string; bit 16 (65536) asks for wrapping at width
     * maxWidth. A string that already holds a wrap slot reuses it; otherwise the first free
     * slot of the 28 is taken. Slots are freed only by loadFontResource, so a 29th wrapped string
     * per load throws.
     */
    public static final void layoutText(int ch, int font, int maxWidth) {
        if (ch < 0) {
            return;
        }

        int encoding = ch & 0xFFFF;
        // The font is stored per string, so later measuring, height and drawing of the same
        // reference use it.
        charFontIndex[encoding] = (byte)font;
        if ((ch & 65536) != 0) {
            int lineIndex = -1;
            // A non-negative value is a plain width, so this string holds no slot yet and the
            // first empty slot is taken.
            if (charWrapIndex[encoding] >= 0) {
                for(int i = 0; i < lineStarts.length; ++i) {
                    if (lineStarts[i] == null) {
                        lineIndex = i;
                        break;
                    }
                }
            } else {
                // The string already owns a slot; it is reused and buildLines rebuilds its lines.
                lineIndex = -(charWrapIndex[encoding] + 1);
            }

            if (lineIndex == -1) {
                throw new IllegalStateException("No wrap index");
            }

            // Slot s is stored as -(s+1) so it can't be confused with a width: slot 0 becomes -1
            // and slot 3 becomes -4.
            charWrapIndex[encoding] = (short)(-(lineIndex + 1));
            buildLines(ch, font, maxWidth, lineIndex);
        } else {
            // Unwrapped strings store the width of the whole string, trailing zero bytes ignored
            // and with no spacing after the last glyph.
            charWrapIndex[encoding] = (short)measureRange(charData, font, charOffsets[encoding], charOffsets[encoding + 1], false, true);
        }

    }

    /**
     * Length-prefixed form: a 16-bit count, then that many bytes; with a count of 0 nothing else
     * is written.
     */
    public static final void writeBytes(OutputStream outputStream, Object bytes, int offset, int length) throws IOException {
        Archive.writeShort(outputStream, length);
        if (length == 0) {
            return;
        } else {
            outputStream.write((byte[])bytes, offset, length);
        }
    }

    public static final Object readByteArray(InputStream inputStream) throws IOException {
        int length;
        // A zero length yields null rather than an empty array; measureLength treats null as
        // length 0 and drawText draws nothing for it.
        if ((length = Archive.readUnsignedShort(inputStream)) == 0) {
            return null;
        } else {
            byte[] data = new byte[length];
            Archive.readWithProgress(inputStream, data, 0, length, 0);
            return data;
        }
    }

    /**
     * Byte length of string ch & 0xFFFF, trailing zeros included; the wrap bit is ignored and a
     * negative reference gives 0.
     */
    public static final int getCharDataLength(int ch) {
        if (ch < 0) {
            return 0;
        } else {
            int index = ch & 0xFFFF;
            return charOffsets[index + 1] - charOffsets[index];
        }
    }

    /// Returns the length of a record without its trailing zero bytes.
    public static final int measureLength(Object record) {
        if (record == null) {
            return 0;
        } else if (record instanceof int[]) {
            int index = ((int[])record)[0] & 0xFFFF;
            return charOffsets[index + 1] - charOffsets[index];
        } else {
            byte[] array = (byte[])record;
            int end = array.length;

            // Trailing zeros count as unused buffer space: bytes 4, 9, 0, 0 give a length of 2.
            while(end > 0 && array[end - 1] == 0) {
                --end;
            }

            return end;
        }
    }

    /**
     * Without the wrap bit, the value layoutText stored is returned as is; with it, the widest
     * line of the string's slot, or 0 when the string holds no slot.
     */
    public static final int getMaxLineWidth(int ch) {
        int index;
        if (ch >= 0) {
            index = ch & 0xFFFF;
            if ((ch & 65536) == 0) {
                return charWrapIndex[index];
            }

            if (charWrapIndex[index] < 0) {
                int slot = -(charWrapIndex[index] + 1);
                short maxWidth = 0;
                short[] widths = lineStarts[slot];

                for(int i = 0; i < widths.length; ++i) {
                    if (widths[i] > maxWidth) {
                        maxWidth = widths[i];
                    }
                }

                return maxWidth;
            }
        }

        return 0;
    }

    /**
     * A negative length measures a record up to its last non-zero byte; records are always
     * measured in font 0 and get no soft-break glyph.
     */
    public static final int measureWidth(Object string, int length) {
        if (string instanceof int[]) {
            return getMaxLineWidth(((int[])string)[0]);
        } else {
            if (length < 0) {
                length = measureLength(string);
            }

            return measureRange(string, 0, 0, length, false, false);
        }
    }

    public static final int measureHeight(Object string) {
        // A plain record always counts as one line of font 0.
        return string instanceof int[] ? getTextHeight(((int[])string)[0]) : lineHeights[0];
    }

    /**
     * Glyph 0, the space, takes its width from frameSize instead of getBounds.
     */
    public static final int getGlyphAdvance(int glyph, int font) {
        return glyph == 0 ? fonts[font].frameSize[2] : fonts[font].getBounds(glyph)[2];
    }

    // True when the range does not already end with glyph 17 and ends on a soft break
    private static boolean isSoftBreak(Object array, int end) {
        boolean result;
        if (result = ((byte[])array)[end - 1] != 17) {
            int i;
            // Moves to the first soft break at or after end; the match below relies on softBreaks
            // being in ascending order.
            for(i = 0; i < softBreakCount && softBreaks[i] < end; ++i) {
            }

            result = softBreakCount > 0 && i < softBreakCount && softBreaks[i] == end;
        }

        return result;
    }

    /**
     * Width in pixels of bytes start..end in the given font. Each glyph adds its bounds width plus
     * the signed spacing points[0][0]; byte 0 adds half of frameSize[2]. One spacing is removed
     * at the end because none follows the last glyph, unless the range ends on a soft break, where
     * the width of glyph 17 is appended instead. Example: widths 5 and 6 with spacing 1 give
     * 5+1+6+1-1 = 12.
     */
    public static final int measureRange(Object string, int font, int start, int end, boolean includeAdvances, boolean skipTrailing) {
        byte[] bytes = (byte[])string;
        int trimmedEnd = end;
        if (skipTrailing) {
            // Ignore trailing zero bytes
            while(trimmedEnd > start && bytes[trimmedEnd - 1] == 0) {
                --trimmedEnd;
            }
        }

        // An empty or all-zero range has width 0, so no spacing is taken away for it.
        if (start == trimmedEnd) {
            return 0;
        } else {
            int width = 0;

            for(int i = start; i < trimmedEnd; ++i) {
                // The (byte) cast makes the spacing signed, so a stored 255 acts as -1 per glyph.
                width += bytes[i] == 0 ? fonts[font].frameSize[2] >> 1 : fonts[font].getBounds(bytes[i])[2] + (byte)fonts[font].points[0][0];
            }

            if (includeAdvances) {
                includeAdvances = isSoftBreak(string, trimmedEnd);
            }

            if (includeAdvances) {
                width += fonts[font].getBounds(17)[2];
            } else {
                width -= (byte)fonts[font].points[0][0];
            }

            return width;
        }
    }

    /**
     * A wrapped string's height is its line count times its font's line height, so 3 lines at
     * height 12 give 36; anything else is one line high.
     */
    public static final int getTextHeight(int ch) {
        if (ch < 0) {
            return 0;
        }

        int index = ch & 0xFFFF;
        
        if ((ch & 0x10000) != 0 && charWrapIndex[index] < 0) {
            int slot = -(charWrapIndex[index] + 1);
            return lineCounts[slot] * lineHeights[charFontIndex[index]];
        }
        
        return lineHeights[charFontIndex[index]];
    }

    public static final int getBaseline(int index) {
        // The cast makes the value signed, so it can be negative.
        return (byte)fonts[index].points[0][1];
    }

    /**
     * Grows in steps of minSize, and a new array is at least minSize long. Example: length 20,
     * required 45 and minSize 20 give (25/20)+1 = 2 steps and a new length of 60, with the old
     * values copied to the front.
     */
    public static final short[] ensureShortCapacity(short[] array, int requiredLength, int minSize) {
        if (requiredLength > 0 && array == null) {
            return new short[minSize > requiredLength ? minSize : requiredLength];
        } else if (array.length < requiredLength) {
            int steps = (requiredLength - array.length) / minSize + 1;
            short[] grown = new short[array.length + steps * minSize];
            System.arraycopy(array, 0, grown, 0, array.length);
            return grown;
        } else {
            return array;
        }
    }

    /**
     * Returns array itself when it is big enough; otherwise it returns a new array of exactly
     * requiredSize holding the old bytes with the rest zeroed, so callers must keep the returned
     * object.
     */
    public static final Object ensureByteCapacity(Object array, int requiredSize) {
        byte[] intermediate = null;
        int offset = 0;
        if (array == null) {
            intermediate = new byte[requiredSize];
        } else {
            byte[] currentBytes = (byte[])array;
            int currentSize = currentBytes.length;
            if (requiredSize > currentSize) {
                intermediate = new byte[requiredSize];
                offset = currentSize;
                System.arraycopy(array, 0, intermediate, 0, currentSize);
            }
        }

        if (intermediate != null) {
            for(int i = offset; i < intermediate.length; ++i) {
                intermediate[i] = 0;
            }

            return intermediate;
        } else {
            return array;
        }
    }

    private static boolean isBreakable(int ch) {
        // Bytes 0, 17, 19, 20, 21, 22, 24 and 25 count as break bytes; buildLines allows a line
        // break where one of them is followed by a byte that is not one.
        if (ch != 0 && ch != 17 && ch != 19 && ch != 20 && ch != 21 && ch != 22 && ch != 25 && ch != 24) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Greedy wrap of string (id & 0xFFFF) into slot elementIndex so that no line is wider than
     * maxWidth, measured in the given font. currentOffset is the start of the line being built,
     * startOffset is the last break candidate that still fit, and currentXOffset is the candidate
     * being tried. A candidate that overflows sends the line back to the last fitting one. When
     * nothing has fit yet, the word can't be split and an IllegalStateException is thrown.
     */
    private static void buildLines(int id, int font, int maxWidth, int elementIndex) {
        int wrapIndex = id & 0xFFFF;
        lineCounts[elementIndex] = 1;
        int currentOffset = charOffsets[wrapIndex];
        short endOffset = charOffsets[wrapIndex + 1];
        int startOffset = currentOffset;
        int currentXOffset = currentOffset;

        int spaceIndex;
        // Moves both break cursors past breaks that lie before this string, since both lists hold
        // charData offsets for the whole table.
        for(spaceIndex = 0; spaceIndex < spaceCount && spaceOffsets[spaceIndex] < currentOffset; ++spaceIndex) {
        }

        int softBreakIndex = 0;

        for(softBreakIndex = 0; softBreakIndex < softBreakCount && softBreaks[softBreakIndex] < currentOffset; ++softBreakIndex) {
        }

        int lineCount = 0;

        while(currentOffset < endOffset) {
            // -1 = end of string, 0 = word boundary, 1 = soft break, 2 = forced break
            int nextBreakType = -1;

            int width;
            // Scans forward one byte at a time to the next break candidate; at a word boundary the
            // break bytes stay at the end of the earlier line.
            while (true) {
                ++currentXOffset;
                if (currentXOffset >= endOffset) {
                    break;
                }

                if (spaceIndex < spaceCount && currentXOffset == spaceOffsets[spaceIndex]) {
                    nextBreakType = 2;
                    break;
                }

                if (softBreakIndex < softBreakCount && currentXOffset == softBreaks[softBreakIndex]) {
                    nextBreakType = 1;
                    break;
                }

                if (isBreakable(((byte[])charData)[currentXOffset - 1]) && !isBreakable(((byte[])charData)[currentXOffset])) {
                    nextBreakType = 0;
                    break;
                }
            }

            // Width from the line start to the candidate with trailing zeros ignored, plus the
            // glyph-17 width when the candidate is a soft break.
            width = measureRange(charData, font, currentOffset, currentXOffset, true, true);
            if (width <= maxWidth) {
                // The rest of the string fits on the current line, so wrapping is finished.
                if (nextBreakType == -1) {
                    break;
                }

                if (nextBreakType == 2) {
                    // A forced break starts a new line at the candidate; several forced breaks at
                    // the same offset each add a break, giving empty lines.
                    for(currentOffset = currentXOffset; spaceIndex < spaceCount && spaceOffsets[spaceIndex] == currentXOffset; ++spaceIndex) {
                        breakOffsets[elementIndex] = ensureShortCapacity(breakOffsets[elementIndex], lineCount + 1, 20);
                        breakOffsets[elementIndex][lineCount] = (short)currentOffset;
                        ++lineCount;
                    }
                } else if (nextBreakType == 1) {
                    ++softBreakIndex;
                }
            } else {
                if (currentOffset == startOffset) {
                    throw new IllegalStateException("Word too long in string " + wrapIndex + " at offset " + (currentOffset - charOffsets[wrapIndex]));
                }

                // Breaks at the last candidate that fit and rescans from there on a new line.
                // Example: the line starts at 0, candidate 10 measures 30 and fits a maxWidth of
                // 50, candidate 20 measures 60 and overflows, so a break is stored at 10 and
                // scanning resumes from 10.
                breakOffsets[elementIndex] = ensureShortCapacity(breakOffsets[elementIndex], lineCount + 1, 20);
                breakOffsets[elementIndex][lineCount] = (short)startOffset;
                currentOffset = startOffset;
                ++lineCount;
                currentXOffset = startOffset;
            }

            // The candidate just handled becomes the fallback for the next overflow; after a wrap
            // it equals the new line start.
            startOffset = currentXOffset;
        }

        // lineCount counts breaks, so there is one more line than breaks.
        lineCounts[elementIndex] = (short)(lineCount + 1);
        // Grows the width array to at least the line count; a longer array from an earlier layout
        // is kept.
        lineStarts[elementIndex] = ensureShortCapacity(lineStarts[elementIndex], lineCounts[elementIndex], 1);
        startOffset = charOffsets[wrapIndex];
        endOffset = charOffsets[wrapIndex + 1];

        int counter;
        // Each line is measured from its start to its break, with the glyph-17 width when it ends
        // on a soft break; the last line runs to the string end without it.
        for(counter = 0; counter < lineCount; ++counter) {
            lineStarts[elementIndex][counter] = (short)measureRange(charData, charFontIndex[wrapIndex], startOffset, breakOffsets[elementIndex][counter], true, true);
            startOffset = breakOffsets[elementIndex][counter];
        }

        lineStarts[elementIndex][counter] = (short)measureRange(charData, charFontIndex[wrapIndex], startOffset, endOffset, false, true);
    }

    /**
     * Plain records are drawn on one line in the given font; an int[] reference is drawn with the
     * font and layout stored by layoutText, so the font argument is then not used.
     */
    public static final void drawText(Graphics g, Object string, int length, int font, int x, int y, boolean alignLeft, int maxWidth) {
        if (string != null) {
            if (string instanceof int[]) {
                drawIndexed(g, ((int[])string)[0], x, y, alignLeft, maxWidth);
            } else {
                if (length < 0) {
                    length = measureLength(string);
                }

                drawSegment(g, string, font, 0, length, x, y, measureRange(string, font, 0, length, false, false), false, alignLeft, maxWidth);
            }
        }
    }

    public static final void drawIndexed(Graphics g, int index, int x, int y, boolean alignLeft, int maxWidth) {
        if (index < 0) {
            return;
        }

        drawLines(g, index, x, y, alignLeft, maxWidth);
    }

    /**
     * Draws each wrapped line with lineHeights[font] as the line height. Lines above clipY are
     * skipped, and drawing stops below bottomEdge. totalWidth is reassigned after each pass, so it
     * always holds the width of the line about to be drawn, including the last one.
     */
    private static void drawLines(Graphics g, int id, int x, int y, boolean alignLeft, int maxWidth) {
        int wrapIndex = id & 0xFFFF;
        short startOffset = charOffsets[wrapIndex];
        short endOffset = charOffsets[wrapIndex + 1];
        int font = charFontIndex[wrapIndex];
        int lineHeight = lineHeights[font];
        // A non-negative value is the unwrapped width, so the loop is skipped and only the final
        // draw runs, over the whole string.
        int totalWidth = charWrapIndex[wrapIndex];
        if (totalWidth < 0) {
            int wWrapIndex = -(totalWidth + 1);
            int nLines = lineCounts[wWrapIndex];
            // The loop covers every line but the last, which is drawn after it and runs to
            // endOffset.
            nLines -= 1;
            int line = 0;
            totalWidth = lineStarts[wWrapIndex][line];

            for(; line < nLines; totalWidth = lineStarts[wWrapIndex][line]) {
                if (y > GameView.bottomEdge) {
                    return;
                }

                // A line is drawn only when part of it lies below clipY and it holds bytes; empty
                // lines from repeated forced breaks still move y down.
                if (y + lineHeight > GameView.clipY && startOffset < breakOffsets[wWrapIndex][line]) {
                    drawSegment(g, charData, charFontIndex[wrapIndex], startOffset, breakOffsets[wWrapIndex][line], x, y, totalWidth, true, alignLeft, maxWidth);
                }

                startOffset = breakOffsets[wWrapIndex][line];
                y += lineHeight;
                ++line;
            }
        }

        // The last line, or the only line of an unwrapped string, gets the same vertical
        // visibility test before drawing.
        if (y < GameView.bottomEdge && y + lineHeight > GameView.clipY) {
            drawSegment(g, charData, charFontIndex[wrapIndex], startOffset, endOffset, x, y, totalWidth, false, alignLeft, maxWidth);
        }
    }

    private static void drawSegment(Graphics g, Object string, int font, int start, int end, int x, int y, int strLength, boolean checkSoftBreak, boolean alignLeft, int maxWidth) {
        // strLength is the segment's measured width; a maxWidth of 0 or less, or wider than the
        // text, means the box is the text width.
        if (maxWidth <= 0 || maxWidth > strLength) {
            maxWidth = strLength;
        }

        if (checkSoftBreak) {
            checkSoftBreak = isSoftBreak(string, end);
        }

        // The vertical offset from points[1][1] is signed through the byte cast.
        int baseline = y + (byte)fonts[font].points[1][1];
        byte[] bytes = (byte[])string;
        boolean clipped = false;
        int savedClipX = GameView.clipX;
        int savedClipWidth = GameView.clipWidth;
        // Moves x back by half the box width, so the given x becomes the centre: a box of 40 moves
        // x left by 20.
        if (alignLeft) {
            x -= maxWidth >> 1;
        }

        // Nothing is drawn when the box lies wholly outside the horizontal clip.
        if (x + maxWidth >= GameView.clipX && x < GameView.clipRight) {
            // Text wider than its box is clipped to the box and shifted by getScrollOffset; the
            // saved clip is restored after drawing.
            if (maxWidth < strLength) {
                GameView.setClipRect(g, x, GameView.clipY, maxWidth, GameView.clipHeight);
                x += getScrollOffset(strLength, maxWidth);
                clipped = true;
            }

            for(int i = start; i < end; ++i) {
                // Past the right clip edge nothing more is visible, so the loop ends and the
                // soft-break glyph is dropped as well.
                if (x > GameView.clipRight) {
                    checkSoftBreak = false;
                    break;
                }

                if (bytes[i] != 0) {
                    short[] bounds = fonts[font].getBounds(bytes[i]);
                    // Glyphs that end at or left of clipX are stepped over without drawing.
                    if (x + bounds[2] > GameView.clipX) {
                        fonts[font].drawFrame(g, x, baseline, bytes[i], 0);
                    }

                    x += bounds[2] + (byte)fonts[font].points[0][0];
                } else {
                    x += fonts[font].frameSize[2] >> 1;
                }
            }

            if (checkSoftBreak) {
                short[] bounds = fonts[font].getBounds(17);
                if (x < GameView.clipRight && x + bounds[2] > GameView.clipX) {
                    fonts[font].drawFrame(g, x, baseline, 17, 0);
                }
            }

            if (clipped) {
                GameView.setClipExact(g, savedClipX, GameView.clipY, savedClipWidth, GameView.clipHeight);
            }

        }
    }

    public static final void drawGlyph(Graphics g, int token, int font, int x, int y) {
        // Byte 0 is drawn as a gap by drawSegment, so nothing is drawn for it here.
        if (token == 0) {
            return;
        }

        int baseline = y + (byte)fonts[font].points[1][1];
        fonts[font].drawFrame(g, x, baseline, token, 0);
    }

    /**
     * Horizontal offset, never positive, for text of width textWidth scrolling in a box of width
     * boxWidth, driven by GameView.wobbleX. The band of ±20 gives a pause at 0, and the result is
     * clamped at -(textWidth - boxWidth). Example with textWidth 100 and boxWidth 60: wobbleX 0
     * gives 0, 20 gives -20, 60 gives -40.
     */
    public static final int getScrollOffset(int textWidth, int boxWidth) {
        int totalShift;
        int shiftRange = (totalShift = textWidth - boxWidth) + 40;
        // Java's % keeps the dividend's sign, so the result depends on whether wobbleX -
        // shiftRange + 20 is negative.
        int shift = (GameView.wobbleX - shiftRange + 20) % (shiftRange << 1) + shiftRange;
        if (shift > 20) {
            shift = 20 - shift;
        } else if (shift < -20) {
            shift += 20;
        } else {
            shift = 0;
        }

        if (shift < -totalShift) {
            shift = -totalShift;
        }

        return shift;
    }

    /**
     * Copies the bytes of string id into the buffer at offset. A negative index copies
     * nothing and only sets lastLength to offset.
     */
    public static final Object appendSlice(int id, Object buffer, int offset) {
        if (id < 0) {
            lastLength = offset;
            return buffer;
        } else {
            short charOffset = charOffsets[id];
            int charDataLength = charOffsets[id + 1] - charOffset;
            lastLength = offset + charDataLength;
            // The buffer may be replaced by a larger copy, so the caller must keep the returned
            // object.
            buffer = ensureByteCapacity(buffer, lastLength);
            System.arraycopy(charData, charOffset, buffer, offset, charDataLength);
            return buffer;
        }
    }

    /**
     * Writes value as digit bytes starting at offset, zero padded on the left to minDigits;
     * a negative value gets byte 17 first. Example: 42 with minDigits 4 gives 1,1,5,3 and
     * lastLength = offset + 4.
     */
    public static final Object writeInt(int value, int minDigits, Object buffer, int offset) {
        int digits = 1;

        int divisor;
        // Counts digits by multiplying the divisor until value / divisor is 0; afterwards divisor
        // is 10 to the power of digits, which the write loop divides back down.
        for(divisor = 10; value / divisor != 0; divisor *= 10) {
            ++digits;
        }

        while(minDigits > digits) {
            ++digits;
            divisor *= 10;
        }

        // A negative value needs one extra byte for its sign marker.
        lastLength = offset + (value < 0 ? digits + 1 : digits);
        buffer = ensureByteCapacity(buffer, lastLength);
        byte[] bytes = (byte[])buffer;
        if (value < 0) {
            bytes[offset] = 17;
            ++offset;
            value = -value;
        }

        // Digits are stored as value + 1
        while(digits > 0) {
            divisor /= 10;
            int digit = value / divisor + 1;
            bytes[offset] = (byte)digit;
            value -= (digit - 1) * divisor;
            --digits;
            ++offset;
        }

        return bytes;
    }

    /**
     * Space maps to byte 0, which is drawn as a gap and measured as half of frameSize[2].
     */
    public static final int indexOfChar(char ch, int font) {
        return ch == ' ' ? 0 : charMaps[font].indexOf(ch);
    }

    public static final int measureCharAt(int stringIndex, int offset) {
        // offset is relative to the start of string stringIndex, and the result is the signed
        // glyph byte.
        offset = offset + charOffsets[stringIndex];
        return getByteAt(charData, offset);
    }

    public static final int getByteAt(Object record, int offset) {
        if (charData instanceof short[]) {
            short index = ((short[])record)[0];
            offset = offset + charOffsets[index];
            return getByteAt(charData, offset);
        } else {
            // Reads from charData at offset; the record argument is not used on this path.
            return ((byte[])charData)[offset];
        }
    }

    public static final Object writeChar(char ch, Object buffer, int offset, int font) {
        // A char missing from the font's map is written as a 5-byte escape instead of 1 byte.
        int charIndex = charMaps[font].indexOf(ch);
        lastLength = offset + (charIndex < 0 ? 5 : 1);
        buffer = ensureByteCapacity(buffer, lastLength);
        byte[] bytes = (byte[])buffer;
        if (charIndex < 0) {
            // Unmapped char: marker 18 followed by four hex nibbles
            bytes[offset++] = 18;
            int code = ch;
            // Nibbles are written high first: char 0x1234 gives 1, 2, 3, 4.
            bytes[offset++] = (byte)(ch >>> 12 & 15);
            bytes[offset++] = (byte)(code >>> 8 & 15);
            bytes[offset++] = (byte)(code >>> 4 & 15);
            bytes[offset] = (byte)(code & 15);
        } else {
            bytes[offset] = (byte)charIndex;
        }

        return bytes;
    }

    public static final Object writeString(String text, Object buffer, int offset, int font) {
        int length = text.length();
        lastLength = offset + length;
        buffer = ensureByteCapacity(buffer, lastLength);
        byte[] bytes = (byte[])buffer;

        for(int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            // Chars missing from the map become byte 21, so the output is always one byte per
            // char; spaces are looked up in the map as well and are not turned into byte 0.
            int charIndex = charMaps[font].indexOf(ch);
            if (charIndex >= 0) {
                bytes[offset++] = (byte)charIndex;
            } else {
                bytes[offset++] = 21;
            }
        }

        return bytes;
    }

    public static final Object appendBytes(Object source, Object buffer, int offset) {
        int length;
        lastLength = offset;
        // Trailing zeros of the source are not copied, and a null or empty source only sets
        // lastLength to offset.
        if ((length = measureLength(source)) > 0) {
            lastLength = offset + length;
            buffer = ensureByteCapacity(buffer, lastLength);
            System.arraycopy(source, 0, buffer, offset, length);
        }

        return buffer;
    }

    public static final Object appendByte(int value, Object buffer, int offset) {
        lastLength = offset + 1;
        buffer = ensureByteCapacity(buffer, lastLength);
        byte[] bytes = (byte[])buffer;
        bytes[offset] = (byte)value;
        return buffer;
    }

    /**
     * Shifts the bytes after the removed run left by count and zero-fills the freed tail, keeping
     * the array length: removing 1 byte at 1 from 5, 6, 7 gives 5, 7, 0.
     */
    public static final void removeBytes(Object array, int start, int count) {
        if (array != null) {
            byte[] bytes = (byte[])array;

            int source;
            for(source = start + count; source < bytes.length; ++source) {
                bytes[start] = bytes[source];
                ++start;
            }

            while(start < bytes.length) {
                bytes[start++] = 0;
            }

        }
    }

    public static final void clearBytes(Object array, int start, int count) {
        if (array != null) {
            byte[] bytes = (byte[])array;
            int end;
            // A count of -1 means clear from start to the end of the array.
            if (count == -1) {
                end = bytes.length;
            } else {
                end = count + start;
            }

            for(int i = start; i < end; ++i) {
                bytes[i] = 0;
            }

        }
    }

  
}
