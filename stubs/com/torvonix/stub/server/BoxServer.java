/*
 * Serves HTTPS on the loopback address with a key loaded from a PKCS12 file, sending each request
 * under /services/box/2.0/ to handle, which picks a reply by the last path segment and answers 404
 * for unknown ones, 500 with the exception text for any failure, and always closes the exchange.
 * Every reply is built afresh from the root folder: the upgrade check merges upgrade.properties
 * with the highest numbered .tar.bz2 of each file type, a download is sent as SHA-1, then size as
 * a little-endian double, then the data, and notifications come from the .json files, highest
 * out_mod_counter first, filtered to the range above oldCounter up to newCounter.
 */
package com.torvonix.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's box server (https://&lt;server&gt;/services/box/2.0/), which can't be had:
 * a small HTTPS server on this machine (certificate stubs/server/server.p12, trusted by the app's
 * raw resource server_cert) answering check_sc_upgrade, download_sc_file,
 * get_sc_notification_count and get_new_sc_notifications from a folder:
 * <pre>
 *   upgrade.properties          revision_no, phone_bt_rssi, playstore_url (the app release offered)
 *   files/&lt;type&gt;/&lt;rev&gt;.tar.bz2  downloadable files; the highest rev of each type is announced
 *   notifications/*.json        notification records, each with its out_mod_counter
 * </pre>
 * Run alone: java com.torvonix.stub.server.BoxServer &lt;folder&gt; &lt;port&gt;
 */
public class BoxServer implements HttpHandler {

    /** Per file type: the check_sc_upgrade field announcing its highest revision, and the name it is sent under. */
    private static final String[][] REVISION_FIELDS = {
            {"2", "asset_revision_no", "assets"}, {"3", "layout_revision_no", "layout"}, {"4", "remote_asset_revision_no", "remote_assets"},
            {"5", "third_party_apps_revision_no", "third_party_apps"}, {"6", "favourite_json_revision_no", "favourite"}};

    private final File root;
    private HttpsServer server;

    public BoxServer(File root) {
        this.root = root;
    }

    /** Starts listening on the loopback address; port 0 picks a free one. Returns the port. */
    public int start(int port, File keyStoreFile, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/services/box/2.0/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            if (endpoint.equals("check_sc_upgrade")) {
                sendJson(exchange, checkUpgrade());
            } else if (endpoint.equals("download_sc_file")) {
                sendFile(exchange, request.optString("file_type"), request.optString("revision_no"));
            } else if (endpoint.equals("get_sc_notification_count")) {
                sendJson(exchange, notificationCount());
            } else if (endpoint.equals("get_new_sc_notifications")) {
                sendJson(exchange, newNotifications(request.getInt("oldCounter"), request.getInt("newCounter")));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    /** One record of fields and values: the offered release and the highest revision of each file type present. */
    private JSONObject checkUpgrade() throws Exception {
        Properties release = new Properties();
        File releaseFile = new File(root, "upgrade.properties");
        if (releaseFile.exists()) {
            try (InputStream in = new FileInputStream(releaseFile)) {
                release.load(in);
            }
        }
        JSONArray fields = new JSONArray();
        JSONArray values = new JSONArray();
        for (String name : release.stringPropertyNames()) {
            fields.put(name);
            values.put(release.getProperty(name));
        }
        for (String[] type : REVISION_FIELDS) {
            int latest = -1;
            File[] files = new File(root, "files/" + type[0]).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i].getName();
                if (name.endsWith(".tar.bz2")) {
                    latest = Math.max(latest, Integer.parseInt(name.substring(0, name.indexOf('.'))));
                }
            }
            if (latest >= 0) {
                fields.put(type[1]);
                values.put(Integer.toString(latest));
            }
        }
        return new JSONObject().put("data", new JSONObject().put("fields", fields).put("records", new JSONArray().put(values)));
    }

    /** The file as the client reads it: SHA-1 (20 bytes), size as a little-endian double (8 bytes), data. */
    private void sendFile(HttpExchange exchange, String fileType, String revision) throws Exception {
        File file = new File(root, "files/" + fileType + "/" + revision + ".tar.bz2");
        if (fileType.isEmpty() || revision.isEmpty() || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MessageDigest.getInstance("SHA1").digest(data));
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(data.length).array());
        out.write(data);
        String name = "file";
        for (String[] type : REVISION_FIELDS) {
            name = type[0].equals(fileType) ? type[2] : name;
        }
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + ".tar.bz2\"");
        send(exchange, 200, "application/octet-stream", body(out.toByteArray()));
    }

    /** Hook for the bytes sent after a file's header is computed. */
    protected byte[] body(byte[] fileReply) {
        return fileReply;
    }

    private JSONObject notificationCount() throws Exception {
        JSONArray records = new JSONArray();
        for (JSONObject record : notifications()) {
            records.put(new JSONObject().put("out_mod_counter", record.getString("out_mod_counter")));
        }
        return new JSONObject().put("data", new JSONObject().put("recordsCount", records.length()).put("records", records));
    }

    private JSONObject newNotifications(int oldCounter, int newCounter) throws Exception {
        JSONArray records = new JSONArray();
        for (JSONObject record : notifications()) {
            int counter = record.getInt("out_mod_counter");
            if (counter > oldCounter && counter <= newCounter) {
                records.put(record);
            }
        }
        return new JSONObject().put("data", new JSONObject().put("recordsCount", records.length()).put("records", records));
    }

    /** The notification records of the folder, highest counter first. */
    private List<JSONObject> notifications() throws Exception {
        List<JSONObject> records = new ArrayList<>();
        File[] files = new File(root, "notifications").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(".json")) {
                records.add(new JSONObject(new String(Files.readAllBytes(files[i].toPath()), "UTF-8")));
            }
        }
        Collections.sort(records, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optInt("out_mod_counter") - a.optInt("out_mod_counter");
            }
        });
        return records;
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = new BoxServer(new File(args[0])).start(Integer.parseInt(args[1]), new File("stubs/server/server.p12"), "standin");
        System.out.println("box server on https://localhost:" + port + "/services/box/2.0/");
    }
}
