/*
 * Plays one game for all tests of the class. The first @Before starts a Normal game; every test
 * then begins in its pause menu with extra actors removed, nothing carried and the bucket empty.
 * Tests set items or cells up, resume, and press keys or wait for the loop, checking walking,
 * carrying, turning, placing and throwing blocks, row scoring, bombs, the sponge, the star, key
 * recording and overflow. Two tests call moveAndBounce on a new Enemy to check tile collisions at
 * exact coordinates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Play in a running game. Each test sets the scene up while the game stands in the pause menu,
 * resumes, and then plays with the keys.
 */
@RunWith(PhoneRunner.class)
public class PlayTest {
    public static final String MIDLET = "Main";
    /**
     * The last unit of tile row 7, just above the ground that starts at row 8 in the generated
     * levels; an actor at this y stands on the ground.
     */
    static final int GROUND = 8 * 256 - 1;

    @Before
    public void aGameRuns() {
        // Only the first test starts a game; the statics of this class's one phone keep it running
        // for the later tests.
        if (GameObject.game == null) {
            Phone.toMainMenu();
            Phone.newGame(1);
        }
        // Phone.pause presses the right soft key and waits for the pause menu, so each test must
        // leave the game running; a test that ends paused would make this press close the menu.
        Phone.pause();
        // Actors from index levelActorCount on are not the level's own; detaching and deactivating
        // them removes what an earlier test left behind.
        for (int i = GameScreen.levelActorCount; i < GameScreen.actors.length; i++) {
            GameScreen.actors[i].detach();
            GameScreen.actors[i].active = false;
        }
        GameScreen.player.popNext();
        GameScreen.placing = false;
        GameScreen.spawnTimer = 100000;
        Arrays.fill(GameScreen.bucket.cells, 0);
    }

    /** Puts an item at the player (who stands over the bucket's middle) and lets the player take it. */
    private static Enemy carry(int type, int variant) {
        // Over bucket.x the player stands above the bucket's middle column; the loop links the
        // item as player.next once the game runs.
        GameScreen.player.setPosition(GameScreen.bucket.x, GROUND, true);
        final Enemy item = Phone.atPlayer(GameScreen.spawnEnemy(type, variant, 0, true));
        Phone.resume();
        Phone.waitUntil("the player to carry the item", new Phone.Until() {
            public boolean met() {
                return GameScreen.player.next == item;
            }
        });
        return item;
    }

    @Test
    public void thePlayerWalksAndJumps() {
        // Start at x 768, tile column 3; the walk counts once the player is more than 64 units, a
        // quarter tile, further left.
        GameScreen.player.setPosition(3 * 256, GROUND, true);
        Phone.resume();
        // keyPressed without keyReleased keeps the key held, unlike Phone.press, so the player
        // keeps walking until the wait is met.
        GameView.instance.keyPressed(Phone.LEFT);
        Phone.waitUntil("the player to walk left", new Phone.Until() {
            public boolean met() {
                return GameScreen.player.x < 3 * 256 - 64;
            }
        });
        GameView.instance.keyReleased(Phone.LEFT);
        assertTrue(GameScreen.player.facingLeft);
        Phone.sleep(300);
        GameView.instance.keyPressed(Phone.UP);
        Phone.waitUntil("the player to jump", new Phone.Until() {
            public boolean met() {
                // A jump counts once the player is more than half a tile, 128 units, above the
                // ground.
                return GameScreen.player.y < GROUND - 128;
            }
        });
        GameView.instance.keyReleased(Phone.UP);
    }

    @Test
    public void theGameReadsNoKeysWhileAKeyIsBeingRecorded() {
        Phone.resume();
        // The phone's event thread records a key in keyPressed and keyReleased, holding the view.
        synchronized (GameView.instance) {
            Phone.sleep(100);
            int frames = GameScreen.frameCount;
            Phone.sleep(300);
            assertEquals(frames, GameScreen.frameCount);
        }
    }

