/*
 * Stands in for the app's server (BtApplication.URL), which can't be had here: a small HTTP server
 * (JDK com.sun.net.httpserver) that answers the app's form POSTs with JSON computed from one Store,
 * serves uploaded and data-file images, and the HTML pages the app opens in WebViews.
 * Own code written from the app's callers.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BackendServer {

    public interface Handler {
        Object handle(Call c) throws Exception;
    }

    public final Store store;
    private final HttpServer http;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Random random = new Random();

    private BackendServer(int port) throws IOException {
        store = new Store();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        AccountApi.register(this);
        FavorApi.register(this);
        BangzhuApi.register(this);
        DiscoverApi.register(this);
        MeApi.register(this);
        SettingApi.register(this);
        RenrenApi.register(this);
    }

    public static BackendServer start() throws IOException {
        return start(0);
    }

    static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void on(String path, Handler h) {
        handlers.put(key(path), h);
    }

    /** The last verification code generated for this phone (registerSendCode / forgetpassword), or null. */
    public synchronized String code(String phone) {
        return codes.get(phone);
    }

    /** Makes a new 6-digit code for the phone; no SMS can be sent, so it is printed instead. */
    String newCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("verification code for " + phone + ": " + code);
        return code;
    }

    void dropCode(String phone) {
        codes.remove(phone);
    }

    /** Paths match case-insensitively, with doubled and trailing slashes ignored. */
    private static String key(String path) {
        String k = path.toLowerCase().replaceAll("/+", "/");
        return k.length() > 1 && k.endsWith("/") ? k.substring(0, k.length() - 1) : k;
    }

    private void serve(HttpExchange ex) throws IOException {
        // The raw target: URI.getPath() would read a doubled leading slash ("//index.php/..") as a host.
        String path = ex.getRequestURI().toString().replaceFirst("\\?.*", "");
        Object reply;
        int status = 200;
        byte[] out;
        String type;
        synchronized (this) { // the reply is written out under the lock too: it may be a view of a table
            try {
                Call c = new Call(ex, store);
                Handler h = handlers.get(key(path));
                if (h != null) {
                    reply = h.handle(c);
                } else if (ex.getRequestMethod().equals("GET")) {
                    reply = store.image(path.substring(1));
                } else {
                    reply = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = e.toString();
                status = 500;
            }
            if (reply == null) {
                status = 404;
                type = "text/html; charset=utf-8";
                out = "not found".getBytes(StandardCharsets.UTF_8);
            } else if (reply instanceof byte[]) {
                type = path.toLowerCase().endsWith(".jpg") ? "image/jpeg" : "image/png";
                out = (byte[]) reply;
            } else if (reply instanceof String) {
                type = "text/html; charset=utf-8";
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
            } else {
                type = "application/json; charset=utf-8";
                out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    public static void main(String[] a) throws IOException {
        BackendServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 0);
        System.out.println(s.url());
    }
}
