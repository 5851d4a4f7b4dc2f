/*
 * A plain ServerSocket plays the test set, so every byte the library Client sends or expects can
 * be checked by hand. A frame is a 32-byte header followed by the body. The header holds the MD5
 * of bytes 16 onward at 0, the flag at 16, the little-endian body length at 24 and the type at 28.
 * frame() builds a frame and readFrame() reads one back. Each test calls connect() first, and
 * tearDown closes the phone, both sockets and the executor after every test.
 */
package com.rennebex.v_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennebex.lib.network.Client;
import com.rennebex.lib.network.ClientEventListener;
import com.rennebex.lib.network.DataPackage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** lib/network's Client against a raw socket written here: header layout, MD5, flag, acks, resend, MSG_CONNECT. */
@RunWith(RobolectricTestRunner.class)
public class LibNetworkFramingTest {
    /**
     * Five flag bytes go into an 8-byte field at offset 16, leaving three zero bytes that the
     * sent-frame check expects.
     */
    static final byte[] FLAG = "CX180".getBytes();

    /**
     * A cached pool lets a blocking connect or send run while the test thread plays the other
     * side.
     */
    final ExecutorService exec = Executors.newCachedThreadPool();
    final BlockingQueue<DataPackage> received = new LinkedBlockingQueue<>();
    final CountDownLatch closed = new CountDownLatch(1);
    /**
     * The latch starts at count 0 so onReceive returns at once. A test swaps in a count-1 latch to
     * keep the Client's event thread inside onReceive, and volatile makes the swap visible to that
     * thread.
     */
    volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own Client, queue
     * and latches.
     */
    final Client phone = new Client(new ClientEventListener() {
        @Override
        public void onReceive(Client client, DataPackage data) {
            Job25LibraryCallsTest.into(received).onReceive(client, data);
            try {
                hold.await(); // a test can keep the event thread here
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServerClosed(Client client) {
            closed.countDown();
        }
    });
    ServerSocket listen;
    Socket peer;
    DataInputStream in;
    OutputStream out;

    /**
     * The digest covers everything from the given offset to the end; frames use 16, so the hash at
     * 0 to 15 covers the flag, length, type and body.
     */
    static byte[] md5(byte[] b, int from) throws Exception {
        return MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(b, from, b.length));
    }

    static int le(byte[] b, int at) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(at);
    }

