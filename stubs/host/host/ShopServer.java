/*
 * Stand-in for the shop/account server (JSON over HTTP, at /remote-api-json), which cannot be
 * had. It is sign-in and billing, so it is a plain stand-in: accounts, products, payment terms and
 * reference data come from stubs/data/shop.json, tokens, orders, baskets and device codes are kept
 * in memory. A free product is released at once; a paid one gets an order that stays unpaid unless
 * a test's own call (markPaid) says it was paid.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each request body, a JSON object, by its "mode": sign-in and reference data modes need
 * no account, and any other mode reaches forAccount only with a token that auth or register of
 * this same instance issued, else status "-1". Orders, device codes and baskets are static, so
 * they outlive an instance and are what the static test calls read, while accounts, products and
 * tokens belong to each instance. The static calls lock the class, the same lock handle takes, so
 * markPaid never runs inside a request and adds paid products to the account object the order
 * holds.
 */
public class ShopServer implements HttpHandler {

    private static final Map<String, Order> ORDERS = new LinkedHashMap<String, Order>();
    private static final List<String> DEVICES = new ArrayList<String>();

    private final JSONObject data;
    private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private static final Map<String, Map<String, String>> baskets = new HashMap<String, Map<String, String>>();
    private int nextId = 100;

    private static class Order {
        final JSONObject account;
        final List<String> productIds;
        /** The basket lines it buys, which leave the basket once it is paid */
        final List<String> basketLineIds;
        boolean paid;

        Order(JSONObject account, List<String> productIds, List<String> basketLineIds) {
            this.account = account;
            this.productIds = productIds;
            this.basketLineIds = basketLineIds;
        }
    }

    /**
     * A test's own call: the order was paid, so its products are the account's.
     */
    public static synchronized void markPaid(String orderId) throws JSONException {
        Order order = ORDERS.get(orderId);
        order.paid = true;
        for (String productId : order.productIds) {
            order.account.getJSONArray("owned").put(productId);
        }
        baskets.get(order.account.getString("logonId")).keySet().removeAll(order.basketLineIds);
    }

    /** Every device registered, as "logonId code" */
    public static synchronized List<String> devices() {
        return new ArrayList<String>(DEVICES);
    }

    /** The id of the newest order */
    public static synchronized String lastOrderId() {
        String last = null;
        for (String id : ORDERS.keySet()) {
            last = id;
        }
        return last;
    }

