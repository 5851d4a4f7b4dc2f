/*
 * Calls the static helpers one at a time with normal, edge and rejected input, each test giving
 * the expected result directly. The IPv4 and channel tests pin down how input is normalised and
 * what comes back when it cannot be parsed. The BufferPool test shows both its limit and that get
 * removes what it returns. The MAC test builds its expected value from the host's own interface
 * files, so it holds on machines that have them and on machines that don't.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.rennebex.lib.common.BufferPool;
import com.rennebex.lib.common.DES;
import com.rennebex.lib.common.Utility;
import com.rennebex.lib.network.NetworkUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** lib/common and MacUtils: the IPv4 check, DES, BufferPool, channel helpers, the MAC read. */
@RunWith(RobolectricTestRunner.class)
public class LibCommonHelpersTest {

    @Test
    public void ipv4CheckNormalisesOrRejects() {
        assertEquals("10.0.0.1", NetworkUtility.getIPv4Address("010.0.00.1"));
        assertEquals("1.2.3.4", NetworkUtility.getIPv4Address("+1.2.3.4"));
        // Each part must be 0 to 255 with no minus sign, there must be four parts, and null gives
        // null rather than an exception.
        assertNull(NetworkUtility.getIPv4Address("256.1.1.1"));
        assertNull(NetworkUtility.getIPv4Address("1.-1.1.1"));
        assertNull(NetworkUtility.getIPv4Address("1.2.3"));
        assertNull(NetworkUtility.getIPv4Address("a.b.c.d"));
        assertNull(NetworkUtility.getIPv4Address(null));
    }

    @Test
    public void desRoundTripsAndRejectsNonCipherText() {
        String cipher = DES.encrypt("P@ss word 123");
        assertNotEquals("P@ss word 123", cipher);
        // The same plaintext always encrypts to the same text here, so stored cipher text can be
        // compared directly.
        assertEquals(cipher, DES.encrypt("P@ss word 123"));
        assertEquals("P@ss word 123", DES.decrypt(cipher));
        // decrypt gives null instead of throwing when the input is not its cipher text.
        assertNull(DES.decrypt("not cipher text"));
    }

    @Test
    public void bufferPoolHandsBackByKeyUpToItsLimit() {
        // With a limit of 1, the second buffer for key 32 is dropped. get hands back the pooled
        // array and removes it, so a second get for 32 gives null, and pooling null leaves nothing
        // to get.
        BufferPool<byte[]> pool = new BufferPool<>(1);
        byte[] a = new byte[32];
        pool.pool(32, a);
        pool.pool(32, new byte[32]); // over the limit: dropped
        pool.pool(64, null);
        assertNull(pool.get(64));
        assertSame(a, pool.get(32));
        assertNull(pool.get(32));
    }

    @Test
    public void channelHelpersSplitAndJoinDisplayNumbers() {
        assertEquals(Utility.CHANNEL_TYPE_E, Utility.slmGetChannelType("e12"));
        assertEquals(Utility.CHANNEL_TYPE_DEFAULT, Utility.slmGetChannelType("45"));
        assertEquals(Utility.CHANNEL_TYPE_NULL, Utility.slmGetChannelType(""));
        // The number is read after the type letter, so "e12" gives 12, and a string with no digits
        // gives 0.
        assertEquals(12, Utility.slmGetChannelNumber("e12"));
        assertEquals(0, Utility.slmGetChannelNumber("Z"));
        assertEquals("U3", Utility.slmGetDisplayChannelNumber(Utility.CHANNEL_TYPE_U, 3));
        // The NULL type shows nothing even with a number, and an unknown type such as 99 shows the
        // bare number.
        assertEquals("", Utility.slmGetDisplayChannelNumber(Utility.CHANNEL_TYPE_NULL, 45));
        assertEquals("9", Utility.slmGetDisplayChannelNumber(99, 9));
    }

    @Test
    public void macIsWlan0ThenUpperCaseEth0ThenEmpty() throws Exception {
        File wlan0 = new File("/sys/class/net/wlan0/address"), eth0 = new File("/sys/class/net/eth0/address");
        // The expected order is wlan0's address as written, else eth0's upper-cased and cut to 17
        // characters (six hex pairs joined by five colons), else empty.
        String expected = wlan0.exists() ? Files.readAllLines(wlan0.toPath()).get(0).trim()
                : eth0.exists() ? new String(Files.readAllBytes(eth0.toPath())).toUpperCase().substring(0, 17) : "";
        assertEquals(expected, MacUtils.getMac());
    }
}