    @Test
    public void aBlockIsPickedUpTurnedAndPlacedInTheBucket() {
        int score = GameScreen.score;
        carry(2, 6);
        assertTrue(GameScreen.placing);
        assertEquals(0, GameScreen.pieceVariant);
        // Phone.press sleeps 250 ms after the key, which gives the loop time to turn the block and
        // find its place before the asserts.
        Phone.press('5');
        assertEquals(1, GameScreen.pieceVariant);
        assertTrue(GameScreen.placementFound);
        Phone.press(Phone.DOWN);
        assertFalse(GameScreen.placing);
        assertNull(GameScreen.player.next);
        assertEquals(score + 10, GameScreen.score);
        int filled = 0;
        for (int i = 0; i < GameScreen.bucket.cells.length; i++) {
            filled += GameScreen.bucket.cells[i] != 0 ? 1 : 0;
        }
        // The block drops into an empty bucket, so exactly its own three cells are non-zero.
        assertEquals(3, filled);
    }

    @Test
    public void aCompletedRowScores() {
        int[] cells = GameScreen.bucket.cells;
        // Cells are stored row by row, width to a row, so this is the index of the bottom row's
        // first cell.
        int bottom = cells.length - GameScreen.bucket.width;
        // The bottom row, full but for the column under the bucket's middle.
        for (int i = 0; i < GameScreen.bucket.width; i++) {
            cells[bottom + i] = i == 6 ? 0 : 0x80001;
        }
        int score = GameScreen.score;
        int rows = GameScreen.stats[0];
        // Unlike the turned block above, a place for this block is only found by the loop some
        // frames after it is carried, hence the wait.
        carry(2, 0);
        Phone.waitUntil("a place for the block", new Phone.Until() {
            public boolean met() {
                return GameScreen.placementFound;
            }
        });
        Phone.press(Phone.DOWN);
        assertTrue(cells[bottom + 6] != 0);
        assertEquals(score + 100, GameScreen.score);
        // Filling column 6 completes the row: the score rises by 100 and stat 0, completed rows,
        // by one.
        assertEquals(rows + 1, GameScreen.stats[0]);
    }

    @Test
    public void aBlockIsThrownAway() {
        Enemy block = carry(2, 0);
        Phone.press('7');
        assertFalse(GameScreen.placing);
        assertNull(GameScreen.player.next);
        // '7' throws instead of placing: placing ends, the player's hands are empty and the block
        // leaves toward the left.
        assertTrue(block.velX < 0);
    }

    @Test
    public void aThrownBombBlowsUpAndClearsTheBucket() {
        GameScreen.player.setPosition(GameScreen.bucket.x, GROUND, true);
        // Every cell is filled first, so any empty cell afterwards was cleared by the blast.
        Arrays.fill(GameScreen.bucket.cells, 0x80001);
        final Enemy bomb = GameScreen.spawnFallingItem();
        // Held at the player's head with velX 0, the item is caught rather than passing by.
        bomb.setPosition(GameScreen.player.x, GROUND - 64, true);
        bomb.velX = 0;
        int bombs = GameScreen.stats[2];
        Phone.resume();
        Phone.waitUntil("the player to carry the bomb", new Phone.Until() {
            public boolean met() {
                return GameScreen.player.next == bomb;
            }
        });
        Phone.press('5');
        // The throw is counted in stat 2 at once; the blast comes later, when the bomb goes
        // inactive.
        assertEquals(bombs + 1, GameScreen.stats[2]);
        Phone.waitUntil("the bomb to blow up", new Phone.Until() {
            public boolean met() {
                return !bomb.active;
            }
        });
        int cleared = 0;
        for (int i = 0; i < GameScreen.bucket.cells.length; i++) {
            cleared += GameScreen.bucket.cells[i] == 0 ? 1 : 0;
        }
        assertTrue(cleared > 0);
    }

    @Test
    public void theSpongeFillsTheHolesOfTheBucket() {
        carry(3, 0);
        Phone.press(Phone.DOWN);
        assertNull(GameScreen.player.next);
        int filled = 0;
        for (int i = 0; i < GameScreen.bucket.cells.length; i++) {
            // Only cells of exactly this value count, the value with 5 in bits 4 and up, which
            // tells them from the 0x80001 used elsewhere.
            filled += GameScreen.bucket.cells[i] == (0x80000 | 5 << 4 | 1) ? 1 : 0;
        }
        assertEquals(6, filled);
    }

