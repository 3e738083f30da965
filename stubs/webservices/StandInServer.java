/*
 * Stand-in for the two web services the app posts to, which cannot be had (strings
 * feedback_ws_url and notification_ws_url). Listens on loopback only.
 * /feedback stores the posted form (appID, email, feedback_text, phone_specs) and answers
 * <result>true</result>; it answers false when appID or feedback_text is empty.
 * /messages answers the post (appID, last_message) with the messages file as it is, read anew on
 * every post: <response><messages><message> with messageID, title, description, more_info.
 * Run: java -cp target/classes webservices.StandInServer 8089 stubs/messages.xml
 */
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    private final HttpServer server;
    private final List<Map<String, String>> feedback = new CopyOnWriteArrayList<Map<String, String>>();

    public StandInServer(int port, final File messages) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feedback", exchange -> {
            Map<String, String> form = readForm(exchange);
            boolean stored = !isEmpty(form.get("appID")) && !isEmpty(form.get("feedback_text"));
            if (stored) {
                feedback.add(form);
                System.out.println("feedback: " + form);
            }
            answer(exchange, ("<result>" + stored + "</result>").getBytes("UTF-8"));
        });
        server.createContext("/messages", exchange -> {
            readForm(exchange);
            answer(exchange, Files.readAllBytes(messages.toPath()));
        });
        server.start();
    }

    /** The feedback forms stored so far, oldest first. */
    public List<Map<String, String>> feedback() {
        return feedback;
    }

    public void stop() {
        server.stop(0);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** The client encodes the form in ISO-8859-1; a name without '=' was sent with a null value. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("ISO-8859-1").split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                form.put(URLDecoder.decode(pair, "ISO-8859-1"), null);
            } else {
                form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
                        URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, byte[] xml) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, xml.length);
        OutputStream out = exchange.getResponseBody();
        out.write(xml);
        out.close();
    }

    /** Arguments: port, messages file. */
    public static void main(String[] args) throws IOException {
        new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Listening on http://localhost:" + args[0] + "/feedback and /messages");
    }
}
