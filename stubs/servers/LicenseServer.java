// Stand-in for the license server that the app's unlock-code check asks (PurchaseHelper.checkCode,
// GET <rcc.license_server>?code=...&deviceid=...). It prints the code and device id it was asked
// about and always refuses: there is no code it accepts.
// Run: java stubs/servers/LicenseServer.java [port]   (listens on 127.0.0.1, port 1928 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenseServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1928;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenseServer::answer);
        server.start();
        System.out.println("License server stand-in listening on 127.0.0.1:" + port);
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " code=" + query.get("code") + " deviceid=" + query.get("deviceid") + " -> refused");
        byte[] body = "refused".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
