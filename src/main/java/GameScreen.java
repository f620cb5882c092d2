/*
 * Runs the playing field of a stage-based game in which the player carries spawned pieces and
 * places them in a bucket grid, all through static state shared with one screen instance. start()
 * loads shared sprites and sounds once, then loadStage() applies one stage row, swaps world
 * graphics when the world changes and resets the camera. Each tick update() calls updateStage()
 * for input, spawning, placement, actors, collisions, meter, timer and score, then updateState()
 * for clear, time-up and intro handling, then plays one queued sound. Stats, achievements, the
 * saved run and high scores persist in archive blobs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no state of its own: every field is static, and because the constructor is private,
 * start() is the only place here that creates the shared game instance; the instance methods are
 * the scene hooks for ticking and drawing.
 */
public final class GameScreen extends GameObject {
    /**
     * Ticks since start(); tutorial steps only begin once this passes 30.
     */
    public static int frameCount = 0;
    /**
     * Paired by index with DEFAULT_SCORES and copied in when a mode has no saved table.
     */
    public static final String[] DEFAULT_NAMES = {"ANNA", "BO", "CARLA", "DIRK", "EDDA", "FINN", "GRETA", "HUGO"};
    public static final int[] DEFAULT_SCORES = {10000, 8000, 7000, 6000, 5000, 4000, 3000, 2000};
    /**
     * Mode whose table is held in highScores; it is -1 before any load, so the first
     * loadHighScores call always reads the archive.
     */
    public static int highScoreTable = -1;
    /**
     * Set by submitScore and cleared once a table is written or freshly loaded; saveHighScores
     * writes nothing while it is false.
     */
    public static boolean highScoresChanged = false;
    /**
     * True while the arrays hold the default entries, so switching between two modes that both
     * lack saved tables does not rewrite them.
     */
    public static boolean defaultHighScores = false;
    /**
     * Kept in descending order: submitScore compares against the last entry and shifts lower
     * entries down to make room.
     */
    public static int[] highScores = new int[DEFAULT_SCORES.length];
    /**
     * Name buffers parallel to highScores; submitScore reuses the buffer of the entry it pushes
     * out.
     */
    public static Object[] highScoreNames = new Object[DEFAULT_SCORES.length];
    /**
     * Last entered name, passed back as the starting text of the next name entry.
     */
    public static Object playerName = null;
    public static boolean tutorial;
    /**
     * Counts overlay draws. An element with blink mask m is drawn only when (blinkCounter & m) is
     * 0, so mask 0 always draws, mask 2 draws two frames of every four and mask 4 alternates runs
     * of four shown and four hidden frames.
     */
    private static int blinkCounter;
    /**
     * Becomes 2 once 300 ticks (30 shown seconds) remain, or 4 on a tutorial step with action 7;
     * it is reset to 0 in every state other than playing.
     */
    private static int timerBlinkMask;
    /**
     * Only a tutorial step with action 6 makes the meter blink.
     */
    private static int meterBlinkMask;
    /**
     * One background colour per world, indexed by world; paintMap fills each tile cell with it and
     * stage transitions pass it on.
     */
    public static final int[] WORLD_COLORS = {11384303, 15728458, 16741227, 16248765};
    /**
     * Values used here: 4 waits for the stage intro, 0 is play, 1 is the run-off after a clear, 2
     * is time up and 3 means every stage is done; for 5 and 6 updateState returns at once.
     */
    public static int state;
    public static int stage = 0;
    /**
     * Selects the STAGES row and the high-score table; stat 4 + gameMode records the best stage
     * reached in this mode.
     */
    public static int gameMode;
    /**
     * Base gap between regular spawns; updateStage rearms spawnTimer to this plus 15.
     */
    private static int spawnDelay;
    /**
     * Bit 1 allows type 3 spawns, bit 2 the single type 4 enemy and bit 4 falling items.
     */
    private static int spawnFlags;
    /**
     * A falling item spawns when a random byte is at least this value, so 248 gives a chance of 8
     * in 256 at each spawn.
     */
    private static int bonusThreshold;
    /**
     * Number of rows lowerBucket sinks the bucket area by.
     */
    private static int bucketDepth;
    /**
     * Selects the level archive "/l" followed by this index.
     */
    private static int mapIndex;
    public static int world = 0;
    /**
     * Piece types spawnRandomEnemy draws from; the largest value in STAGES is 14, matching the 14
     * pairs in PIECES.
     */
    private static int variantCount;
    public static int stageTicks;
    // Eight values per stage, one row per game mode.
    private static final int[][] STAGES = {{40, 0, 248, 0, 0, 165, 5, 900, 40, 1, 248, 0, 0, 150, 5, 900, 40, 5, 248, 1, 0,
            240, 6, 900, 40, 5, 248, 1, 0, 240, 8, 900, 35, 5, 244, 1, 0, 255, 9, 900, 35, 7, 244, 2, 0, 300, 9, 900,
            35, 7, 244, 1, 1, 285, 9, 900, 35, 23, 244, 2, 1, 405, 9, 900, 30, 7, 240, 1, 0, 180, 11, 900, 30, 21, 240,
            2, 0, 300, 11, 900, 30, 23, 240, 1, 1, 225, 13, 900, 30, 15, 240, 2, 1, 570, 13, 900, 25, 21, 236, 1, 0,
            180, 13, 900, 25, 31, 236, 2, 1, 645, 14, 900, 25, 31, 236, 2, 0, 450, 14, 900, 25, 29, 236, 2, 1, 600, 14,
            900},
            {37, 0, 240, 0, 0, 110, 5, 450, 37, 1, 240, 0, 0, 90, 5, 450, 37, 5, 240, 1, 0, 160, 6, 450, 37, 5, 240, 1,
            0, 160, 8, 450, 32, 5, 236, 1, 0, 170, 9, 450, 32, 15, 236, 2, 0, 200, 9, 450, 32, 23, 236, 1, 1, 190, 9,
            450, 32, 31, 236, 2, 1, 270, 9, 450, 27, 15, 232, 1, 0, 120, 11, 450, 27, 29, 232, 2, 0, 200, 11, 450, 27,
            31, 232, 1, 1, 150, 13, 450, 27, 63, 232, 2, 1, 380, 13, 450, 22, 53, 228, 1, 0, 120, 13, 450, 22, 31, 228,
            2, 1, 380, 14, 450, 22, 61, 228, 2, 1, 380, 14, 450, 22, 60, 228, 2, 1, 420, 14, 450},
            {35, 0, 236, 0, 0, 82, 5, 300, 35, 1, 236, 0, 0, 67, 5, 300, 35, 5, 236, 1, 0, 120, 6, 300, 35, 5, 236, 1,
            0, 120, 8, 300, 30, 5, 232, 1, 0, 180, 9, 300, 30, 7, 232, 2, 0, 180, 9, 300, 30, 7, 232, 1, 1, 180, 9, 300,
            30, 23, 232, 2, 1, 270, 9, 300, 25, 7, 228, 1, 0, 135, 11, 300, 25, 21, 228, 2, 0, 225, 11, 300, 25, 23,
            228, 1, 1, 180, 13, 300, 25, 15, 228, 2, 1, 285, 13, 300, 20, 53, 224, 1, 0, 90, 13, 300, 20, 31, 224, 2, 1,
            322, 14, 300, 20, 61, 224, 2, 1, 300, 14, 300, 20, 60, 224, 2, 1, 330, 14, 450}};
    /**
     * STAGES has one row per gameMode with eight values per stage: spawn delay, spawn flags, bonus
     * threshold, bucket depth, map index, time limit in units of 20 ticks, piece type count, then
     * an eighth value. Each row holds 128 values, so there are 16 stages; mode 0 stage 0 starts
     * with 165 * 20 = 3300 ticks, shown as 05:30.
     */
    public static final int STAGE_COUNT = STAGES[0].length / 8;
    /**
     * Four stages per world, so stage 4 opens world 1.
     */
    public static final int STAGES_PER_WORLD = STAGE_COUNT / 4;
    public static boolean statsChanged = false;
    /**
     * Persistent counters: index 0 counts completed rows, 2 thrown items and 4 to 6 the best stage
     * per game mode; setStat only ever raises them.
     */
    public static int[] stats = new int[7];
    /**
     * The stage achievements fire at multiples of this: 4, 8, 12 and 16 stages.
     */
    public static final int STAGE_STEP = STAGE_COUNT / 4;
    /**
     * Bit n marks ACHIEVEMENTS entry n as earned; the 27 entries fit in one int.
     */
    public static int unlockedAchievements = 0;
    // Seven values per achievement; the first two are the stat index and the threshold that unlocks it.
    public static final int[] ACHIEVEMENTS = {4, STAGE_STEP, 1, 71, 1, 73, 0, 4, STAGE_STEP * 2, 1, 71, 2, 73, 0, 4,
            STAGE_STEP * 3, 1, 71, 3, 73, 0, 4, STAGE_STEP * 4, 1, 71, 4, 73, 0, 4, STAGE_STEP * 4, 1, 72, -1, 73,
            0, 5, STAGE_STEP, 2, 71, 1, 74, 0, 5, STAGE_STEP * 2, 2, 71, 2, 74, 0, 5, STAGE_STEP * 3, 2, 71, 3,
            74, 0, 5, STAGE_STEP * 4, 2, 71, 4, 74, 0, 5, STAGE_STEP * 4, 2, 72, -1, 74, 0, 6, STAGE_STEP, 3, 71,
            1, 75, 0, 6, STAGE_STEP * 2, 3, 71, 2, 75, 0, 6, STAGE_STEP * 3, 3, 71, 3, 75, 0, 6, STAGE_STEP * 4,
            3, 71, 4, 75, 0, 6, STAGE_STEP * 4, 3, 72, -1, 75, 0, 0, 100, 1, 62, 100, 63, 0, 0, 500, 2, 62, 500, 63,
            0, 0, 1000, 3, 62, 1000, 63, 0, 2, 50, 1, 64, 50, 65, 0, 2, 100, 2, 64, 100, 65, 0, 2, 500, 3, 64, 500, 65,
            0, 1, 1000, 1, 66, 1000, 67, 0, 1, 5000, 2, 66, 5000, 67, 0, 1, 10000, 3, 66, 10000, 67, 0, 3, 1, 1, 68, -1,
            69, 0, 3, 10, 2, 68, 10, 70, 0, 3, 100, 3, 68, 100, 70, 0};
    /**
     * Entries whose seventh value is 0; setStat only checks such entries, and here all 27 have it.
     */
    public static final int LISTED_ACHIEVEMENT_COUNT;
    public static final int ACHIEVEMENT_COUNT;
    /**
     * The walker under player control; the actor linked as its next is being carried when that
     * actor's state is 2.
     */
    public static Walker player;
    /**
     * The bucket grid created while actors load; placement, the meter and spawn positions all read
     * it.
     */
    public static TileMap bucket;
    /**
     * Actor the camera follows: the player after a stage loads, and the type 5 actor once time
     * runs out.
     */
    public static Actor cameraTarget;
    /**
     * First spare slot in actors; level actors sit below it and the 16 spare enemies start here.
     */
    public static int levelActorCount;
    public static int enemyGridWidth;
    public static int enemyGridHeight;
    /**
     * True while a carried piece is aimed at the bucket; cleared on stage load, when a piece is
     * thrown or placed, and when the stage is cleared while carrying one.
     */
    public static boolean placing;
    /**
     * Pair index into PIECES; pieceFrame is the pair's first frame plus pieceVariant.
     */
    public static int pieceType;
    public static int pieceVariant;
    public static int pieceFrame;
    /**
     * Counts down each tick outside the tutorial, starting at 20 after a stage load; the
     * tutorial's action 8 reuses it with a 64-tick reset.
     */
    public static int spawnTimer;
    /**
     * Ticks remaining; the HUD shows timeLeft / 10 as seconds, and the run-off and time-up states
     * reuse it as a countdown.
     */
    public static int timeLeft;
    public static int timeLimit;
    /**
     * 0 in play, 3 once a clear has been handled and 2 once time-up has, so each handler runs only
     * once; update() only opens the pause menu while this is 0.
     */
    public static int transition;
    private static int cameraVelocityX;
    private static int cameraVelocityY;
    /**
     * Shake offset and velocity form a damped spring whose offset is added to the camera each
     * tick; shake and shakeRandom kick its velocity.
     */
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    private static int shakeVelocityX;
    private static int shakeVelocityY;
    /**
     * Camera top-left in the same 1/256-tile units as actor positions, where 256 is one 24-pixel
     * tile.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Screen pixel position of the camera's map origin: viewX or viewY plus the camera offset in
     * pixels.
     */
    public static int mapScreenX;
    public static int mapScreenY;
    /**
     * Camera x, y, width, height, half width and half height, all in 1/256-tile units.
     */
    public static int[] cameraRect;
    /**
     * Camera position at half speed, for parallaxRect, which shares cameraRect's size.
     */
    public static int parallaxX;
    public static int parallaxY;
    public static int[] parallaxRect;
    /**
     * Rectangle and screen origin set by setActiveArea from the current camera before actors
     * update.
     */
    public static int[] activeRect;
    public static int activeRectX;
    public static int activeRectY;
    /**
     * Level actors in loading order, followed by 16 spare Enemy slots that spawns reuse.
     */
    public static Actor[] actors;
    /**
     * Taller of a HUD font line and the timer icon, so score and timer text are centred in one
     * band.
     */
    public static int hudHeight;
    public static int score;
    private static int scoreWidth;
    private static int displayedScore;
    /**
     * Font-format byte buffer that updateScoreText rewrites in place.
     */
    private static Object scoreText;
    private static int timerWidth;
    private static int timerMinutes;
    private static int timerSeconds;
    /**
     * Font buffer laid out as mm:ss; minutes at offset 0 and seconds at offset 3 are rewritten
     * only when they change.
     */
    private static Object timerText;
    /**
     * Ranges from 0 to 256, where 256 fills the meter; meterLevel follows meterTarget as a damped
     * spring with velocity meterSpeed.
     */
    public static int meterTarget;
    public static int meterLevel;
    public static int meterSpeed;
    /**
     * Recomputed every tick; only when it is true can the place key drop the carried piece.
     */
    public static boolean placementFound;
    /**
     * Pairs of first frame and variant count, one pair per piece type; pair 6, for example, starts
     * at frame 3 with 2 variants.
     */
    public static final int[] PIECES;
    public static final int[] LIGHT_COLORS;
    public static final int[] DARK_COLORS;
    public static final int[][] SHAPES;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapRight;
    /**
     * Tile values row by row, mapWidth per row; value 0 draws only the background colour.
     */
    public static byte[] tiles;
    /**
     * Bit n is set when tile value n is solid, built from the world tile sheet's first data list.
     */
    public static int solidTiles;
    public static Sprite[] sprites;
    public static Sprite bucketSprite;
    /**
     * Is -1 until the first stage loads; world graphics reload only when this differs from world.
     */
    public static int loadedWorld;
    /**
     * Graphics of the current world; index 2 is the tile sheet, whose data lists give the solid
     * tiles and the bucket marker.
     */
    public static Sprite[] worldSprites;
    /**
     * Highest-priority sound queued this tick, or -1.
     */
    private static int pendingSound;
    /**
     * Ring buffer of tile cells one column and one row wider than the view, created on first
     * paint; tile (c, r) always sits at (c * 24 mod width, r * 24 mod height).
     */
    public static Image mapBuffer;
    public static int mapBufferWidth;
    public static int mapBufferHeight;
    public static Graphics mapBufferGraphics;
    public static int mapBufferRows;
    public static int mapBufferColumns;
    /**
     * When false, paintMap redraws the whole buffer; loadStage clears it.
     */
    public static boolean mapBufferValid;
    /**
     * First visible tile column and row of the previous and the current paint; their difference
     * decides which strips get redrawn.
     */
    public static int previousColumn;
    public static int previousRow;
    public static int firstColumn;
    public static int firstRow;
    /**
     * Step whose text was last shown, -1 before the first; nextTutorialStep is the step to show
     * next, and events move it.
     */
    private static int tutorialStep;
    private static int nextTutorialStep;
    // Eight values per tutorial step.
    private static final int[] TUTORIAL;
    /**
     * Each TUTORIAL step holds a text id, a time for showFor, the event that advances it, the step
     * to fall back to on another event, an auto-advance flag, an action, an event filter and a
     * blocking flag. TUTORIAL_ANSWERS are the choices of the opening question, and 78 continues.
     */
    private static final int[] TUTORIAL_ANSWERS;

