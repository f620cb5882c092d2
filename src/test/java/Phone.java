/**
 * What a player does with the phone in the tests: keys pressed on the game's canvas, and waits
 * for what the game shows. Key codes are MIDP's: -1 to -4 the arrows, -5 FIRE, -6 and -7 the soft
 * keys, '0' to '9' the number keys.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void press(int key) {
        GameView.instance.keyPressed(key);
        GameView.instance.keyReleased(key);
        sleep(250);
    }

    public static void hold(int key, int millis) {
        GameView.instance.keyPressed(key);
        sleep(millis);
        GameView.instance.keyReleased(key);
        sleep(150);
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the current scene is of that class and shows that action on the left soft key. */
    public static void waitFor(Class<?> scene, int softKey) {
        for (int i = 0; i < 300; i++) {
            if (scene.isInstance(GameView.currentScene) && GameView.slotIds[0] == softKey) {
                sleep(100);
                return;
            }
            sleep(50);
        }
        throw new AssertionError("no " + scene.getName() + " with soft key " + softKey + " but " + GameView.currentScene + " " + GameView.slotIds[0]);
    }
}
