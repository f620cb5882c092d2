/*
 * Runs a mode 1 game down its clock: at timeLeft 302, a message appears over the game while state
 * is 0; at timeLeft 5, with a score of 300, state becomes 2. Answering yes then starts a new game
 * from the stored state, and the round's values are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class GameOverTest {
    public static final String MIDLET = "Main";

    @Test
    public void theClockHurriesThenTheGameIsOverAndCanBeTriedAgain() {
        Phone.toMainMenu();
        Phone.newGame(1);
        Phone.pause();
        GameScreen.timeLeft = 302;
        Phone.resume();
        // "Hurry up!" over the game, thirty seconds before the end.
        Phone.waitFor(MenuScreen.class, -24);
        // The message's overlay is the game scene itself.
        assertSame(GameObject.game, ((MenuScreen) GameView.currentScene).overlay);
        assertEquals(0, GameScreen.state);
        Phone.waitUntil("the game again", new Phone.Until() {
            public boolean met() {
                return GameView.currentScene == GameObject.game;
            }
        });
        Phone.pause();
        GameScreen.score = 300;
        GameScreen.timeLeft = 5;
        Phone.resume();
        Phone.waitFor(MenuScreen.class, -24);
        assertEquals(2, GameScreen.state);
        Phone.waitFor(MenuScreen.class, 18);
        Phone.press(Phone.FIRE);
        // Yes starts the round again from the stored state: a new game, which offers the tutorial.
        Phone.waitFor(MenuScreen.class, 78);
        assertEquals(0, GameScreen.state);
        assertEquals(0, GameScreen.score);
        // The clock is back at its limit, give or take 40 for the frames already run.
        assertEquals(GameScreen.timeLimit, GameScreen.timeLeft + GameScreen.frameCount - 1, 40);
    }
}
