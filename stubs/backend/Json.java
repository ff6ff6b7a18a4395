/*
 * Part of the stand-in for the app's server (see BackendServer): a small JSON writer for the
 * replies (Map in insertion order, List, String, Number, Boolean, null) and reply helpers.
 */
package backend;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json {

    public static Map<String, Object> ok() {
        return map("state", "00000");
    }

    public static Map<String, Object> fail(String state, String msg) {
        return map("state", state, "msg", msg);
    }

    /** A LinkedHashMap of key/value pairs: map("a", "1", "b", list). */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The row's columns, each named prefix + column: prefixed("invite_", row) gives invite_id, invite_title... */
    public static Map<String, Object> prefixed(String prefix, Map<String, String> row) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : row.entrySet()) {
            m.put(prefix + e.getKey(), e.getValue());
        }
        return m;
    }

    /** A plain HTML page (the pages the app opens in a WebView): the title, then one paragraph each. */
    public static String html(String title, String... paragraphs) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body><h3>").append(esc(title)).append("</h3>");
        for (String p : paragraphs) {
            sb.append("<p>").append(esc(p)).append("</p>");
        }
        return sb.append("</body></html>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        write(o, sb);
        return sb.toString();
    }

    private static void write(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                string(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            List<?> l = (List<?>) o;
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                write(l.get(i), sb);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            string(o.toString(), sb);
        }
    }

    private static void string(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
