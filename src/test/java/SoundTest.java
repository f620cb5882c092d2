import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SoundTest {
    public static final String MIDLET = "Idle";

    @Test
    public void aSoundEffectReachesTheMediaPlayerOnlyWithSoundOn() throws Exception {
        Archive archive = Archive.load("/game", null, false, 0);
        SoundPlayer.load(262146, archive, 20);
        // The game loop's clock: sounds closer than 100 ms to the last one are dropped.
        GameView.nowMillis = System.currentTimeMillis();
        // Option 0 at 1 is sound off: nothing is played, so no error is kept.
        Archive.currentValues[0] = 1;
        GameScreen.playSound(262146);
        assertNull(GameView.lastError);
        // 0 is sound on: now the sound reaches the media player.
        Archive.currentValues[0] = 0;
        GameScreen.playSound(262146);
        // There is no audio device here: the player fails inside Manager.createPlayer, and the
        // game keeps the error instead of stopping.
        StackTraceElement[] stack = GameView.lastError.getStackTrace();
        boolean created = false;
        for (int i = 0; i < stack.length; i++) {
            created |= stack[i].getClassName().equals("javax.microedition.media.Manager") && stack[i].getMethodName().equals("createPlayer");
        }
        assertTrue(created);
    }
}
