/*
 * Checks the number rules underneath the dialogs and the daemon protocol on their own, without
 * starting the app. EditInt and EditAddr are set as text and read back, showing which input they
 * keep, cut or clear. Message packs four ints into 16 bytes and reads them back.
 */
package idv.aqua.bulldog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The number rules that the search, edit and memory dialogs and the daemon protocol rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void editIntKeepsUnsigned32BitValuesWithinTheDataSize() {
        EditInt edit = new EditInt(context);
        edit.setText("4294967295");
        // 4294967295 is 0xFFFFFFFF, the same 32 bits as the int -1; uint32ToLong reverses that.
        assertEquals(-1, edit.getIntValue());
        assertEquals(4294967295L, EditInt.uint32ToLong(-1));
        edit.setText("4294967296");
        // 4294967296 is one past the unsigned 32-bit maximum, so the last digit is dropped and
        // 429496729 is kept.
        assertEquals("429496729", edit.getText().toString());
        edit.setDataSize(2);
        // With a data size of 2 the kept text goes away entirely, and 70000, above 65535, loses
        // its last digit to 7000.
        assertEquals("", edit.getText().toString());
        edit.setText("70000");
        assertEquals("7000", edit.getText().toString());
        edit.setText("99");
        edit.setDataSize(1);
        // 99 fits in one byte, so shrinking the size to 1 keeps it.
        assertEquals(99, edit.getIntValue());
    }

    @Test
    public void editAddrKeepsEightHexDigits() {
        EditAddr edit = new EditAddr(context);
        assertEquals(0, edit.getIntValue());
        edit.setText("80001000");
        // 0x80001000 has the top bit set, so as an int it is negative.
        assertEquals(0x80001000, edit.getIntValue());
        edit.setText("123456789");
        assertEquals("12345678", edit.getText().toString());
        edit.setText("fa7g");
        // Nine digits keep the first eight, and the non-hex g is dropped, leaving fa7.
        assertEquals(0xfa7, edit.getIntValue());
    }

    @Test
    public void messagesTravelAsFourLittleEndianInts() {
        byte[] bytes = new byte[16];
        new Message(143, 0xff88e5b0, -1, 4).pack(bytes);
        // Each int is written low byte first: 143 gives 143 0 0 0, 0xff88e5b0 gives b0 e5 88 ff,
        // -1 gives four 0xff bytes and 4 gives 4 0 0 0.
        assertArrayEquals(new byte[] { (byte) 143, 0, 0, 0, (byte) 0xb0, (byte) 0xe5, (byte) 0x88,
                (byte) 0xff, -1, -1, -1, -1, 4, 0, 0, 0 }, bytes);
        // Reading the same 16 bytes back must return the four values unchanged.
        Message message = new Message(bytes);
        assertEquals(143, message.command);
        assertEquals(0xff88e5b0, message.param1);
        assertEquals(-1, message.param2);
        assertEquals(4, message.param3);
    }
}
