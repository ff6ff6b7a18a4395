/*
 * Part of the stand-in for the app's server (see BackendServer): settings and feedback,
 * /home/User/reportapi (feedback text kept per user), /home/User/getproblemlistapi (the FAQ list from
 * the data file's [problem] rows), and the pages the app opens in WebViews: /index.php/Home/Index/
 * registerxy, abortus and provision (the data file's [page] rows) and problemdetail?id= (one FAQ answer).
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Json.fail;
import static backend.Json.map;
import static backend.Json.ok;

class SettingApi {

    static void register(final BackendServer s) {
        final Store st = s.store;

        s.on("/home/User/reportapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, String> r = new LinkedHashMap<>();
            r.put("uid", u.get("id"));
            r.put("content", c.param("content"));
            r.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            st.insert("report", r);
            return ok();
        });

        s.on("/home/User/getproblemlistapi", c -> {
            List<Map<String, String>> all = st.table("problem");
            int show = Integer.parseInt(c.param("show"));
            int from = (Integer.parseInt(c.param("page")) - 1) * show;
            List<Object> list = new ArrayList<>();
            for (int i = from; i < Math.min(from + show, all.size()); i++) {
                Map<String, String> p = all.get(i);
                list.add(map("common_problem_id", p.get("id"), "common_problem_title", p.get("title"),
                        "common_problem_time", p.get("time"), "common_problem_state", p.get("state")));
            }
            Map<String, Object> r = ok();
            r.put("problemlist", list);
            return r;
        });

        for (final String name : new String[] {"registerxy", "abortus", "provision"}) {
            s.on("/index.php/Home/Index/" + name, c -> {
                Map<String, String> p = st.find("page", "name", name);
                return page(p.get("title"), p.get("text"));
            });
        }

        s.on("/index.php/Home/Index/problemdetail", c -> {
            Map<String, String> p = st.find("problem", "id", c.param("id"));
            return p == null ? null : page(p.get("title"), p.get("content"));
        });
    }

    static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3><p>" + esc(text) + "</p></body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