    public ShopServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(StubServers.DATA, "shop.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < data.getJSONArray("accounts").length(); i++) {
            JSONObject account = data.getJSONArray("accounts").getJSONObject(i);
            accounts.put(account.getString("logonId"), account);
            Map<String, String> basket = new LinkedHashMap<String, String>();
            for (int j = 0; j < account.getJSONArray("basket").length(); j++) {
                basket.put(String.valueOf(nextId++), account.getJSONArray("basket").getString(j));
            }
            baskets.put(account.getString("logonId"), basket);
        }
        for (int i = 0; i < data.getJSONArray("products").length(); i++) {
            JSONObject product = data.getJSONArray("products").getJSONObject(i);
            products.put(product.getString("productId"), product);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            JSONObject answer;
            synchronized (ShopServer.class) {
                answer = answer(new JSONObject(StubServers.body(exchange)), base);
            }
            StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            StubServers.send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(JSONObject in, String base) throws JSONException {
        String mode = in.getString("mode");
        JSONObject account = tokens.containsKey(in.optString("token")) ? accounts.get(tokens.get(in.optString("token"))) : null;
        switch (mode) {
            case "auth":
                if (in.has("token")) {
                    return account == null ? status("0") : status("1").put("token", in.getString("token"));
                }
                account = accounts.get(in.optString("logonId"));
                if (account == null || !account.getString("password").equals(in.optString("password"))) {
                    return status("0");
                }
                return status("1").put("token", token(account));
            case "register":
                if (accounts.containsKey(in.optString("logonId"))) {
                    return status("0");
                }
                account = new JSONObject(in.toString()).put("balance", "0.0000")
                        .put("owned", new JSONArray()).put("downloaded", new JSONArray());
                accounts.put(in.getString("logonId"), account);
                baskets.put(in.getString("logonId"), new LinkedHashMap<String, String>());
                return status("1").put("token", token(account));
            case "passwordReminder":
                return status(accounts.containsKey(in.optString("login")) ? "1" : "0");
            case "registerDevice":
                if (account == null && !accounts.containsKey(in.optString("logonId"))) {
                    return status("0");
                }
                String code = "D" + Math.abs((in.optString("androidId") + in.optString("applicationName")).hashCode());
                DEVICES.add((account != null ? account.getString("logonId") : in.getString("logonId")) + " " + code);
                return status("1").put("code", code);
            case "getCards":
                JSONArray cards = new JSONArray();
                for (JSONObject product : products.values()) {
                    if (product.optBoolean("card")) {
                        cards.put(new JSONObject().put("productId", product.getString("productId")).put("nodeId", product.getString("nodeId"))
                                .put("img", base + "/ws/mstore/apps/files/" + product.getString("img"))
                                .put("description", product.getString("description")).put("price", product.getString("price")));
                    }
                }
                return new JSONObject().put("cards", cards);
            case "getTermsAndConditions":
                return new JSONObject().put("html", data.getString("terms"));
            case "getCountries":
                return new JSONObject().put("countries", data.getJSONArray("countries"));
            case "getContentLangs":
                return new JSONObject().put("languages", data.getJSONArray("languages"));
            case "getInterfaceLangs":
                return new JSONObject().put("languages", data.getJSONArray("interfaceLanguages"));
            case "getPaymentTerms":
                JSONArray terms = new JSONArray();
                for (int i = 0; i < data.getJSONArray("paymentTerms").length(); i++) {
                    JSONObject term = data.getJSONArray("paymentTerms").getJSONObject(i);
                    terms.put(new JSONObject().put("paymentTermId", term.getString("paymentTermId")).put("paymentTermName", term.getString("name")));
                }
                return status("1").put("paymentTerms", terms);
            default:
                return account == null ? status("-1") : forAccount(mode, in, account, base);
        }
    }

    /** The modes that need a signed-in account */
    private JSONObject forAccount(String mode, JSONObject in, JSONObject account, String base) throws JSONException {
        Map<String, String> basket = baskets.get(account.getString("logonId"));
        Order order = ORDERS.get(in.optString("orderId"));
        if (order != null && order.account != account) {
            order = null;
        }
        switch (mode) {
            case "getPersonalInfo":
                JSONObject info = new JSONObject();
                for (String key : new String[]{"logonId", "firstName", "lastName", "phone", "title", "isoLangCodeInterface", "isoLangBooksContent",
                        "isoCountryCode", "subscribeToBookNews", "subscribeToMusicAndVideoNews", "subscribeToCytavexProductNews", "dateOfBirth", "paymentType"}) {
                    info.put(key, account.opt(key));
                }
                return status("1").put("userInfo", info);
            case "changePersonalInfo":
                for (String key : new String[]{"firstName", "lastName", "phone", "isoLangCodeInterface", "isoLangBooksContent", "isoCountryCode", "dateOfBirth", "paymentType"}) {
                    account.put(key, in.optString(key));
                }
                account.put("title", in.optInt("title"));
                for (String key : new String[]{"subscribeToBookNews", "subscribeToMusicAndVideoNews", "subscribeToCytavexProductNews"}) {
                    account.put(key, in.optBoolean(key));
                }
                return status("1");
            case "changePassword":
                if (!account.getString("password").equals(in.optString("oldPassword"))
                        || !in.optString("newPassword").equals(in.optString("confirmPassword")) || in.optString("newPassword").isEmpty()) {
                    return status("0");
                }
                account.put("password", in.getString("newPassword"));
                return status("1");
            case "getBalance":
                int unpaid = 0;
                for (Order each : ORDERS.values()) {
                    unpaid += each.account == account ? 1 : 0;
                }
                return status("1").put("balance", account.getString("balance")).put("stats", new JSONObject()
                        .put("basket", new JSONObject().put("qty", basket.size()))
                        .put("orders", new JSONObject().put("qty", unpaid))
                        .put("downloads", new JSONObject().put("qty", account.getJSONArray("owned").length())));
            case "getToDownload":
            case "getDownloaded":
                JSONArray lines = new JSONArray();
                List<String> downloaded = strings(account.getJSONArray("downloaded"));
                for (String productId : strings(account.getJSONArray("owned"))) {
                    if (downloaded.contains(productId) == mode.equals("getDownloaded")) {
                        JSONObject line = line(productId, productId, "0", base, true);
                        lines.put(new JSONObject().put("orderId", "0").put("lineId", productId).put("productId", productId)
                                .put("nodeId", line.getString("nodeId")).put("info", line.getJSONObject("info"))
                                .put("downloads", line.getJSONArray("downloads")));
                    }
                }
                return new JSONObject().put("lines", lines);
            case "buyApplication":
            case "buyBook":
                String productId = in.getString("productId");
                if (!products.containsKey(productId)) {
                    return status("0");
                }
                if (strings(account.getJSONArray("owned")).contains(productId)) {
                    JSONObject line = line(productId, productId, "0", base, true);
                    return mode.equals("buyBook")
                            ? status("-4").put("lineId", productId).put("line", line)
                            : status("-4").put("order", new JSONObject().put("lines", new JSONArray().put(line)));
                }
                if (Double.parseDouble(products.get(productId).getString("price")) == 0) {
                    account.getJSONArray("owned").put(productId);
                    return status("1").put("order", new JSONObject().put("lines", new JSONArray().put(line(productId, productId, "0", base, true))));
                }
                return createOrder(newOrder(account, List.of(productId), List.of()), base);
            case "buyCard":
                if (!products.containsKey(in.optString("productId"))) {
                    return status("0");
                }
                return status("1").put("order", new JSONObject().put("id", newOrder(account, List.of(in.getString("productId")), List.of())));
            case "buyBasket":
                List<String> bought = new ArrayList<String>();
                List<String> boughtLines = new ArrayList<String>();
                JSONArray ids = in.optJSONArray("basketLineIds");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (basket.containsKey(ids.getString(i))) {
                        boughtLines.add(ids.getString(i));
                        bought.add(basket.get(ids.getString(i)));
                    }
                }
                return bought.isEmpty() ? status("0") : createOrder(newOrder(account, bought, boughtLines), base);
            case "createOrder":
                return order == null ? status("0") : createOrder(in.getString("orderId"), base);
            case "payForOrder":
                if (order == null) {
                    return status("0");
                }
                String termName = "";
                for (int i = 0; i < data.getJSONArray("paymentTerms").length(); i++) {
                    JSONObject term = data.getJSONArray("paymentTerms").getJSONObject(i);
                    if (term.getString("paymentTermId").equals(in.optString("paymentTermId"))) {
                        termName = term.getString("name");
                    }
                }
                return status("1").put("reason", "").put("url", "").put("paymentTermId", in.optString("paymentTermId"))
                        .put("paymentTermNameReal", termName).put("paymentTermNameRealEn", termName)
                        .put("order", orderHead(in.getString("orderId")));
            case "getOrderStatus":
                if (order == null) {
                    return status("0");
                }
                return status("1").put("orderStatus", order.paid ? "paid" : "unpaid").put("orderStatusName", order.paid ? "Paid" : "Not paid")
                        .put("reason", order.paid ? "" : "The payment for this order was not received");
            case "getOrderInfo":
                if (order == null) {
                    return status("0");
                }
                JSONArray orderLines = new JSONArray();
                for (String each : order.productIds) {
                    orderLines.put(line(each, each, in.getString("orderId"), base, order.paid));
                }
                return status("1").put("order", orderHead(in.getString("orderId")).put("lines", orderLines));
            case "unlockPayment":
                return status(order != null && !order.paid ? "1" : "0");
            case "ordersList":
                JSONArray orders = new JSONArray();
                for (String id : ORDERS.keySet()) {
                    if (ORDERS.get(id).account == account) {
                        orders.put(orderHead(id));
                    }
                }
                return new JSONObject().put("orders", orders);
            case "updateBasket":
                if (in.getInt("qty") == 0) {
                    return status(basket.remove(in.optString("basketLineId")) != null ? "1" : "0");
                }
                if (!products.containsKey(in.optString("productId"))) {
                    return status("0");
                }
                basket.put(String.valueOf(nextId++), in.getString("productId"));
                return status("1");
            case "getBaskets":
                JSONArray basketLines = new JSONArray();
                double amount = 0;
                for (Map.Entry<String, String> entry : basket.entrySet()) {
                    basketLines.put(line(entry.getValue(), entry.getKey(), "0", base, false));
                    amount += Double.parseDouble(products.get(entry.getValue()).getString("price"));
                }
                return status("1").put("amount", String.format("%.2f", amount)).put("qty", String.valueOf(basket.size()))
                        .put("baskets", new JSONArray().put(new JSONObject().put("lines", basketLines)));
            default:
                return status("0");
        }
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private String token(JSONObject account) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.getString("logonId"));
        return token;
    }

    private String newOrder(JSONObject account, List<String> productIds, List<String> basketLineIds) {
        String id = String.valueOf(nextId++);
        ORDERS.put(id, new Order(account, productIds, basketLineIds));
        return id;
    }

    private double amount(String orderId) throws JSONException {
        double amount = 0;
        for (String productId : ORDERS.get(orderId).productIds) {
            amount += Double.parseDouble(products.get(productId).getString("price"));
        }
        return amount;
    }

    private JSONObject orderHead(String orderId) throws JSONException {
        Order order = ORDERS.get(orderId);
        return new JSONObject().put("id", orderId).put("number", "N-" + orderId).put("status", order.paid ? "paid" : "unpaid")
                .put("amount", String.format("%.2f", amount(orderId))).put("qty", String.valueOf(order.productIds.size()))
                .put("date", "2026-12-01").put("paymentTermId", "");
    }

    /** An order with the account's payment terms and balance, as createOrder gives it */
    private JSONObject createOrder(String orderId, String base) throws JSONException {
        Order order = ORDERS.get(orderId);
        JSONArray lines = new JSONArray();
        for (String productId : order.productIds) {
            lines.put(line(productId, productId, orderId, base, false));
        }
        return status("1").put("paymentTerms", data.getJSONArray("paymentTerms")).put("balance", order.account.getString("balance"))
                .put("order", orderHead(orderId).put("lines", lines));
    }

    /** One order or basket line of a product, with its downloads when they are released */
    private JSONObject line(String productId, String lineId, String orderId, String base, boolean released) throws JSONException {
        JSONObject product = products.get(productId);
        JSONObject info = product.has("info") ? product.getJSONObject("info") : new JSONObject().put("title", product.getString("description"));
        JSONArray downloads = new JSONArray();
        if (released && !product.optBoolean("card")) {
            String file = product.getString("file");
            downloads.put(new JSONObject().put("url", base + "/ws/mstore/apps/files/" + file).put("ttlSeconds", 86400)
                    .put("endOfLife", 0).put("clickCount", 0).put("downloaded", false).put("format", file.substring(file.lastIndexOf('.') + 1))
                    .put("size", String.valueOf(new File(new File(StubServers.DATA, "files"), file).length())).put("unlimited", true)
                    .put("status", "active").put("timed", false).put("lineId", lineId).put("lineNumber", "1")
                    .put("productId", productId).put("nodeId", product.getString("nodeId")).put("orderId", orderId));
        }
        return new JSONObject().put("id", lineId).put("basketLineId", lineId).put("format", "").put("price", product.getString("price"))
                .put("amount", Double.parseDouble(product.getString("price"))).put("qty", 1).put("description", product.getString("description"))
                .put("productId", productId).put("nodeId", product.getString("nodeId")).put("isCard", product.optBoolean("card"))
                .put("info", info).put("downloads", downloads);
    }
}
