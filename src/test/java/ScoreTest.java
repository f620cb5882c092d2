/*
 * Calls GameScreen directly under the Idle MIDlet, with no game running: stats only rise and set
 * the achievement bit of each threshold they cross, and a score equal to the table's last entry is
 * refused.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Stats, achievements and the high-score table. */
@RunWith(PhoneRunner.class)
public class ScoreTest {
    public static final String MIDLET = "Idle";

    @Test
    public void statsOnlyRiseAndUnlockTheAchievementsTheyCross() {
        // Achievements 15, 16 and 17: complete 100, 500 and 1000 rows (stat 0).
        GameScreen.setStat(0, 99, false);
        assertEquals(0, GameScreen.unlockedAchievements);
        GameScreen.setStat(0, 100, false);
        assertEquals(1 << 15, GameScreen.unlockedAchievements);
        // A lower value is ignored, so stat 0 stays at 100.
        GameScreen.setStat(0, 50, false);
        assertEquals(100, GameScreen.stats[0]);
        // From 100 to 1000 crosses 500 and 1000 in one call, setting bits 16 and 17 too: 7 << 15.
        GameScreen.setStat(0, 1000, false);
        assertEquals(7 << 15, GameScreen.unlockedAchievements);
    }

    @Test
    public void aScoreNotAboveTheLastEntryDoesNotEnterTheTable() throws Exception {
        // Idle starts no game, so the fonts are loaded here before the table is touched.
        Font.loadFonts(0);
        GameScreen.gameMode = 1;
        GameScreen.score = 2000;
        // 2000 equals the last entry of the Normal table; equal is not above, so nothing is
        // entered.
        assertFalse(GameScreen.submitScore());
        assertEquals(2000, GameScreen.highScores[7]);
        assertArrayEquals(new int[] {10000, 8000, 7000, 6000, 5000, 4000, 3000, 2000}, GameScreen.highScores);
    }
}
