/*
 * Two library Clients talk over a loopback socket. One accepts the connection and sends
 * MSG_CONNECT, the other connects, and each side's received packages land on its own queue. The
 * test thread polls those queues with timeouts, since delivery happens on the Clients' threads.
 * DeviceInfo goes out as the app's fixed-size byte block and comes back as a longer block that
 * DeviceInfo.load parses. After both sockets close, the helper checks run on values made up here.
 * LibNetworkFramingTest reuses into() for its own listener.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennebex.ClientBase.Data.DeviceInfo;
import com.rennebex.lib.common.DES;
import com.rennebex.lib.common.DataConverter;
import com.rennebex.lib.network.Client;
import com.rennebex.lib.network.ClientEventListener;
import com.rennebex.lib.network.DataPackage;
import com.rennebex.lib.network.DefinedMessages;
import com.rennebex.lib.network.NetworkUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The library calls the app makes: two app Clients framing DeviceInfo both ways, a conversion, the IPv4 check, DES, the MAC read. */
@RunWith(RobolectricTestRunner.class)
public class Job25LibraryCallsTest {

    /**
     * Queues a copy with a cloned body rather than the package itself, so later writes to the
     * array the Client passed cannot change what a test asserts on; a null body stays null.
     */
    static ClientEventListener into(BlockingQueue<DataPackage> queue) {
        return new ClientEventListener() {
            @Override
            public void onReceive(Client client, DataPackage data) {
                DataPackage copy = new DataPackage();
                copy.type = data.type;
                copy.data = data.data == null ? null : data.data.clone();
                queue.add(copy);
            }

            // A closed peer is ignored here, so in these tests it shows only as a poll that times
            // out and returns null.
            @Override
            public void onServerClosed(Client client) {
            }
        };
    }

    @Test
    public void clientsFrameDeviceInfoAndHelpersConvert() throws Exception {
        BlockingQueue<DataPackage> atTestSet = new LinkedBlockingQueue<>(), atPhone = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
        // phone connection.
        try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // the accepting side does what MyServer does: wrap the socket, send MSG_CONNECT
            CompletableFuture<Client> testSet = CompletableFuture.supplyAsync(() -> {
                try {
                    // This runs on the common pool because accept() blocks until phone.connect
                    // below reaches it, and connect itself waits for the MSG_CONNECT sent next;
                    // one thread doing both would hang.
                    Client c = new Client(into(atTestSet), listen.accept());
                    c.send(DefinedMessages.MSG_CONNECT);
                    return c;
                } catch (Exception e) {
                    // supplyAsync cannot throw checked exceptions, so any failure is wrapped and
                    // comes out of testSet.get() as an ExecutionException.
                    throw new RuntimeException(e);
                }
            });
            Client phone = new Client(into(atPhone));
            assertTrue(phone.connect("127.0.0.1", listen.getLocalPort()));

            DeviceInfo mine = new DeviceInfo();
            mine.cDeviceType = 3;
            mine.szSerialNum = "VT500A0012345";
            // send waits up to 8000 ms for the receiving Client's ack, so true means the frame
            // arrived and passed its check.
            assertTrue(phone.send(FileTransfer.eCheckTarget, mine.getDeviceInfoToByte(), 8000));
            DataPackage asked = atTestSet.poll(10, TimeUnit.SECONDS);
            assertEquals(FileTransfer.eCheckTarget, asked.type);
            // The block DeviceInfo.getDeviceInfoToByte produces is 209 bytes, with the serial
            // starting at offset 1 right after the type byte.
            assertEquals(209, asked.data.length);
            assertEquals("VT500A0012345", new String(asked.data, 1, 13));

            // The reply is laid out at the offsets DeviceInfo.load reads: type at 0, server
            // address at 209, name at 273 and new serial at 305, with all other bytes left zero.
            byte[] info = new byte[321];
            info[0] = 3;
            "10.0.0.9".getBytes(0, 8, info, 209);
            "V-Test 500".getBytes(0, 10, info, 273);
            "VT500A0012345".getBytes(0, 13, info, 305);
            assertTrue(testSet.get(10, TimeUnit.SECONDS).send(FileTransfer.eDeviceInfoNew, info, 8000));
            DeviceInfo theirs = DeviceInfo.load(atPhone.poll(10, TimeUnit.SECONDS).data);
            assertEquals(3, theirs.cDeviceType);
            assertEquals("10.0.0.9", theirs.serverAddress);
            assertEquals("V-Test 500", theirs.deviceName);
            assertEquals("VT500A0012345", theirs.newSerialNum);

            // The phone disconnects and closes first, and the accepted Client is closed after it.
            phone.disconnect();
            phone.close();
            testSet.get().close();
        }

        // intToBytes writes little-endian, so 2 becomes 2, 0, 0, 0.
        assertArrayEquals(new byte[]{2, 0, 0, 0}, DataConverter.intToBytes(2)); // eInternetInfo's body
        assertEquals("192.168.1.20", NetworkUtility.getIPv4Address("192.168.001.020"));
        assertEquals("tech@example.com", DES.decrypt(DES.encrypt("tech@example.com")));
        // The leading empty alternative in the pattern lets an empty result pass, which getMac
        // gives when neither interface address file exists.
        assertTrue(MacUtils.getMac().matches("|[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}"));
    }
}
