/*
 * Puts a paused Normal game on its last stage and clears it, then checks that the game ends in
 * state 3 with stat 5 at STAGE_COUNT and that DOWN then FIRE leads to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StageTest {
    public static final String MIDLET = "Main";

    @Test
    public void clearingTheLastStageEndsTheGameAndOffersToPlayAgain() {
        Phone.toMainMenu();
        Phone.newGame(1);
        Phone.pause();
        GameScreen.stage = GameScreen.STAGE_COUNT - 1;
        Phone.resume();
        Phone.clearStage();
        Phone.waitFor(MenuScreen.class, 18);
        assertEquals(3, GameScreen.state);
        assertEquals(GameScreen.STAGE_COUNT, GameScreen.stats[5]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 29);
    }
}
