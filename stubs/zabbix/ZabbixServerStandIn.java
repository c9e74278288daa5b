/*
 * STAND-IN, NOT ZABBIX. A small Zabbix server replacement for MAD's tests and tries; the real
 * Zabbix server is a host program that this project does not rebuild.
 *
 * - HTTPS JSON-RPC at /zabbix/api_jsonrpc.php, answering the calls that ZabbixApi makes for
 *   ZabbixModeler (user.login, template.exists/get, hostgroup.exists/get/create,
 *   host.exists/get/create/update). Hosts, host groups and interfaces live in memory; the
 *   templates are the ones given at start. One user: Admin / zabbix. Its certificate, for
 *   localhost, is made with keytool on first start and kept in KEY_STORE; a client trusts it
 *   with -Djavax.net.ssl.trustStore=target/zabbix-stand-in.p12
 *   -Djavax.net.ssl.trustStorePassword=stand-in.
 * - A trapper port taking "sender data" requests in the trapper protocol (ZBXD header, then
 *   JSON). It prints every item it receives and answers with what it processed: items of a
 *   known host are processed, the others failed.
 *
 * Start: java -cp target/test-classes:<classpath> zabbix.ZabbixServerStandIn
 *            [apiPort (443)] [trapperPort (10051)] [template ...]
 */
