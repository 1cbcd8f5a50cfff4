/*
 * Stand-in for the app's server, which can't be had here: channels_list.php, getpict.php,
 * promo-codes.php, likes.php and the pictures, answered on 127.0.0.1 from server-data.json beside
 * this file (stubs/data). GET queries and POST forms alike.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServerStandIn {
    /** The system property that AppConst and ServerInteraction read the server's address from. */
    public static final String ADDRESS_PROPERTY = "churches.server";

    private final JSONObject data;
    private final String address;
    private final Map<String, Integer> nextPicture = new HashMap<>();
    private final Map<String, Integer> marks = new HashMap<>();

    /** Starts the server once for this JVM and points the app at it; returns its address. */
    public static synchronized String start() throws IOException {
        if (System.getProperty(ADDRESS_PROPERTY) == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            String address = "http://127.0.0.1:" + server.getAddress().getPort();
            final ServerStandIn stand_in = new ServerStandIn(address);
            server.createContext("/", exchange -> stand_in.handle(exchange));
            server.start();
            System.setProperty(ADDRESS_PROPERTY, address);
        }
        return System.getProperty(ADDRESS_PROPERTY);
    }

    private ServerStandIn(String address) throws IOException {
        this.address = address;
        try {
            data = new JSONObject(new String(read("/server-data.json"), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        try {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            params.putAll(params(new String(readAll(exchange.getRequestBody()), "UTF-8")));
            if (path.startsWith("/images/")) {
                answer = read(path);
            } else {
                answer = answer(path, params).getBytes("UTF-8");
            }
        } catch (JSONException | ParseException | IOException e) {
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
        exchange.close();
    }

    private String answer(String path, Map<String, String> params) throws JSONException, ParseException {
        String user = params.get("type") + ":" + params.get("username");
        switch (path) {
            case "/channels_list.php":
                JSONArray channels = new JSONArray();
                JSONArray all = data.getJSONArray("channels");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject channel = new JSONObject(all.getJSONObject(i).toString());
                    channels.put(channel.put("image", address + "/images/" + channel.getString("image")));
                }
                return channels.toString();
            case "/getpict.php":
                return picture(user, params);
            case "/promo-codes.php":
                JSONObject code = data.getJSONObject("promo_codes").optJSONObject(String.valueOf(params.get("value")));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (code == null || format.parse(code.getString("date_expired")).before(new Date())) {
                    return "invalid code";
                }
                return code.toString();
            case "/likes.php":
                int thumbs = Integer.parseInt(params.get("thumbs"));
                marks.put(user + "|" + params.get("cardnum"), thumbs);
                return new JSONObject().put("cardid", params.get("cardnum")).put("thumbs", thumbs).toString();
            default:
                return null;
        }
    }

    // The channel's picture with pict_id where given, else its next one in turn for this user
    private String picture(String user, Map<String, String> params) throws JSONException {
        JSONArray pictures = data.getJSONObject("pictures").optJSONArray(String.valueOf(params.get("cameraid")));
        if (pictures == null) {
            return "";
        }
        JSONObject picture = null;
        for (int i = 0; i < pictures.length(); i++) {
            if (pictures.getJSONObject(i).getString("id").equals(params.get("pict_id"))) {
                picture = pictures.getJSONObject(i);
            }
        }
        if (picture == null) {
            String turn = user + "|" + params.get("cameraid");
            int index = nextPicture.containsKey(turn) ? nextPicture.get(turn) : 0;
            nextPicture.put(turn, index + 1);
            picture = pictures.getJSONObject(index % pictures.length());
        }
        String cardId = picture.getString("id");
        Integer thumbs = marks.get(user + "|" + cardId);
        return new JSONObject()
                .put("cardid", cardId)
                .put("title", inLanguage(picture.getJSONObject("title"), params.get("lang")))
                .put("desc", inLanguage(picture.getJSONObject("desc"), params.get("lang")))
                .put("image", address + "/images/" + picture.getString("image"))
                .put("thumbs", thumbs == null ? 0 : thumbs)
                .toString();
    }

    private static String inLanguage(JSONObject texts, String lang) throws JSONException {
        return texts.has(String.valueOf(lang)) ? texts.getString(lang) : texts.getString("en");
    }

    private static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && encoded.length() > 0) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] read(String resource) throws IOException {
        InputStream in = ServerStandIn.class.getResourceAsStream(resource);
        return in == null ? null : readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
