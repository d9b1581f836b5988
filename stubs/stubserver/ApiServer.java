// Stand-in for the app's JSON API server, which can't be had here: a small working replacement, in
// memory, on a loopback port. It answers every path the app's Resource classes call, in the shapes
// their parse code reads, and keeps users (by bearer token), icons, posts, reports, blocks,
// locations, device tokens, footprints, rooms, messages and what each user has read.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer implements HttpHandler {
    /** The system property that APIClient reads its endpoint from. */
    public static final String ENDPOINT_PROPERTY = "magicaltalk.endpoint";
    private static final double NEARBY_KM = 50;

    private final Gson mGson = new Gson();
    private final HttpServer mServer;
    private final String mBase;

    public final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, String> tokens = new HashMap<String, String>();
    public final Map<String, double[]> locations = new HashMap<String, double[]>();
    public final Map<String, List<String>> deviceTokens = new HashMap<String, List<String>>();
    public final Map<String, List<String>> footprints = new HashMap<String, List<String>>();
    public final Map<String, List<String>> blocks = new HashMap<String, List<String>>();
    public final List<Map<String, Object>> posts = new ArrayList<Map<String, Object>>();
    public final List<String[]> reports = new ArrayList<String[]>();
    public final List<byte[]> icons = new ArrayList<byte[]>();
    public final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    private int mNextUserId = 1;
    private int mNextPostId = 1;
    private int mNextRoomId = 1;

    public static class Room {
        public int id;
        public List<String> members = new ArrayList<String>();
        public List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
        public Map<String, Integer> read = new HashMap<String, Integer>();
        public int updateAt;
    }

    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public ApiServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Starts a server and points APIClient's endpoint at it. */
    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer();
        System.setProperty(ENDPOINT_PROPERTY, server.getEndpoint());
        return server;
    }

    public String getEndpoint() {
        return mBase + "/v1";
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getRawPath();
            Matcher icon = Pattern.compile("/icons/(\\d+)\\.jpg").matcher(path);
            if (icon.matches()) {
                synchronized (this) {
                    int n = Integer.parseInt(icon.group(1));
                    if (n >= icons.size()) throw new HttpError(404, "no such icon");
                    body = icons.get(n);
                }
                type = "image/jpeg";
            } else {
                Map<String, Object> params = readParams(exchange);
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                Object result;
                synchronized (this) {
                    result = route(exchange.getRequestMethod(), path.replaceFirst("^/v1/", ""), params, token);
                }
                body = mGson.toJson(result).getBytes("UTF-8");
            }
        } catch (HttpError e) {
            status = e.status;
            body = mGson.toJson(Collections.singletonMap("message", e.getMessage())).getBytes("UTF-8");
        } catch (RuntimeException e) {
            status = 500;
            body = mGson.toJson(Collections.singletonMap("message", String.valueOf(e))).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Object route(String method, String path, Map<String, Object> p, String token) throws HttpError {
        String[] seg = path.split("/");
        boolean post = "POST".equals(method);
        if (path.equals("users/new") && post) return newUser(p);
        if (path.equals("users/search")) return Collections.singletonMap("users", search(p));
        if (path.equals("posts/timeline")) return Collections.singletonMap("posts", page(timeline(), p));
        String me = authorize(token);
        if (path.equals("users/edit") && post) {
            editUser(users.get(me), p);
            return success();
        }
        if (path.equals("users/footprints")) return Collections.singletonMap("users", usersOf(list(footprints, me)));
        if (path.equals("users/location") && post) {
            locations.put(me, new double[]{Double.parseDouble(str(p, "latitude")), Double.parseDouble(str(p, "longitude"))});
            return success();
        }
        if (path.equals("users/device_tokens/new") && post) {
            list(deviceTokens, me).add(str(p, "device_token"));
            return success();
        }
        if (seg[0].equals("users") && seg.length == 2) {
            Map<String, Object> user = user(seg[1]);
            if (!seg[1].equals(me)) {
                List<String> visitors = list(footprints, seg[1]);
                visitors.remove(me);
                visitors.add(0, me);
            }
            return Collections.singletonMap("user", user);
        }
        if (seg[0].equals("users") && seg.length == 3 && post) {
            user(seg[1]);
            if (seg[2].equals("block")) {
                if (!list(blocks, me).contains(seg[1])) list(blocks, me).add(seg[1]);
                return success();
            }
            if (seg[2].equals("unblock")) {
                list(blocks, me).remove(seg[1]);
                return success();
            }
        }
        if (path.equals("posts/new") && post) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("id", mNextPostId++);
            item.put("text", str(p, "text"));
            item.put("created_at", String.valueOf(now()));
            item.put("user_id", me);
            posts.add(item);
            return Collections.singletonMap("post_id", item.get("id"));
        }
        if (seg[0].equals("posts") && seg.length == 3 && seg[2].equals("report") && post) {
            reports.add(new String[]{me, seg[1]});
            return success();
        }
        if (path.equals("chat_rooms")) return Collections.singletonMap("chat_rooms", page(roomsOf(me, false), p));
        if (path.equals("chat_rooms/updated")) {
            List<Object> updated = roomsOf(me, true);
            return updated.isEmpty() ? success() : Collections.singletonMap("chat_rooms", updated);
        }
        if (path.equals("chat_rooms/new") && post) return Collections.singletonMap("room_id", newRoom(me, str(p, "with_user_id")));
        if (seg[0].equals("chat_rooms") && seg.length >= 3) {
            Room room = rooms.get(Integer.valueOf(seg[1]));
            if (room == null || !room.members.contains(me)) throw new HttpError(404, "no such room");
            if (seg[2].equals("destroy") && post) {
                rooms.remove(room.id);
                return success();
            }
            if (seg[2].equals("messages") && seg.length == 3) return Collections.singletonMap("messages", messages(room, me, p));
            if (seg[2].equals("messages") && seg[3].equals("new") && post) {
                Map<String, Object> message = new LinkedHashMap<String, Object>();
                message.put("user_id", me);
                message.put("text", str(p, "text"));
                message.put("created_at", now());
                message.put("sequence_number", room.messages.size() + 1);
                room.messages.add(message);
                room.read.put(me, room.messages.size());
                room.updateAt = now();
                return Collections.singletonMap("sequence_number", message.get("sequence_number"));
            }
        }
        throw new HttpError(404, "no such path: " + method + " " + path);
    }

    private String authorize(String token) throws HttpError {
        String me = token == null ? null : tokens.get(token);
        if (me == null) throw new HttpError(401, "invalid access token");
        users.get(me).put("last_loggedin_at", String.valueOf(now()));
        return me;
    }

    private Object newUser(Map<String, Object> p) throws HttpError {
        if (str(p, "nickname") == null || str(p, "nickname").isEmpty()) throw new HttpError(400, "nickname is required");
        String id = String.valueOf(mNextUserId++);
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("id", id);
        user.put("last_loggedin_at", String.valueOf(now()));
        users.put(id, user);
        editUser(user, p);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("user_id", Integer.valueOf(id));
        result.put("access_token", UUID.randomUUID().toString());
        result.put("refresh_token", UUID.randomUUID().toString());
        tokens.put((String) result.get("access_token"), id);
        return result;
    }

    private void editUser(Map<String, Object> user, Map<String, Object> p) {
        for (String key : Arrays.asList("nickname", "place", "biography")) {
            if (str(p, key) != null) user.put(key, str(p, key));
        }
        for (String key : Arrays.asList("gender", "age")) {
            if (str(p, key) != null && str(p, key).matches("\\d+")) user.put(key, Integer.valueOf(str(p, key)));
        }
        if (p.get("profile_icon") instanceof byte[]) {
            icons.add((byte[]) p.get("profile_icon"));
            String url = mBase + "/icons/" + (icons.size() - 1) + ".jpg";
            user.put("profile_icon", url);
            user.put("profile_icon_thumbnail", url);
        }
    }

    private List<Object> search(Map<String, Object> p) {
        List<Object> found = new ArrayList<Object>();
        for (Map<String, Object> user : users.values()) {
            Integer age = (Integer) user.get("age");
            if (str(p, "gender") != null && !Integer.valueOf(str(p, "gender")).equals(user.get("gender"))) continue;
            if (str(p, "fromAge") != null && (age == null || age < Integer.parseInt(str(p, "fromAge")))) continue;
            if (str(p, "toAge") != null && (age == null || age > Integer.parseInt(str(p, "toAge")))) continue;
            if ("1".equals(str(p, "nearby"))) {
                double[] at = locations.get(user.get("id"));
                if (at == null || distanceKm(at, Double.parseDouble(str(p, "latitude")), Double.parseDouble(str(p, "longitude"))) > NEARBY_KM) continue;
            }
            found.add(user);
        }
        return page(found, p);
    }

    private static double distanceKm(double[] at, double latitude, double longitude) {
        double dLat = Math.toRadians(latitude - at[0]);
        double dLon = Math.toRadians(longitude - at[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private List<Object> timeline() {
        List<Object> list = new ArrayList<Object>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Map<String, Object> item = new LinkedHashMap<String, Object>(posts.get(i));
            item.put("user", users.get(item.remove("user_id")));
            list.add(item);
        }
        return list;
    }

    private int newRoom(String me, String other) throws HttpError {
        user(other);
        for (Room room : rooms.values()) {
            if (room.members.contains(me) && room.members.contains(other)) return room.id;
        }
        Room room = new Room();
        room.id = mNextRoomId++;
        room.members.add(me);
        room.members.add(other);
        room.updateAt = now();
        rooms.put(room.id, room);
        return room.id;
    }

    /** The user's rooms, last updated first; unreadOnly keeps those with messages not yet read. */
    private List<Object> roomsOf(String me, boolean unreadOnly) {
        List<Room> mine = new ArrayList<Room>();
        for (Room room : rooms.values()) {
            Integer read = room.read.get(me);
            if (room.members.contains(me) && (!unreadOnly || room.messages.size() > (read == null ? 0 : read))) {
                mine.add(room);
            }
        }
        Collections.sort(mine, new java.util.Comparator<Room>() {
            @Override
            public int compare(Room a, Room b) {
                return b.updateAt != a.updateAt ? b.updateAt - a.updateAt : b.id - a.id;
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Room room : mine) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("id", room.id);
            item.put("members", usersOf(room.members));
            item.put("last_message", room.messages.isEmpty() ? null : room.messages.get(room.messages.size() - 1));
            item.put("update_at", room.updateAt);
            list.add(item);
        }
        return list;
    }

    /** A page of the room's messages, newest page first, or those after from_sequence_number; marks them read. */
    private List<Object> messages(Room room, String me, Map<String, Object> p) {
        List<Object> list = new ArrayList<Object>();
        String from = str(p, "from_sequence_number");
        if (from != null) {
            list.addAll(room.messages.subList(Math.min(Integer.parseInt(from), room.messages.size()), room.messages.size()));
        } else {
            int number = str(p, "number") == null ? 50 : Integer.parseInt(str(p, "number"));
            int page = str(p, "page") == null ? 0 : Integer.parseInt(str(p, "page"));
            int end = Math.max(room.messages.size() - page * number, 0);
            list.addAll(room.messages.subList(Math.max(end - number, 0), end));
        }
        room.read.put(me, room.messages.size());
        return list;
    }

    private List<Object> usersOf(List<String> ids) {
        List<Object> list = new ArrayList<Object>();
        for (String id : ids) {
            list.add(users.get(id));
        }
        return list;
    }

    private Map<String, Object> user(String id) throws HttpError {
        Map<String, Object> user = users.get(id);
        if (user == null) throw new HttpError(404, "no such user");
        return user;
    }

    private static List<Object> page(List<Object> all, Map<String, Object> p) {
        int number = str(p, "number") == null ? 50 : Integer.parseInt(str(p, "number"));
        int page = str(p, "page") == null ? 0 : Integer.parseInt(str(p, "page"));
        int from = Math.min(page * number, all.size());
        return new ArrayList<Object>(all.subList(from, Math.min(from + number, all.size())));
    }

    private static List<String> list(Map<String, List<String>> map, String key) {
        if (!map.containsKey(key)) map.put(key, new ArrayList<String>());
        return map.get(key);
    }

    private static Map<String, String> success() {
        return Collections.singletonMap("result", "success");
    }

    private static String str(Map<String, Object> p, String key) {
        Object value = p.get(key);
        return value instanceof String ? (String) value : null;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The query string, then a form or multipart body; a file part's value is its bytes. */
    private static Map<String, Object> readParams(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceFirst(".*boundary=", "").replaceFirst(";.*", "");
            String text = new String(body, "ISO-8859-1");
            for (String part : text.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find() || name.start() > split) continue;
                String value = part.substring(split + 4, part.length() - 2);
                boolean file = part.substring(0, split).contains("filename=");
                params.put(name.group(1), file ? value.getBytes("ISO-8859-1") : new String(value.getBytes("ISO-8859-1"), "UTF-8"));
            }
        } else {
            decodeForm(new String(body, "UTF-8"), params);
        }
        return params;
    }

    private static void decodeForm(String form, Map<String, Object> params) throws IOException {
        if (form == null) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
