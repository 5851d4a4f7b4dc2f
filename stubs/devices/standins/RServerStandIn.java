package standins;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the R-Server (the results server test sets and the phone register with and upload
 * to). Framing as Wire. Keeps a registry by serial number (0 not registered, 2 registered not
 * authorized, 1 authorized; authorizing is the administrator's: authorize() or --authorize),
 * answers check 0x1002C with the 1090-byte layout st_TestsetAllCheckInfo.load reads, register
 * 0x1002F with 45, unregister 0x2B with 46, eCheckTarget 44 with eVerifyResult 37, 57 with
 * 73728 then 57 (only 57 as an older server, newForm false), and stores uploads of both forms under its folder (DIR/RESULT/FILE).
 */
public class RServerStandIn {
    public static final int eCheckAll = 0x1002C, eRegisterTarget = 0x1002F, eUnRegistTarget = 0x2B, eCheckTarget = 44,
            eVerifyResult = 37, eRegistResult = 45, eUnRegistResult = 46, MSG_GET_SERVER_INFO = 57,
            MSG_GET_SERVER_VERSION = 73728, eVersionInfo = 0x1038, eFolderInfo = 33, eFileBlock = 34, eFileFinish = 35,
            MSG_RESULT_INFO2 = 4129, MSG_SEND_FILE2 = 4130, MSG_SEND_FILE_END2 = 4131, MSG_RESULT_INFO2_ACK = 4132;

    public String bindAddress = "0.0.0.0";
    public int port = 33001;
    /** Where uploads are stored (DIR/RESULT/FILE); a new temporary folder when left null. */
    public File dir;
    public File registryFile;
    public String serverName = "R-Server Stand-In";
    public String serverLocation = "Test Lab";
    public String serverVersion = "5.0.0";
    /** False plays an older R-Server that doesn't announce its version: the phone then uploads in the old form. */
    public volatile boolean newForm = true;

    private final Properties registry = new Properties();
    private final Map<String, byte[]> deviceInfos = new HashMap<>();
    private final List<String> completed = new ArrayList<>();
    private final Wire.Inbox inbox = new Wire.Inbox();
    private final List<Wire.Conn> conns = new ArrayList<>();
    private ServerSocket server;
    private Thread acceptor;

    public RServerStandIn() {
    }

    public RServerStandIn(int port) {
        this.port = port;
    }

    public RServerStandIn start() throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("rserver").toFile();
        }
        if (registryFile != null && registryFile.exists()) {
            try (FileInputStream in = new FileInputStream(registryFile)) {
                registry.load(in);
            }
        }
        server = new ServerSocket(port, 10, InetAddress.getByName(bindAddress));
        Thread t = acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Wire.Conn c = new Wire.Conn(s, new Upload()::onMessage);
                    synchronized (conns) {
                        conns.add(c);
                    }
                    c.sendConnect();
                    log("accepted " + s.getInetAddress().getHostAddress());
                } catch (IOException e) {
                    // closed
                }
            }
        }, "rserver-accept");
        t.setDaemon(true);
        t.start();
        log("listening on " + bindAddress + ":" + port + ", storing in " + dir);
        return this;
    }

    /** Returns once the port is free: the socket is released when the accept thread has left accept(). */
    public void stop() {
        try {
            if (server != null) {
                server.close();
                acceptor.join(5000);
            }
        } catch (IOException | InterruptedException e) {
            // closing anyway
        }
        synchronized (conns) {
            for (Wire.Conn c : conns) {
                c.close();
            }
        }
    }

    /** 0 not registered, 2 registered not authorized, 1 authorized. */
    public synchronized int status(String serial) {
        return Integer.parseInt(registry.getProperty(serial, "0"));
    }

    /** The administrator authorizes a serial number (registering it if needed). */
    public synchronized void authorize(String serial) {
        registry.setProperty(serial, "1");
        save();
        log("authorized " + serial);
    }

    /** Every message received, in order. */
    public List<Wire.Msg> received() {
        return inbox.all();
    }

    /** Takes the oldest not yet taken message of this type, waiting up to timeoutMs; its body, or null. */
    public byte[] waitFor(int type, long timeoutMs) {
        Wire.Msg m = inbox.take(type, timeoutMs);
        return m == null ? null : m.body;
    }

    /** A stored file of a result (it may not exist). */
    public File storedFile(String resultName, String fileName) {
        return new File(new File(dir, resultName), fileName);
    }

    /** Names of the files stored for a result. */
    public List<String> storedFiles(String resultName) {
        String[] names = new File(dir, resultName).list();
        List<String> l = new ArrayList<>();
        if (names != null) {
            java.util.Collections.addAll(l, names);
            java.util.Collections.sort(l);
        }
        return l;
    }

    /** Waits until a result has been received whole (all its files); true if it was. */
    public synchronized boolean waitForResult(String resultName, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!completed.contains(resultName) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return completed.contains(resultName);
    }

    private synchronized void setStatus(String serial, int status, byte[] info) {
        if (status == 0) {
            registry.remove(serial);
            deviceInfos.remove(serial);
        } else {
            registry.setProperty(serial, String.valueOf(status));
            deviceInfos.put(serial, info);
        }
        save();
    }

    private void save() {
        if (registryFile == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(registryFile)) {
            registry.store(out, "R-Server stand-in registry: serial=status (1 authorized, 2 not authorized)");
        } catch (IOException e) {
            log("cannot save registry: " + e);
        }
    }

    /** The reply to a check: status, then (from byte 4) server info, device info, admin setting, lock, version, org chart. */
    byte[] checkReply(int status, byte[] request) {
        byte[] b = new byte[1090];
        b[0] = (byte) status;
        Wire.putStr(b, 4, 50, serverName);
        Wire.putStr(b, 54, 50, serverLocation);
        int[] date = { 2024, 1, 1, 0, 0, 0 };
        for (int i = 0; i < 6; i++) {
            Wire.putInt(b, 104 + 4 * i, date[i]);
        }
        byte[] info;
        synchronized (this) {
            info = deviceInfos.getOrDefault(Wire.str(request, 1, 16), request);
        }
        System.arraycopy(info, 0, b, 128, Math.min(241, info.length));
        for (int end : new int[] { 17, 157, 173, 189, 209, 241 }) {
            b[128 + end - 1] = 0; // every text slot keeps a terminator
        }
        // admin setting (369..575) and lock byte 576 stay zero
        Wire.putStr(b, 577, 128, serverVersion);
        // org chart status 705 and region/district/system 706..1089 stay zero
        return b;
    }

    /** Handles one connection; keeps the state of the upload in progress. */
    private class Upload {
        String result;
        int fileCount, filesDone, resultType;
        OutputStream file;

        /** Answers or stores one message; then puts it in the inbox. */
        void onMessage(Wire.Conn c, Wire.Msg m) throws IOException {
            byte[] b = m.body;
            switch (m.type) {
                case eCheckAll: {
                    String sn = Wire.str(b, 1, 16);
                    int st = status(sn);
                    log("<- check " + sn + " -> status " + st);
                    c.send(eCheckAll, checkReply(st, b), 8000);
                    break;
                }
                case eRegisterTarget: {
                    String sn = Wire.str(b, 1, 16);
                    int done = sn.isEmpty() ? 1 : 0;
                    if (done == 0 && status(sn) == 0) {
                        setStatus(sn, 2, b.clone());
                    }
                    log("<- register " + sn + " -> " + done + ", status " + status(sn));
                    c.send(eRegistResult, new byte[] { (byte) done }, 8000);
                    break;
                }
                case eUnRegistTarget: {
                    String sn = Wire.str(b, 1, 16);
                    int done = status(sn) == 0 ? 1 : 0;
                    setStatus(sn, 0, null);
                    log("<- unregister " + sn + " -> " + done);
                    c.send(eUnRegistResult, new byte[] { (byte) done }, 8000);
                    break;
                }
                case eCheckTarget: {
                    String sn = Wire.str(b, 1, 16);
                    log("<- eCheckTarget " + sn + " -> status " + status(sn));
                    c.send(eVerifyResult, new byte[] { (byte) status(sn) }, 8000);
                    break;
                }
                case MSG_GET_SERVER_INFO:
                    log("<- server info -> version, info");
                    if (newForm) {
                        c.send(MSG_GET_SERVER_VERSION, serverVersion.getBytes(), 8000);
                    }
                    c.send(MSG_GET_SERVER_INFO, new byte[0], 8000);
                    break;
                case eVersionInfo:
                    log("<- version info serial=" + Wire.str(b, 0, 16) + " version=" + Wire.str(b, 16, 256));
                    break;
                case eFolderInfo:
                case MSG_RESULT_INFO2: {
                    boolean old = m.type == eFolderInfo;
                    result = Wire.str(b, 0, old ? 32 : 256);
                    resultType = Wire.getInt(b, old ? 32 : 256);
                    fileCount = Wire.getInt(b, old ? 36 : 260);
                    filesDone = 0;
                    log("<- result " + result + " type " + resultType + ", " + fileCount + " files" + (old ? " (old form)" : ""));
                    break;
                }
                case eFileBlock:
                case eFileFinish:
                case MSG_SEND_FILE2:
                case MSG_SEND_FILE_END2: {
                    int slot = m.type == eFileBlock || m.type == eFileFinish ? 32 : 256;
                    String folder = Wire.str(b, 0, slot);
                    String name = Wire.str(b, slot, slot);
                    if (file == null) {
                        File f = storedFile(folder, name);
                        f.getParentFile().mkdirs();
                        file = new FileOutputStream(f);
                    }
                    file.write(b, 2 * slot + 8, b.length - 2 * slot - 8);
                    if (m.type == eFileBlock || m.type == MSG_SEND_FILE2) {
                        break;
                    }
                    file.close();
                    file = null;
                    log("<- stored " + folder + "/" + name);
                    if (++filesDone == fileCount) {
                        if (m.type == MSG_SEND_FILE_END2) {
                            byte[] ack = new byte[264];
                            Wire.putStr(ack, 0, 256, result);
                            Wire.putInt(ack, 256, resultType);
                            c.send(MSG_RESULT_INFO2_ACK, ack, 8000);
                        }
                        log("result " + result + " complete");
                        synchronized (RServerStandIn.this) {
                            completed.add(result);
                            RServerStandIn.this.notifyAll();
                        }
                    }
                    break;
                }
                default:
                    log("<- message " + m);
            }
            inbox.add(m);
        }
    }

    static void log(String s) {
        System.out.println("[R-Server] " + s);
    }

    /**
     * java standins.RServerStandIn [--port 33001] [--bind 0.0.0.0] [--dir DIR] [--registry FILE]
     * [--authorize SERIAL]... [--new-form false]; then commands on stdin: authorize SERIAL | status SERIAL.
     */
    public static void main(String[] args) throws Exception {
        RServerStandIn r = new RServerStandIn();
        List<String> authorize = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": r.port = Integer.parseInt(v); break;
                case "--bind": r.bindAddress = v; break;
                case "--dir": r.dir = new File(v); break;
                case "--registry": r.registryFile = new File(v); break;
                case "--authorize": authorize.add(v); break;
                case "--new-form": r.newForm = Boolean.parseBoolean(v); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        r.start();
        for (String sn : authorize) {
            r.authorize(sn);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 2 && w[0].equals("authorize")) {
                r.authorize(w[1]);
            } else if (w.length == 2 && w[0].equals("status")) {
                log(w[1] + " status " + r.status(w[1]));
            }
        }
        Thread.currentThread().join();
    }
}
