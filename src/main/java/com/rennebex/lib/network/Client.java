/*
 * Runs a framed TCP connection on two threads. A reader thread parses 32-byte headers and bodies
 * from the socket, and an event thread hands verified packages to the listener, in arrival order,
 * through a blocking queue. Each outgoing frame carries an MD5 hash of everything after its hash
 * field. The receiver answers with a correct or an error reply: send() waits for that
 * acknowledgement, and an error reply makes the reader write the same bytes again. connect() opens
 * the socket, wakes the reader through socketWait, then waits for the peer's connect frame.
 * SocketHandler holds the streams, locks and flags both threads share, and close() stops both
 * threads.
 */
package com.rennebex.lib.network;

import android.os.SystemClock;

import com.rennebex.lib.common.BufferPool;
import com.rennebex.lib.common.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class Client {
    private static final int MAX_BUFFER_COUNT = 10;

    /**
     * Null until connect() or the accepting constructor sets it, and reset to null by
     * disconnect(). Every connect attempt replaces it with a new Socket.
     */
    private Socket socket = null;

    /**
     * May return null after disconnect().
     */
    public Socket getSocket() {
        return this.socket;
    }

    private EventHandler eventHandler = null;
    private SocketHandler socketHandler = null;

    /**
     * Starts both threads at once. The reader blocks on socketWait until connect() supplies the
     * streams, and both threads loop until close().
     */
    public Client(ClientEventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        this.eventHandler = new EventHandler(listener);
        this.socketHandler = new SocketHandler(this.eventHandler, listener);

        new Thread(this.eventHandler).start();

        {
            Thread socketThread = new Thread(this.socketHandler);
            // Priority 7, that is MAX_PRIORITY (10) minus 3.
            socketThread.setPriority(Thread.MAX_PRIORITY - 3);
            socketThread.start();
        }
    }

    // use it to connect after server accepting
    public Client(ClientEventListener listener, Socket clientSocket) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        if (clientSocket == null) {
            throw new IllegalArgumentException("client socket can not be null");
        }

        // Streams are set and socketConnected is raised before the threads start, so the reader
        // begins reading at once. connected, and isConnected() with it, stays false until the peer
        // sends a connect frame.
        this.socket = clientSocket;
        this.eventHandler = new EventHandler(listener);
        this.socketHandler = new SocketHandler(this.eventHandler, listener);

        try {
            this.socketHandler.input = this.socket.getInputStream();
            this.socketHandler.output = this.socket.getOutputStream();
            this.socketHandler.socketConnected = true;
        } catch (IOException e) {
            // If the streams cannot be obtained, socketConnected stays false and the reader parks
            // on socketWait.
            e.printStackTrace();
        }

        new Thread(this.eventHandler).start();

        {
            Thread socketThread = new Thread(this.socketHandler);
            socketThread.setPriority(Thread.MAX_PRIORITY - 3);
            socketThread.start();
        }
    }

    /**
     * True only after a MSG_CONNECT frame has been read; disconnect() clears it.
     */
    public boolean isConnected() {
        return this.socketHandler.connected;
    }

    // true while no connect attempt is running (see connect())
    private volatile boolean connectFinished = true;
    /**
     * Set by cancelConnect(). connect() checks it after each blocking step and then returns false.
     */
    private volatile boolean cancelConnect = false;
    /**
     * Returns false both on failure and when a handshake already completed on a still-connected
     * socket. It can take about twice MINI_TIME_OUT: up to 3000 ms for the TCP connect, then up to
     * 3000 ms more for the peer's connect frame.
     */
    public boolean connect(String address, int port) {
        // A connected flag left from a dropped or missing socket is cleared, so that a reconnect
        // is allowed.
        if (this.socket == null) {
            this.socketHandler.connected = false;
        } else if (!this.socket.isConnected()) {
            this.socketHandler.connected = false;
        }

        if (this.socketHandler.connected) {
            return false;
        }

        try {
            // connectFinished is set to true again in the finally below, which cancelConnect() waits
            // on.
            this.connectFinished = false;
            this.cancelConnect = false;
            this.socket = new Socket();
            this.socket.setSendBufferSize(DataConst.SEND_BUFFER_SIZE);
            this.socket.setReceiveBufferSize(DataConst.RECEIVE_BUFFER_SIZE);
            this.socket.setKeepAlive(true); // online heart beat

            InetSocketAddress endpoint = new InetSocketAddress(address, port);
            // Blocks up to MINI_TIME_OUT (3000 ms) and throws on timeout or refusal. The outer
            // catch turns that into disconnect() and false.
            this.socket.connect(endpoint, DataConst.MINI_TIME_OUT);

            if (this.cancelConnect) {
                return false;
            }

            if (!this.socket.isConnected()) {
                return false;
            }

            this.socketHandler.input = this.socket.getInputStream();
            this.socketHandler.output = this.socket.getOutputStream();
            // Streams are assigned before socketConnected is raised, so the reader, once woken,
            // reads from valid streams.
            this.socketHandler.socketConnected = true;

            // Wakes the reader thread parked on socketWait.
            this.socketHandler.socketLock.lock();
            try {
                this.socketHandler.socketWait.signalAll();
            } catch (Exception e) {
            } finally {
                this.socketHandler.socketLock.unlock();
            }

            if (this.cancelConnect) {
                return false;
            }

            // The reader may already have read the connect frame.
            if (this.socketHandler.connected) {
                return true;
            }

            this.socketHandler.connectionLock.lock();
            try {
                // Waits for the reader's MSG_CONNECT signal or for cancelConnect(). If the frame
                // arrived between the check above and taking this lock, the signal is missed, but
                // the flag test after the 3000 ms wait still returns true.
                this.socketHandler.connectionDone.await(DataConst.MINI_TIME_OUT, TimeUnit.MILLISECONDS);

                if (this.cancelConnect) {
                    return false;
                }

                if (!this.socketHandler.connected) {
                    // No handshake in time, so the socket is torn down before false is returned.
                    this.disconnect();
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!this.socketHandler.connected) {
                    this.disconnect();
                } else {
                    return true;
                }
            } finally {
                this.socketHandler.connectionLock.unlock();
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            this.disconnect();
            return false;
        } finally {
            this.connectFinished = true;
        }
    }

    // 在与服务器的连接握手信号未到来前
    public void cancelConnect() {
        if (this.connectFinished) {
            return;
        }

        this.cancelConnect = true;

        this.socketHandler.connectionLock.lock();
        try {
            this.socketHandler.connectionDone.signalAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.socketHandler.connectionLock.unlock();
        }

        while (!this.connectFinished) {
            SystemClock.sleep(100);
        }

        // Runs only after connect() has returned, so this teardown cannot overlap that attempt's
        // setup.
        this.disconnect();
    }

    /**
     * Called from user code and from the reader thread on read errors. Every step is null-guarded
     * and each failure is only logged, so it may run more than once.
     */
    public void disconnect() {
        try {
            if (this.socket != null) {
                // Shutting down input ends a read the reader thread is blocked in, either at end
                // of stream or with an exception. Either way the reader then reports
                // onServerClosed.
                this.socket.shutdownInput();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.socket != null) {
                this.socket.shutdownOutput();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.socketHandler.input != null) {
                this.socketHandler.input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.socketHandler.input = null;
        }

        try {
            if (this.socketHandler.output != null) {
                this.socketHandler.output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.socketHandler.output = null;
        }

        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.socket = null;
        }

        // Blocks until the event thread has drained queued packages, polling every 500 ms; calling
        // this from the event thread itself would never return while the queue is not empty. After
        // close() the event thread drains nothing more, so there is nothing to wait for.
        while (this.eventHandler.eventRun && !this.eventHandler.dataQueue.isEmpty()) {
            SystemClock.sleep(500);
        }

        // Once socketConnected is false, the reader parks on socketWait until the next connect().
        this.socketHandler.connected = false;
        this.socketHandler.socketConnected = false;
    }

    /**
     * Stops both threads for good, so a later connect() has no reader thread to serve it. If the
     * reader is blocked in a read, that read fails, and the reader calls disconnect() and
     * onServerClosed before its loop ends.
     */
    public void close() {
        this.socketHandler.socketRun = false;

        this.socketHandler.socketLock.lock();
        try {
            this.socketHandler.socketWait.signalAll();
        } catch (Exception e) {
        } finally {
            this.socketHandler.socketLock.unlock();
        }

        this.eventHandler.eventRun = false;
        try {
            // Wakes the event thread's take(). Because eventRun is already false this package is
            // dropped, and any packages still queued are not delivered.
            this.eventHandler.dataQueue.put(new DataPackage());
        } catch (Exception e1) {
        }

        // Closing the socket ends a read the reader thread is blocked in.
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a header-only frame of the given type, using the default timeout of -1.
     */
    public boolean send(int type) {
        return this.send(type, null, 0, 0);
    }

    public boolean send(int type, byte[] data) {
        if (data == null) {
            return this.send(type, data, 0, 0);
        } else {
            return this.send(type, data, 0, data.length);
        }
    }

    /**
     * With a timeout of -1, Condition.await returns without waiting for a non-positive time. The
     * result then reflects only an acknowledgement already handled at that moment.
     */
    public boolean send(int type, byte[] data, int offset, int length) {
        return this.send(type, data, offset, length, -1);
    }

    public boolean send(int type, int timeout) {
        return this.send(type, null, 0, 0, timeout);
    }

    public boolean send(int type, byte[] data, int timeout) {
        if (data == null) {
            return this.send(type, data, 0, 0, timeout);
        } else {
            return this.send(type, data, 0, data.length, timeout);
        }
    }

    /**
     * Builds a 32-byte header plus body and hashes it. For example, length 100 gives a 132-byte
     * message, and the MD5 of bytes 16 to 131 (116 bytes) fills bytes 0 to 15. The message is then
     * written, and the call waits up to timeout ms for the peer's reply. Returns false when there
     * is no output stream, the socket is closed, the wait times out, or anything throws.
     */
    public boolean send(int type, byte[] data, int offset, int length, int timeout) {
        if (this.socketHandler.output == null) {
            return false;
        }

        // Read once: the reader thread's disconnect() may clear the field meanwhile.
        Socket socket = this.socket;
        if (socket == null || !socket.isConnected()) {
            return false;
        }

        try {
            byte[] message = null;
            byte[] hash = null;

            if (data == null) {
                // The buffer pool is keyed by size, so a previously acknowledged message of the
                // same length can be reused.
                message = this.socketHandler.sendPool.get(FrameHeader.TOTAL_LENGTH);
                if (message == null) {
                    message = new byte[FrameHeader.TOTAL_LENGTH];
                }

                byte[] header = FrameHeader.toBytes(DataConst.APP_FLAG, 0, type, null);
                System.arraycopy(header, 0, message, 0, FrameHeader.TOTAL_LENGTH);
                // The header array goes back to FrameHeader's pool as soon as its bytes are
                // copied.
                FrameHeader.poolData(header);

                // The hash covers the app flag, length, type and body, the same span the reader
                // verifies.
                hash = DataConverter.getMD5Hash(message, FrameHeader.HASH_BEGIN_INDEX + FrameHeader.HASH_BYTE_LENGHT,
                        message.length - (FrameHeader.HASH_BEGIN_INDEX + FrameHeader.HASH_BYTE_LENGHT));
                System.arraycopy(hash, 0, message, FrameHeader.HASH_BEGIN_INDEX, hash.length);
            } else {
                if (offset + length > data.length) {
                    throw new IllegalArgumentException("invalid offset and length.");
                }

                message = this.socketHandler.sendPool.get(FrameHeader.TOTAL_LENGTH + length);
                if (message == null) {
                    message = new byte[FrameHeader.TOTAL_LENGTH + length];
                }

                byte[] header = FrameHeader.toBytes(DataConst.APP_FLAG, length, type, null);
                System.arraycopy(header, 0, message, 0, FrameHeader.TOTAL_LENGTH);
                FrameHeader.poolData(header);
                System.arraycopy(data, offset, message, FrameHeader.TOTAL_LENGTH, length);

                hash = DataConverter.getMD5Hash(message, FrameHeader.HASH_BEGIN_INDEX + FrameHeader.HASH_BYTE_LENGHT,
                        message.length - (FrameHeader.HASH_BEGIN_INDEX + FrameHeader.HASH_BYTE_LENGHT));
                System.arraycopy(hash, 0, message, FrameHeader.HASH_BEGIN_INDEX, hash.length);
            }

            // Only one frame can await acknowledgement at a time, since lastSentData and
            // sendSucceeded describe a single outstanding message. The reader needs this lock to
            // set them, so it can do so only while await has released it.
            this.socketHandler.sendLock.lock();
            try {
                this.socketHandler.sendSucceeded = false;
                this.socketHandler.lastSentData = message;
                // An MSG_DATA_ERROR reply makes the reader write lastSentData again while this
                // thread keeps waiting within the same timeout.
                this.socketHandler.send(message);

                this.socketHandler.sendDone.await(timeout, TimeUnit.MILLISECONDS);

                return this.socketHandler.sendSucceeded;
            } finally {
                this.socketHandler.sendLock.unlock();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reader thread plus the connection state shared with Client. It holds the streams, the flags,
     * and three lock/condition pairs: one for waking the reader, one for send acknowledgement and
     * one for the connect handshake.
     */
    private class SocketHandler implements Runnable {
        public boolean socketRun = true;
        /**
         * True while the streams are set; whenever it is false, the reader waits on socketWait.
         */
        public boolean socketConnected = false;
        public final Lock socketLock = new ReentrantLock();
        public final Condition socketWait = socketLock.newCondition();

        public InputStream input = null;
        public OutputStream output = null;

        public final Lock sendLock = new ReentrantLock();
        public final Condition sendDone = sendLock.newCondition();
        public boolean sendSucceeded = false;
        /**
         * Keeps only the most recent frame. The reader resends it on an error reply and returns it
         * to sendPool on a correct reply.
         */
        public byte[] lastSentData = null;
        public BufferPool<byte[]> sendPool = new BufferPool<byte[]>(MAX_BUFFER_COUNT);

        public final Lock connectionLock = new ReentrantLock();
        public final Condition connectionDone = connectionLock.newCondition();
        /**
         * Set only when a MSG_CONNECT frame is read.
         */
        public boolean connected = false;

        private EventHandler eventHandler = null;
        private ClientEventListener eventListener = null;

        public SocketHandler(EventHandler eventQueue, ClientEventListener listener) {
            this.eventHandler = eventQueue;
            this.eventListener = listener;
        }

        @Override
        public void run() {
            // Reused for every frame, so each header is fully processed before the next one is
            // read into it.
            byte[] header = new byte[FrameHeader.TOTAL_LENGTH];
            DataPackage temp = null;
            int totalRead = 0;
            int singleRead = 0;

            while (this.socketRun) {
                if (!this.socketConnected) {
                    this.socketLock.lock();
                    try {
                        // Checked again under the lock, so a signal from connect() or close() that
                        // came after the check above is not missed.
                        while (!this.socketConnected && this.socketRun) {
                            this.socketWait.await();
                        }
                    } catch (Exception e) {
                    } finally {
                        this.socketLock.unlock();
                    }
                }

                if (!this.socketRun) {
                    return;
                }

                totalRead = 0;

                // read header
                try {
                    while (totalRead < FrameHeader.TOTAL_LENGTH) {
                        singleRead = this.input.read(header, totalRead, FrameHeader.TOTAL_LENGTH - totalRead);
                        // Adding -1 before the break leaves totalRead short, so the length check
                        // below catches end of stream. For example, 10 bytes followed by -1 gives
                        // 9, not 32.
                        totalRead += singleRead;

                        if (singleRead == -1) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a read failure the connection is torn down and the listener is told; the
                    // loop then parks until the next connect.
                    Client.this.disconnect();
                    this.eventListener.onServerClosed(Client.this);
                    continue;
                }
                if (totalRead != FrameHeader.TOTAL_LENGTH) {
                    Client.this.disconnect();
                    this.eventListener.onServerClosed(Client.this);
                    continue;
                }

                // Frames with a different application flag are skipped together with their body.
                if (!FrameHeader.sameApplicationFlag(header, DataConst.APP_FLAG)) {
                    // A negative length from such a header skips nothing.
                    this.skipBody(FrameHeader.getDataLength(header));
                    continue;
                }

                int bodyLength = FrameHeader.getDataLength(header);
                if (bodyLength < 0) {
                    Client.this.disconnect();
                    this.eventListener.onServerClosed(Client.this);
                    continue;
                }
                // Oversized bodies are read and dropped, so the next header is read in step.
                if (bodyLength > DataConst.MAX_SIZE_OF_PACKET) {
                    this.skipBody(bodyLength);
                    continue;
                }

                // Packages are pooled under their data length (see EventHandler), so one taken for
                // bodyLength already has an array of that size. A new package gets its array here.
                temp = this.eventHandler.dataPool.get(bodyLength);
                if (temp == null) {
                    temp = new DataPackage();
                }

                if (bodyLength > 0) {
                    if (temp.data == null) {
                        temp.data = new byte[bodyLength];
                    }

                    totalRead = 0;

                    // read body data
                    try {
                        while (totalRead < bodyLength) {
                            singleRead = this.input.read(temp.data, totalRead, bodyLength - totalRead);
                            totalRead += singleRead;

                            if (singleRead == -1) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Client.this.disconnect();
                        this.eventListener.onServerClosed(Client.this);
                        continue;
                    }
                    if (totalRead != bodyLength) {
                        Client.this.disconnect();
                        this.eventListener.onServerClosed(Client.this);
                        continue;
                    }
                } else {
                    // An empty body gets a package with null data, which the event thread does not
                    // pool.
                    temp = new DataPackage();
                }

                temp.type = FrameHeader.getType(header);

                // Reply and handshake types are handled before the hash check. Their hash field is
                // never verified, and they never reach the listener.
                if (temp.type == DefinedMessages.MSG_DATA_CORRECT) {
                    this.sendLock.lock();
                    try {
                        if (this.lastSentData != null) {
                            // The acknowledged message goes back to sendPool for a later send() of
                            // the same size.
                            this.sendPool.pool(this.lastSentData.length, this.lastSentData);
                        }

                        this.sendSucceeded = true;
                        this.sendDone.signalAll();
                    } finally {
                        this.sendLock.unlock();
                    }

                    continue;
                } else if (temp.type == DefinedMessages.MSG_DATA_ERROR) {
                    // Resent without sendLock. The synchronized send() keeps this write from
                    // interleaving with the caller's writes.
                    this.send(this.lastSentData);

                    continue;
                } else if (temp.type == DefinedMessages.MSG_CONNECT) {
                    this.connectionLock.lock();
                    try {
                        this.connected = true;
                        this.connectionDone.signalAll();
                    } finally {
                        this.connectionLock.unlock();
                    }

                    continue;
                }

                try {
                    // tmpData holds header bytes 16 to 31 followed by the body, the same span the
                    // sender hashed; a 100-byte body gives 116 bytes. It is reallocated only when
                    // that size changes.
                    if (this.tmpData == null) {
                        this.tmpData = new byte[bodyLength + FrameHeader.TOTAL_LENGTH
                                - (FrameHeader.HASH_BEGIN_INDEX + FrameHeader.HASH_BYTE_LENGHT)];
                    } else {
                        if (this.tmpData.length != bodyLength + FrameHeader.TOTAL_LENGTH
                                - (FrameHeader.HASH_BEGIN_INDEX + FrameHeader.HASH_BYTE_LENGHT)) {
                            this.tmpData = new byte[bodyLength + FrameHeader.TOTAL_LENGTH
                                    - (FrameHeader.HASH_BEGIN_INDEX + FrameHeader.HASH_BYTE_LENGHT)];
                        }
                    }

                    System.arraycopy(header, FrameHeader.HASH_BEGIN_INDEX + FrameHeader.HASH_BYTE_LENGHT,
                            this.tmpData, 0, (FrameHeader.HASH_BEGIN_INDEX + FrameHeader.HASH_BYTE_LENGHT));
                    if (bodyLength > 0) {
                        System.arraycopy(temp.data, 0, this.tmpData, (FrameHeader.HASH_BEGIN_INDEX + FrameHeader.HASH_BYTE_LENGHT),
                                bodyLength);
                    }

                    byte[] hash = DataConverter.getMD5Hash(this.tmpData, 0, this.tmpData.length);
                    if (FrameHeader.sameHash(header, hash)) {
                        // The correct reply echoes the computed hash and is written before the
                        // package is queued.
                        this.reply(true, hash);

                        this.eventHandler.dataQueue.put(temp);
                    } else {
                        // getHash overwrites the computed hash with the one from the header, so
                        // the error reply carries the sender's hash. The package itself is
                        // dropped.
                        this.reply(false, FrameHeader.getHash(header, hash));

                        continue;
                    }
                } catch (Exception e) {
                    // Any failure here drops the frame without a reply.
                    e.printStackTrace();
                    continue;
                }
            }
        }

        // A stream error is left to the next header read, which then closes the connection.
        private void skipBody(int length) {
            try {
                long left = length;
                while (left > 0) {
                    long skipped = this.input.skip(left);
                    if (skipped <= 0) {
                        break;
                    }
                    left -= skipped;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reused by run() across frames for hash checking; only the reader thread touches it.
         */
        private byte[] tmpData = null;
        /**
         * Writes a header-only frame with body length 0 whose hash field carries the given hash.
         * The header array returns to the pool after the blocking write.
         */
        private void reply(boolean correct, byte[] hash) {
            int type = correct ? DefinedMessages.MSG_DATA_CORRECT : DefinedMessages.MSG_DATA_ERROR;

            try {
                byte[] message = FrameHeader.toBytes(DataConst.APP_FLAG, 0, type, hash);
                this.send(message);
                FrameHeader.poolData(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Write errors are only logged; the sender sees the failure as a missing acknowledgement
         * timing out. Synchronized, as the caller's frames and the reader thread's replies and
         * resends share the stream.
         */
        public synchronized void send(byte[] data) {
            if (data != null && this.output != null) {
                try {
                    this.output.write(data);
                    this.output.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes queued packages to onReceive on its own thread, one at a time in queue order. After
     * onReceive returns, a package with a body goes back to dataPool, where the reader may refill
     * it. A listener that keeps data.data must therefore copy it.
     */
    private class EventHandler implements Runnable {
        /**
         * Unbounded, so the reader's put() does not block.
         */
        public LinkedBlockingQueue<DataPackage> dataQueue = new LinkedBlockingQueue<DataPackage>();
        public BufferPool<DataPackage> dataPool = new BufferPool<DataPackage>(MAX_BUFFER_COUNT);

        public volatile boolean eventRun = true;

        private ClientEventListener eventListener = null;

        public EventHandler(ClientEventListener listener) {
            this.eventListener = listener;
        }

        @Override
        public void run() {
            DataPackage data = null;

            while (this.eventRun) {
                data = null;

                try {
                    // Interruption is only logged; data stays null and the loop continues.
                    data = this.dataQueue.take();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!this.eventRun || data == null) {
                    continue;
                }

                this.eventListener.onReceive(Client.this, data);

                if (data.data != null) {
                    this.dataPool.pool(data.data.length, data);
                }
            }
        }
    }
}
