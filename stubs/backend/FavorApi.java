/*
 * Part of the stand-in for the app's server (see BackendServer): favourites, /home/Leader/collectbangzhuapi and
 * delcollectapi (a bangzhu, type "1" big / "0" small, or an ordinary user, type "2"; collecting refuses any
 * other target), and the bangzhu rows as the list endpoints send them, with their collect count and the
 * viewer's isfavor.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

import static backend.Json.fail;
import static backend.Json.ok;

class FavorApi {

    static void register(final BackendServer s) {
        final Store st = s.store;

        s.on("/home/Leader/collectbangzhuapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("20000", "未登录");
            }
            String type = c.param("type");
            Map<String, String> t = st.find(type.equals("2") ? "user" : "bangzhu", "id", c.param("bangzhuid"));
            if (t == null || !type.equals("2") && !t.get("type").equals(type)) {
                return fail("10014", "收藏对象不存在");
            }
            if (isfavor(st, u, c.param("bangzhuid"), type).equals("0")) {
                return fail("10013", "已经收藏了");
            }
            Map<String, String> f = new LinkedHashMap<>();
            f.put("uid", u.get("id"));
            f.put("bangzhuid", c.param("bangzhuid"));
            f.put("type", type);
            f.put("time", Store.now());
            st.insert("favor", f);
            return ok();
        });

        s.on("/home/Leader/delcollectapi", c -> {
            final Map<String, String> u = c.user();
            if (u == null) {
                return fail("20000", "未登录");
            }
            st.table("favor").removeIf(f -> f.get("uid").equals(u.get("id"))
                    && f.get("bangzhuid").equals(c.param("bangzhuid")) && f.get("type").equals(c.param("type")));
            return ok();
        });
    }

    /** "0" when the viewer has collected this bangzhu (or user, type "2"), else "1". */
    static String isfavor(Store st, Map<String, String> viewer, String id, String type) {
        for (Map<String, String> f : st.all("favor", "bangzhuid", id)) {
            if (viewer != null && f.get("type").equals(type) && f.get("uid").equals(viewer.get("id"))) {
                return "0";
            }
        }
        return "1";
    }

    static String collectnum(Store st, String id, String type) {
        int n = 0;
        for (Map<String, String> f : st.all("favor", "bangzhuid", id)) {
            if (f.get("type").equals(type)) {
                n++;
            }
        }
        return String.valueOf(n);
    }

    /** A [bangzhu] row as the app reads it: bangzhu_big_<col> or bangzhu_small_<col>, collectnum, and isfavor. */
    static Map<String, Object> bangzhu(Store st, Map<String, String> b, Map<String, String> viewer) {
        String p = b.get("type").equals("1") ? "bangzhu_big_" : "bangzhu_small_";
        Map<String, Object> m = Json.prefixed(p, b);
        m.put(p + "collectnum", collectnum(st, b.get("id"), b.get("type")));
        m.put("isfavor", isfavor(st, viewer, b.get("id"), b.get("type")));
        return m;
    }
}
