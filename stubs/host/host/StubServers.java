/*
 * Starts the stand-ins for the two outside servers the app talks to, the store catalogue server
 * (StoreServer) and the shop/account server (ShopServer), on one HTTP server on this machine, and
 * points the app at it through its setting (AppUtils.SERVER). Each serves from data in stubs/data.
 */
package host;

import com.cytavex.android.multistore.util.AppUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServers {

    /** The stand-ins' data folder, from the project's root */
    public static final File DATA = new File("stubs/data");

    private static HttpServer server;

    /**
     * Starts the servers once, on a free port of the loopback address.
     */
    public static synchronized void start() throws IOException, org.json.JSONException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ws/mstore/apps", new StoreServer());
        server.createContext("/remote-api-json", new ShopServer());
        server.start();
        System.setProperty(AppUtils.SERVER, "http://localhost:" + server.getAddress().getPort());
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        return body;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
