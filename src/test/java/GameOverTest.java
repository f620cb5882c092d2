import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class GameOverTest {
    public static final String MIDLET = "Main";

    @Test
    public void whenTheTimeIsUpTheGameIsOverAndCanBeTriedAgain() {
        Phone.runOutOfTime(300);
        Phone.waitFor(MenuScreen.class, -24);
        assertEquals(2, GameScreen.state);
        Phone.waitFor(MenuScreen.class, 18);
        Phone.press(Phone.FIRE);
        // Yes starts the round again from the stored state: a new game, which offers the tutorial.
        Phone.waitFor(MenuScreen.class, 78);
        assertEquals(0, GameScreen.state);
        assertEquals(0, GameScreen.score);
        assertEquals(GameScreen.timeLimit, GameScreen.timeLeft + GameScreen.frameCount - 1, 40);
    }
}
