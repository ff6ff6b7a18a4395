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
            r.put("time", Store.now());
            st.insert("report", r);
            return ok();
        });

        s.on("/home/User/getproblemlistapi", c -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, String> p : c.page(st.table("problem"))) {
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
                return Json.html(p.get("title"), p.get("text"));
            });
        }

        s.on("/index.php/Home/Index/problemdetail", c -> {
            Map<String, String> p = st.find("problem", "id", c.param("id"));
            return p == null ? null : Json.html(p.get("title"), p.get("content"));
        });
    }

}
