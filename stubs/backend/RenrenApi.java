/*
 * Part of the stand-in for the app's server (see BackendServer): the RenRen tab's endpoints.
 * The newcomer guide (/home/Index/posterimageapi and the intro page), the bangzhu application
 * (/home/User/bebangzhuapi), help requests and their answers (/home/Index/beghelplistapi,
 * beghelpdetailapi, /home/User/tohelpapi, rehelpapi) and the groups (/home/Index/bangpaiapi,
 * bangpaidetailapi). Applications are kept in table "bebangzhu" (uid, the form's fields, time); help
 * requests are the rows of table "beghelp"; answers are rows of
 * "helpanswer" (begid, helpid = the helper's user id, helpcontent, helpimages, helptime,
 * state "1" once the asker replied, uid = the asker, recontent, reimages, retime).
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Json.fail;
import static backend.Json.map;
import static backend.Json.ok;

class RenrenApi {

    static void register(final BackendServer s) {
        final Store st = s.store;

        s.on("/home/Index/posterimageapi", c -> {
            Map<String, Object> r = ok();
            r.put("posterimage", Json.prefixed("setting_", st.find("setting", "name", "posterimage")));
            return r;
        });

        s.on("/index.php/Home/Index/intro", c -> {
            Map<String, String> intro = st.find("setting", "name", "intro");
            return "<html><head><meta charset=\"utf-8\"><title>" + intro.get("title") + "</title></head><body><h3>"
                    + intro.get("title") + "</h3><p>" + intro.get("value") + "</p></body></html>";
        });

        s.on("/home/User/bebangzhuapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, String> a = new LinkedHashMap<>();
            a.put("uid", u.get("id"));
            for (String k : new String[] {"realname", "company", "position", "phone", "worktime", "intro"}) {
                a.put(k, c.param(k));
            }
            a.put("time", Store.now());
            st.insert("bebangzhu", a);
            return ok();
        });

        s.on("/home/Index/beghelplistapi", c -> {
            List<Map<String, String>> all = new ArrayList<>(st.table("beghelp"));
            // newest first
            all.sort((x, y) -> x.get("time").equals(y.get("time"))
                    ? Integer.compare(Integer.parseInt(y.get("id")), Integer.parseInt(x.get("id")))
                    : Long.compare(Long.parseLong(y.get("time")), Long.parseLong(x.get("time"))));
            List<Object> list = new ArrayList<>();
            for (Map<String, String> b : c.page(all)) {
                Map<String, Object> m = Json.prefixed("request_help_", b);
                Map<String, String> asker = st.find("user", "id", b.get("uid"));
                m.put("user_image", asker == null ? "" : asker.get("user_image"));
                list.add(m);
            }
            return map("state", "00000", "count", String.valueOf(all.size()), "helplist", list);
        });

        s.on("/home/Index/beghelpdetailapi", c -> {
            Map<String, String> b = st.find("beghelp", "id", c.param("begid"));
            if (b == null) {
                return fail("10012", "参数错误");
            }
            Map<String, String> viewer = c.user();
            Map<String, String> asker = st.find("user", "id", b.get("uid"));
            String isbangzhu = asker == null ? "0" : asker.get("user_isbangzhu");
            // the type the app sends when it collects the asker
            String type = isbangzhu.equals("0") ? "2" : isbangzhu.equals("1") ? "0" : "1";
            List<Map<String, String>> answers = st.all("helpanswer", "begid", b.get("id"));
            List<Object> list = new ArrayList<>();
            for (Map<String, String> a : c.page(answers)) {
                Map<String, Object> m = Json.prefixed("help_request_", a);
                Map<String, String> helper = st.find("user", "id", a.get("helpid"));
                m.put("help_user_image", helper == null ? "" : helper.get("user_image"));
                m.put("help_user_nickname", helper == null ? "" : helper.get("user_nickname"));
                list.add(m);
            }
            Map<String, Object> d = Json.prefixed("request_help_", b);
            d.put("user_nickname", asker == null ? "" : asker.get("user_nickname"));
            d.put("user_image", asker == null ? "" : asker.get("user_image"));
            d.put("user_isbangzhu", isbangzhu);
            return map("state", "00000", "count", String.valueOf(answers.size()),
                    "isself", viewer != null && viewer.get("id").equals(b.get("uid")) ? "0" : "1",
                    "islogin", viewer == null ? "0" : "1",
                    "isfavor", FavorApi.isfavor(st, viewer, b.get("uid"), type),
                    "revirewlist", list, "begdetail", d);
        });

        s.on("/home/User/tohelpapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, String> b = st.find("beghelp", "id", c.param("requestid"));
            if (b == null) {
                return fail("10012", "参数错误");
            }
            Map<String, String> a = new LinkedHashMap<>();
            a.put("begid", b.get("id"));
            a.put("helpid", u.get("id"));
            a.put("helpcontent", c.param("content"));
            a.put("helpimages", st.saveImages(c.param("image")));
            a.put("helptime", Store.now());
            a.put("state", "0");
            a.put("uid", b.get("uid"));
            a.put("recontent", "");
            a.put("reimages", "");
            a.put("retime", "");
            st.insert("helpanswer", a);
            return ok();
        });

        s.on("/home/User/rehelpapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, String> a = st.find("helpanswer", "id", c.param("requestid"));
            if (a == null) {
                return fail("10012", "参数错误");
            }
            if (!a.get("uid").equals(u.get("id"))) {
                return fail("10008", "无权限");
            }
            a.put("state", "1");
            a.put("recontent", c.param("content"));
            a.put("reimages", st.saveImages(c.param("image")));
            a.put("retime", Store.now());
            return ok();
        });

        s.on("/home/Index/bangpaiapi", c -> {
            List<Map<String, String>> all = new ArrayList<>(st.table("bangpai"));
            all.sort((x, y) -> Integer.compare(Integer.parseInt(x.get("order")), Integer.parseInt(y.get("order"))));
            List<Object> list = new ArrayList<>();
            for (Map<String, String> g : c.page(all)) {
                list.add(Json.prefixed("bangpai_", g));
            }
            return map("state", "00000", "count", String.valueOf(all.size()), "bangpailist", list);
        });

        s.on("/home/Index/bangpaidetailapi", c -> {
            Map<String, String> viewer = c.user();
            List<Map<String, String>> all = new ArrayList<>();
            for (Map<String, String> b : st.all("bangzhu", "tag", c.param("tag"))) {
                if (b.get("type").equals(c.param("type"))) {
                    all.add(b);
                }
            }
            List<Object> list = new ArrayList<>();
            for (Map<String, String> b : c.page(all)) {
                Map<String, Object> m = FavorApi.bangzhu(st, b, viewer);
                // a small bangzhu shows its user's avatar; one with no user its own picture
                Map<String, String> owner = st.find("user", "id", b.get("uid"));
                m.put("user_image", owner == null ? b.get("bigimage") : owner.get("user_image"));
                list.add(m);
            }
            return map("state", "00000", "count", String.valueOf(all.size()),
                    "islogin", viewer == null ? "0" : "1", "bangzhulist", list);
        });
    }

}
