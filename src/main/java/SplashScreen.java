import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The splash scene shown while the game starts: one sprite centred on a filled background, for
 * about three seconds or until a key ends it (flag 16).
 */
public final class SplashScreen extends GameObject {
    private Sprite sprite;
    private int ticks;

    /**
     * Must run before the scene does; render draws sprite without a null check.
     */
    public final void load(int progress) throws IOException {
        sprite = Sprite.fromResource("/splash.s2", null, progress);
        setFlag(16, true);
    }

    public final void update() {
        // runScene ticks every 70 ms, so 43 ticks are about three seconds.
        if (++ticks > 42) {
            // Flag 1 ends the scene in runScene.
            setFlag(1, true);
        }
    }

    public final void render(Graphics g) {
        GameView.fillClip(g, 0);
        sprite.drawFrame(g, GameView.centerX - (sprite.frameSize[2] >> 1), GameView.centerY - (sprite.frameSize[3] >> 1), 1, 0);
    }
}
