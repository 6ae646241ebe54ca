/*
 * Checks BleFrameUtil against hand-built frames. Reply commands and sent commands map to frame
 * types, and a reply split across two calls is joined before its data field is read. The three
 * fixed update replies have no data field, and frames built from hex text equal the bytes the text
 * spells.
 */
package com.ixtevex.dayeapp;

import com.ixtevex.dayeapp.common.BleFrameUtil;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BleFrameUtilTest {
    private static final byte[] DATA = {1, 2, 3, 4, 5, 6, 7, 8};

    /** Head, command, DATA, the given zeros, frame end. */
    private static byte[] frame(int command, int zeros) {
        // The frame holds four head and command bytes, eight data bytes, the zeros, then five tail
        // bytes. With zeros set to 5 it is 22 bytes long, and the tail sits at 17..21.
        byte[] f = new byte[17 + zeros];
        System.arraycopy(new byte[]{0x44, 0x59, 0x4d, (byte) command}, 0, f, 0, 4);
        System.arraycopy(DATA, 0, f, 4, 8);
        System.arraycopy(new byte[]{0x16, 0x06, 0x01, (byte) 0xff, 0x0a}, 0, f, 12 + zeros, 5);
        return f;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            // The cast keeps the low eight bits, so 0xff becomes -1.
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void repliesMapToTheirTypes() throws Exception {
        int[][] map = {{0x80, 0}, {0x82, 1}, {0x83, 2}, {0x8c, 3}, {0x84, 7}, {0x85, 8}, {0x89, 10},
                {0x86, 13}, {0x8a, 14}, {0x8d, 19}, {0x8e, 20}, {0x8f, 21}, {0x81, -1}};
        for (int[] m : map) {
            assertEquals(Integer.toHexString(m[0]), m[1], BleFrameUtil.getReturnFrameType(frame(m[0], 5)));
        }
        byte[] reply = frame(0x82, 5);
        // The first 20 of the 22 bytes give -1. The last two then give 1, so the parser keeps the
        // first part, and getDataField returns the data of the joined frame.
        assertEquals(-1, BleFrameUtil.getReturnFrameType(Arrays.copyOf(reply, 20)));
        assertEquals(1, BleFrameUtil.getReturnFrameType(Arrays.copyOfRange(reply, 20, 22)));
        assertArrayEquals(DATA, BleFrameUtil.getDataField());
        // Data that holds 44, and the head's bytes at an odd place in the hex text, cut the same way.
        byte[] data = bytes(0x44, 0x04, 0x45, 0x94, 0xd0, 6, 7, 8);
        System.arraycopy(data, 0, reply, 4, 8);
        assertEquals(-1, BleFrameUtil.getReturnFrameType(Arrays.copyOf(reply, 20)));
        assertEquals(1, BleFrameUtil.getReturnFrameType(Arrays.copyOfRange(reply, 20, 22)));
        assertArrayEquals(data, BleFrameUtil.getDataField());

        byte[][] update = {bytes(0x4f, 0x4b), bytes(0x45, 0x4f, 0x52, 0x52, 0x4f, 0x52, 0x45, 0x4f, 0x52, 0x52, 0x4f, 0x52),
                bytes(0xff, 0xff)};
        for (int i = 0; i < update.length; i++) {
            // The three replies give types 15, 16 and 17 and leave no data field.
            assertEquals(15 + i, BleFrameUtil.getReturnFrameType(update[i]));
            assertNull(BleFrameUtil.getDataField());
        }
    }

    @Test
    public void sentFramesMapToTheirTypes() {
        // Command 0x00 has no sent type. The seven-byte frame below has no head and still maps to
        // type 18.
        int[][] map = {{0x04, 4}, {0x05, 5}, {0x06, 12}, {0x09, 11}, {0x14, 6}, {0x19, 9}, {0x00, -1}};
        for (int[] m : map) {
            assertEquals(Integer.toHexString(m[0]), m[1], BleFrameUtil.getSendFrameType(frame(m[0], 7)));
        }
        assertEquals(18, BleFrameUtil.getSendFrameType(bytes(0x23, 0x02, 0x23, 0x01, 0x00, 0x55, 0x00)));
    }

    @Test
    public void framesBuiltFromLooselySpacedTextAreTheBytesTheySpell() {
        // Extra spaces, doubled or trailing, do not change the bytes. Both frames carry seven zero
        // bytes before the tail.
        assertArrayEquals(frame(0x0d, 7), BleFrameUtil.setArea("01  02 03 04 05 06 07 08"));
        assertArrayEquals(frame(0x06, 7), BleFrameUtil.setPin("01 02 03 04 05 06 07 08 "));
    }
}
