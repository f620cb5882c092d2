/*
 * Checks that the pause menu (soft key 15) opens both from the right soft key and when the MIDlet
 * is hidden with pauseApp and shown again with startApp, and that UP then FIRE in it leads to the
 * main menu with GameScreen.state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PauseTest {
    public static final String MIDLET = "Main";

    @Test
    public void thePauseMenuOpensOnTheSoftKeyAndWhenTheMidletIsHidden() {
        Phone.toMainMenu();
        Phone.newGame(0);
        Phone.pause();
        // The pause menu's second entry opens a menu with soft key -1, which the right soft key
        // closes back to the pause menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, -1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(MenuScreen.class, 15);
        Phone.resume();
        // The phone hides the MIDlet (MicroEmulator does so when its window is minimized) and shows it again.
        ((Main) GameView.midlet).pauseApp();
        ((Main) GameView.midlet).startApp();
        Phone.waitFor(MenuScreen.class, 15);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 29);
        assertEquals(0, GameScreen.state);
    }
}
