/*
 * Stand-in for the user's panel server: a small working /app/report.php and /app/ping.php on
 * 127.0.0.1, JDK only. java stubs/PanelServer.java PORT TOKEN [PAY_TYPE:AMOUNT:TRADE_NO ...]
 * A report with a known hash is a duplicate; one matching an open order's pay_type and amount
 * marks it paid. Each report is printed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PanelServer {

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("panel stub on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port, String token, String... orders) throws IOException {
        List<String[]> open = new ArrayList<>();
        for (String o : orders) open.add(o.split(":"));
        Set<String> hashes = new HashSet<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = "{\"code\":1,\"msg\":\"pong\"}";
            if (!token.equals(ex.getRequestHeaders().getFirst("X-Token"))) {
                answer = "{\"code\":0,\"msg\":\"令牌错误\"}";
            } else if (ex.getRequestURI().getPath().equals("/app/report.php")) synchronized (open) {
                System.out.println("report: " + body);
                answer = "{\"code\":1,\"msg\":\"未匹配到订单\"}";
                if (!hashes.add(field(body, "hash"))) answer = "{\"code\":1,\"duplicate\":true}";
                else for (String[] o : open) {
                    if (o[0].equals(field(body, "pay_type")) && cents(o[1]) == cents(field(body, "amount"))) {
                        open.remove(o);
                        answer = "{\"code\":1,\"matched\":true,\"trade_no\":\"" + o[2] + "\"}";
                        break;
                    }
                }
            }
            reply(ex, answer);
        });
        server.start();
        return server;
    }

    private static long cents(String amount) {
        return Math.round(Double.parseDouble(amount) * 100);
    }

    /** A string or number field of a flat JSON object, or "" if absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-0-9.eE+]+))").matcher(json);
        return !m.find() ? "" : m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
