// Stand-in for the vendor's support server, which cannot be had: it takes the support form's POST
// (name, email, message; form-encoded, UTF-8) at /support.php on a port of this machine, prints
// the three fields and answers 200, or 400 when a field is missing. Needs only the JDK:
//     java stubs/src/main/java/host/support/SupportServer.java 8099
package host.support;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class SupportServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Support server on port " + server.getAddress().getPort());
    }

    /** Serves on the given port (0: any free one) of this machine until stopped. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/support.php", exchange -> {
            Map<String, String> fields = parse(read(exchange.getRequestBody()));
            int code = 400;
            if (fields.containsKey("name") && fields.containsKey("email") && fields.containsKey("message")) {
                System.out.println("name: " + fields.get("name") + "\nemail: " + fields.get("email") + "\nmessage: " + fields.get("message"));
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
