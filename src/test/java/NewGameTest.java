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
        // The mode menu opened on mode 1 (73 + 1), so DOWN moves to mode 2, Hard.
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
        // A block to place, then one to turn: the 5 that closes "Press 5 to turn the block." turns it once.
        catchTheBlock();
        Phone.waitUntil("a place for the block", new Phone.Until() {
            public boolean met() {
                return GameScreen.placementFound;
            }
        });
        Phone.press(Phone.DOWN);
        catchTheBlock();
        Phone.press('5');
        assertEquals(1, GameScreen.pieceVariant);
    }

    /** Hands the block that the tutorial drops to the player, and waits for the tutorial's next text. */
    private static void catchTheBlock() {
        Phone.waitUntil("a block to catch", new Phone.Until() {
            public boolean met() {
                return GameScreen.findActiveEnemy() != null;
            }
        });
        // Kept so that the wait below needs a new text, not the one shown before the block was
        // caught.
        final GameObject text = GameView.currentScene;
        // The block is moved only while the game stands in the pause menu.
        Phone.pause();
        final Enemy block = GameScreen.findActiveEnemy();
        // 8 * 256 - 1 is the last unit above tile row 8, the ground, at 256 units a tile.
        GameScreen.player.setPosition(GameScreen.bucket.x, 8 * 256 - 1, true);
        Phone.atPlayer(block);
        Phone.resume();
        Phone.waitUntil("the next tutorial text", new Phone.Until() {
            public boolean met() {
                return GameScreen.player.next == block && GameView.currentScene != text && GameView.currentScene instanceof MenuScreen;
            }
        });
    }
}
