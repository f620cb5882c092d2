/*
 * Walks a first start: the language menu with Font.pageCount 2, DOWN picking language 1 (option
 * 3), FIRE leaving option 0 at 0, and '5' leaving the LayoutItem screen for the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StartTest {
    public static final String MIDLET = "Main";

    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() {
        Phone.waitFor(MenuScreen.class, -24);
        assertEquals(2, Font.pageCount);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(MenuScreen.class, 18);
        assertEquals(1, Archive.getCurrent(3));
        Phone.press(Phone.FIRE);
        Phone.waitFor(LayoutItem.class, -24);
        assertEquals(0, Archive.getCurrent(0));
        Phone.press('5');
        Phone.waitFor(MenuScreen.class, 29);
    }
}