    /**
     * The hash is written last because it covers the bytes after it. For example, type 2 with an
     * empty body gives a 32-byte frame with length 0.
     */
    static byte[] frame(byte[] flag, int type, byte[] body) throws Exception {
        byte[] f = new byte[32 + body.length];
        System.arraycopy(flag, 0, f, 16, flag.length);
        ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN).putInt(24, body.length).putInt(28, type);
        System.arraycopy(body, 0, f, 32, body.length);
        System.arraycopy(md5(f, 16), 0, f, 0, 16);
        return f;
    }

    /**
     * The header comes first to learn the body length at offset 24, then exactly that many body
     * bytes are read. readFully throws if the peer closes early, and the socket timeout bounds the
     * wait for a frame that never comes.
     */
    byte[] readFrame() throws Exception {
        byte[] header = new byte[32];
        in.readFully(header);
        byte[] f = Arrays.copyOf(header, 32 + le(header, 24));
        in.readFully(f, 32, f.length - 32);
        return f;
    }

    /** Connects the app's Client to a raw server; the server sends MSG_CONNECT only if told to. */
    boolean connect(boolean sendConnect) throws Exception {
        // A new listening socket is made on each call; the reconnect test closes the old one
        // before calling again.
        listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // phone.connect blocks until it gets MSG_CONNECT, so it runs on the executor while this
        // thread accepts and replies.
        Future<Boolean> connected = exec.submit(() -> phone.connect("127.0.0.1", listen.getLocalPort()));
        peer = listen.accept();
        // A 10 s read timeout makes a missing frame fail the test instead of hanging it.
        peer.setSoTimeout(10000);
        in = new DataInputStream(peer.getInputStream());
        out = peer.getOutputStream();
        if (sendConnect) {
            // Type 2 with no body is MSG_CONNECT.
            out.write(frame(FLAG, 2, new byte[0]));
        }
        return connected.get(10, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() throws Exception {
        // The phone is closed before the sockets; peer and listen stay null in tests that never
        // connect.
        phone.close();
        if (peer != null) {
            peer.close();
        }
        if (listen != null) {
            listen.close();
        }
        exec.shutdownNow();
    }

    @Test
    public void connectCompletesOnMsgConnect() throws Exception {
        assertTrue(connect(true));
        assertTrue(phone.isConnected());
    }

    @Test
    public void connectFailsWithoutMsgConnect() throws Exception {
        // Without type 2 the connect reports false and the Client is left unconnected.
        assertFalse(connect(false));
        assertFalse(phone.isConnected());
    }

    @Test
    public void cancelConnectBeforeAnyConnectReturns() throws Exception {
        // With no connect in progress, cancelConnect must return within 5 s instead of blocking.
        exec.submit(phone::cancelConnect).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void closeEndsTheConnection() throws Exception {
        assertTrue(connect(true));
        phone.close();
        // -1 shows the phone's side closed the socket.
        assertEquals(-1, in.read());
    }

    @Test
    public void disconnectReturnsWhenCloseLeftPackagesQueued() throws Exception {
        assertTrue(connect(true));
        hold = new CountDownLatch(1);
        out.write(frame(FLAG, 9, "one".getBytes()));
        out.write(frame(FLAG, 9, "two".getBytes()));
        received.poll(10, TimeUnit.SECONDS); // the event thread is held in onReceive("one")
        // These are the acks for "one" and "two", read off the wire before closing.
        readFrame();
        readFrame(); // "two" acked and queued
        // The order under test is close while "two" is still queued, then release the held event
        // thread; disconnect must then return within 5 s.
        phone.close();
        hold.countDown();
        exec.submit(phone::disconnect).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void readerReadsAgainAfterTheLinkBreaksInABody() throws Exception {
        assertTrue(connect(true));
        // 36 bytes are the 32-byte header plus 4 of the 9 body bytes, so the reader is left
        // waiting inside the body.
        out.write(Arrays.copyOf(frame(FLAG, 9, "cut short".getBytes()), 36));
        Thread.sleep(500); // the reader waits for the rest of the body
        peer.setSoLinger(true, 0);
        peer.close(); // a reset: the body read fails
        // The failed body read reports the server closed, and connecting again afterwards shows
        // the Client still works.
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        listen.close();
        assertTrue(connect(true));
    }

    @Test
    public void sendFramesTheBodyResendsOnErrorAndReturnsOnCorrect() throws Exception {
        assertTrue(connect(true));
        byte[] body = "hello test set".getBytes();
        // send blocks until it gets an ack or 10000 ms pass, so it runs on the executor while this
        // thread answers.
        Future<Boolean> sent = exec.submit(() -> phone.send(0x1002C, body, 10000));

        byte[] f = readFrame();
        assertArrayEquals(md5(f, 16), Arrays.copyOf(f, 16));
        // The flag field is 8 bytes: "CX180" followed by three zero bytes.
        assertArrayEquals("CX180\0\0\0".getBytes(), Arrays.copyOfRange(f, 16, 24));
        assertEquals(body.length, le(f, 24));
        assertEquals(0x1002C, le(f, 28));
        assertArrayEquals(body, Arrays.copyOfRange(f, 32, f.length));

        out.write(frame(FLAG, 1, new byte[0])); // MSG_DATA_ERROR: the same frame again
        assertArrayEquals(f, readFrame());
        // After the resend the call is still waiting, because only MSG_DATA_CORRECT ends it with
        // true.
        assertFalse(sent.isDone());
        out.write(frame(FLAG, 0, new byte[0])); // MSG_DATA_CORRECT
        assertTrue(sent.get(10, TimeUnit.SECONDS));

        // a body-less frame is the header alone; without an ack send() times out false
        assertFalse(phone.send(7, 300));
        // The frame was written even though no ack came, so it is still there to read.
        f = readFrame();
        assertEquals(32, f.length);
        assertEquals(0, le(f, 24));
        assertEquals(7, le(f, 28));
        assertArrayEquals(md5(f, 16), Arrays.copyOf(f, 16));
    }

    @Test
    public void receivedFramesAreSkippedRejectedOrAckedAndDelivered() throws Exception {
        assertTrue(connect(true));
        out.write(frame("XY180".getBytes(), 9, new byte[0]));       // other flag: skipped, no reply
        out.write(frame(new byte[]{0, 'X', '1', '8', '0'}, 9, new byte[0])); // zero flag byte: skipped
        byte[] bad = frame(FLAG, 9, "bad".getBytes());
        // Flipping one bit in the stored hash makes it differ from the MD5 of the rest, so the
        // frame fails its check.
        bad[3] ^= 1;
        out.write(bad);
        byte[] good = frame(FLAG, 9, "good".getBytes());
        out.write(good);

        // Only two replies come, in order: an error for "bad" and then a correct for "good". The
        // two skipped frames get none.
        byte[] error = readFrame();
        assertEquals(1, le(error, 28));
        assertEquals(0, le(error, 24));
        assertArrayEquals("CX180".getBytes(), Arrays.copyOfRange(error, 16, 21));
        assertArrayEquals(Arrays.copyOf(bad, 16), Arrays.copyOf(error, 16)); // the received hash goes back
        byte[] correct = readFrame();
        assertEquals(0, le(correct, 28));
        assertArrayEquals(Arrays.copyOf(good, 16), Arrays.copyOf(correct, 16));

        // Only "good" is delivered; the rejected frame never reaches onReceive.
        DataPackage dp = received.poll(10, TimeUnit.SECONDS);
        assertEquals(9, dp.type);
        assertArrayEquals("good".getBytes(), dp.data);
        assertTrue(received.isEmpty());
    }

    @Test
    public void skippedFramesAreReadToTheirEnd() throws Exception {
        assertTrue(connect(true));
        out.write(frame("XY180".getBytes(), 9, "other app".getBytes())); // other flag, with a body
        out.write(frame(FLAG, 9, "one".getBytes()));
        out.write(frame(FLAG, 9, new byte[65503 + 5]));                    // body over the largest
        out.write(frame(FLAG, 9, "two".getBytes()));
        // "one" and "two" both arrive, so the reader got past the other-flag body and the oversize
        // 65508-byte body and still found each following header at the right offset.
        assertArrayEquals("one".getBytes(), received.poll(10, TimeUnit.SECONDS).data);
        assertArrayEquals("two".getBytes(), received.poll(10, TimeUnit.SECONDS).data);
    }
}
