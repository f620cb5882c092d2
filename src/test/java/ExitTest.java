/*
 * Chooses 14 from the main menu and checks that the midlet's thread ends and that a blob set just
 * before is written to record store "d".
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Iterator;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ExitTest {
    public static final String MIDLET = "Main";

    @Test
    public void exitEndsTheMidletAndStoresItsData() throws Exception {
        Phone.toMainMenu();
        Archive.setBlob(4, new byte[] {5, 6}, 0, 2);
        // UP wraps the focus from 29 to 14.
        Phone.press(Phone.UP);
        Phone.waitFor(MenuScreen.class, 14);
        Phone.press(Phone.FIRE);
        // Waits until no live thread has Main.run on its stack.
        Phone.waitUntil("the game thread to end", new Phone.Until() {
            public boolean met() {
                for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
                    StackTraceElement[] stack = (StackTraceElement[]) i.next();
                    for (int j = 0; j < stack.length; j++) {
                        if (stack[j].getClassName().equals("Main") && stack[j].getMethodName().equals("run")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        byte[] stored = RecordStore.openRecordStore("d", false).enumerateRecords(null, null, false).nextRecord();
        // The record ends with the blob: its length 2 as four bytes, then 5 and 6.
        assertArrayEquals(new byte[] {0, 0, 0, 2, 5, 6}, java.util.Arrays.copyOfRange(stored, stored.length - 6, stored.length));
    }
}
