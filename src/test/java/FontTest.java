/*
 * Loads the game's resources through Sprite, Archive and Font, and checks text wrapping, its
 * limits and how numbers and characters are encoded. Each test starts with English, resource 0,
 * loaded; the fonts are read only once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Text: every resource loads through the game's readers; wrapping and number formatting. */
@RunWith(PhoneRunner.class)
public class FontTest {
    public static final String MIDLET = "Idle";

    @Before
    public void loadTheFontAndEnglish() throws Exception {
        if (Font.fonts == null) {
            Font.loadFonts(0);
        }
        Font.loadFontResource(0, 0);
    }

    @Test
    public void everyResourceLoadsThroughTheGamesReaders() throws Exception {
        String[] sprites = {"/bricks.s2", "/splash.s2", "/title.s2"};
        for (int i = 0; i < sprites.length; i++) {
            assertTrue(Sprite.fromResource(sprites[i], null, 0).frameCount > 0);
        }
        // Counts the fixed contents: 24 brick frames, 3 and 19 archive values, and 2 image data
        // entries for sprite 2 in each of the worlds 0 to 3.
        assertEquals(24, Sprite.fromResource("/bricks.s2", null, 0).frameCount);
        assertEquals(3, Archive.load("/all", null, false, 0).values.length);
        assertEquals(19, Archive.load("/game", null, false, 0).values.length);
        for (int w = 0; w < 4; w++) {
            assertEquals(2, Archive.load("/w" + w, null, false, 0).getSprite(2).imageData.length);
        }
        assertEquals(2, Font.pageCount);
        // The font has one frame fewer than its char map has characters.
        assertEquals(Font.charMaps[0].length() - 1, Font.fonts[0].frameCount);
        Font.loadFontResource(1, 0);
        // After loading resource 1, its first text slice is "Deutsch".
        assertArrayEquals((byte[]) Font.writeString("Deutsch", null, 0, 0), (byte[]) Font.appendSlice(0, null, 0));
        // A new game loads /game, /w0 and /l0.
        GameScreen.newGame(0, false);
        GameScreen.start(0);
        assertTrue(GameScreen.player != null && GameScreen.bucket != null);
        // The started game has a 12-cell-wide bucket and sound 12 loaded; loading level 1 sets a
        // map width of 12.
        assertEquals(12, GameScreen.bucket.width);
        assertTrue(SoundPlayer.isLoaded(12));
        Archive.load("/l1", null, false, 0);
        assertEquals(12, GameScreen.mapWidth);
    }

    @Test
    public void aSpriteSkipsTheBodyOfABlockItDoesNotUse() throws Exception {
        InputStream title = "".getClass().getResourceAsStream("/title.s2");
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int b = title.read(); b >= 0; b = title.read()) {
            read.write(b);
        }
        byte[] plain = read.toByteArray();
        // The title with an animation block (type 5) of two bytes before its frame.
        ByteArrayOutputStream withBlock = new ByteArrayOutputStream();
        // Byte 5 of the file is replaced by 1, followed by the block's type 5, its length 2 and a
        // body of 7 and 7.
        withBlock.write(plain, 0, 5);
        withBlock.write(new byte[] {1, 5, 2, 7, 7});
        withBlock.write(plain, 6, plain.length - 6);
        Sprite sprite = Sprite.read(new ByteArrayInputStream(withBlock.toByteArray()), null, 0);
        // Frame 1 keeps the same bounds, so the block's body was skipped rather than read as frame
        // data.
        assertArrayEquals(Sprite.fromResource("/title.s2", null, 0).getBounds(1), sprite.getBounds(1));
    }

    @Test
    public void aTextTableShorterThanTheOneBeforeIsReadToItsEndOnly() throws Exception {
        // The German table is longer than the English one, which stands before it in /txt.
        Font.loadFontResource(1, 0);
        InputStream in = Archive.openRecord("/txt", 0, true);
        Font.readCharTable(in, 0);
        assertEquals("de   ", Font.readFixedString(in));
        in.close();
    }

    @Test
    public void wrappedTextKeepsWithinItsWidth() {
        int text = 85 | 0x10000;
        // Text 85, wrapped to 100 pixels, stays within 100 and takes at least three lines. At 10
        // pixels, a word is wider than the line, and IllegalStateException is thrown.
        Font.layoutText(text, 0, 100);
        assertTrue(Font.getMaxLineWidth(text) <= 100);
        assertTrue(Font.getTextHeight(text) >= 3 * Font.lineHeights[0]);
        try {
            Font.layoutText(85 | 0x10000, 0, 10);
            fail("a word wider than the line");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void onlyTwentyEightTextsAreWrappedAtOnce() {
        // Ids 31 to 58 are 28 wrapped texts; a 29th throws IllegalStateException.
        for (int id = 31; id < 59; id++) {
            Font.layoutText(id | 0x10000, 0, 100);
        }
        try {
            Font.layoutText(59 | 0x10000, 0, 100);
            fail("a 29th wrapped text");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void numbersAreDigitsPlusOneAndUnknownCharactersAreMarked() {
        // Each digit is stored as its value plus 1, padded to width 4 with zeros stored as 1: 42
        // becomes 1, 1, 5, 3 and sets lastLength to 4. -7 becomes 17 and then 8.
        assertArrayEquals(new byte[] {1, 1, 5, 3}, (byte[]) Font.writeInt(42, 4, null, 0));
        assertEquals(4, Font.lastLength);
        assertArrayEquals(new byte[] {17, 8}, (byte[]) Font.writeInt(-7, 1, null, 0));
        // 'A' is 27, and the euro sign, which is not in the char map, becomes 21.
        assertArrayEquals(new byte[] {27, 21}, (byte[]) Font.writeString("A\u20ac", null, 0, 0));
    }
}
