/*
 * Clears a stage in mode 1, checks the save made for the next stage, then starts the stored game
 * from the main menu. The in-memory state is first replaced by newGame(2, false), so the asserts
 * show that mode, stage and score come from the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ContinueTest {
    public static final String MIDLET = "Main";

    @Test
    public void aClearedStageLoadsTheNextOneWhichIsSavedAndContinued() {
        Phone.toMainMenu();
        Phone.newGame(1);
        Phone.clearStage();
        // The stage-clear menu shows state 1 and a score of 1500.
        Phone.waitFor(MenuScreen.class, -24);
        assertEquals(1, GameScreen.state);
        assertEquals(1500, GameScreen.score);
        Phone.press(Phone.FIRE);
        Phone.waitForGame();
        assertEquals(1, GameScreen.stage);
        byte[] saved = Archive.getBlob(0);
        // Bytes 0 and 1 of the save are both 1, and the score is read as an int from offset 2.
        assertEquals(1, saved[0]);
        assertEquals(1, saved[1]);
        assertEquals(1500, Archive.readInt(saved, 2));
        Phone.pause();
        // UP wraps from the first pause command to 16, which finishes the game.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 29);
        GameScreen.newGame(2, false);
        Phone.press(Phone.FIRE);
        // Because a save exists, choosing 29 offers the choice between 2 and 3 instead of going
        // straight to the modes.
        Phone.waitFor(MenuScreen.class, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForGame();
        assertEquals(1, GameScreen.stage);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(1500, GameScreen.score);
        assertFalse(GameScreen.tutorial);
    }
}
