package standins;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the VNC server of the test set (its remote screen): RFB 3.8, security type 2
 * (VNC authentication: the 16-byte challenge DES-encrypted with the password, at most 8 bytes,
 * zero padded, each key byte bit-reversed), raw encoding, 32-bit true colour by default (any
 * SetPixelFormat of 8/16/32 bpp true colour is honoured). A small framebuffer; a pressed pointer
 * button draws a dot. Wrong password: SecurityResult 1 with a reason string.
 */
public class VncStandIn {
    public final int width = 320;
    public final int height = 240;
    private final int[] fb = new int[320 * 240];
    private final String address;
    private final int port;
    private final String password;
    private final String name;
    private ServerSocket server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<int[]> pointerEvents = new ArrayList<>();
    private final List<int[]> keyEvents = new ArrayList<>();

    public VncStandIn(String address, int port, String password, String name) {
        this.address = address;
        this.port = port;
        this.password = password;
        this.name = name;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                fb[y * width + x] = y < 20 ? 0x3050a0 : (x < 2 || y > height - 3 || x > width - 3) ? 0x808080 : 0x202020;
            }
        }
    }

    public VncStandIn start() throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName(address));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "vnc-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "vnc-accept");
        t.setDaemon(true);
        t.start();
        System.out.println("[VNC] listening on " + address + ":" + port);
        return this;
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (Session s : sessions) {
            s.close();
        }
    }

    /** The colour (0xRRGGBB) at x,y. */
    public synchronized int pixel(int x, int y) {
        return fb[y * width + x];
    }

    /** Each pointer event as {buttonMask, x, y}. */
    public synchronized List<int[]> pointerEvents() {
        return new ArrayList<>(pointerEvents);
    }

    /** Each key event as {down, keysym}. */
    public synchronized List<int[]> keyEvents() {
        return new ArrayList<>(keyEvents);
    }

    /** Draws a 5x5 dot centred on x,y and sends it to viewers waiting for a change. */
    public void dot(int x, int y, int rgb) {
        synchronized (this) {
            for (int j = Math.max(0, y - 2); j <= Math.min(height - 1, y + 2); j++) {
                for (int i = Math.max(0, x - 2); i <= Math.min(width - 1, x + 2); i++) {
                    fb[j * width + i] = rgb;
                }
            }
        }
        for (Session s : sessions) {
            s.changed(Math.max(0, x - 2), Math.max(0, y - 2), Math.min(width, x + 3), Math.min(height, y + 3));
        }
    }

    static byte[] vncResponse(String password, byte[] challenge) throws Exception {
        byte[] key = new byte[8];
        byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 8 && i < pw.length; i++) {
            key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(challenge);
    }

    private void serve(Socket s) {
        Session session = null;
        try {
            session = new Session(s);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = session.out;
            out.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            byte[] version = new byte[12];
            // The viewer's version string is only logged and never checked, so the 3.8 handshake
            // follows even for a viewer that answered 3.3 or 3.7, unlike an RFC 6143 server, which
            // falls back to that older version's security exchange.
            in.readFully(version);
            out.write(new byte[] { 1, 2 });
            out.flush();
            // Only type 2 is offered, and the viewer's choice is read but not checked: the VNC
            // authentication challenge follows whatever type the viewer picked.
            in.readUnsignedByte(); // chosen security type
            byte[] challenge = new byte[16];
            new SecureRandom().nextBytes(challenge);
            out.write(challenge);
            out.flush();
            byte[] answer = new byte[16];
            in.readFully(answer);
            if (!Arrays.equals(answer, vncResponse(password, challenge))) {
                byte[] reason = "Authentication failed: wrong password".getBytes(StandardCharsets.US_ASCII);
                out.writeInt(1);
                out.writeInt(reason.length);
                out.write(reason);
                out.flush();
                System.out.println("[VNC] wrong password, closed");
                s.close();
                return;
            }
            out.writeInt(0);
            out.flush();
            // The shared flag is ignored and every viewer stays connected, unlike RFC 6143, where
            // a zero flag asks the server to disconnect all other viewers.
            in.readUnsignedByte(); // ClientInit shared flag
            out.writeShort(width);
            out.writeShort(height);
            out.write(session.format);
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.writeInt(n.length);
            out.write(n);
            out.flush();
            System.out.println("[VNC] viewer authenticated (" + new String(version, StandardCharsets.US_ASCII).trim() + ")");
            sessions.add(session);
            while (true) {
                int type = in.readUnsignedByte();
                if (type == 0) { // SetPixelFormat
                    in.readFully(new byte[3]);
                    byte[] f = new byte[16];
                    in.readFully(f);
                    synchronized (session) {
                        // Only the bits-per-pixel, big-endian flag, maxima and shifts of the new
                        // format are used when pixels are sent. The depth and the true-colour flag
                        // are never read, so a colour-map format still gets true-colour values
                        // rather than the colour-map indices RFC 6143 calls for.
                        session.format = f;
                    }
                    System.out.println("[VNC] SetPixelFormat bpp=" + f[0]);
                } else if (type == 2) { // SetEncodings
                    in.readUnsignedByte();
                    int count = in.readUnsignedShort();
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < count; i++) {
                        sb.append(' ').append(in.readInt());
                    }
                    System.out.println("[VNC] SetEncodings" + sb);
                } else if (type == 3) { // FramebufferUpdateRequest
                    boolean incremental = in.readUnsignedByte() != 0;
                    int x = in.readUnsignedShort();
                    int y = in.readUnsignedShort();
                    int w = in.readUnsignedShort();
                    int h = in.readUnsignedShort();
                    session.request(incremental, x, y, w, h);
                } else if (type == 4) { // KeyEvent
                    int down = in.readUnsignedByte();
                    in.readUnsignedShort();
                    int key = in.readInt();
                    synchronized (this) {
                        keyEvents.add(new int[] { down, key });
                    }
                    System.out.println("[VNC] key " + (down != 0 ? "down" : "up") + " 0x" + Integer.toHexString(key));
                } else if (type == 5) { // PointerEvent
                    int mask = in.readUnsignedByte();
                    int x = in.readUnsignedShort();
                    int y = in.readUnsignedShort();
                    synchronized (this) {
                        pointerEvents.add(new int[] { mask, x, y });
                    }
                    System.out.println("[VNC] pointer mask=" + mask + " at " + x + "," + y);
                    // A pressed button paints into the shared framebuffer that every viewer sees.
                    // A real VNC server would instead pass the pointer event on to its desktop.
                    if (mask != 0 && x < width && y < height) {
                        dot(x, y, 0xff4040);
                    }
                } else if (type == 6) { // ClientCutText
                    in.readFully(new byte[3]);
                    in.readFully(new byte[in.readInt()]);
                } else {
                    System.out.println("[VNC] unknown message " + type + ", closed");
                    break;
                }
            }
        } catch (Exception e) {
            // viewer gone
        } finally {
            sessions.remove(session);
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One viewer: its pixel format and the changed area not yet sent. */
    private class Session {
        final Socket socket;
        final DataOutputStream out;
        byte[] format = { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 };
        int[] dirty = { 0, 0, 320, 240 }; // x0, y0, x1, y1 changed and not sent; all at first
        boolean pending = false;

        Session(Socket s) throws IOException {
            socket = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        synchronized void request(boolean incremental, int x, int y, int w, int h) throws IOException {
            if (!incremental) {
                dirty = null;
                send(x, y, Math.min(w, width - x), Math.min(h, height - y));
            } else if (dirty != null) {
                int[] d = dirty;
                dirty = null;
                send(d[0], d[1], d[2] - d[0], d[3] - d[1]);
            } else {
                pending = true;
            }
        }

        synchronized void changed(int x0, int y0, int x1, int y1) {
            dirty = dirty == null ? new int[] { x0, y0, x1, y1 }
                    : new int[] { Math.min(x0, dirty[0]), Math.min(y0, dirty[1]), Math.max(x1, dirty[2]), Math.max(y1, dirty[3]) };
            if (pending) {
                pending = false;
                try {
                    request(true, 0, 0, width, height);
                } catch (IOException e) {
                    close();
                }
            }
        }

        private void send(int x, int y, int w, int h) throws IOException {
            int bpp = format[0] & 0xff;
            boolean bigEndian = format[2] != 0;
            int rMax = (format[4] & 0xff) << 8 | (format[5] & 0xff);
            int gMax = (format[6] & 0xff) << 8 | (format[7] & 0xff);
            int bMax = (format[8] & 0xff) << 8 | (format[9] & 0xff);
            int bytes = bpp / 8;
            byte[] pixels = new byte[Math.max(0, w * h * bytes)];
            int k = 0;
            synchronized (VncStandIn.this) {
                for (int j = y; j < y + h; j++) {
                    for (int i = x; i < x + w; i++) {
                        int c = fb[j * width + i];
                        int v = ((c >> 16 & 0xff) * rMax / 255) << format[10]
                                | ((c >> 8 & 0xff) * gMax / 255) << format[11]
                                | ((c & 0xff) * bMax / 255) << format[12];
                        for (int b = 0; b < bytes; b++) {
                            pixels[k + (bigEndian ? bytes - 1 - b : b)] = (byte) (v >>> (8 * b));
                        }
                        k += bytes;
                    }
                }
            }
            out.writeByte(0);
            out.writeByte(0);
            out.writeShort(1);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(w);
            out.writeShort(h);
            out.writeInt(0); // raw
            out.write(pixels);
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }
}
