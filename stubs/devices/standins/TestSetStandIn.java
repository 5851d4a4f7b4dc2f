package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the test set (the measuring device the phone bridges). It connects from its own
 * loopback address to the phone's bridge port, waits for MSG_CONNECT, answers eDeviceInfo (32)
 * with eDeviceInfoNew (49, 321 bytes) and eVNCInfo (50) with 37 bytes, acks and records every
 * message; serves HTTP on port 80 of its own address (result list, result files, advinfo.cgi);
 * sends results to the phone's R-Server port (new and old form) and the eUpdateVConnectInfo /
 * eUpdateVersionsInfo JSON; runs a small VNC server (VncStandIn).
 */
public class TestSetStandIn {
    public static final int eDeviceInfo = 32, eFolderInfo = 33, eFileBlock = 34, eFileFinish = 35, eGPSInfo = 36,
            eInternetInfo = 39, eUnpair = 40, ePhoneName = 41, eJobInfos = 42, eDeviceInfoNew = 49, eVNCInfo = 50,
            eSaveResult = 51, MSG_RESULT_INFO2 = 4129, MSG_SEND_FILE2 = 4130, MSG_SEND_FILE_END2 = 4131,
            MSG_RESULT_INFO2_ACK = 4132, eUpdateVConnectInfo = 60960, eUpdateVersionsInfo = 60961;
    static final int BLOCK = 60 * 1024;
    static final Map<Integer, String> NAMES = Map.of(eDeviceInfo, "eDeviceInfo", eGPSInfo, "eGPSInfo", eInternetInfo,
            "eInternetInfo", eUnpair, "eUnpair", ePhoneName, "ePhoneName", eJobInfos, "eJobInfos", eVNCInfo, "eVNCInfo",
            eSaveResult, "eSaveResult");

    // settings, change before start()
    public String phoneHost = "127.0.0.1";
    public int bridgePort = 21001;
    public int rserverPort = 21002;
    public String address = "127.0.0.2";
    public int httpPort = 80;
    public String name = "V-Test 500";
    public String serial = "VT500A0012345";
    public int deviceType = 7;
    public String version = "1.2.3";
    public String serverAddress = "127.0.0.1";
    public int vncPort = 5900;
    public String vncPassword = "1234";
    public boolean vncEnabled = true;

    private final Wire.Inbox inbox = new Wire.Inbox();
    private final List<String> advInfoBodies = new ArrayList<>();
    private final Map<String, Result> results = new LinkedHashMap<>();
    private volatile Wire.Conn bridge;
    private Wire.Conn rs;
    private volatile boolean running;
    private HttpServer http;
    private VncStandIn vnc;
    private int saved;

