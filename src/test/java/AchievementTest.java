/*
 * Plays through the game to unlock an achievement and checks that it is counted, shown, and kept
 * by the stored stats. Easy mode's first world is finished by setting the stage just before
 * STAGE_STEP and clearing it. Then the pause menu's finish command and the main menu's
 * achievements item are reached with UP, which wraps the focus to the last item.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class AchievementTest {
    public static final String MIDLET = "Main";

    @Test
    public void anAchievementIsUnlockedShownAndStored() {
        Phone.toMainMenu();
        Phone.newGame(0);
        Phone.pause();
        GameScreen.stage = GameScreen.STAGE_STEP - 1;
        Phone.resume();
        Phone.clearStage();
        Phone.waitFor(MenuScreen.class, -24);
        Phone.press(Phone.FIRE);
        // Easy mode's first world is finished: the notice shows it.
        Phone.waitFor(MenuScreen.class, -1);
        assertEquals(1, GameScreen.unlockedAchievements);
        Phone.waitForGame();
        Phone.pause();
        // From the first pause command, UP wraps to 16, which finishes the game and returns to the
        // main menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 29);
        // Stored: the next start rebuilds it from the stats.
        GameScreen.unlockedAchievements = 0;
        java.util.Arrays.fill(GameScreen.stats, 0);
        GameScreen.loadStats();
        assertEquals(1, GameScreen.unlockedAchievements);
        // Two steps up from 29 wrap to 14 and then reach 13.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.waitFor(MenuScreen.class, 13);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, -1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 29);
    }
}