    @Test
    public void theStarMakesThePlayerJumpHigher() {
        GameScreen.player.setPosition(2 * 256, GROUND, true);
        // highJump is cleared first, so only taking the star at the player's head can meet the
        // wait.
        GameScreen.player.highJump = false;
        Phone.atPlayer(GameScreen.spawnEnemy(4, 0, 0, true));
        Phone.resume();
        Phone.waitUntil("the player to take the star", new Phone.Until() {
            public boolean met() {
                return GameScreen.player.highJump;
            }
        });
    }

    @Test
    public void aBombFallingAtTheWallsCornerLandsOnItOrBouncesOffItsSide() {
        // The wall right of the bucket: its top tile row is row 6, a tile is 256 units.
        int wall = 1;
        // Starting at column 1 skips the left edge wall in column 0; the first solid tile of row 6
        // is the wall right of the bucket.
        while (!GameScreen.isSolid(wall, 6)) {
            wall++;
        }
        // The wall's left side in units: its column times 256.
        int edge = wall << 8;
        Enemy bomb = new Enemy();
        // Right and down, over the wall when it sinks to the wall's top: it lands on it.
        assertTrue(moves(bomb, edge - 6, 1496, edge + 14, 1556));
        assertEquals(edge + 14, bomb.x);
        // 1535 = 6 * 256 - 1, the last unit above the wall's top row, where a landing bomb rests.
        assertEquals(1535, bomb.y);
        // Left and down, still over the wall when it sinks: it lands on it too.
        assertTrue(moves(bomb, edge + 10, 1530, edge - 10, 1560));
        assertEquals(edge - 10, bomb.x);
        assertEquals(1535, bomb.y);
        // Right and down, beside the wall when it sinks: it bounces off the wall's side.
        assertTrue(moves(bomb, edge - 50, 1531, edge + 10, 1551));
        assertEquals(edge - 1, bomb.x);
        assertEquals(1551, bomb.y);
        // The moves ran on a separate Enemy while paused; resuming leaves the game running for the
        // next test's pause.
        Phone.resume();
    }

    @Test
    public void aBombMovingUpUnderATileStaysBelowIt() {
        // Tile index is row times mapWidth plus column: column 2 of row 5, made solid for the test
        // and restored in finally because later tests share the level.
        int tile = 5 * GameScreen.mapWidth + 2;
        byte free = GameScreen.tiles[tile];
        GameScreen.tiles[tile] = 2;
        try {
            Enemy bomb = new Enemy();
            // The bomb moves up from 10 units below row 6's top to 36 units above it, into row 5;
            // it must stay in row 6.
            assertTrue(moves(bomb, 2 * 256 + 128, 6 * 256 + 10, 2 * 256 + 128, 6 * 256 - 36));
            assertEquals(6, bomb.y >> 8);
        } finally {
            GameScreen.tiles[tile] = free;
        }
        Phone.resume();
    }

    /** Moves an actor from one place to another in one step and lets it meet the level's tiles. */
    private static boolean moves(Actor actor, int fromX, int fromY, int toX, int toY) {
        actor.setPosition(fromX, fromY, true);
        // Setting x and y directly after setPosition makes the whole path one step for
        // moveAndBounce.
        actor.x = toX;
        actor.y = toY;
        return actor.moveAndBounce(64);
    }

    @Test
    public void anOverflowingBucketLosesItsBottomRow() {
        TileMap bucket = GameScreen.bucket;
        // Fifteen full rows, one more than the bucket takes.
        Arrays.fill(bucket.cells, (bucket.height - 15) * bucket.width, bucket.cells.length, 0x80001);
        int overflows = GameScreen.stageTicks;
        Phone.resume();
        Phone.sleep(2000);
        // stageTicks, read as the overflow count, must rise, at most 14 full rows may remain, and
        // the game scene stays current.
        assertTrue(GameScreen.stageTicks > overflows);
        int filled = 0;
        for (int i = 0; i < bucket.cells.length; i++) {
            filled += bucket.cells[i] != 0 ? 1 : 0;
        }
        assertTrue(filled <= 14 * bucket.width);
        assertSame(GameObject.game, GameView.currentScene);
    }
}
