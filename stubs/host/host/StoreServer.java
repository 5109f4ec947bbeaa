/*
 * Stand-in for the store catalogue server (XML over HTTP), which cannot be had. It answers the
 * addresses NetworkHelper and XmlPullFeedParser use, under /ws/mstore/apps, from the catalogue in
 * stubs/data/store.properties and the files in stubs/data/files: the config, the lists by type,
 * app info by id, the user's apps by the posted installed packages, status reports (recorded, and
 * held unanswered while a test asks), notify messages (stubs/data/notify.properties, plus an update
 * message for each posted package older than the catalogue's) and the files themselves.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StoreServer implements HttpHandler {

    private static final String XML = "application/xml; charset=utf-8";
    private static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<String>());
    private static volatile boolean holdDownloads;
    private static volatile boolean holdStatuses;

    private final Properties catalogue = load("store.properties");
    private final Properties messages = load("notify.properties");

    /** Every status report received, as "appid versionCode status userid" */
    public static List<String> statuses() {
        return new ArrayList<String>(STATUSES);
    }

    /**
     * While held, a package file download stops after half its bytes until it is let go.
     */
    public static void holdDownloads(boolean hold) {
        holdDownloads = hold;
    }

    /**
     * While held, a status report is recorded but not answered until it is let go.
     */
    public static void holdStatuses(boolean hold) {
        holdStatuses = hold;
    }

    private static Properties load(String name) {
        Properties properties = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(StubServers.DATA, name)), StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/ws/mstore/apps".length());
        Map<String, String> query = StubServers.query(exchange);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ws/mstore/apps";
        String body = StubServers.body(exchange);
        if (path.startsWith("/files/")) {
            sendFile(exchange, new File(new File(StubServers.DATA, "files"), path.substring("/files/".length())));
        } else if (path.equals("/config")) {
            sendXml(exchange, config(base));
        } else if (path.equals("/info") && query.containsKey("appid")) {
            List<String> ids = new ArrayList<String>();
            if (catalogue.containsKey(query.get("appid") + ".name")) {
                ids.add(query.get("appid"));
            }
            sendXml(exchange, feed(base, ids));
        } else if (path.equals("/status") && query.containsKey("appid") && query.containsKey("status")) {
            STATUSES.add(query.get("appid") + " " + query.get("versionCode") + " " + query.get("status") + " " + query.get("userid"));
            while (holdStatuses) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            StubServers.send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/notify")) {
            sendXml(exchange, notify(installed(body)));
        } else if ((path.isEmpty() || path.equals("/")) && query.containsKey("type")) {
            List<String> ids = new ArrayList<String>();
            Map<String, Integer> installed = installed(body);
            for (String id : catalogue.getProperty("apps").split(" ")) {
                List<String> lists = Arrays.asList(catalogue.getProperty(id + ".lists").split(" "));
                if (lists.contains(query.get("type")) || (query.get("type").equals("my") && installed.containsKey(id))) {
                    ids.add(id);
                }
            }
            sendXml(exchange, feed(base, ids));
        } else {
            StubServers.send(exchange, 400, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The "pkg:versionCode;" list of installed packages in a request body */
    private static Map<String, Integer> installed(String body) {
        Map<String, Integer> installed = new HashMap<String, Integer>();
        int apps = body.indexOf("<apps>");
        String list = apps < 0 ? body : body.substring(apps + 6, Math.max(apps + 6, body.indexOf("</apps>")));
        for (String entry : list.trim().split(";")) {
            int colon = entry.lastIndexOf(':');
            if (colon > 0) {
                installed.put(entry.substring(0, colon).trim(), Integer.parseInt(entry.substring(colon + 1).trim()));
            }
        }
        return installed;
    }

    private String config(String base) {
        String list = base + "?langCode=%s&type=%s";
        return "<X><Config>"
                + element("version", "1")
                + element("update", base + "/files/multistore.apk")
                + element("list", list) + element("wiz_list", list) + element("my_app_list", list)
                + element("info", base + "/info?appid=%s&versionCode=%s&langCode=%s")
                + element("sendStatus", base + "/status?appid=%s&versionCode=%s&status=%s&userid=%s&langCode=%s")
                + element("notify", base + "/notify?langCode=%s")
                + element("download", base + "/files/")
                + "</Config></X>";
    }

    private String feed(String base, List<String> ids) {
        StringBuilder xml = new StringBuilder("<FEED>").append(element("Region", catalogue.getProperty("region")));
        for (String id : ids) {
            xml.append("<Apk>").append(element("id", id))
                    .append(element("Name", catalogue.getProperty(id + ".name")))
                    .append(element("Description", catalogue.getProperty(id + ".description")))
                    .append(element("Developer", catalogue.getProperty(id + ".developer")))
                    .append(element("icon", base + "/files/" + catalogue.getProperty(id + ".icon")))
                    .append(element("FileSize", String.valueOf(new File(new File(StubServers.DATA, "files"), catalogue.getProperty(id + ".file")).length())))
                    .append(element("VersionCode", catalogue.getProperty(id + ".versionCode")))
                    .append(element("VersionName", catalogue.getProperty(id + ".versionName")));
            String price = catalogue.getProperty(id + ".price");
            xml.append("<Price value=\"").append(price).append("\" currency=\"").append(catalogue.getProperty(id + ".currency"))
                    .append("\" showPrice=\"").append(Double.parseDouble(price) != 0).append("\"/>");
            for (String permission : words(id + ".permissions")) {
                xml.append(element("permission", permission));
            }
            for (String screen : words(id + ".screens")) {
                xml.append(element("Screen", base + "/files/" + screen));
            }
            if (catalogue.getProperty(id + ".video") != null) {
                xml.append(element("Video", catalogue.getProperty(id + ".video")));
            }
            xml.append(element("FileName", base + "/files/" + catalogue.getProperty(id + ".file"))).append("</Apk>");
        }
        return xml.append("</FEED>").toString();
    }

    private List<String> words(String key) {
        String value = catalogue.getProperty(key, "").trim();
        return value.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.split(" "));
    }

    private String notify(Map<String, Integer> installed) {
        StringBuilder xml = new StringBuilder("<X><Notify>");
        for (String id : messages.getProperty("messages").split(" ")) {
            xml.append("<msg id=\"").append(id).append('"');
            for (String attribute : new String[]{"action", "title", "msg", "url", "app", "appId", "appVersion", "count", "period", "till"}) {
                if (messages.getProperty(id + "." + attribute) != null) {
                    xml.append(' ').append(attribute).append("=\"").append(escape(messages.getProperty(id + "." + attribute))).append('"');
                }
            }
            xml.append("/>");
        }
        int updateId = 1000;
        for (String app : catalogue.getProperty("apps").split(" ")) {
            int version = Integer.parseInt(catalogue.getProperty(app + ".versionCode"));
            if (installed.containsKey(app) && installed.get(app) < version) {
                String name = catalogue.getProperty(app + ".name");
                xml.append("<msg id=\"").append(updateId++).append("\" action=\"update\" appId=\"").append(app)
                        .append("\" app=\"").append(escape(name)).append("\" appVersion=\"").append(version)
                        .append("\" msg=\"").append(escape("An update of " + name + " is available")).append("\"/>");
            }
        }
        return xml.append("</Notify></X>").toString();
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        StubServers.send(exchange, 200, XML, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            StubServers.send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String type = file.getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data, 0, data.length / 2);
        out.flush();
        while (holdDownloads && file.getName().endsWith(".apk")) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        out.write(data, data.length / 2, data.length - data.length / 2);
        out.close();
    }
}