    /** One result the test set holds: files NAME (XML) and NAME.html, served under /results/. */
    public static class Result {
        public final String name, typeName, dateTime;
        public final int fileType;
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Result(String name, String typeName, int fileType, String dateTime) {
            this.name = name;
            this.typeName = typeName;
            this.fileType = fileType;
            this.dateTime = dateTime;
            files.put(name, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Result name=\"" + name + "\" type=\"" + typeName
                    + "\" dateTime=\"" + dateTime + "\"><Value name=\"Level\">12.5</Value></Result>\n").getBytes(StandardCharsets.UTF_8));
            files.put(name + ".html", ("<html><head><title>" + name + "</title></head><body><h1>" + typeName + " " + name
                    + "</h1><p>" + dateTime + "</p><p>Level 12.5</p></body></html>\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    public TestSetStandIn() {
        addResult("SLM_0001", "SLM", 1, "2024-05-01 09:30:00");
        addResult("DOCSIS_0002", "DOCSIS", 2, "2024-05-02 14:05:00");
    }

    public TestSetStandIn start() throws IOException {
        running = true;
        http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        http.createContext("/", this::http);
        http.start();
        log("HTTP on " + address + ":" + httpPort);
        vnc = new VncStandIn(address, vncPort, vncPassword, name).start();
        Thread t = new Thread(this::bridgeLoop, "testset-bridge");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        running = false;
        if (bridge != null) {
            bridge.close();
        }
        synchronized (this) {
            if (rs != null) {
                rs.close();
            }
        }
        if (http != null) {
            http.stop(0);
        }
        if (vnc != null) {
            vnc.stop();
        }
    }

    public void close() {
        stop();
    }

    public boolean isConnected() {
        Wire.Conn c = bridge;
        return c != null && c.isOpen();
    }

    public boolean waitConnected(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return isConnected();
    }

    /** Every message received from the phone (bridge and R-Server port), in order. */
    public List<Wire.Msg> received() {
        return inbox.all();
    }

    public void clearReceived() {
        inbox.clear();
    }

    /** Takes the oldest not yet taken message of this type, waiting up to timeoutMs; its body, or null. */
    public byte[] waitFor(int type, long timeoutMs) {
        Wire.Msg m = inbox.take(type, timeoutMs);
        return m == null ? null : m.body;
    }

    /** Bodies of the POSTs to /cgi-bin/advinfo.cgi. */
    public synchronized List<String> advInfoBodies() {
        return new ArrayList<>(advInfoBodies);
    }

    public VncStandIn vnc() {
        return vnc;
    }

    public synchronized Result addResult(String name, String typeName, int fileType, String dateTime) {
        Result r = new Result(name, typeName, fileType, dateTime);
        results.put(name, r);
        return r;
    }

    public synchronized List<String> resultNames() {
        return new ArrayList<>(results.keySet());
    }

    /** The 321 bytes DeviceInfo.load reads. */
    public byte[] deviceInfoBytes() {
        byte[] b = new byte[321];
        b[0] = (byte) deviceType;
        Wire.putStr(b, 1, 16, serial);
        byte[] mac = { 2, 0, 0, 0x50, 0, 1 };
        System.arraycopy(mac, 0, b, 17, 6);
        mac[5] = 2;
        System.arraycopy(mac, 0, b, 23, 6);
        Wire.putStr(b, 29, 128, version);
        Wire.putStr(b, 209, 32, serverAddress);
        Wire.putStr(b, 273, 32, name);
        Wire.putStr(b, 305, 16, serial);
        return b;
    }

    /** The 37 bytes st_VNCInfo.load reads. */
    public byte[] vncInfoBytes() {
        byte[] b = new byte[37];
        Wire.putStr(b, 0, 33, vncPassword);
        Wire.putInt(b, 32, vncPort);
        b[36] = (byte) (vncEnabled ? 1 : 0);
        return b;
    }

    private void bridgeLoop() {
        while (running) {
            try {
                Wire.Conn c = Wire.Conn.connect(phoneHost, bridgePort, address, this::onBridge);
                if (c.awaitConnect(10000)) {
                    bridge = c;
                    log("connected to bridge " + phoneHost + ":" + bridgePort);
                    while (running && c.isOpen()) {
                        Thread.sleep(100);
                    }
                    log("bridge connection closed");
                }
                c.close();
            } catch (IOException e) {
                // the phone does not listen yet
            } catch (InterruptedException e) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Answers eDeviceInfo and eVNCInfo, saves a result on eSaveResult; then puts the message in the inbox.
     * After eUnpair it closes the bridge connection for good.
     */
    private void onBridge(Wire.Conn c, Wire.Msg m) {
        String text = m.body.length > 0 ? " " + m.text() : "";
        if (m.type == eDeviceInfo) {
            text = ", -> eDeviceInfoNew " + name + " " + serial;
            c.send(eDeviceInfoNew, deviceInfoBytes(), 3000);
        } else if (m.type == eVNCInfo) {
            text = ", -> eVNCInfo port " + vncPort;
            c.send(eVNCInfo, vncInfoBytes(), 3000);
        } else if (m.type == eSaveResult) {
            synchronized (this) {
                String n = String.format("Saved_%03d", ++saved);
                addResult(n, "SLM", 1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                text = ", saved result " + n;
            }
        } else if (m.type == eGPSInfo) {
            ByteBuffer g = ByteBuffer.wrap(m.body).order(ByteOrder.LITTLE_ENDIAN);
            text = " " + g.getDouble(0) + "," + g.getDouble(8) + "," + g.getDouble(16);
        } else if (m.type == eInternetInfo) {
            text = " " + Wire.getInt(m.body, 0);
        }
        log("<- " + NAMES.getOrDefault(m.type, String.valueOf(m.type)) + text);
        inbox.add(m);
        if (m.type == eUnpair) {
            // told to unpair, the test set forgets the phone: it ends the link and doesn't connect again
            running = false;
            c.close();
        }
    }

    /** The connection to the phone's R-Server port, opened when first needed. */
    private synchronized Wire.Conn rserver() throws IOException, InterruptedException {
        if (rs == null || !rs.isOpen()) {
            rs = Wire.Conn.connect(phoneHost, rserverPort, address, (c, m) -> {
                inbox.add(m);
                log("<- (R-Server port) message " + m);
            });
            if (!rs.awaitConnect(5000)) {
                rs.close();
                throw new IOException("no MSG_CONNECT from " + phoneHost + ":" + rserverPort);
            }
        }
        return rs;
    }

    /**
     * Sends a held result in the new form (MSG_RESULT_INFO2, MSG_SEND_FILE2 blocks, MSG_SEND_FILE_END2 per
     * file) and waits for the phone's MSG_RESULT_INFO2_ACK: its Status, or -1 when anything failed.
     */
    public int sendResult(String resultName) throws IOException, InterruptedException {
        Result r;
        synchronized (this) {
            r = results.get(resultName);
        }
        Wire.Conn c = rserver();
        byte[] info = new byte[264];
        Wire.putStr(info, 0, 256, r.name);
        Wire.putInt(info, 256, r.fileType);
        Wire.putInt(info, 260, r.files.size());
        if (!c.send(MSG_RESULT_INFO2, info, 8000)) {
            return -1;
        }
        for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
            if (!sendFile(c, r.name, f.getKey(), f.getValue(), 520, 256, MSG_SEND_FILE2, MSG_SEND_FILE_END2)) {
                return -1;
            }
        }
        Wire.Msg ack = inbox.take(MSG_RESULT_INFO2_ACK, 20000);
        int status = ack == null ? -1 : Wire.getInt(ack.body, 260);
        log("-> result " + r.name + " (new form), ack status " + status);
        return status;
    }

    /** Sends a held result in the old form (eFolderInfo, eFileBlock blocks, eFileFinish per file); true if all acked. */
    public boolean sendResultOld(String resultName) throws IOException, InterruptedException {
        Result r;
        synchronized (this) {
            r = results.get(resultName);
        }
        Wire.Conn c = rserver();
        byte[] dir = new byte[40];
        Wire.putStr(dir, 0, 32, r.name);
        Wire.putInt(dir, 32, r.fileType);
        Wire.putInt(dir, 36, r.files.size());
        boolean ok = c.send(eFolderInfo, dir, 8000);
        for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
            ok = ok && sendFile(c, r.name, f.getKey(), f.getValue(), 72, 32, eFileBlock, eFileFinish);
        }
        log("-> result " + r.name + " (old form) " + (ok ? "sent" : "failed"));
        return ok;
    }

    /** Blocks: head (folder slot, name slot, index, length) then data; the last block goes as endType. */
    private boolean sendFile(Wire.Conn c, String folder, String file, byte[] data, int headSize, int slot, int blockType,
            int endType) {
        int index = 0;
        int off = 0;
        do {
            int len = Math.min(BLOCK, data.length - off);
            boolean last = off + len >= data.length;
            byte[] b = new byte[headSize + len];
            Wire.putStr(b, 0, slot, folder);
            Wire.putStr(b, slot, slot, file);
            Wire.putInt(b, 2 * slot, index);
            Wire.putInt(b, 2 * slot + 4, len);
            System.arraycopy(data, off, b, headSize, len);
            if (!c.send(last ? endType : blockType, b, 10000)) {
                return false;
            }
            index++;
            off += len;
        } while (off < data.length);
        return true;
    }

    /** eUpdateVConnectInfo JSON {deviceType, serverUrl, newSerialNumber, deviceName}; true if acked. */
    public boolean sendUpdateVConnectInfo() throws IOException, InterruptedException {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("deviceType", deviceType);
        j.put("serverUrl", serverAddress);
        j.put("newSerialNumber", serial);
        j.put("deviceName", name);
        log("-> eUpdateVConnectInfo " + Wire.toJson(j));
        return rserver().send(eUpdateVConnectInfo, Wire.toJson(j).getBytes(StandardCharsets.UTF_8), 8000);
    }

    /** eUpdateVersionsInfo JSON {serialNum, version}; true if acked. */
    public boolean sendUpdateVersionsInfo() throws IOException, InterruptedException {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("serialNum", serial);
        j.put("version", version);
        log("-> eUpdateVersionsInfo " + Wire.toJson(j));
        return rserver().send(eUpdateVersionsInfo, Wire.toJson(j).getBytes(StandardCharsets.UTF_8), 8000);
    }

    private void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] reply = null;
        String type = "application/octet-stream";
        if (path.equals("/cgi-bin/resultinfo.cgi")) {
            List<Object> list = new ArrayList<>();
            synchronized (this) {
                for (Result r : results.values()) {
                    Map<String, Object> o = new LinkedHashMap<>();
                    o.put("displayName", r.name);
                    o.put("dateTime", r.dateTime);
                    o.put("typeName", r.typeName);
                    o.put("fileType", r.fileType);
                    List<Object> files = new ArrayList<>();
                    for (String f : r.files.keySet()) {
                        files.add("/results/" + f);
                    }
                    o.put("relatedFileList", files);
                    list.add(o);
                }
            }
            reply = Wire.toJson(Map.of("resultModelFileList", list)).getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.equals("/cgi-bin/advinfo.cgi")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                advInfoBodies.add(body);
            }
            reply = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.startsWith("/results/")) {
            String f = path.substring(9);
            synchronized (this) {
                for (Result r : results.values()) {
                    if (r.files.containsKey(f)) {
                        reply = r.files.get(f);
                        type = f.endsWith(".html") ? "text/html" : "text/xml";
                    }
                }
            }
        }
        log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (reply == null ? 404 : 200));
        ex.getResponseHeaders().set("Content-Type", type);
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        }
        ex.close();
    }

    static void log(String s) {
        System.out.println("[TestSet] " + s);
    }

    /**
     * java standins.TestSetStandIn [--phone HOST] [--bridge-port 21001] [--rserver-port 21002]
     * [--address 127.0.0.2] [--http-port 80] [--name NAME] [--serial SN] [--server R-SERVER-ADDRESS]
     * [--vnc-port 5900] [--vnc-password PW]; then commands on stdin: result NAME | result-old NAME |
     * vconnect | versions | list.
     */
    public static void main(String[] args) throws Exception {
        TestSetStandIn t = new TestSetStandIn();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--phone": t.phoneHost = v; break;
                case "--bridge-port": t.bridgePort = Integer.parseInt(v); break;
                case "--rserver-port": t.rserverPort = Integer.parseInt(v); break;
                case "--address": t.address = v; break;
                case "--http-port": t.httpPort = Integer.parseInt(v); break;
                case "--name": t.name = v; break;
                case "--serial": t.serial = v; break;
                case "--server": t.serverAddress = v; break;
                case "--vnc-port": t.vncPort = Integer.parseInt(v); break;
                case "--vnc-password": t.vncPassword = v; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        t.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("result")) {
                    t.sendResult(w[1]);
                } else if (w[0].equals("result-old")) {
                    t.sendResultOld(w[1]);
                } else if (w[0].equals("vconnect")) {
                    t.sendUpdateVConnectInfo();
                } else if (w[0].equals("versions")) {
                    t.sendUpdateVersionsInfo();
                } else if (w[0].equals("list")) {
                    log("results " + t.resultNames());
                }
            } catch (Exception e) {
                log("failed: " + e);
            }
        }
        Thread.currentThread().join();
    }
}