    static {
        int listed = 0;
        for (int i = 6; i < ACHIEVEMENTS.length; i += 7) {
            if (ACHIEVEMENTS[i] == 0) {
                listed++;
            }
        }
        LISTED_ACHIEVEMENT_COUNT = listed;
        ACHIEVEMENT_COUNT = ACHIEVEMENTS.length / 7;
        cameraRect = new int[]{0, 0, 0, 0, 0, 0};
        parallaxRect = new int[]{0, 0, 0, 0, 0, 0};
        activeRect = null;
        PIECES = new int[]{0, 1, 1, 1, 2, 1, 21, 1, 22, 1, 23, 1, 3, 2, 5, 2, 19, 2, 7, 3, 10, 3, 13, 2, 15, 2, 17, 2};
        LIGHT_COLORS = new int[]{874751, 16721408, 16776964, 6023936, 6710886};
        DARK_COLORS = new int[]{16100, 11409664, 10125056, 3046144, 0};
        SHAPES = new int[][]{{1, 1, 1, 0, 1, 0}, {1, 2, 1, 1, 2, 0}, {1, 3, 1, 2, 3, 0}, {2, 2, 2, 3, 1, 0, 2, 0},
                {2, 2, 2, 3, 1, 1, 2, 0}, {2, 2, 2, 3, 2, 0, 1, 0}, {2, 2, 2, 3, 2, 0, 1, 1}, {2, 3, 2, 2, 1, 0, 3, 0},
                {2, 3, 2, 2, 1, 1, 3, 0}, {2, 3, 2, 2, 1, 2, 3, 0}, {2, 3, 2, 2, 3, 0, 1, 0}, {2, 3, 2, 2, 3, 0, 1, 1},
                {2, 3, 2, 2, 3, 0, 1, 2}, {2, 3, 2, 4, 2, 0, 3, 0}, {2, 3, 2, 4, 2, 1, 3, 0}, {2, 3, 2, 4, 3, 0, 2, 0},
                {2, 3, 2, 4, 3, 0, 2, 1}, {3, 3, 3, 0, 1, 0, 3, 0, 1, 2}, {3, 3, 3, 0, 1, 2, 3, 0, 1, 0},
                {2, 3, 2, 1, 2, 0, 2, 1}, {2, 3, 2, 1, 2, 1, 2, 0}, {2, 2, 2, 0, 2, 0, 2, 0}, {2, 1, 2, 1, 1, 0, 1, 0},
                {3, 1, 3, 2, 1, 0, 1, 0, 1, 0}};
        solidTiles = 0;
        sprites = null;
        bucketSprite = null;
        loadedWorld = -1;
        worldSprites = new Sprite[4];
        mapBuffer = null;
        TUTORIAL = new int[]{65613, 0, -1, -1, 1, 0, -1, 0, 65616, 5000, -1, -1, 1, 0, -1, 0, 65617, 5000, 1, -1, 0, 1, -1,
                0, 65618, 7500, 4, 2, 0, 0, -1, 0, 92, 2000, -1, -1, 1, 0, -1, 0, 65617, 5000, 1, -1, 0, 2, -1, 0,
                65619, 7500, 8, 5, 0, 0, -1, 0, 65618, 5000, 4, 5, 0, 0, 8, 0, 92, 2000, -1, -1, 1, 0, -1, 0, 65617,
                5000, 1, -1, 0, 2, -1, 0, 65620, 5000, 6, 9, 0, 0, 8, 0, 92, 2000, -1, -1, 1, 0, -1, 0, 65621, 10000,
                -1, -1, 1, 6, -1, 1, 65622, 5000, 7, -1, 0, 8, -1, 0, 87, 2000, -1, -1, 1, 0, -1, 0, 65624, 7500, 3, -1,
                0, 5, 0, 1, 92, 2000, -1, -1, 1, 0, -1, 0, 65625, 7500, 10, -1, 0, 4, -1, 0, 92, 2000, -1, -1, 1, 0, -1,
                0, 65626, 7500, 5, -1, 0, 3, -1, 1, 92, 2000, -1, -1, 1, 0, -1, 0, 65627, 10000, -1, -1, 1, 7, -1, 1};
        TUTORIAL_ANSWERS = new int[]{78, 79};
    }

