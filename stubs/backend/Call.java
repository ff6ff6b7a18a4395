/*
 * Part of the stand-in for the app's server (see BackendServer): one request, its form fields
 * and its session (a PHPSESSID cookie mapped to the logged-in user's id in the Store).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Call {

    private final Store store;
    private final String session;
    private final Map<String, String> form = new HashMap<>();
    private final Map<String, String> query = new HashMap<>();

    Call(HttpExchange ex, Store store) throws IOException {
        this.store = store;
        parse(ex.getRequestURI().getRawQuery(), query);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        parse(body.toString("UTF-8"), form);
        String sid = null;
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("PHPSESSID")) {
                    sid = kv[1];
                }
            }
        }
        if (sid == null) {
            sid = UUID.randomUUID().toString().replace("-", "");
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
        }
        session = sid;
    }

    private static void parse(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    /** A POST form field, else the query string's; null when absent. */
    public String param(String name) {
        return form.containsKey(name) ? form.get(name) : query.get(name);
    }

    /** The rows (page-1)*show .. page*show-1 of the list ("show" is 10 when the app sends none). */
    public <T> List<T> page(List<T> all) {
        int show = param("show") == null ? 10 : Integer.parseInt(param("show"));
        int from = Math.max(0, (Integer.parseInt(param("page")) - 1) * show);
        return all.subList(Math.min(from, all.size()), Math.min(from + show, all.size()));
    }

    /** The logged-in user's row, or null. */
    public Map<String, String> user() {
        String id = store.sessions.get(session);
        return id == null ? null : store.find("user", "id", id);
    }

    public void login(Map<String, String> user) {
        store.sessions.put(session, user.get("id"));
    }

    public void logout() {
        store.sessions.remove(session);
    }
}
