/*
 * Serves job lookups over HTTP from an in-memory table guarded by the instance lock, which the
 * handler and add, clear, load and requests all take. Each request is logged before its path is
 * matched. An unknown e-mail gets an empty array, while any other path or an unmatched job id gets
 * a 404 with no body.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the job list web service (the testURLs chain of res/raw/joblisttype.json):
 * GET /jobs?email=E gives a JSON array of rows {job_id, job_ref, service_description};
 * GET /job?job_id=ID gives the job {id, reference, end, site_type, JOB_OWNER_s, job_ref,
 * service_description}. Jobs come from its own table keyed by e-mail: a built-in one, a JSON
 * file {"email": [{job_id, reference, end, site_type, JOB_OWNER_s, job_ref, service_description}]},
 * or add().
 */
public class JobListServiceStandIn {
    public String bindAddress = "127.0.0.1";
    public int port = 21080;

    private final Map<String, List<Map<String, Object>>> jobs = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer http;

    public JobListServiceStandIn() {
        add("tech@example.com", job("J1001", "REF-1001", "12 Main Street", "Node", "alice", "CR-77", "Install"));
        add("tech@example.com", job("J1002", "REF-1002", "40 Harbour Road", "Cabinet", null, "CR-78", "Repair"));
        add("other@example.com", job("J2001", "REF-2001", "7 Hill Lane", "Pole", "bob", "CR-90", "Survey"));
    }

    /** A job with every field the app reads. */
    public static Map<String, Object> job(String jobId, String reference, String end, String siteType, String owner,
            String jobRef, String serviceDescription) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("job_id", jobId);
        j.put("reference", reference);
        j.put("end", end);
        j.put("site_type", siteType);
        j.put("JOB_OWNER_s", owner);
        j.put("job_ref", jobRef);
        j.put("service_description", serviceDescription);
        return j;
    }

    public synchronized void add(String email, Map<String, Object> job) {
        jobs.computeIfAbsent(email, k -> new ArrayList<>()).add(job);
    }

    public synchronized void clear() {
        jobs.clear();
    }

    /** Replaces the table with a JSON file {"email": [job, ...], ...}. */
    @SuppressWarnings("unchecked")
    public synchronized void load(File file) throws IOException {
        jobs.clear();
        Map<String, Object> m = (Map<String, Object>) Wire.parseJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Map.Entry<String, Object> e : m.entrySet()) {
            for (Object j : (List<Object>) e.getValue()) {
                add(e.getKey(), (Map<String, Object>) j);
            }
        }
    }

    /** Each request as "path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public JobListServiceStandIn start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("[JobList] listening on " + bindAddress + ":" + port);
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        Object reply = null;
        synchronized (this) {
            requests.add(path + (raw == null ? "" : "?" + raw));
            if (path.equals("/jobs")) {
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> j : jobs.getOrDefault(q.getOrDefault("email", ""), List.of())) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String k : new String[] { "job_id", "job_ref", "service_description" }) {
                        if (j.get(k) != null) {
                            row.put(k, j.get(k));
                        }
                    }
                    rows.add(row);
                }
                reply = rows;
            } else if (path.equals("/job")) {
                for (List<Map<String, Object>> list : jobs.values()) {
                    for (Map<String, Object> j : list) {
                        if (String.valueOf(j.get("job_id")).equals(q.get("job_id"))) {
                            Map<String, Object> o = new LinkedHashMap<>();
                            o.put("id", j.get("job_id"));
                            o.putAll(j);
                            o.remove("job_id");
                            reply = o;
                        }
                    }
                }
            }
        }
        System.out.println("[JobList] GET " + ex.getRequestURI() + " -> " + (reply == null ? 404 : 200));
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] b = Wire.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        }
        ex.close();
    }

    /** java standins.JobListServiceStandIn [--port 21080] [--bind 127.0.0.1] [--jobs FILE.json] */
    public static void main(String[] args) throws Exception {
        JobListServiceStandIn s = new JobListServiceStandIn();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": s.port = Integer.parseInt(args[i + 1]); break;
                case "--bind": s.bindAddress = args[i + 1]; break;
                case "--jobs": s.load(new File(args[i + 1])); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        s.start();
        Thread.currentThread().join();
    }
}
