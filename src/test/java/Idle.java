import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that only gives the game its MIDlet: the phone for tests that call the game's classes
 * themselves.
 */
public class Idle extends MIDlet {
    protected void startApp() {
        // The game's classes reach the phone through this field; no scene is started here.
        GameView.midlet = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
