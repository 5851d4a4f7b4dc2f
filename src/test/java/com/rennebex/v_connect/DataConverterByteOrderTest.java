/*
 * Checks DataConverter's byte order for ints, doubles and floats, both in standalone arrays and at
 * offsets inside buffers, and its MAC and IPv4 text conversions, including malformed input.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rennebex.lib.common.DataConverter;

import org.junit.Test;

import java.util.Arrays;

/** DataConverter: little-endian by default, big-endian with reverse; MAC and IP texts. */
public class DataConverterByteOrderTest {

    @Test
    public void intsAreLittleEndianUnlessReversed() {
        assertArrayEquals(new byte[]{4, 3, 2, 1}, DataConverter.intToBytes(0x01020304));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, DataConverter.intToBytes(0x01020304, true));
        byte[] b = new byte[6];
        // -2 is FE FF FF FF in two's complement; written little-endian from offset 1, it leaves
        // bytes 0 and 5 untouched.
        DataConverter.intToBytes(b, 1, -2);
        assertArrayEquals(new byte[]{0, -2, -1, -1, -1, 0}, b);
        assertEquals(-2, DataConverter.bytesToInt(b, 1));
        // Overwrites bytes 2..5 with 01 02 03 04, so b becomes {0, -2, 1, 2, 3, 4}; read without
        // reverse, the same bytes give 0x04030201.
        DataConverter.intToBytes(b, 2, 0x01020304, true);
        assertEquals(0x01020304, DataConverter.bytesToInt(b, 2, true));
        assertEquals(0x04030201, DataConverter.bytesToInt(b, 2));
    }

    @Test
    public void doublesAreLittleEndianAsGpsInfoWritesThem() {
        byte[] b = new byte[24];
        DataConverter.doubleToBytes(b, 8, 1.5); // 0x3FF8000000000000
        // Little-endian puts the top two bytes 3F F8 last, at offsets 8+6 and 8+7.
        assertEquals((byte) 0xF8, b[14]);
        assertEquals(0x3F, b[15]);
        assertEquals(1.5, DataConverter.bytesToDouble(b, 8), 0);
        byte[] be = DataConverter.doubleToBytes(-45.25, true);
        // -45.25 has the sign bit set and exponent 0x404, so its first big-endian byte is 0xC0.
        assertEquals((byte) 0xC0, be[0]);
        assertEquals(-45.25, DataConverter.bytesToDouble(be, 0, true), 0);
    }

    @Test
    public void reverseWritesDoublesAndFloatsIntoBuffersBigEndian() {
        byte[] b = new byte[10];
        DataConverter.doubleToBytes(b, 1, -45.25, true);
        assertArrayEquals(DataConverter.doubleToBytes(-45.25, true), Arrays.copyOfRange(b, 1, 9));
        // Overlaps the double just written at offset 1; only bytes 2..5 are compared.
        DataConverter.floatToBytes(b, 2, 1.5f, true); // 0x3FC00000
        assertArrayEquals(new byte[]{0x3F, (byte) 0xC0, 0, 0}, Arrays.copyOfRange(b, 2, 6));
    }

    @Test
    public void macAndIpTextsConvertBothWays() {
        byte[] mac = DataConverter.stringToMACBytes("0a-1B-2c-3D-4e-FF");
        assertArrayEquals(new byte[]{0x0A, 0x1B, 0x2C, 0x3D, 0x4E, -1}, mac);
        assertEquals("0A-1B-2C-3D-4E-FF", DataConverter.bytesToMAC(mac));
        // Five groups and a non-hex group both give null rather than a partial array.
        assertNull(DataConverter.stringToMACBytes("0A-1B-2C-3D-4E"));
        assertNull(DataConverter.stringToMACBytes("0A-1B-2C-3D-4E-GG"));
        assertEquals("192.168.1.250", DataConverter.bytesToIP(DataConverter.stringToIPBytes("192.168.1.250")));
        assertNull(DataConverter.stringToIPBytes("192.168.1"));
    }
}
