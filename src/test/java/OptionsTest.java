/*
 * Checks the options menu and the deleting of saved data on one phone. NAME_ASCENDING runs a_
 * before b_, and b_ starts where a_ left off: in the options menu on the language item, with
 * option 0 and option 3 both set to 1. The first test changes options with the right arrow and
 * reads them back from the record store. The second stores saved data, deletes it through a
 * question, and checks that blobs, stats and option 0 are cleared while the language stays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(PhoneRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    public static final String MIDLET = "Main";

    @Test
    public void a_optionsChangeAreStoredAndLoadedOnTheNextStart() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, -1);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Archive.getCurrent(0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Archive.getCurrent(3));
        assertEquals(1, Font.currentId);
        // Option 3 picks the text table: string 0 of the table now loaded equals "Deutsch" as
        // Font.writeString encodes it.
        assertArrayEquals(text("Deutsch"), (byte[]) Font.appendSlice(0, null, 0));
        // The next start reads the stored options back.
        System.arraycopy(Archive.defaultValues, 0, Archive.currentValues, 0, Archive.currentValues.length);
        // The defaults were just copied over the current values, so these asserts pass only if
        // verifyVersion reads the stored values back.
        Archive.verifyVersion(0);
        assertEquals(1, Archive.getCurrent(0));
        assertEquals(1, Archive.getCurrent(3));
    }

    @Test
    public void b_deleteSavedDataAsksThenClearsEverything() {
        // Blob 0 is the blob whose presence makes Phone.newGame expect an extra menu; saveStats
        // and syncBlobs write the stat and the blobs to the record store before the delete.
        Archive.setBlob(0, new byte[] {1, 1, 0, 0, 0, 9}, 0, 6);
        GameScreen.setStat(2, 7, false);
        GameScreen.saveStats();
        Archive.syncBlobs();
        Phone.press(Phone.DOWN);
        Phone.waitFor(MenuScreen.class, 9);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 19);
        // FIRE opens a question with soft key 19; UP then FIRE deletes, and the menu with soft key
        // 9 comes back.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 9);
        assertNull(Archive.getBlob(0));
        assertNull(Archive.getBlob(1));
        assertEquals(0, GameScreen.stats[2]);
        assertEquals(0, Archive.getCurrent(0));
        // The language being read stays.
        assertEquals(1, Archive.getCurrent(3));
        // The right soft key leaves the options for the main menu, soft key 29.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(MenuScreen.class, 29);
        assertTrue(GameView.currentScene != null);
    }

    /**
     * Encodes a string into the font's string bytes, the form the game keeps its own text in.
     */
    static byte[] text(String s) {
        return (byte[]) Font.writeString(s, null, 0, 0);
    }
}
