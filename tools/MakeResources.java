import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the game's data files (see the readers: Archive, Sprite, Font, GameScreen) into the
 * classes folder. The Maven build runs it: java tools/MakeResources.java SOURCE_DIR OUTPUT_DIR.
 * Art is plain rectangles, glyphs come from the JDK's own font, sounds are silent WAV files and
 * the strings are read from SOURCE_DIR/en.txt and de.txt (line n is string n).
 */
public class MakeResources {
    /** The font's char map: a string byte is the index of its character here, the space is 0. */
    static final String CHARS = " 0123456789+%/()&-*,.?!\":;'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df";
    /**
     * Fill colours of brick styles 0 to 4; DARK holds their borders. Styles 5 to 7 are grey.
     */
    static final int[] LIGHT = {874751, 16721408, 16776964, 6023936, 6710886};
    static final int[] DARK = {16100, 11409664, 10125056, 3046144, 0};

    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        write(out, "bricks.s2", bricks());
        write(out, "splash.s2", sprite(null, null, null, rect(120, 60, 0x3060c0, 0xffffff)));
        write(out, "title.s2", sprite(null, null, null, rect(150, 90, 0xe0a020, 0x603000)));
        // Type 5 records hold sprites, here as everywhere in this file.
        write(out, "all", archive(record(5, 0, sprite(null, null, null, rect(14, 12, 0x20c040, 0xffffff),
                rect(14, 12, 0x808080, 0xffffff), rect(14, 12, 0xd03030, 0xffffff), rect(14, 12, 0xe0c020, 0xffffff))),
                record(5, 1, sprite(null, null, null, arrow(0), arrow(1), arrow(2), arrow(3))),
                record(5, 2, sprite(null, null, null, rect(10, 10, 0xffd700, 0x806000), rect(10, 10, 0x606060, 0x303030)))));
        write(out, "font", archive(record(5, 0, font())));
        write(out, "txt", archive(record(9, 0, table(new File(source, "en.txt"), "en   ")),
                record(9, 1, table(new File(source, "de.txt"), "de   "))));
        // Six sprites and 13 sounds.
        byte[][] game = new byte[19][];
        // The block frames' anchor: the bottom centre of a 20 x 20 frame.
        int[][] pieceOrigin = {{10, 20}};
        // The first point is the bottom centre of the 12 x 20 frame.
        game[0] = record(5, 1, sprite(new int[][] {{6, 20}, {0, -20}, {0, -20}, {0, -20}, {0, -20}, {0, -20}, {0, -20}, {0, -20}, {0, -20}},
                null, new int[][] {{1, 2}, {-1, -2}, {3}, {-3}, {2}, {-2}, {1}, {1}},
                rect(12, 20, 0x2050e0, 0xffffff), rect(12, 20, 0x3070ff, 0xffffff), rect(12, 20, 0xe05020, 0xffffff)));
        game[1] = record(5, 2, sprite(pieceOrigin, null, new int[][] {{1}, {2, 3}, {4, 5, 6, 7}},
                rect(20, 20, -1, 0xffffff), rect(20, 20, 0xffe000, 0xffffff), rect(20, 20, 0xf0a0c0, 0xffffff),
                rect(6, 6, 0xff0000, -1), rect(6, 6, 0xff8000, -1), rect(6, 6, 0xffff00, -1), rect(6, 6, 0x00ff00, -1)));
        game[2] = record(5, 3, sprite(null, null, null, rect(10, 10, 0xffffff, 0x000000)));
        game[3] = record(5, 4, sprite(new int[][] {{7, 14}}, null, new int[][] {{1}}, rect(14, 14, 0x202020, 0xff4000)));
        game[4] = record(5, 5, sprite(null, null, null, rect(8, 48, -1, 0xffffff), rect(8, 48, 0xff3030, 0xffffff)));
        game[5] = record(5, 13, sprite(new int[][] {{12, 8}}, null, new int[][] {{1}}, rect(24, 8, 0x806040, 0x000000)));
        // Sounds 20 to 32, type 8, are all the same silent WAV.
        for (int i = 0; i < 13; i++) {
            game[6 + i] = record(8, 20 + i, silentWav());
        }
        write(out, "game", archive(game));
        int[][] worldColors = {{0x8b5a2b, 0x909090, 0x5a3a1a}, {0x4a8a3a, 0x707070, 0x2a5a1a}, {0xc08040, 0xa06060, 0x804020}, {0xb0b0d0, 0x6070a0, 0x505080}};
        for (int w = 0; w < 4; w++) {
            int[] c = worldColors[w];
            write(out, "w" + w, archive(record(5, 2, sprite(null, null, new int[][] {{1, 2, 3}, {3}},
                    rect(24, 24, c[0], -1), rect(24, 24, c[1], 0x000000), rect(24, 24, c[2], -1)))));
        }
        // Level 0 is 10 tiles wide with the bucket over columns 3 to 5; level 1 is 12 wide with it
        // over columns 4 to 6.
        write(out, "l0", level(10, 3));
        write(out, "l1", level(12, 4));
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    /** A record of an archive: its index entry (size, type, id) and its body. */
    static byte[] record(int type, int id, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Length, type and id make the 6 bytes that archive() moves to the index.
        out.writeInt(body.length);
        out.writeByte(type);
        out.writeByte(id);
        out.write(body);
        return bytes.toByteArray();
    }

