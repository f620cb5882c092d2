/*
 * Checks Archive's option values, key options, stepping and blobs, starting as the game starts:
 * the version is checked and the fonts loaded only once, while Font.fonts is still null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The options and the stored data: Archive's rules. */
@RunWith(PhoneRunner.class)
public class ArchiveTest {
    public static final String MIDLET = "Idle";

    @Before
    public void startAsTheGameDoes() throws Exception {
        if (Font.fonts == null) {
            Archive.verifyVersion(0);
            Font.loadFonts(0);
            Font.loadFontResource(0, 0);
        }
    }

    @Test
    public void setValueRefusesWhatTheOptionDoesNotAllowAndStoresTheRest() {
        // Option 0 refuses 2 and 0, and option 4 refuses everything, leaving the current value 0.
        assertFalse(Archive.setValue(0, 2, 0, false, false));
        assertFalse(Archive.setValue(0, 0, 0, false, false));
        assertFalse(Archive.setValue(4, 1, 0, false, false));
        assertEquals(0, Archive.getCurrent(0));
        assertTrue(Archive.setValue(0, 1, 0, false, false));
        // Clearing the value in memory and loading state 0 again shows that the 1 was stored, not
        // just held.
        Archive.currentValues[0] = 0;
        Archive.loadState(0);
        assertEquals(1, Archive.getCurrent(0));
    }

    @Test
    public void keyOptionsSwapTheirKeysAndRefuseTheRightSoftKey() {
        int[][] descriptors = Archive.descriptors;
        // Key descriptors are put in place for the test; the finally block puts back the real
        // table and clears the values, so that later tests are unaffected.
        Archive.descriptors = new int[][] {{10, 11}, {-102}, {-102}, {-101}, null, {-100, 4, 0, 90}};
        try {
            Archive.currentValues[1] = '1';
            Archive.currentValues[2] = '2';
            // Setting key option 1 to the key of option 2 swaps the two keys.
            assertTrue(Archive.setValue(1, '2', 0, false, false));
            assertEquals('2', Archive.getCurrent(1));
            assertEquals('1', Archive.getCurrent(2));
            assertFalse(Archive.setValue(1, -7, 0, false, false));
        } finally {
            Archive.descriptors = descriptors;
            Archive.currentValues[1] = 0;
            Archive.currentValues[2] = 0;
        }
    }

    @Test
    public void stepWrapsAtBothEndsButKeysNeverStep() {
        // The list descriptor {10, 11} has two values, and the range descriptor goes from 0 to 3;
        // stepping past either end wraps around. A key descriptor returns its value unchanged.
        assertEquals(0, Archive.step(new int[] {10, 11}, 1, false));
        assertEquals(1, Archive.step(new int[] {10, 11}, 0, true));
        assertEquals(0, Archive.step(new int[] {-100, 4, 0, 90}, 3, false));
        assertEquals(3, Archive.step(new int[] {-100, 4, 0, 90}, 0, true));
        assertEquals('5', Archive.step(new int[] {-102}, '5', false));
    }

    @Test
    public void blobsSurviveARestartAndANewVersionClearsThem() throws Exception {
        Archive.setBlob(2, new byte[] {1, 2, 3}, 0, 3);
        // An empty blob does not survive the restart and comes back as null.
        Archive.setBlob(3, new byte[0], 0, 0);
        Archive.syncBlobs();
        restart();
        assertArrayEquals(new byte[] {1, 2, 3}, Archive.getBlob(2));
        assertNull(Archive.getBlob(3));
        Archive.clearBlob(2);
        Archive.syncBlobs();
        restart();
        assertNull(Archive.getBlob(2));
        Archive.setBlob(2, new byte[] {4}, 0, 1);
        Archive.syncBlobs();
        // Deleting the record store "v" makes verifyVersion clear the stored blobs.
        RecordStore.deleteRecordStore("v");
        Archive.verifyVersion(0);
        assertNull(Archive.getBlob(2));
    }

    /** What the next start has: nothing in memory, the record stores as they are. */
    private static void restart() throws Exception {
        // Drops Archive's blob table from memory, so that the next getBlob reads the record stores
        // again.
        Field blobs = Archive.class.getDeclaredField("blobs");
        blobs.setAccessible(true);
        blobs.set(null, null);
    }
}
