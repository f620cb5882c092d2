/*
 * Base game entity with a bit-flag word and an x/y position in 8.8 fixed point, plus shared static
 * helpers: fixed-point conversion, random ranges, rectangle and box overlap, an approximate square
 * root and a cubic polynomial. render converts the world position through GameView and passes
 * screen coordinates to renderAt, which subclasses override along with update, the size hooks and
 * getColor. The static initializer fixes the scale divisor once, before computeScale or cubicScale
 * can be called from outside.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameObject {

    public int flags = 0;
    public int x = 0;
    public int y = 0;
    public static Random random = new Random();
    public static int defaultColor = 16777215;
    public static int backgroundColor = 0;
    public static int offsetY = 0;
    public static GameScreen game = null;
    private static int scale = 256;

    static {
        // Runs computeScale while scale still holds 256. The polynomial at 256 gives -10752 +
        // 16384 = 5632, and 5632 / 256 = 22, so every later computeScale and cubicScale call
        // divides by 22.
        scale = computeScale(256);
    }

    public void update() {
    }

    public void render(Graphics g) {
        renderAt(g, GameView.toScreenX(this.x), GameView.toScreenY(this.y));
    }

    public void renderAt(Graphics g, int screenX, int screenY) {
    }

    public void renderOverlay(Graphics g) {
    }

    public int getColor() {
        return defaultColor;
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    /**
     * True only when every bit of flagMask is set, so a zero mask always matches.
     */
    public final boolean hasAllFlags(int flagMask) {
        return (this.flags & flagMask) == flagMask;
    }

    public final boolean hasFlagsExcluding(int flagsToCheck, int flagsToIgnore) {
        return (this.flags & flagsToCheck) == flagsToCheck && (this.flags & flagsToIgnore) == 0;
    }

    public final boolean hasAnyFlag(int flagMask) {
        return (this.flags & flagMask) != 0;
    }

    public final void setFlag(int flag, boolean enable) {
        if (enable) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    /**
     * Bits are added first, so a bit named in both arguments ends up cleared.
     */
    public final void replaceFlags(int flagsToAdd, int flagsToRemove) {
        this.flags |= flagsToAdd;
        this.flags &= ~flagsToRemove;
    }

    public void resetFlags() {
        this.flags = 0;
    }

    public void onEvent(int id, int value, int progress) {
        GameView.addProgress(progress);
    }

    public final int centerX() {
        // Adds half the fixed-point width to x; a width of 10 gives 2560 >> 1 = 1280.
        return this.x + (getPixelWidth() >> 1);
    }

    public final int centerY() {
        return this.y + (getPixelHeight() >> 1);
    }

    public int getWidth() { return 0; } 
    public int getHeight() { return 0; }

    public int getPixelHeight() {
        return toFixed(getHeight());
    }

    public int getPixelWidth() {
        return toFixed(getWidth());
    }

    public static final int fromFixed(int value) {
        // 8.8 fixed point: 768 >> 8 = 3. The arithmetic shift drops the fraction and rounds toward
        // negative infinity.
        return value >> 8;
    }

    public static final int toFixed(int value) {
        return value << 8;
    }

    public static final int randomRange(int min, int max) {
        return wrapRange(random.nextInt(), min, max);
    }

    /**
     * Maps value into min..max inclusive, dropping its sign first. The span is max - min + 1, so
     * min 2, max 5 and value 13 give 13 % 4 + 2 = 3.
     */
    public static final int wrapRange(int value, int min, int max) {
        return (value < 0 ? -value : value) % (++max - min) + min;
    }

    public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // The comparisons are strict, so rectangles that only share an edge do not overlap.
        return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
    }

    // fixed-point square root by a few Newton iterations
    public static final long sqrt(long value) {
        // Starts at half of value. Each step averages root with (value << 16) / root, which steers
        // toward sqrt(value) * 256, and at most five steps run, so large inputs may stop short. A
        // value of 0 or 1 starts at zero and returns 0.
        long root = value >> 1;

        for (int iteration = 0; iteration < 5 && root != 0L; ++iteration) {
            root = root + (value << 16) / root >> 1;
        }

        return root;
    }

    public static final int computeScale(int value) {
        // Computes (64·v² >> 8 − 42·v³ >> 16) / scale; v² is an int product that is widened to
        // long afterward.
        long squared = value * value;
        long result = (-42 * value * squared >> 16) + (64L * squared >> 8);
        return (int) (result / scale);
    }

    public static final int cubicScale(long value) {
        long squared = value * value;
        // Applies the same polynomial twice: first to value, then to the first result.
        long first = (((-42L * value) * squared >> 16) + (64L * squared >> 8)) / scale;
        long firstSquared = first * first;
        long result = ((-42L * first) * firstSquared >> 16) + (64L * firstSquared >> 8);
        return (int) (result / scale);
    }

    public static final boolean boxesCollide(int[] box, int dx, int dy, int[] other) {
        // Indices 0/1 are the box origin and 4/5 its half extents, so origin plus half extent is
        // the centre. dx/dy shift only the first box.
        int centerX = box[0] + box[4] + dx;
        int otherCenterX = other[0] + other[4];
        // The y test runs only when the x ranges already overlap, and boxes that just touch still
        // collide.
        if (Math.abs(otherCenterX - centerX) > box[4] + other[4]) {
            return false;
        } else {
            int centerY = box[1] + box[5] + dy;
            int otherCenterY = other[1] + other[5];
            return Math.abs(otherCenterY - centerY) <= box[5] + other[5];
        }
    }
}
