package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the stand-ins (test set, R-Server, job list service): the phone app's TCP framing
 * written anew, the little-endian ints and zero-padded string slots of its records, and a tiny
 * JSON reader/writer (so the stand-ins need nothing beyond the JDK).
 *
 * Frame: 32-byte header then body. Header bytes 0..15 MD5 of everything from byte 16 to the end
 * of the body; 16..23 application flag "CX180" (zero padded); 24..27 body length; 28..31 type;
 * ints little-endian. Type 0 acknowledges a data frame (carries its hash, no body), type 1 asks
 * for it again, type 2 is sent by the accepting side once it has accepted.
 */
public final class Wire {
    public static final int MSG_DATA_CORRECT = 0;
    public static final int MSG_DATA_ERROR = 1;
    public static final int MSG_CONNECT = 2;
    static final byte[] FLAG = { 'C', 'X', '1', '8', '0' };

    private Wire() {
    }

    /** One received data message. */
    public static final class Msg {
        public final int type;
        public final byte[] body;

        Msg(int type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        /** The body as text, up to its first zero byte. */
        public String text() {
            return str(body, 0, body.length);
        }

        @Override
        public String toString() {
            return type + "(" + body.length + " bytes)";
        }
    }

    /** Messages received, in order, for tests to read and wait on. */
    public static final class Inbox {
        private final List<Msg> all = new ArrayList<>();
        private final List<Msg> untaken = new ArrayList<>();

        synchronized void add(Msg m) {
            all.add(m);
            untaken.add(m);
            notifyAll();
        }

        public synchronized List<Msg> all() {
            return new ArrayList<>(all);
        }

        public synchronized void clear() {
            all.clear();
            untaken.clear();
        }

        /** Takes the oldest message of this type not taken yet, waiting up to timeoutMs; null if none came. */
        public synchronized Msg take(int type, long timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                for (Msg m : untaken) {
                    if (m.type == type) {
                        untaken.remove(m);
                        return m;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    public interface Handler {
        void onMessage(Conn conn, Msg msg) throws Exception;
    }

    /** One framed TCP connection: a reader thread that acks data frames, and an event thread for the handler. */
    public static final class Conn {
        public final Socket socket;
        private final OutputStream out;
        private final Handler handler;
        private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "wire-events");
            t.setDaemon(true);
            return t;
        });
        private final CountDownLatch connectSeen = new CountDownLatch(1);
        private final Object ackLock = new Object();
        private final Object sendLock = new Object();
        private long acks;
        private byte[] lastSent;
        private volatile boolean open = true;

        public Conn(Socket socket, Handler handler) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.handler = handler;
            Thread reader = new Thread(this::readLoop, "wire-reader");
            reader.setDaemon(true);
            reader.start();
        }

        /** Connects to host:port from localAddress (null for any). */
        public static Conn connect(String host, int port, String localAddress, Handler handler) throws IOException {
            Socket s = new Socket();
            try {
                if (localAddress != null) {
                    s.bind(new InetSocketAddress(localAddress, 0));
                }
                s.connect(new InetSocketAddress(host, port), 3000);
                return new Conn(s, handler);
            } catch (IOException e) {
                s.close();
                throw e;
            }
        }

        public boolean isOpen() {
            return open;
        }

        /** Waits for the peer's MSG_CONNECT. */
        public boolean awaitConnect(long timeoutMs) throws InterruptedException {
            return connectSeen.await(timeoutMs, TimeUnit.MILLISECONDS);
        }

        /** Sent by the accepting side. */
        public void sendConnect() throws IOException {
            write(frame(MSG_CONNECT, new byte[0]));
        }

