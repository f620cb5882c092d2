import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class NewGameTest {
    public static final String MIDLET = "Main";

    @Test
    public void aNewGameTakesItsModeAndOffersTheTutorial() {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 74);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 78);
        assertEquals(2, GameScreen.gameMode);
        assertEquals(82 * 20, GameScreen.timeLimit);
        Phone.press(Phone.FIRE);
        // Yes: the first tutorial text is shown over the running game.
        Phone.waitFor(MenuScreen.class, -24);
        assertTrue(GameScreen.tutorial);
        assertTrue(((MenuScreen) GameView.currentScene).overlay == GameObject.game);
    }
}
