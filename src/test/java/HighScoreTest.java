import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class HighScoreTest {
    public static final String MIDLET = "Main";

    @Test
    public void aHighScoreIsEnteredByNameStoredAndShown() {
        // A Normal game (mode 1) whose clock runs out with 5000 points.
        Phone.runOutOfTime(5000);
        Phone.waitFor(MenuScreen.class, 18);
        Phone.press(Phone.DOWN);
        Phone.next(Phone.FIRE);
        // "New high score!", then the name: B (one up from A), another B, done.
        Phone.next(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 29);
        // The expected name as the game's own string bytes.
        byte[] name = (byte[]) Font.writeString("BB", null, 0, 0);
        // Equal scores keep the older entry above: the new 5000 comes after the default 5000.
        assertEquals(5000, GameScreen.highScores[4]);
        assertEquals(5000, GameScreen.highScores[5]);
        assertEquals(4000, GameScreen.highScores[6]);
        assertEquals(2, Font.measureLength(GameScreen.highScoreNames[5]));
        assertTrue(Archive.getBlob(3) != null);
        // Shown from what is stored.
        GameScreen.highScoreTable = -1;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, -24);
        // 1 is the mode just played; the -1 set above proves the screen set it again.
        assertEquals(1, GameScreen.highScoreTable);
        assertEquals(5000, GameScreen.highScores[5]);
        // Only the two letters are compared, because the stored name may hold more bytes.
        assertArrayEquals(name, java.util.Arrays.copyOf((byte[]) GameScreen.highScoreNames[5], 2));
        // Left shows the table of the mode before.
        Phone.press(Phone.LEFT);
        assertEquals(0, GameScreen.highScoreTable);
    }
}