    private GameScreen() {}

    /**
     * Raises flag 1 on the shared game instance; updateState raises the same flag on any other
     * current scene before it handles a clear or time-up.
     */
    public static final void finish() {
        game.setFlag(1, true);
    }

    /**
     * Skips the whole tick while flag 1024 is set; setStat sets it around the achievement popup.
     * With flag 2048 set, a tick runs only on a fresh key press. The tutorial sees the previous
     * tick's state, updateStage moves everything before updateState may change stage, and the
     * queued sound plays last, so the highest-priority request of this tick wins.
     */
    public final void update() {
        if (!hasAllFlags(1024)) {
            if (hasAllFlags(2048) && GameView.getNewKeys() == 0) {
                return;
            }
            // Pausing needs no transition in progress, and either flag 524288 raised or, unless
            // flag 256 is set, a newly pressed key in mask 0x400.
            if (transition == 0 && (hasAllFlags(524288) || !hasAllFlags(256) && (GameView.getNewKeys() & 0x400) != 0)) {
                replaceFlags(1024, 524288);
                MenuScreen.showPauseMenu();
                setFlag(1024, false);
                return;
            }
            GameView.setSlot(1, -21);
            frameCount++;
            // The tutorial waits until 30 ticks have passed since start().
            if (frameCount > 30 && tutorial) {
                updateTutorial();
            }
            updateStage();
            updateState();
            // The sound plays only when archive setting 0 is enabled, but pendingSound is cleared
            // either way, so a request never carries over into the next tick.
            if (Archive.isEnabled(0)) {
                playSound(pendingSound);
            }
            pendingSound = -1;
        }
    }

    /**
     * Draws the score, then the timer icon and text, then the meter in play, each skipped on
     * frames its blink mask hides. textOffset centres a font line vertically in the HUD band.
     */
    public final void renderOverlay(Graphics graphics) {
        int textOffset = hudHeight - Font.lineHeights[1] >> 1;
        GameView.computeAnchor(3, scoreWidth, hudHeight, 3, 3);
        Font.drawText(graphics, scoreText, -1, 1, GameView.anchorX, GameView.anchorY + textOffset, false, GameView.width);
        blinkCounter++;
        if ((blinkCounter & timerBlinkMask) == 0) {
            int iconOffset = hudHeight - sprites[3].frameSize[3] >> 1;
            GameView.computeAnchor(2, timerWidth, hudHeight, 3, 3);
            sprites[3].drawFrame(graphics, GameView.anchorX, GameView.anchorY + iconOffset, 1, 0);
            Font.drawText(graphics, timerText, -1, 1, GameView.anchorX + sprites[3].frameSize[2] + 3, GameView.anchorY + textOffset, false, 0);
        }
        if (state == 0 && (blinkCounter & meterBlinkMask) == 0) {
            // The meter is drawn as its empty frame, then as the full frame clipped to the bottom
            // fill rows: with meterLevel 128 and a 60-pixel frame, the lower 30 pixels show as
            // filled.
            short meterHeight = sprites[5].getBounds(1)[3];
            int meterTop = GameView.centerY - (meterHeight >> 1);
            int fill = meterLevel * meterHeight >> 8;
            int meterX = GameView.viewX + 3;
            int meterY = meterTop;
            // While the bucket animates, the two lowest bits of its animSeed jitter the meter by
            // one pixel in x and y.
            if (bucket != null && bucket.animating) {
                meterX += bucket.animSeed & 1;
                meterY += bucket.animSeed >> 1 & 1;
            }
            sprites[5].drawFrame(graphics, meterX, meterY, 1, 0);
            GameView.pushClipAndSet(graphics, GameView.clipX, meterY + (meterHeight - fill), GameView.clipWidth, fill);
            sprites[5].drawFrame(graphics, meterX, meterY, 2, 0);
            GameView.popClip(graphics, true);
        }
    }

    // The upper 16 bits of a sound id give its priority.
    public static final void queueSound(int sound) {
        // A new sound replaces the queued one only with a strictly higher priority: queuing 262146
        // (priority 4) and then 589833 (priority 9) keeps 589833, and a second sound of equal
        // priority is dropped.
        if (pendingSound < 0 || sound >>> 16 > pendingSound >>> 16) {
            pendingSound = sound;
        }
    }

    /**
     * Plays at once, without the queue or update()'s setting check, and drops any queued sound;
     * negative ids are ignored.
     */
    public static final void playSound(int sound) {
        if (sound >= 0) {
            SoundPlayer.play(sound, false, 0);
            pendingSound = -1;
        }
    }

