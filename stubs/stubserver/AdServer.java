// Stand-in for the ad server of com.calbevik.ad (an ad service, not rebuilt): a plain server on a
// loopback port that answers ad requests for the slots given to it with the JSON that
// AdRequester.parseResponse reads (403 for an unknown slot, an empty body for a slot without ads),
// serves each ad's image, and records the impression beacons and the click beacons, which redirect
// to the ad's target.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer implements HttpHandler {
    /** The system properties that AdRequester reads its two hosts from. */
    public static final String SERVER_PROPERTY = "calbevik.ad.server";
    public static final String BEACON_PROPERTY = "calbevik.ad.beacon";
    private static final int WIDTH = 320;
    private static final int HEIGHT = 50;

    private final HttpServer mServer;
    private final String mBase;
    private final Map<String, List<Map<String, Object>>> mSlots = new HashMap<String, List<Map<String, Object>>>();
    public final List<String> adRequests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> impressions = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> clicks = Collections.synchronizedList(new ArrayList<String>());

    public AdServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Starts a server and points AdRequester's ad and beacon hosts at it. */
    public static AdServer start() throws IOException {
        AdServer server = new AdServer();
        System.setProperty(SERVER_PROPERTY, server.mBase);
        System.setProperty(BEACON_PROPERTY, server.mBase);
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Opens a slot that has no ads yet. */
    public synchronized void addSlot(String slotId) {
        if (!mSlots.containsKey(slotId)) mSlots.put(slotId, new ArrayList<Map<String, Object>>());
    }

    /** Adds an ad to a slot; restriction is null, a package name or an {"op", "v"} object. */
    public synchronized void addAd(String slotId, String title, Object restriction) {
        addSlot(slotId);
        Map<String, Object> ad = new LinkedHashMap<String, Object>();
        ad.put("cm", mBase + "/landing/" + title);
        ad.put("cmv", mBase + "/viewed/" + title);
        ad.put("cr", title);
        ad.put("img", mBase + "/img/" + title + ".png");
        if (restriction != null) ad.put("r", restriction);
        mSlots.get(slotId).add(ad);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String type = "text/plain";
        byte[] body = new byte[0];
        if (path.equals("/ad")) {
            adRequests.add(query.get("i"));
            List<Map<String, Object>> ads;
            synchronized (this) {
                ads = mSlots.get(query.get("i"));
                ads = ads == null ? null : new ArrayList<Map<String, Object>>(ads);
            }
            if (ads == null) {
                status = 403;
            } else if (!ads.isEmpty()) {
                Map<String, Object> response = new LinkedHashMap<String, Object>();
                response.put("t", "banner");
                response.put("ots", Long.toHexString(System.nanoTime()));
                response.put("w", WIDTH);
                response.put("h", HEIGHT);
                response.put("ads", ads);
                type = "application/json";
                body = new Gson().toJson(response).getBytes("UTF-8");
            }
        } else if (path.startsWith("/img/")) {
            type = "image/png";
            body = image(path.substring(5));
        } else if (path.equals("/imp")) {
            impressions.add(query.get("c"));
        } else if (path.equals("/r")) {
            clicks.add(query.get("c"));
            status = 302;
            exchange.getResponseHeaders().set("Location", query.get("a"));
        } else {
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A banner in a colour of its own for each ad. */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}
