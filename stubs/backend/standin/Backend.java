/*
 * Stand-in for the print service's server, which can't be had here. It is not that server: a
 * small HTTP server on 127.0.0.1 that answers the URLs the app calls (Services.java, HTTP.java) in
 * the shapes the app parses, computing each answer from what it is sent and from one in-memory
 * state per run, seeded from stubs/backend/seed.json. It also serves the web host's pages
 * (HTTP.extern_host). Billing is a plain stand-in: no wallet top-up code is ever paid.
 *
 * On its own: mvn -q test-compile exec:java -Dexec.mainClass=standin.Backend -Dexec.classpathScope=test
 * (port from -Dport, 8080 by default).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Backend {

    /** A node of a user's documents: a folder or a stored file. */
    public static class Node {
        String id, uuid, name, type, parent, mimetype, date;
        int numPages = 1;
        long readyAt;
        byte[] data;
        final List<Node> contents = new ArrayList<>();
    }

    /** A photo kept with the size read from its image. */
    static class Photo {
        String id;
        int width, height;
        byte[] data;
    }

    /** Wallet top-up codes that are paid. The billing stand-in never adds one. */
    public final Map<String, Double> paidCodes = new HashMap<>();
    /** Push devices by registration id. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** Orders in the order they were made. */
    public final List<JSONObject> orders = new ArrayList<>();
    /** Users by username, as seeded or created. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();

    final JSONObject seed;
    final Map<String, String> sessions = new HashMap<>(); // sessionid -> username
    final Map<String, String> tokens = new HashMap<>(); // csrftoken -> sessionid
    final Map<String, Node> nodes = new HashMap<>(); // all documents by id and by uuid
    final Map<String, Node> roots = new HashMap<>(); // username -> root folder
    final Map<String, List<Photo>> photos = new HashMap<>();
    final Map<String, List<JSONObject>> movements = new HashMap<>();
    /** How long an uploaded file stays "being processed". */
    public long processingMillis = 2000;
    private int nextId = 1000;
    private ServerSocket server;
    private Thread accept;

    public Backend() throws Exception {
        this(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8)));
    }

    Backend(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray seeded = seed.getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) addUser(seeded.getJSONObject(i));
    }

    private void addUser(JSONObject user) throws Exception {
        String username = user.getString("username");
        users.put(username, user);
        Node root = newNode("Mis documentos", "directory", null);
        roots.put(username, root);
        photos.put(username, new ArrayList<>());
        movements.put(username, new ArrayList<>());
        JSONArray documents = seed.getJSONArray("documents");
        for (int i = 0; i < documents.length(); i++) {
            JSONObject d = documents.getJSONObject(i);
            Node file = newFile(root, d.getString("name"), d.getString("mimetype"), d.getString("text").getBytes(StandardCharsets.UTF_8));
            file.numPages = d.getInt("num_pages");
            file.readyAt = 0;
        }
    }

    public synchronized int start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket listening = server;
        final java.util.concurrent.ExecutorService workers = Executors.newCachedThreadPool();
        accept = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    final Socket socket = listening.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    break;
                }
            }
            workers.shutdown();
        }, "backend-stand-in");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
            // The socket is let go only once the thread blocked in accept has left it.
            accept.join(5000);
        } catch (IOException | InterruptedException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        int port = new Backend().start(Integer.getInteger("port", 8080));
        System.out.println("Backend stand-in on http://127.0.0.1:" + port);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static class Request {
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String method, path, query, user;
        byte[] body;

        JSONObject json() throws Exception {
            String text = new String(body, StandardCharsets.UTF_8);
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        String param(String name) throws Exception {
            if (query == null) return null;
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) return kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
            return null;
        }
    }

    private static class Response {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        final Map<String, List<String>> headers = new HashMap<>();

        static Response json(Object value) {
            return text(value.toString(), "application/json; charset=utf-8");
        }

        static Response text(String value, String type) {
            Response r = new Response();
            r.type = type;
            r.body = value.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        Response status(int status) {
            this.status = status;
            return this;
        }

        Response header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    /** One request on a connection: HTTP/1.1 with a Content-Length body, answered and closed. */
    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            Request req = new Request();
            String[] line = readLine(in).split(" ");
            req.method = line[0];
            java.net.URI uri = new java.net.URI(line[1]);
            req.path = uri.getPath();
            req.query = uri.getRawQuery();
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                req.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            req.body = in.readNBytes(Integer.parseInt(req.headers.getOrDefault("Content-Length", "0")));
            Response response;
            try {
                synchronized (this) {
                    baseUrl = "http://" + req.headers.get("Host");
                    req.user = sessionUser(req);
                    response = route(req);
                }
            } catch (Exception e) {
                response = Response.text("{\"status\": \"error\", \"msg\": " + JSONObject.quote(String.valueOf(e)) + "}", "application/json").status(500);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error") + "\r\n");
            head.append("Content-Type: ").append(response.type).append("\r\n");
            head.append("Content-Length: ").append(response.body.length).append("\r\n");
            head.append("Connection: close\r\n");
            response.headers.forEach((k, values) -> values.forEach(v -> head.append(k).append(": ").append(v).append("\r\n")));
            // Header values are Latin-1 on the wire, as HttpURLConnection reads them.
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(response.body);
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.UTF_8);
    }

    /** The user of the session named by the sessionid cookie or by the "Token" header. */
    private String sessionUser(Request req) {
        String cookie = req.headers.get("Cookie");
        if (cookie != null) {
            Matcher m = Pattern.compile("sessionid=([^;\\s]+)").matcher(cookie);
            if (m.find() && sessions.containsKey(m.group(1))) return sessions.get(m.group(1));
        }
        String auth = req.headers.get("Authorization");
        if (auth != null && auth.startsWith("Token ")) {
            String session = tokens.get(auth.substring(6));
            if (session != null) return sessions.get(session);
        }
        return null;
    }

    
    private Response route(Request req) throws Exception {
        String p = req.path;
        String m = req.method;
        // Without a session: sign-in, account creation and the web host's pages.
        if (m.equals("GET") && p.equals("/api/get_csrf")) return csrf();
        if (m.equals("POST") && p.equals("/api/users/login")) return login(req.json());
        if (m.equals("POST") && p.equals("/api/users/check-username")) return checkUsername(req.json());
        if (m.equals("POST") && p.equals("/api/users/check-email")) return checkEmail(req.json());
        if (m.equals("POST") && p.equals("/api/users/create-user")) return createUser(req.json());
        if (m.equals("POST") && p.equals("/api/users/remember-user")) return rememberUser(req.json());
        if (m.equals("GET") && p.equals("/api/domains")) return Response.json(domains());
        if (m.equals("GET") && p.startsWith("/media/")) return media(p);
        if (!p.startsWith("/api/")) return page(p);
        if (req.user == null) return Response.json(new JSONObject().put("status", "error").put("error_type", "not_allowed").put("system", "users"));
        JSONObject user = users.get(req.user);
        Matcher x;
        if (m.equals("GET") && p.equals("/api/users/current")) return Response.json(new JSONObject().put("user", current(user)));
        if (m.equals("POST") && p.equals("/api/users/edit")) return editProfile(user, req.json());
        if (m.equals("GET") && p.equals("/api/academicyears")) return Response.json(seed.getJSONArray("academic_years"));
        if (m.equals("GET") && p.equals("/api/users/subjects")) return Response.json(userSubjects(user));
        if (m.equals("POST") && p.equals("/api/users/subjects/add")) return changeSubject(user, req.json().getString("id"), true);
        if (m.equals("POST") && p.equals("/api/users/subjects/delete")) return changeSubject(user, req.json().getString("id"), false);
        if (m.equals("GET") && p.equals("/api/centers")) return Response.json(centers());
        if (m.equals("GET") && (x = match("/api/center/([^/]+)/([^/]+)", p)) != null) return center(x.group(1), x.group(2));
        if (m.equals("GET") && p.equals("/api/users/favorite-shop")) return Response.json(shopRef(shop(user.getString("favorite_shop"))));
        if (m.equals("POST") && p.equals("/api/users/favorite-shop")) return setFavorite(user, req.json().getString("id"));
        if (m.equals("POST") && p.equals("/api/reload-balance")) return reloadBalance(user, req.json().getString("code"));
        if (m.equals("GET") && p.equals("/api/accountings")) return Response.json(new JSONObject().put("contents", new JSONArray(movements.get(req.user))));
        if (m.equals("GET") && p.equals("/api/shops")) return Response.json(shopRefs());
        if (m.equals("GET") && p.equals("/api/pricerules")) return Response.json(new JSONObject().put("rules", shop(req.param("shop_id")).getJSONArray("rules")));
        if (m.equals("GET") && p.equals("/api/users/nup-printing")) return nup();
        if (m.equals("GET") && p.equals("/api/users/paper-size-printing")) return paperSizes(req.param("shop"));
        if (m.equals("POST") && p.equals("/api/photos/sizes")) return Response.json(new JSONObject().put("contents", shop(req.json().getString("shop")).getJSONArray("photo_prices")));
        if (m.equals("GET") && p.equals("/api/filesystem")) return Response.json(nodeJson(roots.get(req.user), true));
        if (m.equals("POST") && p.equals("/api/filesystem/upload")) return upload(req);
        if (m.equals("GET") && (x = match("/api/filesystem/download/(.+)", p)) != null) return download(req.user, x.group(1));
        if (m.equals("GET") && (x = match("/api/filesystem/preview/(.+)", p)) != null) return preview(req.user, x.group(1));
        if (m.equals("POST") && p.equals("/api/filesystem/new/directory")) return newDirectory(req.user, req.json());
        if (m.equals("POST") && p.equals("/api/filesystem/delete")) return deleteNode(req.user, req.json().getString("id"));
        if (m.equals("POST") && p.equals("/api/filesystem/rename")) return rename(req.user, req.json());
        if (m.equals("POST") && p.equals("/api/filesystem/mfinfo")) return mfinfo(req.user, req.json().getJSONArray("uuids"));
        if (m.equals("GET") && p.equals("/api/filesystem/public")) return Response.json(publicDocuments(req));
        if (m.equals("GET") && p.equals("/api/lecturenotes")) return Response.json(lectureNotes());
        if (m.equals("GET") && p.equals("/api/categories")) return Response.json(categories());
        if (m.equals("GET") && p.equals("/api/books")) return Response.json(books(req));
        if (m.equals("GET") && p.equals("/api/photos")) return Response.json(photoList(req.user));
        if (m.equals("POST") && p.equals("/api/photos/upload")) return uploadPhoto(req);
        if (m.equals("GET") && (x = match("/api/photos/preview/(.+)", p)) != null) return photoPreview(req.user, x.group(1));
        if (m.equals("POST") && p.equals("/api/photos/delete")) return deletePhotos(req.user, req.json().getJSONArray("photo_list"));
        if (m.equals("POST") && p.equals("/api/v2/shop/available-for-order/")) return Response.json(availableShops(user, req.json()));
        if (m.equals("POST") && p.equals("/api/v2/order/print/")) return order(user, req.json(), "joboptions");
        if (m.equals("POST") && p.equals("/api/books/order")) return order(user, req.json(), "file");
        if (m.equals("POST") && p.equals("/api/photos/order")) return order(user, req.json(), "file");
        if (m.equals("GET") && p.equals("/api/v2/order/selfservice-available/")) return Response.json(pendingSelfService(req.user));
        if (m.equals("POST") && (x = match("/api/v2/order/([^/]+)/selfservice-release/", p)) != null) return release(req.user, x.group(1), req.json().getString("qrcode"));
        if (m.equals("GET") && p.equals("/api/v2/order/")) return Response.json(history(req.user));
        if (m.equals("POST") && p.equals("/api/android-devices/")) return registerDevice(req.user, req.json());
        if (m.equals("DELETE") && (x = match("/api/android-devices/([^/]+)/", p)) != null) return removeDevice(req.user, x.group(1));
        if (m.equals("PATCH") && p.equals("/api/v2/user-profile/update-profile/")) return notifications(user, req.json());
        return Response.json(new JSONObject().put("status", "error").put("msg", "No encontrado")).status(404);
    }

    private static Matcher match(String regex, String path) throws Exception {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String now() throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static String newToken() throws Exception {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String msg) throws Exception {
        return new JSONObject().put("status", "error").put("msg", msg);
    }

    private static String money(double value) throws Exception {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    // ------------------------------------------------------------------ account

    private Response csrf() throws Exception {
        String token = newToken();
        return Response.text(token, "text/plain; charset=utf-8").header("Set-Cookie", "csrftoken=" + token + "; Path=/");
    }

    private Response login(JSONObject body) throws Exception {
        JSONObject user = users.get(body.optString("username"));
        if (user == null || !user.getString("password").equals(body.optString("password"))) {
            return Response.json(error("Usuario o contraseña incorrectos"));
        }
        if (user.getInt("is_active") == 0) {
            return Response.json(error("Tu cuenta no está activada. Revisa tu correo electrónico.").put("is_active", 0));
        }
        String session = newToken(), token = newToken();
        sessions.put(session, user.getString("username"));
        tokens.put(token, session);
        return Response.json(ok()).header("Set-Cookie", "csrftoken=" + token + "; Path=/")
                .header("Set-Cookie", "sessionid=" + session + "; Path=/; HttpOnly");
    }

    private Response checkUsername(JSONObject body) throws Exception {
        return Response.json(new JSONObject().put("exists", users.containsKey(body.optString("username"))));
    }

    private JSONObject userByEmail(String email) throws Exception {
        for (JSONObject user : users.values()) if (user.getString("email").equalsIgnoreCase(email)) return user;
        return null;
    }

    /** The domains whose e-mail suffix is the address's. */
    private JSONArray domainsFor(String email) throws Exception {
        JSONArray result = new JSONArray();
        String suffix = email.contains("@") ? email.substring(email.indexOf('@') + 1) : "";
        JSONArray all = domains();
        for (int i = 0; i < all.length(); i++) {
            if (seed.getJSONArray("domains").getJSONObject(i).getString("email_domain").equalsIgnoreCase(suffix)) result.put(all.get(i));
        }
        return result;
    }

    private JSONArray domains() throws Exception {
        JSONArray result = new JSONArray();
        JSONArray all = seed.getJSONArray("domains");
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            result.put(new JSONObject().put("id", d.getString("id")).put("name", d.getString("name")).put("description", d.getString("description")));
        }
        return result;
    }

    private Response checkEmail(JSONObject body) throws Exception {
        String email = body.optString("email");
        if (userByEmail(email) != null) return Response.json(new JSONObject().put("exists", true));
        return Response.json(new JSONObject().put("exists", false).put("domains", domainsFor(email)));
    }

    private Response createUser(JSONObject body) throws Exception {
        JSONObject info = body.getJSONObject("info_user");
        String username = info.optString("username"), email = info.optString("email");
        if (username.isEmpty() || users.containsKey(username)) return Response.json(error("El nombre de usuario está en uso"));
        if (userByEmail(email) != null) return Response.json(error("El correo electrónico está en uso"));
        if (!info.optString("password1").equals(info.optString("password2")) || info.optString("password1").isEmpty()) {
            return Response.json(error("Las contraseñas deben de ser iguales"));
        }
        boolean allowed = false;
        JSONArray domains = domainsFor(email);
        for (int i = 0; i < domains.length(); i++) allowed |= domains.getJSONObject(i).getString("id").equals(info.optString("domainSelected"));
        if (!allowed) return Response.json(error("Este email no está permitido en este dominio"));
        JSONObject user = new JSONObject().put("id", users.size() + 1).put("username", username).put("password", info.getString("password1"))
                .put("first_name", info.optString("first_name")).put("last_name", info.optString("last_name")).put("email", email)
                .put("domain", info.getString("domainSelected")).put("is_active", 1).put("payment_methods", "cash").put("balance", 0.0)
                .put("mobile_validated", true).put("lecture_notes", false).put("favorite_shop", seed.getJSONArray("shops").getJSONObject(0).getString("id"))
                .put("subjects", new JSONArray()).put("printing_ready_email_notifications", true).put("selfservice_ready_email_notifications", true);
        addUser(user);
        return Response.json(ok().put("msg", "Usuario creado correctamente. Ya puedes iniciar sesión."));
    }

    private Response rememberUser(JSONObject body) throws Exception {
        String email = body.getJSONObject("email").optString("email");
        if (userByEmail(email) == null) return Response.json(new JSONObject().put("msg", "No hay ninguna cuenta con el correo " + email));
        return Response.json(ok().put("msg", "Te hemos enviado una nueva contraseña a " + email));
    }

    private JSONObject current(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.get("id")).put("username", user.get("username")).put("first_name", user.get("first_name"))
                .put("last_name", user.get("last_name")).put("email", user.get("email")).put("payment_methods", user.opt("payment_methods"))
                .put("balance", money(user.getDouble("balance"))).put("mobile_validated", user.get("mobile_validated"))
                .put("menu", new JSONObject().put("lecture_notes", user.getBoolean("lecture_notes")))
                .put("printing_ready_email_notifications", user.get("printing_ready_email_notifications"))
                .put("selfservice_ready_email_notifications", user.get("selfservice_ready_email_notifications"));
    }

    private Response editProfile(JSONObject user, JSONObject body) throws Exception {
        String username = body.optString("username");
        if (!username.equals(user.getString("username")) && users.containsKey(username)) {
            return Response.json(error("El nombre de usuario está en uso"));
        }
        for (String key : new String[]{"first_name", "last_name", "email"}) user.put(key, body.optString(key));
        if (!username.equals(user.getString("username"))) {
            String old = user.getString("username");
            user.put("username", username);
            users.remove(old);
            users.put(username, user);
            roots.put(username, roots.remove(old));
            photos.put(username, photos.remove(old));
            movements.put(username, movements.remove(old));
            sessions.replaceAll((k, v) -> v.equals(old) ? username : v);
            for (JSONObject o : orders) if (o.getString("user").equals(old)) o.put("user", username);
        }
        return Response.json(ok().put("msg", "Datos guardados correctamente"));
    }

    private Response notifications(JSONObject user, JSONObject body) throws Exception {
        for (String key : new String[]{"printing_ready_email_notifications", "selfservice_ready_email_notifications"}) {
            if (body.has(key)) user.put(key, body.getBoolean(key));
        }
        return Response.json(ok());
    }

    private Response registerDevice(String username, JSONObject body) throws Exception {
        JSONObject device = new JSONObject().put("registration_id", body.getString("registration_id"))
                .put("name", body.optString("name")).put("device_id", body.optString("device_id")).put("user", username);
        devices.put(body.getString("registration_id"), device);
        return Response.json(device);
    }

    private Response removeDevice(String username, String id) throws Exception {
        JSONObject device = devices.get(id);
        if (device == null || !device.getString("user").equals(username)) return Response.json(error("No existe el dispositivo")).status(404);
        devices.remove(id);
        return Response.json(ok());
    }

    // ------------------------------------------------------------------ subjects and centres

    private JSONObject findSubject(String id) throws Exception {
        JSONArray centers = seed.getJSONArray("centers");
        for (int c = 0; c < centers.length(); c++) {
            JSONArray degrees = centers.getJSONObject(c).getJSONArray("degrees");
            for (int d = 0; d < degrees.length(); d++) {
                JSONArray courses = degrees.getJSONObject(d).getJSONArray("courses");
                for (int k = 0; k < courses.length(); k++) {
                    JSONArray subjects = courses.getJSONObject(k).getJSONArray("subjects");
                    for (int s = 0; s < subjects.length(); s++) {
                        if (subjects.getJSONObject(s).getString("id").equals(id)) {
                            return new JSONObject(subjects.getJSONObject(s).toString()).put("degree", degrees.getJSONObject(d).getString("name"));
                        }
                    }
                }
            }
        }
        return null;
    }

    private JSONArray userSubjects(JSONObject user) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray ids = user.getJSONArray("subjects");
        for (int i = 0; i < ids.length(); i++) result.put(findSubject(ids.getString(i)));
        return result;
    }

    private Response changeSubject(JSONObject user, String id, boolean add) throws Exception {
        if (findSubject(id) == null) return Response.json(error("La asignatura no existe"));
        JSONArray ids = user.getJSONArray("subjects"), kept = new JSONArray();
        for (int i = 0; i < ids.length(); i++) if (!ids.getString(i).equals(id)) kept.put(ids.getString(i));
        if (add) kept.put(id);
        user.put("subjects", kept);
        return Response.json(ok());
    }

    private JSONArray centers() throws Exception {
        JSONArray result = new JSONArray();
        JSONArray centers = seed.getJSONArray("centers");
        for (int i = 0; i < centers.length(); i++) {
            result.put(new JSONObject().put("id", centers.getJSONObject(i).getString("id")).put("name", centers.getJSONObject(i).getString("name")));
        }
        return result;
    }

    /** A centre with its degrees, courses and subjects for an academic year. */
    private Response center(String id, String year) throws Exception {
        boolean yearExists = false;
        JSONArray years = seed.getJSONArray("academic_years");
        for (int i = 0; i < years.length(); i++) yearExists |= years.getJSONObject(i).getString("id").equals(year);
        JSONArray centers = seed.getJSONArray("centers");
        for (int i = 0; i < centers.length(); i++) {
            if (centers.getJSONObject(i).getString("id").equals(id)) {
                JSONObject center = new JSONObject(centers.getJSONObject(i).toString());
                if (!yearExists) center.put("degrees", new JSONArray());
                return Response.json(center);
            }
        }
        return Response.json(error("El centro no existe"));
    }

    // ------------------------------------------------------------------ shops, prices, wallet

    private JSONObject shop(String id) throws Exception {
        JSONArray shops = seed.getJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) if (shops.getJSONObject(i).getString("id").equals(id)) return shops.getJSONObject(i);
        return null;
    }

    private static JSONObject shopRef(JSONObject shop) throws Exception {
        return new JSONObject().put("id", shop.getString("id")).put("name", shop.getString("name"));
    }

    private JSONArray shopRefs() throws Exception {
        JSONArray result = new JSONArray();
        JSONArray shops = seed.getJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) result.put(shopRef(shops.getJSONObject(i)));
        return result;
    }

    private Response setFavorite(JSONObject user, String id) throws Exception {
        if (shop(id) == null) return Response.json(error("El centro no existe"));
        user.put("favorite_shop", id);
        return Response.json(ok());
    }

    private Response nup() throws Exception {
        JSONArray data = new JSONArray();
        JSONArray nup = seed.getJSONArray("nup");
        for (int i = 0; i < nup.length(); i++) data.put(new JSONArray().put(nup.getString(i)));
        return Response.json(new JSONObject().put("data", data));
    }

    private Response paperSizes(String shopId) throws Exception {
        JSONObject shop = shop(shopId);
        return Response.json(new JSONObject().put("data", shop == null ? new JSONArray() : shop.getJSONArray("paper_sizes"))
                .put("max_copies", seed.getInt("max_copies")));
    }

    /** Billing stand-in: a code is paid only if it is in paidCodes, which nothing here fills. */
    private Response reloadBalance(JSONObject user, String code) throws Exception {
        Double amount = paidCodes.remove(code);
        if (amount == null) return Response.json(new JSONObject().put("msg", "El código " + code + " no es válido o ya se ha usado"));
        user.put("balance", user.getDouble("balance") + amount);
        addMovement(user.getString("username"), amount, "Recarga con código " + code, null, code);
        return Response.json(ok().put("msg", "Recarga realizada: " + money(amount) + "€"));
    }

    /** prepayment: the prepaid code a top-up used, or null, which the server writes "None". */
    private void addMovement(String username, double amount, String detail, String order, String prepayment) throws Exception {
        JSONObject movement = new JSONObject().put("admin_user", "").put("amount", money(amount) + "€").put("amount_number", amount)
                .put("creation_datetime", now()).put("last_update_datetime", now()).put("detail", detail)
                .put("prepayment", prepayment == null ? "None" : prepayment).put("recipient_user", username);
        if (order != null) movement.put("order", order);
        movements.get(username).add(0, movement);
    }

    /**
     * The price of one job at a shop, or null when the shop has no price for it: documents and
     * notes by the rule that matches colour, duplex and paper (price per side after n-up, times
     * copies), books by the shop's price of the chosen format, photos by size.
     */
    Double jobPrice(JSONObject shop, JSONObject job) throws Exception {
        String type = job.optString("type");
        if (type.equals("book")) {
            JSONObject book = book(job.optString("fnode_id"));
            if (book == null) return null;
            JSONArray versions = book.getJSONArray("versions");
            for (int i = 0; i < versions.length(); i++) {
                if (!versions.getJSONObject(i).getString("format").equals(job.optString("formatSelected"))) continue;
                JSONArray shops = versions.getJSONObject(i).getJSONArray("shops");
                for (int j = 0; j < shops.length(); j++) {
                    if (shops.getJSONObject(j).getString("id").equals(shop.getString("id"))) {
                        return Double.parseDouble(shops.getJSONObject(j).getString("price")) * job.optInt("copies", 1);
                    }
                }
            }
            return null;
        }
        if (job.has("size")) { // a photo
            JSONArray prices = shop.getJSONArray("photo_prices");
            String size = job.getString("size").equals("size1") ? "15x10" : "20x15";
            for (int i = 0; i < prices.length(); i++) {
                if (prices.getJSONObject(i).getString("size").equals(size)) {
                    return prices.getJSONObject(i).getDouble("price") * job.getJSONObject("options").optInt("copies", 1);
                }
            }
            return null;
        }
        JSONArray rules = shop.getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.getString("color_mode").equals(job.optString("colormode")) && rule.getString("is_duplex").equals(job.optString("duplex"))
                    && rule.getString("paper_size").equals(job.optString("paper_size"))) {
                int pages = job.has("start_page") && job.has("end_page") ? job.getInt("end_page") - job.getInt("start_page") + 1 : pagesOf(job);
                int nup = Integer.parseInt(job.optString("nup", "1"));
                int sides = (pages + nup - 1) / nup;
                return Double.parseDouble(rule.getString("price")) * sides * job.optInt("copies", 1);
            }
        }
        return null;
    }

    private int pagesOf(JSONObject job) throws Exception {
        Node node = nodes.get(job.optString("fnode_id"));
        return node != null ? node.numPages : 1;
    }

    /** The jobs of a request: documents, notes and books, then photos. */
    private static List<JSONObject> jobs(JSONObject body, String key) throws Exception {
        List<JSONObject> jobs = new ArrayList<>();
        for (String k : new String[]{key, "photos"}) {
            JSONArray array = body.optJSONArray(k);
            for (int i = 0; array != null && i < array.length(); i++) jobs.add(array.getJSONObject(i));
        }
        return jobs;
    }

    /** Total price at a shop; "undefined" is set when some job has no price there. */
    private double orderPrice(JSONObject shop, List<JSONObject> jobs, boolean[] undefined) throws Exception {
        double total = 0;
        for (JSONObject job : jobs) {
            Double price = jobPrice(shop, job);
            if (price == null) undefined[0] = true;
            else total += price;
        }
        return total;
    }

    /** Why a service and payment can't be used at a shop for an order of this price. */
    private JSONArray reasons(JSONObject user, JSONObject shop, String service, String payment, double price) throws Exception {
        JSONArray reasons = new JSONArray();
        if (!contains(shop.getJSONArray("allowed_service_types"), service)) reasons.put("El centro no ofrece este servicio");
        if (!contains(shop.getJSONArray("allowed_payment_methods"), payment)) reasons.put("El centro no acepta este método de pago");
        if (payment.equals("wallet") && user.getDouble("balance") < price) {
            reasons.put("Saldo insuficiente: el pedido cuesta " + money(price) + "€ y tienes " + money(user.getDouble("balance")) + "€");
        }
        return reasons;
    }

    private static boolean contains(JSONArray array, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) if (array.getString(i).equals(value)) return true;
        return false;
    }

    private JSONArray availableShops(JSONObject user, JSONObject body) throws Exception {
        JSONArray result = new JSONArray();
        List<JSONObject> jobs = jobs(body, "joboptions");
        JSONArray shops = seed.getJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) {
            JSONObject shop = shops.getJSONObject(i);
            boolean[] undefined = {false};
            double price = orderPrice(shop, jobs, undefined);
            JSONObject prices = new JSONObject();
            JSONObject notElegible = new JSONObject();
            for (String service : new String[]{"shop", "selfservice"}) {
                JSONObject byPayment = new JSONObject();
                for (String payment : new String[]{"cash", "wallet"}) byPayment.put(payment, reasons(user, shop, service, payment, price));
                notElegible.put(service, byPayment);
            }
            JSONArray methods = shop.getJSONArray("allowed_payment_methods");
            for (int j = 0; j < methods.length(); j++) prices.put(methods.getString(j), new JSONObject().put("order_price", price));
            JSONArray printers = new JSONArray();
            JSONArray selfservice = shop.getJSONArray("selfservice_printers");
            for (int j = 0; j < selfservice.length(); j++) {
                JSONArray printerReasons = reasons(user, shop, "selfservice", "wallet", price);
                printers.put(new JSONObject().put("location", selfservice.getJSONObject(j).getString("location"))
                        .put("elegible", printerReasons.length() == 0).put("not_elegible_reason", printerReasons));
            }
            result.put(new JSONObject().put("id", shop.getString("id")).put("name", shop.getString("name"))
                    .put("latitude", shop.get("latitude")).put("longitude", shop.get("longitude"))
                    .put("location", shop.getString("location")).put("opening_info", shop.getString("opening_info"))
                    .put("allowed_service_types", shop.getJSONArray("allowed_service_types"))
                    .put("allowed_payment_methods", methods).put("prices", prices)
                    .put("order_price_has_undefined_jobs", undefined[0])
                    .put("service_type_home_delivery", shop.getBoolean("home_delivery"))
                    .put("some_shop_printer_elegible", contains(shop.getJSONArray("allowed_service_types"), "shop"))
                    .put("some_selfservice_printer_elegible", selfservice.length() > 0)
                    .put("paper_sizes", shop.getJSONArray("paper_sizes"))
                    .put("selfservice_printers", printers).put("not_elegible_reason", notElegible));
        }
        return result;
    }

    /** Records an order, or answers 400 with the reasons why it can't be made. */
    private Response order(JSONObject user, JSONObject body, String key) throws Exception {
        JSONObject shop = shop(String.valueOf(body.opt("shop")));
        if (shop == null) return Response.text(new JSONArray().put("El centro no existe").toString(), "application/json").status(400);
        String service = body.optString("service_type"), payment = body.optString("payment_method");
        List<JSONObject> jobs = jobs(body, key);
        boolean[] undefined = {false};
        double price = orderPrice(shop, jobs, undefined);
        boolean delivery = body.has("delivery_address");
        JSONArray reasons = reasons(user, shop, delivery ? "home_delivery" : service, payment, price);
        if (delivery && !shop.getBoolean("home_delivery")) reasons.put("El centro no hace envíos a domicilio");
        if (service.equals("selfservice") && !payment.equals("wallet")) reasons.put("El autoservicio solo se paga con monedero");
        if (reasons.length() > 0) return Response.text(reasons.toString(), "application/json").status(400);

        String id = String.valueOf(nextId++);
        JSONArray printings = new JSONArray();
        for (JSONObject job : jobs) printings.put(new JSONObject().put("filename", jobName(user, job)));
        JSONObject order = new JSONObject().put("id", id).put("user", user.getString("username")).put("shop", shop.getString("id"))
                .put("shop_name", shop.getString("name")).put("service_type", service).put("payment_method", payment)
                .put("price", money(price)).put("creation_datetime", now()).put("printings", printings)
                .put("status", service.equals("selfservice") ? "selfservice" : "pending")
                .put("selfservice_status", service.equals("selfservice") ? "ready" : "none");
        if (delivery) order.put("delivery_address", body.getJSONObject("delivery_address"));
        orders.add(order);
        if (payment.equals("wallet")) {
            user.put("balance", user.getDouble("balance") - price);
            addMovement(user.getString("username"), -price, "Pedido " + id + " en " + shop.getString("name"), id, null);
        }
        return Response.json(ok().put("id", id));
    }

    private String jobName(JSONObject user, JSONObject job) throws Exception {
        if (job.has("size")) return "Foto " + job.optString("id") + " (" + (job.getString("size").equals("size1") ? "15x10" : "20x15") + ")";
        if (job.has("filename")) return job.getString("filename");
        Node node = nodes.get(job.optString("fnode_id"));
        return node != null ? node.name : job.optString("fnode_id");
    }

    private JSONArray history(String username) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).getString("user").equals(username)) result.put(orders.get(i));
        return result;
    }

    private JSONArray pendingSelfService(String username) throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject o : orders) {
            // Self-service orders not yet printed, whatever their sub-status.
            if (o.getString("user").equals(username) && o.getString("service_type").equals("selfservice") && o.getString("status").equals("selfservice")) {
                result.put(o);
            }
        }
        return result;
    }

    /** Releases a self-service order at the printer whose QR code was scanned. */
    private Response release(String username, String id, String qrcode) throws Exception {
        for (JSONObject o : orders) {
            if (!o.getString("id").equals(id) || !o.getString("user").equals(username)) continue;
            if (!o.getString("selfservice_status").equals("ready")) return Response.text("El pedido ya se ha impreso", "text/plain; charset=utf-8");
            JSONArray printers = shop(o.getString("shop")).getJSONArray("selfservice_printers");
            for (int i = 0; i < printers.length(); i++) {
                if (printers.getJSONObject(i).getString("qrcode").equals(qrcode)) {
                    o.put("selfservice_status", "released").put("status", "printed");
                    // A JSON string, as the app compares it: "ok" with its quotes.
                    return Response.text("\"ok\"", "application/json; charset=utf-8");
                }
            }
            return Response.text("Este código QR no es de una impresora de " + o.getString("shop_name"), "text/plain; charset=utf-8");
        }
        return Response.text("El pedido no existe", "text/plain; charset=utf-8");
    }

    // ------------------------------------------------------------------ documents

    private Node newNode(String name, String type, Node parent) throws Exception {
        Node node = new Node();
        node.id = String.valueOf(nextId++);
        node.name = name;
        node.type = type;
        node.parent = parent == null ? null : parent.id;
        node.date = now();
        nodes.put(node.id, node);
        if (parent != null) parent.contents.add(node);
        return node;
    }

    private Node newFile(Node parent, String name, String mimetype, byte[] data) throws Exception {
        Node file = newNode(name, "file", parent);
        file.uuid = UUID.randomUUID().toString();
        file.mimetype = mimetype != null ? mimetype : "application/octet-stream";
        file.data = data;
        file.readyAt = System.currentTimeMillis() + processingMillis;
        nodes.put(file.uuid, file);
        return file;
    }

    /** A node of this user's documents, by id or uuid. */
    private Node own(String username, String id) throws Exception {
        Node node = nodes.get(id);
        if (node == null) return null;
        Node root = roots.get(username);
        for (Node n = node; n != null; n = n.parent == null ? null : nodes.get(n.parent)) if (n == root) return node;
        return null;
    }

    private String pathOf(Node node) throws Exception {
        return node.parent == null ? "/" : pathOf(nodes.get(node.parent)) + node.name + (node.type.equals("directory") ? "/" : "");
    }

    private JSONObject nodeJson(Node node, boolean deep) throws Exception {
        JSONObject json = new JSONObject().put("id", node.id).put("name", node.name).put("type", node.type)
                .put("parent", node.parent == null ? JSONObject.NULL : node.parent).put("date", node.date).put("path", pathOf(node))
                .put("is_downloadable", "true").put("is_printed", "false").put("is_readonly", "false").put("is_shared", "false");
        if (node.type.equals("directory")) {
            if (deep) {
                JSONArray contents = new JSONArray();
                for (Node child : node.contents) contents.put(nodeJson(child, true));
                json.put("contents", contents);
            }
        } else {
            json.put("uuid", node.uuid).put("mimetype", node.mimetype).put("size", String.valueOf(node.data.length))
                    .put("num_pages", node.numPages).put("has_pdf_version", "false").put("has_preview", "true")
                    .put("preview_url", "/api/filesystem/preview/" + node.id)
                    .put("ready", System.currentTimeMillis() >= node.readyAt ? "true" : "false");
        }
        return json;
    }

    private Response upload(Request req) throws Exception {
        Map<String, Object> form = multipart(req);
        Node parent = own(req.user, (String) form.get("parent_id"));
        if (parent == null || !parent.type.equals("directory") || !(form.get("qqfile") instanceof byte[])) {
            // A refused upload answers 400 with the reason.
            return Response.json(error("No se ha podido subir el archivo")).status(400);
        }
        String name = (String) form.get("qqfile.name");
        Node file = newFile(parent, name, URLConnection.guessContentTypeFromName(name), (byte[]) form.get("qqfile"));
        if (file.mimetype.startsWith("text/")) file.numPages = Math.max(1, new String(file.data, StandardCharsets.UTF_8).split("\f").length);
        return Response.json(ok().put("success", true).put("fnode", nodeJson(file, false)));
    }

    private Response download(String username, String id) throws Exception {
        Node node = own(username, id);
        if (node == null) node = publicNode(id);
        if (node == null || node.data == null) return Response.json(error("El archivo no existe")).status(404);
        return file(node.data, node.mimetype).header("Content-Disposition", "attachment; filename=\"" + node.name + "\"");
    }

    private Response file(byte[] data, String type) throws Exception {
        Response r = new Response();
        r.type = type;
        r.body = data;
        return r;
    }

    private Response preview(String username, String id) throws Exception {
        Node node = own(username, id);
        if (node == null) node = publicNode(id);
        if (node == null || node.data == null) return Response.json(error("El archivo no existe")).status(404);
        return file(previewOf(node), "image/png");
    }

    /** An image file is its own preview; any other file gets a page drawn with its name. */
    private static byte[] previewOf(Node node) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(node.data));
        if (image == null) {
            image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xCFD8DC));
            g.fillRect(0, 0, 60, 80);
            g.setColor(new Color(0x37474F));
            g.fillRect(0, 0, 60, 12);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Response newDirectory(String username, JSONObject body) throws Exception {
        Node parent = own(username, body.optString("parent_id"));
        String name = body.optString("name").trim();
        if (parent == null || name.isEmpty()) return Response.json(error("No se ha podido crear la carpeta"));
        return Response.json(ok().put("fnode", nodeJson(newNode(name, "directory", parent), false)));
    }

    private Response deleteNode(String username, String id) throws Exception {
        Node node = own(username, id);
        if (node == null || node.parent == null) return Response.json(error("No se ha podido borrar"));
        nodes.get(node.parent).contents.remove(node);
        forget(node);
        return Response.json(ok());
    }

    private void forget(Node node) throws Exception {
        nodes.remove(node.id);
        if (node.uuid != null) nodes.remove(node.uuid);
        for (Node child : node.contents) forget(child);
    }

    private Response rename(String username, JSONObject body) throws Exception {
        Node node = own(username, body.optString("fnode"));
        String name = body.optString("name").trim();
        if (node == null || name.isEmpty()) return Response.json(error("No se ha podido renombrar"));
        node.name = name;
        return Response.json(ok());
    }

    private Response mfinfo(String username, JSONArray ids) throws Exception {
        JSONArray fnodes = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Node node = own(username, ids.getString(i));
            if (node != null) fnodes.put(nodeJson(node, false));
        }
        return Response.json(new JSONObject().put("fnodes", fnodes));
    }

    // ------------------------------------------------------------------ public documents, notes, books

    private final Map<String, Node> publicNodes = new HashMap<>();

    private Node publicNode(String id) throws Exception {
        if (publicNodes.isEmpty()) {
            JSONArray docs = seed.getJSONArray("public_documents");
            for (int i = 0; i < docs.length(); i++) {
                JSONObject d = docs.getJSONObject(i);
                Node node = new Node();
                node.id = d.getString("id");
                node.uuid = d.getString("uuid");
                node.name = d.getString("name");
                node.type = "file";
                node.mimetype = d.getString("mimetype");
                node.numPages = d.getInt("num_pages");
                node.date = now();
                node.data = d.getString("text").getBytes(StandardCharsets.UTF_8);
                publicNodes.put(node.id, node);
                publicNodes.put(node.uuid, node);
            }
        }
        return publicNodes.get(id);
    }

    private JSONObject publicDocuments(Request req) throws Exception {
        publicNode("");
        JSONArray contents = new JSONArray();
        JSONArray docs = seed.getJSONArray("public_documents");
        for (int i = 0; i < docs.length(); i++) {
            Node node = publicNode(docs.getJSONObject(i).getString("id"));
            contents.put(nodeJson(node, false).put("parent", "public"));
        }
        return new JSONObject().put("contents", contents);
    }

    private JSONObject lectureNotes() throws Exception {
        JSONArray contents = new JSONArray();
        JSONArray courses = seed.getJSONArray("lecture_notes");
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = new JSONObject(courses.getJSONObject(i).toString()).put("type", "directory");
            JSONArray books = course.getJSONArray("contents");
            for (int j = 0; j < books.length(); j++) {
                JSONObject folder = books.getJSONObject(j).put("type", "directory");
                JSONArray leaves = folder.getJSONArray("contents");
                for (int k = 0; k < leaves.length(); k++) {
                    JSONObject leaf = leaves.getJSONObject(k);
                    if (leaf.has("type")) {
                        leaf.put("preview_url", "/media/notes/" + leaf.getString("id") + ".png").put("lecture_note", new JSONObject().put("id", leaf.getString("id")))
                                .put("is_downloadable", "true").put("has_preview", "true");
                    } else {
                        leaves.put(k, bookJson(book(leaf.getString("id"))));
                    }
                }
            }
            contents.put(course);
        }
        return new JSONObject().put("contents", contents);
    }

    private JSONObject book(String id) throws Exception {
        JSONArray books = seed.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) if (books.getJSONObject(i).getString("id").equals(id)) return books.getJSONObject(i);
        return null;
    }

    private String baseUrl;

    private JSONObject bookJson(JSONObject book) throws Exception {
        JSONObject json = new JSONObject(book.toString());
        json.put("image", baseUrl + "/media/books/" + book.getString("id") + ".png").put("creation_datetime", now()).put("last_update_datetime", now());
        return json;
    }

    private JSONObject categories() throws Exception {
        JSONArray contents = new JSONArray();
        JSONArray categories = seed.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) contents.put(new JSONObject().put("name", categories.getString(i)));
        return new JSONObject().put("contents", contents);
    }

    private JSONObject books(Request req) throws Exception {
        String category = req.param("category");
        JSONArray contents = new JSONArray();
        JSONArray books = seed.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (category == null || category.isEmpty() || contains(book.getJSONArray("categories"), category)) contents.put(bookJson(book));
        }
        return new JSONObject().put("contents", contents);
    }

    /** Book covers and note previews: a page drawn for each. */
    private Response media(String path) throws Exception {
        Node page = new Node();
        page.data = new byte[0];
        return file(previewOf(page), "image/png");
    }

    private Response page(String path) throws Exception {
        JSONObject legal = seed.getJSONObject("legal");
        if (!legal.has(path)) return Response.text("<h1>No encontrado</h1>", "text/html; charset=utf-8").status(404);
        return Response.text("<html><body>" + legal.getString(path) + "</body></html>", "text/html; charset=utf-8");
    }

    // ------------------------------------------------------------------ photos

    private JSONObject photoList(String username) throws Exception {
        JSONArray contents = new JSONArray();
        for (Photo photo : photos.get(username)) {
            contents.put(new JSONObject().put("id", photo.id).put("width", photo.width).put("height", photo.height)
                    .put("preview_url_0", "/api/photos/preview/" + photo.id));
        }
        return new JSONObject().put("contents", contents);
    }

    private Response uploadPhoto(Request req) throws Exception {
        Map<String, Object> form = multipart(req);
        byte[] data = (byte[]) form.get("qqfile");
        BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) return Response.json(error("El archivo no es una imagen")).status(400);
        Photo photo = new Photo();
        photo.id = String.valueOf(nextId++);
        photo.width = image.getWidth();
        photo.height = image.getHeight();
        photo.data = data;
        photos.get(req.user).add(photo);
        return Response.json(ok().put("id", photo.id));
    }

    private Response photoPreview(String username, String id) throws Exception {
        for (Photo photo : photos.get(username)) if (photo.id.equals(id)) return file(photo.data, "image/png");
        return Response.json(error("La foto no existe")).status(404);
    }

    private Response deletePhotos(String username, JSONArray ids) throws Exception {
        List<String> remove = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) remove.add(String.valueOf(ids.get(i)));
        photos.get(username).removeIf(photo -> remove.contains(photo.id));
        return Response.json(ok());
    }

    // ------------------------------------------------------------------ multipart

    /** The fields of a multipart/form-data body; a file part gives its bytes and "name.name". */
    private static Map<String, Object> multipart(Request req) throws Exception {
        Map<String, Object> form = new HashMap<>();
        String type = req.headers.get("Content-Type");
        Matcher b = Pattern.compile("boundary=(.+)").matcher(type == null ? "" : type);
        if (!b.find()) return form;
        byte[] boundary = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        String separator = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(separator))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                // The app ends the file part with two line breaks before the closing boundary.
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                form.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                form.put(name.group(1) + ".name", new String(filename.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                form.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