    /** An archive: int32 index length, an unused u16, the 6-byte index entries, then the bodies. */
    static byte[] archive(byte[]... records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each record's 6-byte entry goes in the index; the bodies follow in the same order with
        // nothing between them.
        out.writeInt(records.length * 6);
        out.writeShort(0);
        for (byte[] r : records) {
            out.write(r, 0, 6);
        }
        for (byte[] r : records) {
            out.write(r, 6, r.length - 6);
        }
        return bytes.toByteArray();
    }

    /**
     * A sprite: frame count, nominal frame size (the first frame's), blocks for points (0xf8), the
     * char map (0xfd) and sequences (0xff), then each frame's PNG without signature and IEND.
     */
    static byte[] sprite(int[][] points, String charMap, int[][] sequences, BufferedImage... frames) throws IOException {
        // The nominal size is the first frame's; bricks() passes its own.
        return sprite(frames[0].getWidth(), frames[0].getHeight(), points, charMap, sequences, frames);
    }

    static byte[] sprite(int width, int height, int[][] points, String charMap, int[][] sequences, BufferedImage... frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(frames.length);
        out.writeShort(width);
        out.writeShort(height);
        // One block for each of points, char map and sequences that is given.
        out.writeByte((points != null ? 1 : 0) + (charMap != null ? 1 : 0) + (sequences != null ? 1 : 0));
        if (points != null) {
            out.writeByte(0xf8);
            // Each point is two shorts, 4 bytes.
            out.writeShort(points.length * 4);
            for (int[] p : points) {
                out.writeShort(p[0]);
                out.writeShort(p[1]);
            }
        }
        if (charMap != null) {
            out.writeByte(0xfd);
            // Each char is 2 bytes, low byte first, unlike the big-endian shorts around it.
            out.writeShort(charMap.length() * 2);
            for (char c : charMap.toCharArray()) {
                out.writeByte(c & 0xff);
                out.writeByte(c >> 8);
            }
        }
        if (sequences != null) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write keeps only the low 8 bits: counts and frame numbers must
            // fit a byte, and -1 is stored as 0xff.
            block.write(sequences.length);
            for (int i = 0; i < sequences.length; i++) {
                block.write(i);
                block.write(sequences[i].length);
                for (int frame : sequences[i]) {
                    block.write(frame);
                }
            }
            out.writeByte(0xff);
            out.writeShort(block.size());
            block.writeTo(out);
        }
        for (BufferedImage frame : frames) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(frame, "png", png);
            byte[] data = png.toByteArray();
            // Three zero bytes, then the length, before each frame's data.
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            // A PNG starts with an 8-byte signature and ends with a 12-byte IEND chunk, so a
            // 300-byte PNG is stored as 280 bytes.
            out.writeInt(data.length - 8 - 12);
            out.write(data, 8, data.length - 8 - 12);
        }
        return bytes.toByteArray();
    }

    /** A filled rectangle with a one-pixel border; -1 leaves the fill or the border transparent. */
    static BufferedImage rect(int width, int height, int fill, int border) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The border colour fills the whole image, and the fill then covers all but the outer
        // pixel.
        if (border >= 0) {
            g.setColor(new Color(border));
            g.fillRect(0, 0, width, height);
        }
        // Src replaces pixels instead of blending, so a transparent fill clears the border colour
        // inside.
        g.setComposite(java.awt.AlphaComposite.Src);
        // new Color(int) is opaque; Color(0, true) has alpha 0.
        g.setColor(fill >= 0 ? new Color(fill) : new Color(0, true));
        g.fillRect(1, 1, width - 2, height - 2);
        g.dispose();
        return image;
    }

    /** A white triangle pointing left (0), up (1), right (2) or down (3). */
    static BufferedImage arrow(int direction) {
        BufferedImage image = new BufferedImage(7, 7, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        int[][] xs = {{6, 0, 6}, {0, 3, 6}, {0, 6, 0}, {0, 3, 6}};
        int[][] ys = {{0, 3, 6}, {6, 0, 6}, {0, 3, 6}, {0, 6, 0}};
        g.fillPolygon(xs[direction], ys[direction], 3);
        g.dispose();
        return image;
    }

    /** Bricks: frame style * 3 + n is a brick n cells (6 x 6 pixels) long. */
    static byte[] bricks() throws IOException {
        // 24 frames are 8 styles of 3 lengths: frame 7 is style 2, a brick 2 cells (12 pixels)
        // long.
        BufferedImage[] frames = new BufferedImage[24];
        for (int i = 0; i < frames.length; i++) {
            int style = i / 3;
            frames[i] = rect((i % 3 + 1) * 6, 6, style < 5 ? LIGHT[style] : 0xa0a0a0, style < 5 ? DARK[style] : 0x505050);
        }
        // The nominal size 18 x 6 is the longest brick, not the first frame, so it is given here.
        return sprite(18, 6, null, null, null, frames);
    }

    /**
     * The font: frame k is the glyph of char-map index k, white with a dark outline; points[0] is
     * (letter spacing, line height), points[1] the glyph offset from the line top.
     */
    static byte[] font() throws IOException {
        Font awtFont = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awtFont);
        // 2 pixels more for the outline above and below.
        int height = metrics.getAscent() + metrics.getDescent() + 2;
        // Char-map index i goes to frame i - 1; the space, index 0, gets no frame.
        BufferedImage[] glyphs = new BufferedImage[CHARS.length() - 1];
        for (int i = 1; i < CHARS.length(); i++) {
            String c = CHARS.substring(i, i + 1);
            BufferedImage image = new BufferedImage(metrics.stringWidth(c) + 2, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setFont(awtFont);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setColor(new Color(0x101010));
            // Nine dark copies, shifted 0 to 2 pixels each way, make the outline; the white one
            // sits at their centre, (1, 1).
            for (int d = 0; d < 9; d++) {
                g.drawString(c, d % 3, metrics.getAscent() + d / 3);
            }
            g.setColor(Color.WHITE);
            g.drawString(c, 1, metrics.getAscent() + 1);
            g.dispose();
            glyphs[i - 1] = image;
        }
        // The nominal width is twice the JDK's space width plus 2; the letter spacing is -1.
        return sprite(metrics.charWidth(' ') * 2 + 2, height, new int[][] {{-1, height}, {0, 0}}, CHARS, null, glyphs);
    }

    /**
     * A text table: the name, the counts, each string's offset, the forced-break offsets (a "\n"
     * in the source line) and the char data, one char-map index a character.
     */
    static byte[] table(File file, String name) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[lines.size()];
        int[] breaks = new int[0];
        for (int i = 0; i < lines.size(); i++) {
            offsets[i] = data.size();
            // The regex matches a backslash followed by n as written in the text file; limit -1
            // keeps empty parts, so a trailing \n still makes a break.
            String[] parts = lines.get(i).split("\\\\n", -1);
            for (int p = 0; p < parts.length; p++) {
                if (p > 0) {
                    breaks = Arrays.copyOf(breaks, breaks.length + 1);
                    // A break is the data offset where the text after it starts, counted over the
                    // whole table.
                    breaks[breaks.length - 1] = data.size();
                }
                for (char c : parts[p].toCharArray()) {
                    int index = CHARS.indexOf(c);
                    // A character missing from CHARS stops the build, naming the file and line.
                    if (index < 0) {
                        throw new IOException(file + " line " + (i + 1) + ": no glyph for '" + c + "'");
                    }
                    // One byte per character, since CHARS is shorter than 256.
                    data.write(index);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The name is UTF-16 little-endian, 2 bytes a char, so "en   " takes 10 bytes.
        for (char c : name.toCharArray()) {
            out.writeByte(c);
            out.writeByte(0);
        }
        // Counts and offsets are unsigned shorts: a table's char data must stay under 65536 bytes,
        // or its offsets wrap.
        out.writeShort(lines.size());
        out.writeShort(breaks.length);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(data.size());
        for (int offset : offsets) {
            out.writeShort(offset);
        }
        for (int offset : breaks) {
            out.writeShort(offset);
        }
        data.writeTo(out);
        return bytes.toByteArray();
    }

    /**
     * A level of 24-pixel tiles: ground (tile 1) from row 8 down, a wall (tile 2) on the left edge
     * and, right of the bucket, two tiles high up to the right edge; the bucket's marker tiles
     * (tile 3) lie under it, three wide from column bucketColumn; the bucket's position is its
     * bottom centre. The player starts on the left.
     */
    static byte[] level(int width, int bucketColumn) throws IOException {
        int height = 12;
        // Two header bytes, height and width, then the tiles row by row.
        byte[] map = new byte[2 + width * height];
        map[0] = (byte) height;
        map[1] = (byte) width;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int tile = 0;
                // Solid are rows 8 and below, column 0, and rows 6 and 7 from column bucketColumn
                // + 3. Row 8 under the bucket gets tile 3, column 0 and rows above 8 get tile 2,
                // and the rest get tile 1. For example, level(10, 3) puts tile 3 at row 8, columns
                // 3 to 5, and the wall at rows 6 and 7, columns 6 to 9.
                if (row >= 8 || column == 0 || row >= 6 && column >= bucketColumn + 3) {
                    tile = row == 8 && column >= bucketColumn && column < bucketColumn + 3 ? 3 : column == 0 || row < 8 ? 2 : 1;
                }
                map[2 + row * width + column] = (byte) tile;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        // category, type, x and y in 32 units a tile, unused, first and second parameter
        int[][] actors = {{0, 0, (bucketColumn * 2 + 3) * 16, 224, 0, 12, 24}, {1, 0, 48, 224, 0, 0, 0}};
        for (int[] a : actors) {
            out.writeShort(a[0]);
            out.writeShort(a[1]);
            // x and y are single bytes, so a position of 8 tiles or more (256 units) would wrap.
            out.writeByte(a[2]);
            out.writeByte(a[3]);
            out.writeShort(a[4]);
            out.writeShort(a[5]);
            out.writeShort(a[6]);
        }
        // Type 11 is the map and type 12 the actors.
        return archive(record(11, 0, map), record(12, 1, bytes.toByteArray()));
    }

    /** A short silent WAV sound: 8 kHz, 8 bits, mono. */
    static byte[] silentWav() throws IOException {
        // 800 samples at 8000 a second: a tenth of a second.
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // WAV is little-endian and DataOutputStream big-endian, hence reverseBytes. The RIFF size
        // is the 36 header bytes after this field plus the data.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate: 8000 samples × 1 channel × 1 byte.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 128 is the zero level of unsigned 8-bit PCM.
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }
}
