/*
 * Checks TileMap's bucket rules on an empty 12 by 24 bucket: where a block fits, rows it
 * completes, the overflow that clears the bottom row, the fill meter and a blast. Cells are filled
 * directly with 0x80001, and filled counts every non-zero cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The bucket's rules: where a block fits, full rows, the overflow and a blast. */
@RunWith(PhoneRunner.class)
public class BucketTest {
    public static final String MIDLET = "Idle";
    private TileMap bucket;

    @Before
    public void anEmptyBucket() {
        bucket = new TileMap();
        bucket.setSize(12, 24);
        bucket.setPosition(2048, 2048, true);
        bucket.active = true;
    }

    private int filled() {
        int count = 0;
        for (int i = 0; i < bucket.cells.length; i++) {
            count += bucket.cells[i] != 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aBlockFitsOnlyWhereItsCellsAreFreeAndCountsTheRowsItCompletes() {
        // Shape 4: one cell (column 1) over two cells (columns 0 and 1).
        GameScreen.pieceFrame = 4;
        int[] cells = bucket.cells;
        // Rows 22 and 23 are full except for the three holes that shape 4 fills when placed at
        // column 0, row 22.
        Arrays.fill(cells, 22 * 12, 24 * 12, 0x80001);
        cells[22 * 12 + 1] = 0;
        cells[23 * 12] = 0;
        cells[23 * 12 + 1] = 0;
        bucket.cursorCol = 0;
        bucket.cursorRow = 22;
        assertTrue(bucket.canPlace(4, 0, 22));
        cells[22 * 12 + 1] = 0x80001;
        assertFalse(bucket.canPlace(4, 0, 22));
        cells[22 * 12 + 1] = 0;
        assertTrue(bucket.canPlace(4, 0, 22));
        // Placing completes both rows; at row 20, in empty rows, the same block completes none.
        assertEquals(2, bucket.placeAndCountRows());
        bucket.cursorRow = 20;
        assertTrue(bucket.canPlace(4, 0, 20));
        assertEquals(0, bucket.placeAndCountRows());
    }

    @Test
    public void anOverflowingBucketClearsItsBottomRow() {
        int overflows = GameScreen.stageTicks;
        // Rows 10 to 23, 14 rows, do not overflow, and the counter in stageTicks stays the same.
        Arrays.fill(bucket.cells, 10 * 12, 24 * 12, 0x80001);
        bucket.update();
        assertEquals(overflows, GameScreen.stageTicks);
        // Row 9 added makes 15 rows; the overflow counts once and clears one row, leaving 14 × 12
        // cells.
        Arrays.fill(bucket.cells, 9 * 12, 10 * 12, 0x80001);
        bucket.update();
        assertEquals(overflows + 1, GameScreen.stageTicks);
        assertEquals(14 * 12, filled());
    }

    @Test
    public void holesFillTheMeterToo() {
        // Every row above the bottom one has cells over a hole.
        for (int row = 16; row < 23; row++) {
            Arrays.fill(bucket.cells, row * 12, row * 12 + 6, 0x80001);
        }
        bucket.update();
        assertTrue(bucket.fillScore > 6);
    }

    @Test
    public void aBlastClearsWholeBlocksAroundIt() {
        int[] cells = bucket.cells;
        // Rows 20 to 23 hold 48 cells.
        Arrays.fill(cells, 20 * 12, 24 * 12, 0x80001);
        // A block three cells long that reaches into the blast.
        cells[21 * 12 + 7] = 0x80003;
        cells[21 * 12 + 8] = 0x8000f;
        cells[21 * 12 + 9] = 0x8000f;
        Enemy bomb = new Enemy();
        // The bomb sits 2 × 6 × 256 / 24 = 128 units above the bucket's position.
        bomb.setPosition(bucket.x, bucket.y - 2 * 6 * 256 / 24, true);
        bucket.clearArea(bomb, 3);
        // The blast clears 9 cells, and the two cells of the long block that lie outside it go
        // too, leaving 48 - 11 = 37.
        assertEquals(4 * 12 - 9 - 2, filled());
        assertEquals(0, cells[21 * 12 + 9]);
    }
}
