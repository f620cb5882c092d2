import static org.junit.Assert.assertTrue;

/**
 * What a player does with the phone in the tests: keys pressed on the game's canvas, and waits
 * for what the game shows. Key codes are MIDP's: -1 to -4 the arrows, -5 FIRE, -7 the right soft
 * key, '0' to '9' the number keys. A menu is told by the action its left soft key shows.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    /** Something the test waits for. */
    public abstract static class Until {
        public abstract boolean met();
    }

    public static void press(int key) {
        // Pressed and released at once; to hold a key, call keyPressed alone, as PlayTest does.
        GameView.instance.keyPressed(key);
        GameView.instance.keyReleased(key);
        // 250 ms lets the game loop act on the key before the next one.
        sleep(250);
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitUntil(String what, Until until) {
        // At most 400 waits of 50 ms, about 20 seconds, before the test fails.
        for (int i = 0; i < 400 && !until.met(); i++) {
            sleep(50);
        }
        // Asks once more, so a condition met during the last sleep still passes.
        assertTrue("waited for " + what + ", saw " + GameView.currentScene + " with soft key " + GameView.slotIds[0], until.met());
    }

    /** Waits until the current scene is of that class and shows that action on the left soft key. */
    public static void waitFor(final Class<?> scene, final int softKey) {
        waitUntil(scene.getName() + " with soft key " + softKey, new Until() {
            public boolean met() {
                return scene.isInstance(GameView.currentScene) && GameView.slotIds[0] == softKey;
            }
        });
        // 100 ms more, so the new scene's first frames run before the next key.
        sleep(100);
    }

    public static void waitForGame() {
        waitUntil("the game", new Until() {
            public boolean met() {
                // State 0 is the running game; past frame 40 it has run a while since it started.
                return GameObject.game != null && GameView.currentScene == GameObject.game && GameScreen.state == 0 && GameScreen.frameCount > 40;
            }
        });
    }

    /** The first start: English, sound on, past the title to the main menu. */
    public static void toMainMenu() {
        waitFor(MenuScreen.class, -24);
        press(FIRE);
        waitFor(MenuScreen.class, 18);
        press(FIRE);
        waitFor(LayoutItem.class, -24);
        press('5');
        waitFor(MenuScreen.class, 29);
    }

    /** From the main menu: Play, a new game in that mode (0 Easy, 1 Normal, 2 Hard), no tutorial. */
    public static void newGame(int mode) {
        press(FIRE);
        // With a saved game, Play first shows another menu; DOWN and FIRE choose its second entry.
        if (Archive.getBlob(0) != null) {
            waitFor(MenuScreen.class, 2);
            press(DOWN);
            press(FIRE);
        }
        waitFor(MenuScreen.class, 73 + GameScreen.gameMode);
        // At most three DOWNs, stopping on the wanted mode; otherwise FIRE takes whatever is
        // highlighted.
        for (int i = 0; i < 3 && GameView.slotIds[0] != 73 + mode; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(MenuScreen.class, 78);
        // DOWN and FIRE pick the second answer, no tutorial.
        press(DOWN);
        press(FIRE);
        waitForGame();
    }

    /** Opens the pause menu, so that the game stands still while the test changes it. */
    public static void pause() {
        press(SOFT_RIGHT);
        waitFor(MenuScreen.class, 15);
    }

    public static void resume() {
        // The same key closes the pause menu; the running game has no menu to wait for.
        press(SOFT_RIGHT);
    }

    /** Lets the clock of a new game run out with that score. */
    public static void runOutOfTime(int score) {
        toMainMenu();
        newGame(1);
        pause();
        GameScreen.score = score;
        // Five left, so the clock runs out right after the game resumes.
        GameScreen.timeLeft = 5;
        resume();
    }

    /** Holds an item still at the player's head, so that the player takes it when the game runs. */
    public static Enemy atPlayer(Enemy item) {
        // 64 units is a quarter of a 256-unit tile; with its timer and vertical speed at 0, the
        // item stays put.
        item.setPosition(GameScreen.player.x, GameScreen.player.y - 64, true);
        item.timers[0] = 0;
        item.velY = 0;
        return item;
    }

    /** Puts the player on the wall right of the bucket, past it: the stage is cleared. */
    public static void clearStage() {
        pause();
        // 6 * 256 - 1 is the last unit above tile row 6, the wall's top.
        GameScreen.player.setPosition(GameScreen.bucket.x + GameScreen.bucket.bounds[4] + 64, 6 * 256 - 1, true);
        resume();
    }

    /** Waits for another scene than the one shown now, and returns it. */
    public static GameObject next(int key) {
        final GameObject shown = GameView.currentScene;
        press(key);
        waitUntil("another scene", new Until() {
            public boolean met() {
                // A null scene does not count, so the wait goes on between scenes.
                return GameView.currentScene != shown && GameView.currentScene != null;
            }
        });
        sleep(100);
        return GameView.currentScene;
    }
}