        /** Sends a data frame and waits up to timeoutMs for its ack; true if acked. */
        public boolean send(int type, byte[] body, long timeoutMs) {
            synchronized (sendLock) {
                byte[] f = frame(type, body == null ? new byte[0] : body);
                long before;
                synchronized (ackLock) {
                    before = acks;
                    lastSent = f;
                }
                try {
                    write(f);
                } catch (IOException e) {
                    return false;
                }
                long end = System.currentTimeMillis() + timeoutMs;
                synchronized (ackLock) {
                    while (acks == before && open) {
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) {
                            break;
                        }
                        try {
                            ackLock.wait(left);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    return acks != before;
                }
            }
        }

        public void close() {
            open = false;
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            events.shutdown();
        }

        private void write(byte[] f) throws IOException {
            synchronized (out) {
                out.write(f);
                out.flush();
            }
        }

        private void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[32];
                while (true) {
                    in.readFully(head);
                    if (head[16] == 0 || !startsWith(head, 16, FLAG)) {
                        continue;
                    }
                    int len = getInt(head, 24);
                    int type = getInt(head, 28);
                    if (len < 0) {
                        break;
                    }
                    byte[] body = new byte[len];
                    in.readFully(body);
                    if (type == MSG_DATA_CORRECT) {
                        synchronized (ackLock) {
                            acks++;
                            ackLock.notifyAll();
                        }
                    } else if (type == MSG_DATA_ERROR) {
                        if (lastSent != null) {
                            write(lastSent);
                        }
                    } else if (type == MSG_CONNECT) {
                        connectSeen.countDown();
                    } else {
                        byte[] whole = new byte[16 + len];
                        System.arraycopy(head, 16, whole, 0, 16);
                        System.arraycopy(body, 0, whole, 16, len);
                        byte[] hash = md5(whole, 0, whole.length);
                        boolean good = startsWith(head, 0, hash);
                        byte[] reply = header(good ? MSG_DATA_CORRECT : MSG_DATA_ERROR, 0);
                        System.arraycopy(head, 0, reply, 0, 16);
                        write(reply);
                        if (good) {
                            Msg m = new Msg(type, body);
                            events.execute(() -> {
                                try {
                                    handler.onMessage(this, m);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    }
                }
            } catch (IOException e) {
                // peer closed or socket closed
            } finally {
                open = false;
                synchronized (ackLock) {
                    ackLock.notifyAll();
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
                events.shutdown();
            }
        }
    }

    static byte[] header(int type, int len) {
        byte[] h = new byte[32];
        System.arraycopy(FLAG, 0, h, 16, FLAG.length);
        putInt(h, 24, len);
        putInt(h, 28, type);
        return h;
    }

    /** A whole frame with its MD5. */
    public static byte[] frame(int type, byte[] body) {
        byte[] f = new byte[32 + body.length];
        System.arraycopy(header(type, body.length), 0, f, 0, 32);
        System.arraycopy(body, 0, f, 32, body.length);
        System.arraycopy(md5(f, 16, f.length - 16), 0, f, 0, 16);
        return f;
    }

    static byte[] md5(byte[] b, int off, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(b, off, len);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean startsWith(byte[] b, int off, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (b[off + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public static int getInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    public static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >>> (8 * i));
        }
    }

    /** A zero-padded text slot read up to its first zero byte. */
    public static String str(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    /** Writes text into a zero-padded slot, leaving at least one zero byte at its end. */
    public static void putStr(byte[] b, int off, int len, String s) {
        if (s == null) {
            return;
        }
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, b, off, Math.min(t.length, len - 1));
    }

    // ---- tiny JSON: objects as LinkedHashMap, arrays as ArrayList, strings, Long/Double, Boolean, null

    public static String toJson(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        if (o instanceof Map || o instanceof List) {
            boolean map = o instanceof Map;
            StringJoiner j = map ? new StringJoiner(",", "{", "}") : new StringJoiner(",", "[", "]");
            for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                j.add(map ? toJson(String.valueOf(((Map.Entry<?, ?>) e).getKey())) + ":" + toJson(((Map.Entry<?, ?>) e).getValue()) : toJson(e));
            }
            return j.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    public static Object parseJson(String s) {
        return new Object() {
            int p;

            Object value() {
                ws();
                char c = s.charAt(p);
                if (c == '{' || c == '[') {
                    boolean obj = c == '{';
                    Map<String, Object> m = new LinkedHashMap<>();
                    List<Object> l = new ArrayList<>();
                    p++;
                    ws();
                    if (s.charAt(p) == (obj ? '}' : ']')) {
                        p++;
                    } else {
                        do {
                            if (obj) {
                                String k = (String) value();
                                ws();
                                p++; // ':'
                                m.put(k, value());
                            } else {
                                l.add(value());
                            }
                            ws();
                        } while (s.charAt(p++) == ',');
                    }
                    return obj ? m : l;
                } else if (c == '"') {
                    StringBuilder sb = new StringBuilder();
                    for (p++; (c = s.charAt(p++)) != '"'; sb.append(c)) {
                        if (c == '\\') {
                            c = s.charAt(p++);
                            if (c == 'u') {
                                c = (char) Integer.parseInt(s.substring(p, p += 4), 16);
                            } else if ("bfnrt".indexOf(c) >= 0) {
                                c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                            }
                        }
                    }
                    return sb.toString();
                }
                int start = p;
                while (p < s.length() && ",]} \t\r\n".indexOf(s.charAt(p)) < 0) {
                    p++;
                }
                String w = s.substring(start, p);
                return w.equals("null") ? null : w.equals("true") || w.equals("false") ? (Object) Boolean.valueOf(w)
                        : w.matches("-?\\d+") ? (Object) Long.valueOf(w) : Double.valueOf(w);
            }

            void ws() {
                while (Character.isWhitespace(s.charAt(p))) {
                    p++;
                }
            }
        }.value();
    }
}
