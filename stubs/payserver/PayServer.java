// Stand-in for the game's pay server (JDK HttpServer on 127.0.0.1, a free port). /xsml/checkPay makes an order
// from the gzipped form field reqBodyData, /xsml/googlePay marks the order in payData paid, other paths answer 404.
// It keeps each request it received, decoded, for a run to print.
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class PayServer {
    private final HttpServer server;
    private final AtomicInteger lastOrder = new AtomicInteger();
    private final Map<String, Boolean> paidByOrderNo = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();

    public PayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request received, as "path decoded-data". */
    public List<String> getReceived() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        try {
            JSONObject answer;
            if (path.equals("/xsml/checkPay")) {
                answer = checkPay(decode(path, form.get("reqBodyData")));
            } else if (path.equals("/xsml/googlePay")) {
                answer = googlePay(decode(path, form.get("payData")));
            } else {
                send(exchange, 404, "<html><body><h1>404 Not Found</h1></body></html>");
                return;
            }
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject decode(String path, String gzipData) throws IOException, JSONException {
        byte[] gzip = Base64.getDecoder().decode(gzipData);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            String data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            received.add(path + " " + data);
            return new JSONObject(data);
        }
    }

    private JSONObject checkPay(JSONObject order) throws JSONException {
        String orderNo = "";
        String msg;
        if (order.optString("goodsId").isEmpty() || order.optString("roleId").isEmpty()) {
            msg = "訂單資料不全，缺少 " + (order.optString("goodsId").isEmpty() ? "goodsId" : "roleId");
        } else {
            orderNo = "XSML" + lastOrder.incrementAndGet();
            paidByOrderNo.put(orderNo, false);
            msg = "建立訂單成功";
        }
        return new JSONObject().put("result", !orderNo.isEmpty()).put("msg", msg)
                .put("map", new JSONObject().put("orderNo", orderNo));
    }

    private JSONObject googlePay(JSONObject payData) throws JSONException {
        String orderNo = payData.optString("orderNo");
        boolean known = paidByOrderNo.replace(orderNo, true) != null;
        return new JSONObject().put("msg", known ? "儲值成功，訂單 " + orderNo + " 已付款" : "查無訂單 " + orderNo);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