    /**
     * progress is a loading-bar budget. On the first start five sevenths go to the shared "/game"
     * archive, so 700 gives 500 there and 200 to loadStage; later starts reuse the loaded sprites
     * and sounds and pass the whole budget on.
     */
    public static final void start(int progress) throws IOException {
        game = new GameScreen();
        if (sprites == null) {
            int share = progress * 5 / 7;
            progress -= share;
            Archive archive = Archive.load("/game", null, false, share);
            sprites = new Sprite[14];
            archive.distribute(5, 0, sprites);
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].scale(256, 24);
                }
            }
            // The low 16 bits of these ids count from 0 to 12 across the loads, and the upper bits
            // give the priority queueSound compares, e.g. 327680 is priority 5, number 0.
            SoundPlayer.load(327680, archive, 20);
            SoundPlayer.load(393217, archive, 20);
            SoundPlayer.load(262146, archive, 20);
            SoundPlayer.load(131075, archive, 20);
            SoundPlayer.load(262148, archive, 20);
            SoundPlayer.load(196613, archive, 20);
            SoundPlayer.load(262150, archive, 20);
            SoundPlayer.load(458759, archive, 20);
            SoundPlayer.load(589832, archive, 20);
            SoundPlayer.load(589833, archive, 20);
            SoundPlayer.load(655370, archive, 20);
            SoundPlayer.load(655371, archive, 20);
            SoundPlayer.load(655372, archive, 20);
            short[] frame = sprites[2].getBounds(1);
            // Rounds the frame size of sprites[2], which spawned enemies use, up to whole thirds:
            // a 40-pixel side gives (40 + 2) / 3 = 14.
            enemyGridWidth = (frame[2] + 2) / 3;
            enemyGridHeight = (frame[3] + 2) / 3;
        }
        updateViewSize();
        frameCount = 0;
        displayedScore = 0;
        hudHeight = Math.max(Font.lineHeights[1], sprites[3].frameSize[3]);
        updateScoreText();
        loadStage(progress);
    }

    /**
     * Converts the view size in pixels to 1/256-tile units for both rectangles: a 240-pixel-wide
     * view gives (240 << 8) / 24 = 2560, ten tiles, with a half width of 1280. start() calls it
     * each time.
     */
    public static final void updateViewSize() {
        parallaxRect[2] = cameraRect[2] = (GameView.width << 8) / 24;
        parallaxRect[3] = cameraRect[3] = (GameView.height << 8) / 24;
        parallaxRect[4] = cameraRect[4] = cameraRect[2] >> 1;
        parallaxRect[5] = cameraRect[5] = cameraRect[3] >> 1;
    }

    /**
     * Splits progress into eighths: one is added before the table lookup, five go to the world
     * archive when the world changes, and the level archive gets the rest. lowerBucket and the
     * camera code read tiles, bucket and player right after the level archive loads, so that load
     * must leave them set.
     */
    private static void loadStage(int progress) throws IOException {
        game.replaceFlags(2, 524288);
        clearActors();
        // The old actors were dropped just above, so collecting here frees them before the
        // archives are read.
        System.gc();
        transition = 0;
        stageTicks = 0;
        int step = progress / 8;
        // Saves at the start of every stage after the first, so a resumed game begins at the stage
        // being entered, with the score reached so far.
        if (stage > 0) {
            saveGame();
        }
        int remaining = progress - GameView.addProgress(step);
        int offset = stage * 8;
        spawnDelay = STAGES[gameMode][offset + 0];
        spawnFlags = STAGES[gameMode][offset + 1];
        bonusThreshold = STAGES[gameMode][offset + 2];
        bucketDepth = STAGES[gameMode][offset + 3];
        mapIndex = STAGES[gameMode][offset + 4];
        timeLimit = STAGES[gameMode][offset + 5] * 20;
        variantCount = STAGES[gameMode][offset + 6];
        // stage * 4 / 16, so stages 0 to 3 are world 0 and stage 15 is world 3.
        world = stage * 4 / STAGE_COUNT;
        timeLeft = timeLimit;
        if (loadedWorld != world) {
            if (loadedWorld >= 0) {
                for (int i = 0; i < worldSprites.length; i++) {
                    worldSprites[i] = null;
                }
            }
            int share = step * 5;
            Archive archive = Archive.load(new StringBuffer().append("/w").append(world).toString(), null, false, share);
            remaining -= share;
            archive.distribute(5, 0, worldSprites);
            solidTiles = 0;
            // Every tile value in the sheet's first data list sets its bit; isSolid tests tiles
            // against this mask.
            if (worldSprites != null) {
                byte[] solid = worldSprites[2].imageData[0];
                for (int i = 0; i < solid.length; i++) {
                    solidTiles |= 1 << solid[i];
                }
            }
            loadedWorld = world;
        }
        // A fresh stage waits 20 ticks before its first spawn and starts in state 4, so
        // updateState shows the intro.
        spawnTimer = 20;
        state = 4;
        placing = false;
        Archive.load(new StringBuffer().append("/l").append(mapIndex).toString(), null, false, remaining);
        GameView.endProgress(true);
        lowerBucket();
        mapBufferValid = false;
        cameraTarget = player;
        // Centres the camera on the player first, because updateCamera only moves part of the way
        // toward its target on each call.
        cameraX = cameraTarget.x - (cameraRect[2] >> 1);
        cameraY = cameraTarget.y - (cameraRect[3] >> 1);
        updateCamera();
        timerMinutes = 0;
        timerSeconds = 0;
        pendingSound = -1;
        blinkCounter = 0;
        timerBlinkMask = 0;
        meterBlinkMask = 0;
        displayedScore = 0;
        updateScoreText();
        game.setFlag(2, false);
        // Event 12 tells the tutorial that a stage has loaded.
        tutorialEvent(12);
    }

    /**
     * Cuts each actor's chain link before clearing its slot, so no actor keeps a reference into
     * the discarded level.
     */
    private static void clearActors() {
        player = null;
        bucket = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].unlinkNext();
                    actors[i] = null;
                }
            }
        }
        actors = null;
    }

    /**
     * Runs one tick of play in this order: input for the player and what it carries, the
     * stage-clear check, camera, spawning, the placement search, actor updates, pairwise
     * collisions, the meter spring, the timer and the score count-up.
     */
    public static final void updateStage() {
        int heldKeys = GameView.getHeldKeys();
        int keysDown = GameView.getNewKeys();
        switch (state) {
            // Input is handled in the intro state as well as in play.
            case 0:
            case 4:
                if ((heldKeys & 0x1200004) != 0) {
                    player.moveLeft();
                }
                if ((heldKeys & 0x4800020) != 0) {
                    player.moveRight();
                }
                if ((heldKeys & 0xe00002) != 0) {
                    player.jump();
                }
                // A state 2 actor linked after the player is being carried; types 2 and 3 go to
                // the code below, and of the other types only type 1 can be thrown.
                if (player.next != null && player.next.state == 2) {
                    Enemy carried = (Enemy) player.next;
                    if (carried.type != 2 && carried.type != 3) {
                        if (carried.type == 1 && (keysDown & 0x2a080100) != 0) {
                            // A thrown item flies right at 128 by default, straight up when a key
                            // in 0x2000100 is new, and left at -128 for a new key in 0x8000000, or
                            // when no key in 0x20080000 is new and the player faces left.
                            int throwX = 128;
                            if ((keysDown & 0x2000100) != 0) {
                                throwX = 0;
                            } else if ((keysDown & 0x8000000) != 0 || (keysDown & 0x20080000) == 0 && player.facingLeft) {
                                throwX = -128;
                            }
                            launch(carried, throwX, -256);
                            carried.traits |= 0x2000;
                            // A thrown item has at most 20 ticks of life left; shorter lifetimes
                            // stay as they are.
                            if (carried.lifetime > 20) {
                                carried.lifetime = 20;
                            }
                            setStat(2, stats[2] + 1, true);
                            tutorialEvent(5);
                        }
                        break;
                    }
                    // Types 2 and 3 are thrown on a flatter arc, -64 upward, using the same left
                    // and right rule.
                    if ((keysDown & 0x28080000) != 0) {
                        int throwX = 128;
                        if ((keysDown & 0x8000000) != 0 || (keysDown & 0x20080000) == 0 && player.facingLeft) {
                            throwX = -128;
                        }
                        launch(carried, throwX, -64);
                        carried.traits = 17664;
                        placing = false;
                        tutorialEvent(6);
                        break;
                    }
                    if (carried.type == 2) {
                        // Rotation steps through the piece's variants and wraps to 0, so with 2
                        // variants it goes 0, 1, 0; the tutorial hears only about rotations that
                        // do not wrap.
                        if ((keysDown & 0x2000100) != 0 && placing) {
                            pieceVariant++;
                            if (pieceVariant >= PIECES[1 + (pieceType << 1)]) {
                                pieceVariant = 0;
                            } else if (tutorial) {
                                tutorialEvent(8);
                            }
                        }
                        // Dropping needs a position found this tick. No completed rows scores 10;
                        // n rows score 100 * (2n - 1), giving 100 for one, 300 for two and 700 for
                        // four.
                        if ((keysDown & 0x10000040) != 0 && placementFound && bucket != null) {
                            int matches = bucket.placeAndCountRows();
                            player.popNext().active = false;
                            player.hop(256);
                            player.setState(4);
                            if (matches == 0) {
                                tutorialEvent(4);
                                queueSound(262146);
                                score += 10;
                            } else {
                                queueSound(589833);
                                score += 100 * (matches + (matches - 1));
                                setStat(0, stats[0] + matches, true);
                                tutorialEvent(7);
                            }
                            placing = false;
                            shake(0, 48);
                        }
                        break;
                    }
                    // A carried type 3 is used on the bucket around the player and is consumed
                    // only when fillNeighbors reports success.
                    if ((keysDown & 0x12000140) != 0 && bucket.fillNeighbors(player)) {
                        tutorialEvent(10);
                        player.hop(128);
                        player.popNext().active = false;
                    }
                }
                break;
            // After a clear the player runs right, stands while timeLeft is from 140 down to 96,
            // then runs on with timeLeft held near 95, so the run-off never times out; past
            // mapRight the player is detached and deactivated.
            case 1:
                if (player != null) {
                    if (player.x > mapRight) {
                        player.detach();
                        player.active = false;
                    }
                    if (timeLeft <= 140 && timeLeft > 95) {
                        break;
                    }
                    player.moveRight();
                    if (timeLeft < 95) {
                        timeLeft = 95;
                    }
                }
                break;
            default:
                break;
        }
        // Passing the bucket's right edge (x plus bounds[4]) during play clears the stage for 1500
        // points and a 150-tick run-off; a piece still carried at that point is thrown back to the
        // left.
        if (player.x > bucket.x + bucket.bounds[4]) {
            if (state == 0) {
                timeLeft = 150;
                state = 1;
                score += 1500;
            }
            if (player.next != null && player.next.state == 2) {
                Enemy carried = (Enemy) player.next;
                launch(carried, -128, -64);
                carried.traits = 17664;
                placing = false;
            }
        }
        updateCamera();
        // Outside the tutorial a spawn happens each time spawnTimer runs out, and the timer is
        // rearmed to spawnDelay + 15, which is 55 ticks for a delay of 40. Until then, an empty
        // field gets an enemy at once at the camera's top edge.
        if (!tutorial) {
            spawnTimer--;
            if (spawnTimer < 0) {
                boolean spawned = false;
                if ((spawnFlags & 4) != 0 && (GameObject.random.nextInt() & 0xff) >= bonusThreshold) {
                    spawnFallingItem();
                    spawned = true;
                }
                if (!spawned) {
                    spawnRandomEnemy(false);
                }
                spawnTimer = spawnDelay + 15;
            } else if (findActiveEnemy() == null) {
                spawnRandomEnemy(true);
            }
        }
        placementFound = false;
        // The search starts at the row locateCursor picks for the player and tries up to three
        // rows above it, stopping at the first row where the piece fits, so cursorRow is left on
        // that row; when none fits, placementFound stays false.
        if (placing) {
            pieceFrame = PIECES[pieceType << 1] + pieceVariant;
        }
        if (bucket != null && player != null && placing && bucket.locateCursor(player, 5)) {
            for (int i = 0; i < 4 && bucket.cursorRow >= 0; i++) {
                if (bucket.canPlace(pieceFrame, bucket.cursorCol, bucket.cursorRow)) {
                    placementFound = true;
                    break;
                }
                bucket.cursorRow--;
            }
        }
        // Actors read the active rectangle while they update, so it is set from this tick's camera
        // first.
        setActiveArea(mapScreenX, mapScreenY, cameraRect);
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].update();
            }
        }
        // Only pairs that are both active and dirty, share a bit in both tile masks and intersect
        // are tested. Both actors get onCollide, and when both carry trait 8 each records the
        // other as pendingTarget. An actor's dirty flag is cleared only after it has been tested
        // against every later actor.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].active && actors[i].dirty) {
                for (int other = i + 1; other < actors.length; other++) {
                    if (actors[other] != null && actors[other].active && actors[other].dirty
                            && (actors[i].tileMaskX & actors[other].tileMaskX) != 0
                            && (actors[i].tileMaskY & actors[other].tileMaskY) != 0 && actors[i].intersects(actors[other])) {
                        actors[i].onCollide(actors[other]);
                        actors[other].onCollide(actors[i]);
                        if ((actors[i].traits & 8 & (actors[other].traits & 8)) != 0) {
                            actors[i].pendingTarget = actors[other];
                            actors[other].pendingTarget = actors[i];
                        }
                    }
                }
                actors[i].dirty = false;
            }
        }
        // Every active actor then checks its collisions and stores its position for the next tick.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].active) {
                actors[i].checkCollision();
                actors[i].savePosition();
            }
        }
        // A fill score of 7 or more fills the meter: meterTarget = fillScore * 256 / 7, so a score
        // of 3 gives 109.
        if (bucket != null) {
            meterTarget = (bucket.fillScore << 8) / 7;
            if (meterTarget > 256) {
                meterTarget = 256;
            }
        } else {
            meterTarget = 0;
        }
        // Damped spring: the speed keeps 240/256 of itself and gains 48/256 of the gap each tick;
        // at either end the level is clamped and the speed stopped.
        meterSpeed = meterSpeed * 240 >> 8;
        meterSpeed += (meterTarget - meterLevel) * 48 >> 8;
        meterLevel += meterSpeed;
        if (meterLevel > 256) {
            meterSpeed = 0;
            meterLevel = 256;
        }
        if (meterLevel < 0) {
            meterSpeed = 0;
            meterLevel = 0;
        }
        // timeLeft / 10 gives the shown seconds, so 3300 shows 05:30. At 300 the timer starts
        // blinking and a message shows once.
        timeLeft--;
        if (state == 0) {
            if (timeLeft <= 300) {
                timerBlinkMask = 2;
                if (timeLeft == 300) {
                    MenuScreen.showMessage(26, 1500, 0, game);
                }
            }
            // The buffer is created as "00:00" on first use; later ticks rewrite only the digits
            // that changed and measure the width again.
            if (timerText == null) {
                timerMinutes = 0;
                timerSeconds = 0;
                timerText = Font.writeString("00:00", timerText, 0, 1);
            }
            if (timeLeft >= 0) {
                boolean changed = false;
                int totalSeconds = timeLeft / 10;
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds - minutes * 60;
                // Above 99 minutes the display stays at 99:99.
                if (minutes > 99) {
                    minutes = 99;
                    seconds = 99;
                }
                if (timerMinutes != minutes) {
                    timerText = Font.writeInt(minutes, 2, timerText, 0);
                    timerMinutes = minutes;
                    changed = true;
                }
                if (timerSeconds != seconds) {
                    timerText = Font.writeInt(seconds, 2, timerText, 3);
                    timerSeconds = seconds;
                    changed = true;
                }
                if (changed) {
                    timerWidth = Font.measureRange(timerText, 1, 0, 5, false, true) + sprites[3].frameSize[2] + 3;
                }
            }
        } else {
            timerBlinkMask = 0;
        }
        // Each tick adds the largest of 10000, 1000, 100 or 10 that is below the gap, or else 1,
        // so a gap of 15 shows as +10 and then five +1 steps. Gaps above 100000, and drops, jump
        // straight to score.
        if (score != displayedScore || scoreText == null) {
            int difference = score - displayedScore;
            if (difference <= 100000 && difference > 0) {
                if (difference > 10000) {
                    displayedScore += 10000;
                } else if (difference > 1000) {
                    displayedScore += 1000;
                } else if (difference > 100) {
                    displayedScore += 100;
                } else if (difference > 10) {
                    displayedScore += 10;
                } else {
                    displayedScore++;
                }
            } else {
                displayedScore = score;
            }
            updateScoreText();
        }
    }

    /**
     * Clears the old buffer, writes displayedScore with width argument 5 and measures the result
     * for HUD placement.
     */
    private static void updateScoreText() {
        Font.clearBytes(scoreText, 0, -1);
        scoreText = Font.writeInt(displayedScore, 5, scoreText, 0);
        scoreWidth = Font.measureRange(scoreText, 1, 0, Font.lastLength, false, true);
    }

    /**
     * Applies state changes after the tick's movement. In the tutorial the playing timer is frozen
     * by undoing updateStage's decrement.
     */
    private static void updateState() {
        switch (state) {
            case 0:
                {
                    if (timeLeft > 0) {
                        if (tutorial) {
                            timeLeft++;
                            return;
                        }
                        break;
                    }
                    // At time up the state 2 type 5 actor, if one exists, gets trait 0x100 and
                    // becomes the camera target; timeLeft then restarts at 200.
                    Enemy last = (Enemy) findActor(2, 5);
                    if (last != null) {
                        last.traits |= 0x100;
                        cameraTarget = last;
                    }
                    state = 2;
                    timeLeft = 200;
                    return;
                }
            case 1:
                // The clear is handled once. While another scene is current it is asked to close
                // through flag 1 and handling waits. If stages remain, the next one loads and
                // loadStage sets state 4; otherwise the best stage is recorded and the run
                // finishes in state 3.
                if (transition != 3) {
                    if (GameView.currentScene != game) {
                        GameView.currentScene.setFlag(1, true);
                        return;
                    }
                    transition = 3;
                    stage++;
                    if (stage < STAGE_COUNT) {
                        playSound(655371);
                        MenuScreen.showMessage(65564, 0, 80, game);
                        setStat(4 + gameMode, stage, true);
                        GameView.stopSlots(false, WORLD_COLORS[world], 0);
                        try {
                            loadStage(GameView.startProgress());
                        } catch (IOException ioException) {
                            // update() cannot throw IOException, so a failed load surfaces as an
                            // unchecked exception.
                            throw new RuntimeException(ioException.toString());
                        }
                        GameView.endProgress(true);
                        GameView.flushArchive(0, WORLD_COLORS[world]);
                        transition = 0;
                        return;
                    }
                    setStat(4 + gameMode, stage, true);
                    state = 3;
                    finish();
                    return;
                }
                break;
            case 2:
                // Time up is handled once, guarded by transition 2, with the same wait for any
                // other current scene.
                if (transition != 2) {
                    if (GameView.currentScene != game) {
                        GameView.currentScene.setFlag(1, true);
                        return;
                    }
                    transition = 2;
                    playSound(655372);
                    MenuScreen.showMessage(65563, 3000, 80, game);
                    finish();
                }
                break;
            case 3:
            case 5:
            case 6:
                return;
            // The intro is shown only outside the tutorial; in the tutorial play begins directly.
            case 4:
                state = 0;
                if (!tutorial) {
                    MenuScreen.showStageIntro(stage, world);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the visible map in a ring buffer: because each tile has a fixed buffer cell, each
     * frame redraws only the columns and rows that have newly entered the view. A 240 by 320 view
     * gives 11 by 15 cells, or 264 by 360 pixels.
     */
    public static final void paintMap(Graphics graphics) {
        if (mapBuffer == null) {
            mapBufferColumns = (GameView.width - 1) / 24 + 2;
            mapBufferRows = (GameView.height - 1) / 24 + 2;
            mapBufferWidth = mapBufferColumns * 24;
            mapBufferHeight = mapBufferRows * 24;
            mapBuffer = Image.createImage(mapBufferWidth, mapBufferHeight);
            mapBufferGraphics = mapBuffer.getGraphics();
            mapBufferValid = false;
        }
        mapBufferGraphics.setColor(WORLD_COLORS[world]);
        // originX is minus the camera's pixel x, so firstColumn is the first visible tile column;
        // the extra 1 shifts the map down one pixel.
        int originX = GameView.viewX - mapScreenX;
        int originY = GameView.viewY - mapScreenY + 1;
        // If the map's top edge lies below the view's top, the gap above it is filled black.
        if (originY > GameView.viewY) {
            graphics.setColor(0);
            graphics.fillRect(GameView.viewX, GameView.viewY, GameView.width, originY - GameView.viewY);
        }
        previousColumn = firstColumn;
        previousRow = firstRow;
        firstColumn = -originX / 24;
        firstRow = -originY / 24;
        // Column pass: after a scroll left it draws from the new first column up to the old one;
        // after a scroll right it draws from the old buffer edge to the new right edge, limited to
        // the map width. Each column covers all buffer rows, and an invalid buffer gets every
        // column.
        if (!mapBufferValid || firstColumn != previousColumn) {
            int fromColumn;
            int toColumn;
            if (mapBufferValid) {
                if (firstColumn < previousColumn) {
                    fromColumn = firstColumn;
                    toColumn = previousColumn - 1;
                } else {
                    fromColumn = previousColumn + mapBufferColumns;
                    toColumn = firstColumn + mapBufferColumns - 1;
                }
                if (toColumn >= mapWidth) {
                    toColumn = mapWidth - 1;
                }
            } else {
                previousColumn = fromColumn = firstColumn;
                toColumn = firstColumn + mapBufferColumns - 1;
            }
            int bufferY = firstRow * 24 % mapBufferHeight;
            int rowStart = firstRow * mapWidth;
            for (int row = 0; row < mapBufferRows; row++) {
                if (rowStart < tiles.length) {
                    for (int column = fromColumn; column <= toColumn; column++) {
                        int bufferX = column * 24 % mapBufferWidth;
                        int index = rowStart + column;
                        if (index < tiles.length) {
                            mapBufferGraphics.fillRect(bufferX, bufferY, 24, 24);
                            if (tiles[index] > 0) {
                                worldSprites[2].drawFrame(mapBufferGraphics, bufferX, bufferY, tiles[index], 0);
                            }
                        }
                    }
                }
                rowStart += mapWidth;
                bufferY = (bufferY + 24) % mapBufferHeight;
            }
        }
        // The row pass does the same for rows across every buffer column; a diagonal scroll runs
        // both passes.
        if (!mapBufferValid || firstRow != previousRow) {
            int fromRow;
            int toRow;
            if (mapBufferValid) {
                if (firstRow < previousRow) {
                    fromRow = firstRow;
                    toRow = previousRow - 1;
                } else {
                    fromRow = previousRow + mapBufferRows;
                    toRow = firstRow + mapBufferRows - 1;
                }
                if (toRow >= mapHeight) {
                    toRow = mapHeight - 1;
                }
            } else {
                previousRow = fromRow = firstRow;
                toRow = firstRow + mapBufferRows - 1;
            }
            int columnX = firstColumn * 24;
            int bufferY = fromRow * 24 % mapBufferHeight;
            for (int row = fromRow; row <= toRow; row++) {
                int rowStart = row * mapWidth;
                if (rowStart < tiles.length) {
                    for (int column = 0; column < mapBufferColumns; column++) {
                        int bufferX = (columnX + column * 24) % mapBufferWidth;
                        int index = rowStart + column + firstColumn;
                        if (index < tiles.length) {
                            mapBufferGraphics.fillRect(bufferX, bufferY, 24, 24);
                            if (tiles[index] > 0) {
                                worldSprites[2].drawFrame(mapBufferGraphics, bufferX, bufferY, tiles[index], 0);
                            }
                        }
                    }
                }
                bufferY = (bufferY + 24) % mapBufferHeight;
            }
        }
        mapBufferValid = true;
        // The buffer is drawn at its wrapped offset, then repeated to the right, below and
        // diagonally wherever one copy stops short of the view's right or bottom edge.
        int drawX = originX % mapBufferWidth;
        int drawY = originY % mapBufferHeight;
        boolean wrapX = false;
        boolean wrapY = false;
        graphics.drawImage(mapBuffer, drawX, drawY, 20);
        if (drawX + mapBufferWidth < GameView.rightEdge) {
            wrapX = true;
        }
        if (drawY + mapBufferHeight < GameView.bottomEdge) {
            wrapY = true;
        }
        if (wrapX) {
            graphics.drawImage(mapBuffer, drawX + mapBufferWidth, drawY, 20);
        }
        if (wrapY) {
            graphics.drawImage(mapBuffer, drawX, drawY + mapBufferHeight, 20);
            if (wrapX) {
                graphics.drawImage(mapBuffer, drawX + mapBufferWidth, drawY + mapBufferHeight, 20);
            }
        }
    }

    /**
     * Flag 512 replaces one frame with a white fill and clears itself. Otherwise the map is drawn,
     * then the actors, then attached graphics of actors with trait 0x80 on top of all actors.
     */
    public final void render(Graphics graphics) {
        if (hasAllFlags(512)) {
            GameView.fillClip(graphics, 16777215);
            setFlag(512, false);
            return;
        }
        paintMap(graphics);
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].render(graphics, true);
            }
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && (actors[i].traits & 0x80) != 0) {
                    actors[i].renderAttached(graphics);
                }
            }
        }
    }

    /**
     * Reads a height byte, a width byte, then width * height tile bytes row by row; mapRight is
     * the right edge in 1/256-tile units.
     */
    public static final void loadMap(InputStream stream, int progress) throws IOException {
        mapHeight = Archive.readByte(stream);
        mapWidth = Archive.readByte(stream);
        mapRight = mapWidth << 8;
        tiles = new byte[mapWidth * mapHeight];
        Archive.readWithProgress(stream, tiles, 0, tiles.length, progress);
    }

    /**
     * Finds the first tile equal to the marker value in the tile sheet's second data list, then,
     * bucketDepth times, slides the three-wide strip of the two rows above it down one row. With
     * depth 2 the row just above the marker ends one row below it, and the three rows from two
     * above down to the marker row all hold the former row two above. The marker needs two rows
     * above it; without a marker nothing moves.
     */
    private static void lowerBucket() {
        byte marker = worldSprites[2].imageData[1][0];
        int start = -1;
        int count = mapWidth * mapHeight;
        for (int i = 0; i < count; i++) {
            if (tiles[i] == marker) {
                start = i;
                break;
            }
        }
        if (start != -1) {
            for (int row = 0; row < bucketDepth; row++) {
                int index = row * mapWidth + start;
                tiles[index] = tiles[index - mapWidth];
                tiles[index + 1] = tiles[index + 1 - mapWidth];
                tiles[index + 2] = tiles[index + 2 - mapWidth];
                tiles[index - mapWidth] = tiles[index - (mapWidth << 1)];
                tiles[index + 1 - mapWidth] = tiles[index + 1 - (mapWidth << 1)];
                tiles[index + 2 - mapWidth] = tiles[index + 2 - (mapWidth << 1)];
            }
            // The bucket's y becomes the marker row plus bucketDepth, in 1/256-tile units.
            int bucketRow = start / mapWidth + bucketDepth;
            bucket.setPosition(bucket.x, bucketRow << 8, true);
        }
    }

    /**
     * Each record holds category, type, x and y bytes, a skipped short and two parameters.
     * Coordinates come in 1/32-tile steps: an x byte of 64 becomes 48 pixels and then 512, which
     * is two tiles.
     */
    public static final void loadActors(InputStream stream, int progress) throws IOException {
        int count = Archive.readByte(stream);
        actors = new Actor[count + 16];
        int slot = 0;
        for (int n = 0; n < count; n++) {
            // Each record takes an even share of the progress still left, so the last record takes
            // all that remains.
            progress -= GameView.addProgress(progress / (count - slot));
            short category = (short) Archive.readUnsignedShort(stream);
            short type = (short) Archive.readUnsignedShort(stream);
            short tileX = (short) Archive.readByte(stream);
            short tileY = (short) Archive.readByte(stream);
            int pixelX = tileX * 24 / 32;
            int pixelY = tileY * 24 / 32;
            Archive.readUnsignedShort(stream);
            short firstParameter = (short) Archive.readUnsignedShort(stream);
            short secondParameter = (short) Archive.readUnsignedShort(stream);
            switch (category) {
                case 0:
                    switch (type) {
                        case 0:
                            // Category 0 type 0 is the bucket grid, sized by the two parameters.
                            actors[slot] = new TileMap();
                            actors[slot].setType(type);
                            actors[slot].loadFrame(bucketSprite, 0, false);
                            ((TileMap) actors[slot]).setSize(firstParameter, secondParameter);
                            bucket = (TileMap) actors[slot];
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (type) {
                        case 0:
                            actors[slot] = new Walker();
                            actors[slot].loadFrame(sprites[1], 0, true);
                            player = (Walker) actors[slot];
                            player.lifetime = 10;
                            break;
                        default:
                            break;
                    }
                    if (actors[slot] != null) {
                        actors[slot].setType(type);
                    }
                    break;
                case 2:
                    // Category 2 always creates an Enemy; type 0 becomes type 5, drawn from
                    // sprites[13], and starts one tile (24 pixels) higher.
                    actors[slot] = new Enemy();
                    switch (type) {
                        case 0:
                            actors[slot].setType(5);
                            actors[slot].loadFrame(sprites[13], 0, true);
                            pixelY -= 24;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            if (actors[slot] != null) {
                actors[slot].active = true;
                actors[slot].setPosition((pixelX << 8) / 24, (pixelY << 8) / 24, true);
                actors[slot].computeMasks();
            }
            slot++;
        }
        levelActorCount = slot;
        // Spare slots used for spawned enemies and items.
        for (int n = 0; n < 16; n++) {
            actors[slot] = new Enemy();
            actors[slot].active = false;
            slot++;
        }
    }

    /**
     * Cells outside the map count as not solid.
     */
    public static final boolean isSolid(int column, int row) {
        if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
            int index = row * mapWidth + column;
            if ((solidTiles & 1 << tiles[index]) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final void setActiveArea(int x, int y, int[] rect) {
        activeRectX = x;
        activeRectY = y;
        activeRect = rect;
    }

    /**
     * Adds a random kick from -strength up to just under +strength on each axis: a random value in
     * -256..255 scaled by strength / 256.
     */
    public static final void shakeRandom(int strengthX, int strengthY) {
        shakeVelocityX += ((GameObject.random.nextInt() & 0x1ff) - 256) * strengthX >> 8;
        shakeVelocityY += ((GameObject.random.nextInt() & 0x1ff) - 256) * strengthY >> 8;
    }

    public static final void shake(int impulseX, int impulseY) {
        shakeVelocityX += impulseX;
        shakeVelocityY += impulseY;
    }

    /**
     * Moves the camera 48/256 of the way toward a point that puts the target at the horizontal
     * centre and three quarters of the way down the view, adds the shake offset, clamps to the map
     * and then advances the shake spring.
     */
    public static final void updateCamera() {
        cameraVelocityX = (cameraTarget.x - cameraRect[4] - cameraX) * 48 >> 8;
        cameraVelocityY = (cameraTarget.y - (cameraRect[5] * 3 >> 1) - cameraY) * 48 >> 8;
        cameraX += cameraVelocityX + shakeOffsetX;
        cameraY += cameraVelocityY + shakeOffsetY;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX + cameraRect[2] > mapWidth << 8) {
            cameraX = (mapWidth << 8) - cameraRect[2];
        }
        if (cameraY + cameraRect[3] > mapHeight << 8) {
            cameraY = (mapHeight << 8) - cameraRect[3];
        }
        parallaxX = cameraX >> 1;
        parallaxY = cameraY >> 1;
        cameraVelocityX = cameraVelocityX * 208 >> 8;
        cameraVelocityY = cameraVelocityY * 208 >> 8;
        cameraRect[0] = cameraX;
        cameraRect[1] = cameraY;
        parallaxRect[0] = parallaxX;
        parallaxRect[1] = parallaxY;
        shakeOffsetX += shakeVelocityX;
        shakeOffsetY += shakeVelocityY;
        // Velocity is pulled back by 64/256 of the offset, and the offset decays to 224/256 of
        // itself. Negative offsets are scaled on their magnitude because an arithmetic shift
        // rounds down, which would leave -1 stuck instead of reaching 0.
        shakeVelocityX -= shakeOffsetX * 64 >> 8;
        shakeVelocityY -= shakeOffsetY * 64 >> 8;
        if (shakeOffsetX < 0) {
            shakeOffsetX = -(-shakeOffsetX * 224 >> 8);
        } else {
            shakeOffsetX = shakeOffsetX * 224 >> 8;
        }
        if (shakeOffsetY < 0) {
            shakeOffsetY = -(-shakeOffsetY * 224 >> 8);
        } else {
            shakeOffsetY = shakeOffsetY * 224 >> 8;
        }
        // Converts the camera to pixels: cameraX 512 is 48 pixels right of viewX.
        mapScreenX = GameView.viewX + (cameraX * 24 >> 8);
        mapScreenY = GameView.viewY + (cameraY * 24 >> 8);
    }

    /**
     * Takes the first inactive spare slot, or returns null when all 16 are in use. The item starts
     * at the map's top within bounds[4] of the bucket's x, with a random sideways speed of about
     * ±320 and 100 ticks of life, or 200 in the tutorial.
     */
    public static final Enemy spawnFallingItem() {
        for (int slot = levelActorCount; slot < levelActorCount + 16; slot++) {
            if (actors[slot] != null && !actors[slot].active) {
                actors[slot].setType(1);
                actors[slot].loadFrame(sprites[4], 0, true);
                actors[slot].setPosition(bucket.x + (((GameObject.random.nextInt() & 0x1ff) - 256) * bucket.bounds[4] >> 8), 0, true);
                if (tutorial) {
                    actors[slot].lifetime = 200;
                } else {
                    actors[slot].lifetime = 100;
                }
                actors[slot].active = true;
                actors[slot].bounced = false;
                actors[slot].velX = ((GameObject.random.nextInt() & 0x1ff) - 256) * 320 >> 8;
                actors[slot].velY = 0;
                actors[slot].computeMasks();
                return (Enemy) actors[slot];
            }
        }
        return null;
    }

    /**
     * A random byte below 12 spawns the type 4 enemy when flag 2 allows it, the player lacks
     * highJump and none is out yet; a byte from 12 to 32 spawns type 3 when flag 1 allows.
     * Anything else, including a refused roll, spawns a piece whose type is uniform below
     * variantCount, so low bits 0x8000 with 5 types give type 2, and whose rotation is uniform
     * among that type's variants.
     */
    public static final Enemy spawnRandomEnemy(boolean atCamera) {
        int roll = GameObject.random.nextInt() & 0xff;
        if (roll < 12 && !player.highJump && (spawnFlags & 2) != 0 && findActor(2, 4) == null) {
            return spawnEnemy(4, 0, 0, atCamera);
        }
        if (roll >= 12 && roll <= 32 && (spawnFlags & 1) != 0) {
            return spawnEnemy(3, 0, 0, atCamera);
        }
        int bits = GameObject.random.nextInt();
        int variant = (bits & 0xffff) * variantCount >> 16;
        return spawnEnemy(2, variant, (bits >>> 16 & 0xffff) * PIECES[(variant << 1) + 1] >> 16, atCamera);
    }

    /**
     * Reuses the first inactive spare slot, or returns null. Timer 0 gets the delay, 20 ticks at
     * the camera's top or 80 to 119 from the map's top; timer 1 gets the piece type, timer 2 the
     * rotation, and timer 3 is reset to 0.
     */
    public static final Enemy spawnEnemy(int type, int variant, int rotation, boolean atCamera) {
        for (int slot = levelActorCount; slot < levelActorCount + 16; slot++) {
            if (actors[slot] != null && !actors[slot].active) {
                actors[slot].setType(type);
                actors[slot].loadFrame(sprites[2], 0, true);
                actors[slot].lifetime = 180;
                actors[slot].active = true;
                actors[slot].bounced = false;
                actors[slot].velX = 0;
                actors[slot].velY = 12;
                int spawnX = bucket.x + (((GameObject.random.nextInt() & 0x1ff) - 256) * bucket.bounds[4] >> 8);
                int spawnY;
                int delay;
                if (atCamera) {
                    spawnY = cameraY;
                    delay = 20;
                } else {
                    spawnY = 0;
                    delay = 100 + (((GameObject.random.nextInt() & 0x1ff) - 256) * 20 >> 8);
                }
                actors[slot].setPosition(spawnX, spawnY, true);
                ((Enemy) actors[slot]).timers[0] = delay;
                ((Enemy) actors[slot]).timers[3] = 0;
                ((Enemy) actors[slot]).timers[1] = variant;
                ((Enemy) actors[slot]).timers[2] = rotation;
                actors[slot].computeMasks();
                return (Enemy) actors[slot];
            }
        }
        return null;
    }

    /**
     * Clearing trait 8 keeps the thrown actor out of the pendingTarget pairing in the collision
     * pass.
     */
    public static final void launch(Actor actor, int velocityX, int velocityY) {
        actor.traits &= ~8;
        actor.detach();
        actor.setVelocity(velocityX, velocityY);
    }

    /**
     * Compares the first argument with the actor's state field and returns the first active match
     * in slot order.
     */
    public static final Actor findActor(int category, int type) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].active && actors[i].state == category && actors[i].type == type) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Returns the first active state 2 actor of type 2, 3 or 4; null means the field is empty,
     * which updateStage and the tutorial answer with an immediate spawn.
     */
    public static final Enemy findActiveEnemy() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].active && actors[i].state == 2
                    && (actors[i].type == 2 || actors[i].type == 3 || actors[i].type == 4)) {
                return (Enemy) actors[i];
            }
        }
        return null;
    }

    /**
     * Builds the title, then the number when the value is 0 or more, then the suffix, each written
     * one position past the previous text's lastLength; the buffer reserves five places for the
     * number, or one for a single gap.
     */
    public static final Object achievementText(int index) {
        int offset = index * 7;
        int title = ACHIEVEMENTS[offset + 3];
        int value = ACHIEVEMENTS[offset + 4];
        int suffix = ACHIEVEMENTS[offset + 5];
        Object text = Font.appendSlice(title, Font.ensureByteCapacity(null, Font.getCharDataLength(title) + Font.getCharDataLength(suffix) + (value >= 0 ? 5 : 1)), 0);
        if (value >= 0) {
            text = Font.writeInt(value, 1, text, Font.lastLength + 1);
        }
        return Font.appendSlice(suffix, text, Font.lastLength + 1);
    }

    /**
     * The icon shows one frame, repeated as many times as the entry's third value.
     */
    public static final GameObject createAchievementIcon(int index, Sprite sprite, int frame) {
        byte[] frames = new byte[ACHIEVEMENTS[index * 7 + 2]];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = (byte) frame;
        }
        FrameAnimation icon = new FrameAnimation(sprite);
        icon.setFrames(frames, frames.length);
        return icon;
    }

    /**
     * Stats only rise; a lower or equal value changes nothing. An achievement unlocks when a rise
     * crosses its threshold, from below to at or above, so going from 3 to 9 stages unlocks the 4
     * and 8 stage entries together. With notify, the popup runs with flag 1024 set, which halts
     * update(), and the stats are saved.
     */
    public static final void setStat(int stat, int value, boolean notify) {
        if (value > stats[stat]) {
            int previous = stats[stat];
            stats[stat] = value;
            statsChanged = true;
            int unlocked = 0;
            int offset = 0;
            int bit = 1;
            while (offset < ACHIEVEMENTS.length) {
                if ((bit & unlockedAchievements) == 0 && stat == ACHIEVEMENTS[offset + 0] && ACHIEVEMENTS[offset + 6] == 0) {
                    int threshold = ACHIEVEMENTS[offset + 1];
                    if (previous < threshold && value >= threshold) {
                        unlocked |= bit;
                    }
                }
                offset += 7;
                bit <<= 1;
            }
            if (unlocked != 0) {
                unlockedAchievements |= unlocked;
                if (notify) {
                    playSound(655370);
                    game.setFlag(1024, true);
                    MenuScreen.showAchievements(game, 64, true, unlocked);
                    game.setFlag(1024, false);
                }
            }
            if (notify) {
                saveStats();
            }
        }
    }

    /**
     * Replays each saved stat through setStat without notification, which rebuilds
     * unlockedAchievements from the thresholds the values reach, since earned bits are not stored;
     * this works while stats are still below the saved values.
     */
    public static final void loadStats() {
        byte[] data = Archive.getBlob(1);
        if (data != null) {
            unlockedAchievements = 0;
            int i = 0;
            int offset = 0;
            while (i < stats.length) {
                setStat(i, Archive.readInt(data, offset), false);
                i++;
                offset += 4;
            }
        } else {
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0;
            }
            unlockedAchievements = 0;
        }
        statsChanged = false;
    }

    /**
     * Writes the seven stats as four-byte ints to blob 1, and only after a change.
     */
    public static final void saveStats() {
        if (statsChanged) {
            byte[] data = new byte[stats.length * 4];
            int i = 0;
            int offset = 0;
            while (i < stats.length) {
                Archive.writeInt(stats[i], data, offset);
                i++;
                offset += 4;
            }
            Archive.setBlob(1, data, 0, data.length);
            statsChanged = false;
        }
    }

    /**
     * The filter comes from the current step: a filter other than -1 ignores that event, and a
     * filter of 0 ignores every event except the step's own advance event. A passing event that
     * matches the next step's advance event moves on; any other sends it to that step's fallback
     * if it has one. Step 3, for example, advances on event 4 and sends any other event back to
     * step 2.
     */
    public static final void tutorialEvent(int event) {
        if (tutorial && tutorialStep >= 0) {
            int offset = tutorialStep * 8;
            if (TUTORIAL[offset + 6] != -1 && TUTORIAL[offset + 6] == event || TUTORIAL[offset + 6] == 0 && TUTORIAL[offset + 2] != event) {
                return;
            }
            if (nextTutorialStep >= 0) {
                int nextOffset = nextTutorialStep * 8;
                if (event == TUTORIAL[nextOffset + 2]) {
                    nextTutorialStep++;
                    return;
                }
                if (TUTORIAL[nextOffset + 3] != -1) {
                    nextTutorialStep = TUTORIAL[nextOffset + 3];
                }
            }
        }
    }

    /**
     * Runs only in play. When nextTutorialStep has moved, the new step is shown once the game is
     * the current scene, and another menu without flag 2097152 is closed first. Between changes, a
     * step with the auto flag advances as soon as the game is current, and the step's action keeps
     * the needed enemy or item on the field.
     */
    private static void updateTutorial() {
        if (state == 0) {
            if (tutorialStep != nextTutorialStep) {
                if (GameView.currentScene == game) {
                    tutorialStep = nextTutorialStep;
                    int offset = tutorialStep * 8;
                    if (offset >= TUTORIAL.length) {
                        tutorial = false;
                        timerBlinkMask = 0;
                        meterBlinkMask = 0;
                        return;
                    }
                    // A step that waits for event 1 is skipped while a piece is already being
                    // placed.
                    if (TUTORIAL[offset + 2] == 1 && placing) {
                        nextTutorialStep++;
                        return;
                    }
                    int action = TUTORIAL[offset + 5];
                    blinkCounter = 0;
                    meterBlinkMask = action == 6 ? 4 : 0;
                    if (action == 7) {
                        timerBlinkMask = 4;
                    } else {
                        timerBlinkMask = 0;
                    }
                    // Step 0 is a question: answer 78 continues, and the other answer ends the
                    // tutorial for this run.
                    if (offset == 0) {
                        game.replaceFlags(1024, 524288);
                        if (MenuScreen.chooseCommand(65613, TUTORIAL_ANSWERS, game, 0) == 78) {
                            nextTutorialStep++;
                        } else {
                            tutorial = false;
                        }
                        game.setFlag(1024, false);
                        return;
                    }
                    LayoutItem[] lines = {new LayoutItem()};
                    lines[0].initText(0, TUTORIAL[offset + 0], 0);
                    // Blocking steps give the menu flags 0 and wrap it in the same flag change
                    // used for the pause menu; other steps give it flag 524288.
                    boolean blocking = TUTORIAL[offset + 7] != 0;
                    int duration = TUTORIAL[offset + 1];
                    MenuScreen menu = new MenuScreen();
                    menu.overlay = game;
                    menu.setItems(lines, null, -24, -1, blocking ? 0 : 524288, 0);
                    if (blocking) {
                        game.replaceFlags(1024, 524288);
                    }
                    menu.showFor(true, duration);
                    menu.finishShow(true);
                    if (blocking) {
                        game.setFlag(1024, false);
                    }
                    return;
                }
                if (GameView.currentScene instanceof MenuScreen && !GameView.currentScene.hasAllFlags(2097152)) {
                    ((MenuScreen) GameView.currentScene).setResult(null, -1);
                    return;
                }
            } else if (tutorialStep >= 0) {
                int offset = tutorialStep * 8;
                if (TUTORIAL[offset + 4] > 0 && GameView.currentScene == game) {
                    nextTutorialStep++;
                }
                int action = TUTORIAL[offset + 5];
                // Actions 1 and 2 keep one piece of type 0 or 6 on the field, 8 drops a random
                // piece of types 0 to 3 every 65 ticks, 5 a type 4 enemy, 4 a type 3, and 3 a
                // falling item whenever no state 2 type 1 actor exists.
                if (action == 1) {
                    if (findActiveEnemy() == null) {
                        spawnEnemy(2, 0, 0, true);
                        return;
                    }
                } else if (action == 2) {
                    if (findActiveEnemy() == null) {
                        spawnEnemy(2, 6, 0, true);
                        return;
                    }
                } else if (action == 8) {
                    spawnTimer--;
                    if (spawnTimer < 0) {
                        spawnTimer = 64;
                        spawnEnemy(2, GameObject.random.nextInt() & 3, 0, false);
                        return;
                    }
                } else if (action == 5) {
                    if (findActiveEnemy() == null && findActor(2, 4) == null) {
                        spawnEnemy(4, 0, 0, true);
                        return;
                    }
                } else if (action == 4) {
                    if (findActiveEnemy() == null) {
                        spawnEnemy(3, 0, 0, true);
                        return;
                    }
                } else if (action == 3 && findActor(2, 1) == null) {
                    spawnFallingItem();
                }
            }
        }
    }

    /**
     * Every new run starts with the tutorial enabled and nextTutorialStep at 0, the opening
     * question; clearSave drops the saved run.
     */
    public static final void newGame(int mode, boolean clearSave) {
        tutorial = true;
        stage = 0;
        world = 0;
        gameMode = mode;
        score = 0;
        tutorialStep = -1;
        nextTutorialStep = 0;
        meterBlinkMask = 0;
        timerBlinkMask = 0;
        if (clearSave) {
            Archive.clearBlob(0);
        }
    }

    /**
     * Starts from a fresh mode 1 game; when a six-byte save exists, it restores stage, mode and
     * score and skips the tutorial, and any other blob leaves the fresh game.
     */
    public static final void loadGame() {
        newGame(1, false);
        byte[] data = Archive.getBlob(0);
        if (data != null && data.length == 6) {
            stage = Archive.toUnsigned(data[0]);
            gameMode = Archive.toUnsigned(data[1]);
            score = Archive.readInt(data, 2);
            tutorial = false;
            world = stage * 4 / STAGE_COUNT;
        }
    }

    /**
     * Byte 0 holds the stage, byte 1 the mode and bytes 2 to 5 the score; both bytes suffice,
     * since there are 16 stages and STAGES has three modes.
     */
    public static final void saveGame() {
        byte[] data = new byte[6];
        data[0] = (byte) stage;
        data[1] = (byte) gameMode;
        Archive.writeInt(score, data, 2);
        Archive.setBlob(0, data, 0, data.length);
    }

    /**
     * A score qualifies only above the last entry. Lower entries shift down while the entry above
     * is below the score, so ties rank under existing scores: 6500 against the defaults moves
     * 6000, 5000, 4000 and 3000 down and lands at index 3. The entry pushed out lends its name
     * buffer to the new name.
     */
    public static final boolean submitScore() throws IOException {
        loadHighScores(gameMode, 0);
        int rank = highScores.length - 1;
        if (score > highScores[rank]) {
            Object reusedName = highScoreNames[rank];
            int above = rank - 1;
            for (; rank > 0 && highScores[above] < score; rank--, above--) {
                highScores[rank] = highScores[above];
                highScoreNames[rank] = highScoreNames[above];
            }
            MenuScreen.prepareNameEntry();
            playerName = MenuScreen.enterName(null, 256, playerName);
            highScores[rank] = score;
            Font.clearBytes(reusedName, 0, -1);
            highScoreNames[rank] = Font.appendBytes(playerName, reusedName, 0);
            highScoresChanged = true;
            defaultHighScores = false;
            return true;
        }
        return false;
    }

    /**
     * Cached per table; blob 2 + table holds eight pairs of an int score and a name. A failed read
     * leaves that entry as it was, and the progress is added whether or not anything loads.
     */
    public static final void loadHighScores(int table, int progress) {
        if (table != highScoreTable) {
            byte[] data = Archive.getBlob(2 + table);
            if (data != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                for (int i = 0; i < highScores.length; i++) {
                    try {
                        highScores[i] = Archive.readInt(stream);
                        highScoreNames[i] = Font.readByteArray(stream);
                    } catch (IOException ioException) {}
                }
                defaultHighScores = false;
            } else if (!defaultHighScores) {
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = DEFAULT_SCORES[i];
                    Font.clearBytes(highScoreNames[i], 0, -1);
                    highScoreNames[i] = Font.writeString(DEFAULT_NAMES[i], highScoreNames[i], 0, 0);
                }
                defaultHighScores = true;
            }
            highScoresChanged = false;
            highScoreTable = table;
        }
        GameView.addProgress(progress);
    }

    /**
     * Writes the cached table back to blob 2 + highScoreTable only after a change; the progress is
     * always added.
     */
    public static final void saveHighScores(int progress) {
        if (highScoresChanged) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(256);
            for (int i = 0; i < highScores.length; i++) {
                try {
                    Archive.writeInt(stream, highScores[i]);
                    Font.writeBytes(stream, highScoreNames[i], 0, Font.measureLength(highScoreNames[i]));
                } catch (IOException ioException) {}
            }
            byte[] data = stream.toByteArray();
            Archive.setBlob(2 + highScoreTable, data, 0, data.length);
            highScoresChanged = false;
            defaultHighScores = false;
        }
        GameView.addProgress(progress);
    }
}