package zabbix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZabbixServerStandIn {
    
    public static final String USER = "Admin";
    public static final String PASSWORD = "zabbix";
    public static final File KEY_STORE = new File("target/zabbix-stand-in.p12");
    public static final String KEY_STORE_PASSWORD = "stand-in";
    
    /**
     * Ports of 0 take free ones; both listen on the loopback address.
     */
    public ZabbixServerStandIn(int apiPort, int trapperPort, List<String> templates)
            throws IOException, GeneralSecurityException, InterruptedException {
        for (String template : templates) {
            _templates.put(template, nextId());
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        _api = HttpsServer.create(new InetSocketAddress(loopback, apiPort), 0);
        _api.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        _api.createContext("/zabbix/api_jsonrpc.php", this::serveApi);
        _api.start();
        _trapper = new ServerSocket(trapperPort, 50, loopback);
        Thread trapper = new Thread(this::serveTrapper, "zabbix-trapper");
        trapper.setDaemon(true);
        trapper.start();
    }
    
    public static void main(String[] args) throws Exception {
        int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        int trapperPort = args.length > 1 ? Integer.parseInt(args[1]) : 10051;
        List<String> templates = args.length > 2 ?
                Arrays.asList(args).subList(2, args.length) : new ArrayList<String>();
        ZabbixServerStandIn server = new ZabbixServerStandIn(apiPort, trapperPort, templates);
        System.out.println("Zabbix stand-in: API on port " + server.getApiPort() +
                ", trapper on port " + server.getTrapperPort() + ", templates " + templates);
    }
    
    public int getApiPort() {
        return _api.getAddress().getPort();
    }
    
    public int getTrapperPort() {
        return _trapper.getLocalPort();
    }
    
    /**
     * The host as host.get shows it, or null.
     */
    public synchronized JSONObject getHost(String host) {
        JSONObject found = _hosts.get(host);
        return found == null ? null : new JSONObject(found.toString());
    }
    
    public synchronized Set<String> getHostgroups() {
        return new HashSet<String>(_groups.keySet());
    }
    
    /**
     * Every trapper item received, as sent.
     */
    public List<JSONObject> getReceived() {
        return _received;
    }
    
    public void stop() throws IOException {
        _api.stop(0);
        _trapper.close();
    }
    
    private void serveApi(HttpExchange exchange) throws IOException {
        JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()),
                StandardCharsets.UTF_8));
        JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
        String method = request.optString("method");
        try {
            if (!"user.login".equals(method) && !_tokens.contains(request.optString("auth"))) {
                throw new IllegalArgumentException("Not authorised.");
            }
            response.put("result", call(method, request.opt("params")));
        } catch (RuntimeException e) {
            response.put("error", new JSONObject().put("code", -32602)
                    .put("message", "Invalid params.").put("data", String.valueOf(e.getMessage())));
        }
        System.out.println("api: " + method + (response.has("error") ?
                " refused: " + response.getJSONObject("error").getString("data") : ""));
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
    
    private synchronized Object call(String method, Object params) {
        JSONObject p = params instanceof JSONObject ? (JSONObject) params : new JSONObject();
        switch (method) {
        case "user.login":
            if (!USER.equals(p.optString("user")) || !PASSWORD.equals(p.optString("password"))) {
                throw new IllegalArgumentException("Login name or password is incorrect.");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            _tokens.add(token);
            return token;
        case "template.exists":
            return _templates.containsKey(p.getString("host"));
        case "template.get":
            return select(_templates, p.getJSONObject("filter").get("host"), "templateid", "host");
        case "hostgroup.exists":
            return _groups.containsKey(p.getString("name"));
        case "hostgroup.get":
            return select(_groups, p.getJSONObject("filter").get("name"), "groupid", "name");
        case "hostgroup.create":
            JSONArray groupIds = new JSONArray();
            for (Object group : (JSONArray) params) {
                String name = ((JSONObject) group).getString("name");
                if (_groups.containsKey(name)) {
                    throw new IllegalArgumentException("Host group \"" + name + "\" already exists.");
                }
                _groups.put(name, nextId());
                groupIds.put(_groups.get(name));
            }
            return new JSONObject().put("groupids", groupIds);
        case "host.exists":
            return _hosts.containsKey(p.getString("host"));
        case "host.get":
            JSONArray hosts = new JSONArray();
            for (Object name : names(p.getJSONObject("filter").get("host"))) {
                if (_hosts.containsKey(name)) {
                    hosts.put(_hosts.get(name));
                }
            }
            return hosts;
        case "host.create":
            String host = p.getString("host");
            if (_hosts.containsKey(host)) {
                throw new IllegalArgumentException("Host with the same name \"" + host + "\" already exists.");
            }
            JSONObject created = new JSONObject().put("hostid", nextId()).put("host", host)
                    .put("name", p.optString("name", host)).put("interfaces", new JSONObject());
            update(created, p);
            _hosts.put(host, created);
            return new JSONObject().put("hostids", new JSONArray().put(created.getString("hostid")));
        case "host.update":
            String hostId = String.valueOf(p.get("hostid"));
            for (JSONObject existing : _hosts.values()) {
                if (existing.getString("hostid").equals(hostId)) {
                    update(existing, p);
                    return new JSONObject().put("hostids", new JSONArray().put(hostId));
                }
            }
            throw new IllegalArgumentException("No permissions to referred object or it does not exist!");
        default:
            throw new IllegalArgumentException("Method \"" + method + "\" is not supported.");
        }
    }
    
    /**
     * Sets what the parameters give. Given interfaces replace the host's: one with an id changes
     * that interface, one without is added.
     */
    private void update(JSONObject host, JSONObject params) {
        if (params.has("name")) {
            host.put("name", params.getString("name"));
        }
        if (params.has("groups")) {
            host.put("groups", references(params.getJSONArray("groups"), _groups, "groupid", "name"));
        }
        if (params.has("templates")) {
            host.put("parentTemplates",
                    references(params.getJSONArray("templates"), _templates, "templateid", "host"));
        }
        if (params.has("interfaces")) {
            JSONObject old = host.getJSONObject("interfaces");
            JSONObject interfaces = new JSONObject();
            for (Object given : params.getJSONArray("interfaces")) {
                JSONObject fields = (JSONObject) given;
                String id = fields.has("interfaceid") ? String.valueOf(fields.get("interfaceid")) : nextId();
                JSONObject changed = old.optJSONObject(id);
                if (changed == null) {
                    if (fields.has("interfaceid")) {
                        throw new IllegalArgumentException("No interface with id " + id + ".");
                    }
                    changed = new JSONObject().put("interfaceid", id).put("hostid", host.getString("hostid"));
                }
                for (String key : fields.keySet()) {
                    // The API answers every field as a string.
                    changed.put(key, String.valueOf(fields.get(key)));
                }
                interfaces.put(id, changed);
            }
            host.put("interfaces", interfaces);
        }
        if (host.optJSONArray("groups") == null || host.getJSONArray("groups").length() == 0) {
            throw new IllegalArgumentException("No groups for host \"" + host.getString("host") + "\".");
        }
    }
    
    private static JSONArray references(JSONArray given, Map<String, String> known, String idKey,
            String nameKey) {
        JSONArray result = new JSONArray();
        for (Object reference : given) {
            String id = String.valueOf(((JSONObject) reference).get(idKey));
            String name = null;
            for (Map.Entry<String, String> entry : known.entrySet()) {
                if (entry.getValue().equals(id)) {
                    name = entry.getKey();
                }
            }
            if (name == null) {
                throw new IllegalArgumentException("No object with " + idKey + " " + id + ".");
            }
            result.put(new JSONObject().put(idKey, id).put(nameKey, name));
        }
        return result;
    }
    
    private static JSONArray select(Map<String, String> known, Object filter, String idKey,
            String nameKey) {
        JSONArray result = new JSONArray();
        for (Object name : names(filter)) {
            if (known.containsKey(name)) {
                result.put(new JSONObject().put(idKey, known.get(name)).put(nameKey, name));
            }
        }
        return result;
    }
    
    private static JSONArray names(Object filter) {
        return filter instanceof JSONArray ? (JSONArray) filter : new JSONArray().put(filter);
    }
    
    private String nextId() {
        return String.valueOf(++_lastId);
    }
    
    private void serveTrapper() {
        while (!_trapper.isClosed()) {
            // Connections are taken one at a time on this single thread, so a slow sender holds up
            // the next one. The Zabbix server instead runs several trapper processes in parallel.
            try (Socket socket = _trapper.accept()) {
                socket.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[13];
                in.readFully(header);
                if (!"ZBXD".equals(new String(header, 0, 4, StandardCharsets.US_ASCII))) {
                    System.out.println("trapper: not a ZBXD request, closed");
                    continue;
                }
                long length = ByteBuffer.wrap(header, 5, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
                byte[] body = new byte[(int) length];
                in.readFully(body);
                JSONObject reply = receive(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                byte[] replyBody = reply.toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(header, 0, 5);
                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(replyBody.length).array());
                out.write(replyBody);
                out.flush();
                socket.shutdownOutput();
                // Whatever the sender still writes is read before closing, so the close does not
                // reset the connection under the reply.
                readAll(in);
            } catch (IOException | RuntimeException e) {
                if (!_trapper.isClosed()) {
                    System.out.println("trapper: " + e);
                }
            }
        }
    }
    
    private JSONObject receive(JSONObject request) {
        long start = System.nanoTime();
        if (!"sender data".equals(request.optString("request"))) {
            return new JSONObject().put("response", "failed")
                    .put("info", "unsupported request \"" + request.optString("request") + "\"");
        }
        JSONArray data = request.optJSONArray("data");
        int total = data == null ? 0 : data.length();
        int processed = 0;
        for (int i = 0; i < total; i++) {
            JSONObject item = data.getJSONObject(i);
            _received.add(item);
            System.out.println("trapper: host=" + item.opt("host") + " key=" + item.opt("key") +
                    " value=" + item.opt("value") + " clock=" + item.opt("clock"));
            synchronized (this) {
                // Here any item of a known host counts as processed, whatever its key. The Zabbix
                // server also fails an item whose key is not a trapper item configured on that
                // host.
                if (_hosts.containsKey(item.optString("host"))) {
                    processed++;
                }
            }
        }
        return new JSONObject().put("response", "success").put("info", String.format(
                "Processed %d Failed %d Total %d Seconds spent %.6f", processed,
                total - processed, total, (System.nanoTime() - start) / 1e9));
    }
    
    private static SSLContext serverContext()
            throws IOException, GeneralSecurityException, InterruptedException {
        if (!KEY_STORE.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", KEY_STORE.getPath(), "-storetype", "PKCS12",
                    "-storepass", KEY_STORE_PASSWORD, "-alias", "zabbix", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-validity", "3650").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + KEY_STORE);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, KEY_STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }
    
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
    
    private final HttpsServer _api;
    private final ServerSocket _trapper;
    private final Map<String, String> _templates = new LinkedHashMap<String, String>();
    private final Map<String, String> _groups = new LinkedHashMap<String, String>();
    private final Map<String, JSONObject> _hosts = new LinkedHashMap<String, JSONObject>();
    private final Set<String> _tokens = new HashSet<String>();
    private final List<JSONObject> _received = new CopyOnWriteArrayList<JSONObject>();
    private int _lastId = 10000;
}
