/*
 * Part of the stand-in for the app's server (see BackendServer): the Discover tab, /home/Index/... carousel,
 * recommended and "life" bangzhu lists, invitations (list, detail, comments, enrolment), lohas articles and
 * sights, the sight page the app opens in a WebView and the three share pages.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Json.fail;
import static backend.Json.map;
import static backend.Json.ok;

class DiscoverApi {

    private static final String[] INVITE = {"id", "uid", "num", "gender", "cost", "time", "location", "title",
            "content", "image", "sendtime", "state"};

    static void register(final BackendServer s) {
        final Store st = s.store;

        s.on("/home/Index/carouselapi", c -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, String> r : st.table("carousel")) {
                list.add(map("id", r.get("target"), "image", r.get("image"), "type", r.get("type")));
            }
            return list;
        });

        s.on("/home/Index/recommendapi", c -> {
            List<Map<String, String>> all = st.all("bangzhu", "recommend", "1");
            Map<String, Object> r = map("count", String.valueOf(all.size()), "islogin", islogin(c));
            r.put("recommendlist", bangzhus(st, c.page(all), c.user()));
            return r;
        });

        s.on("/home/Index/lifebangapi", c -> {
            List<Map<String, String>> all = st.all("bangzhu", "type", c.param("type"));
            Map<String, Object> r = ok();
            r.put("count", String.valueOf(all.size()));
            r.put("islogin", islogin(c));
            r.put("banglist", bangzhus(st, c.page(all), c.user()));
            return r;
        });

        s.on("/home/Index/invitelistapi", c -> {
            List<Map<String, String>> all = new ArrayList<>(st.table("invite"));
            // newest first
            Collections.reverse(all);
            all.sort((a, b) -> Long.compare(Long.parseLong(b.get("sendtime")), Long.parseLong(a.get("sendtime"))));
            List<Object> list = new ArrayList<>();
            for (Map<String, String> i : c.page(all)) {
                list.add(invite(st, i, c.user()));
            }
            Map<String, Object> r = map("count", String.valueOf(all.size()), "islogin", islogin(c));
            r.put("invitelist", list);
            return r;
        });

        s.on("/home/Index/invitedetailapi", c -> {
            Map<String, String> i = st.find("invite", "id", c.param("inviteid"));
            if (i == null) {
                return fail("10012", "邀约不存在");
            }
            Map<String, Object> inv = invite(st, i, c.user());
            inv.put("invite_enrollment", String.valueOf(st.all("enroll", "inviteid", i.get("id")).size()));
            Map<String, String> u = c.user();
            inv.put("isself", u != null && u.get("id").equals(i.get("uid")) ? "0" : "1");
            List<Object> replies = new ArrayList<>();
            for (Map<String, String> re : st.all("invitereply", "inviteid", i.get("id"))) {
                Map<String, String> w = st.find("user", "id", re.get("uid"));
                replies.add(map("invite_reply_id", re.get("id"), "invite_reply_inviteid", re.get("inviteid"),
                        "invite_reply_uid", re.get("uid"), "invite_reply_content", re.get("content"),
                        "invite_reply_time", re.get("time"), "user_nickname", w.get("user_nickname"),
                        "user_image", w.get("user_image")));
            }
            Map<String, Object> r = ok();
            r.put("invite", inv);
            r.put("replylist", replies);
            return r;
        });

        s.on("/home/User/commentinviteapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            if (st.find("invite", "id", c.param("inviteid")) == null) {
                return fail("10012", "邀约不存在");
            }
            st.insert("invitereply", row("uid", u.get("id"), "inviteid", c.param("inviteid"),
                    "content", c.param("content"), "time", Store.now()));
            return ok();
        });

        s.on("/home/User/enrollinviteapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            if (st.find("invite", "id", c.param("inviteid")) == null) {
                return fail("10012", "邀约不存在");
            }
            st.insert("enroll", row("uid", u.get("id"), "inviteid", c.param("inviteid"),
                    "content", c.param("content"), "intro", c.param("intro"), "time", Store.now()));
            return ok();
        });

        s.on("/home/Index/lohasapi", c -> {
            List<Map<String, String>> all = st.table("lohas");
            List<Object> list = new ArrayList<>();
            for (Map<String, String> l : c.page(all)) {
                list.add(map("lehuo_id", l.get("id"), "lehuo_tag", l.get("tag"), "lehuo_title", l.get("title"),
                        "lehuo_bigimage", l.get("bigimage"), "lehuo_location", l.get("location")));
            }
            Map<String, Object> r = map("count", String.valueOf(all.size()));
            r.put("lohaslist", list);
            return r;
        });

        s.on("/home/Index/lohasdetailapi", c -> {
            Map<String, String> l = st.find("lohas", "id", c.param("lehuoid"));
            if (l == null) {
                return fail("10015", "不存在的文章");
            }
            Map<String, Object> info = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : l.entrySet()) {
                info.put("lehuo_" + e.getKey(), e.getValue());
            }
            Map<String, Object> r = ok();
            r.put("lohasinfo", info);
            List<Object> images = new ArrayList<>();
            Collections.addAll(images, (Object[]) l.get("bigimage").split("；"));
            r.put("list", images);
            return r;
        });

        s.on("/home/Index/sightlistapi", c -> {
            // pages count groups (sight_isbig "1"); each group comes with all its children
            List<List<Map<String, String>>> groups = new ArrayList<>();
            for (Map<String, String> r : st.table("sight")) {
                if (r.get("isbig").equals("1") || groups.isEmpty()) {
                    groups.add(new ArrayList<>());
                }
                groups.get(groups.size() - 1).add(r);
            }
            List<Object> list = new ArrayList<>();
            for (List<Map<String, String>> g : c.page(groups)) {
                for (Map<String, String> r : g) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (Map.Entry<String, String> e : r.entrySet()) {
                        m.put("sight_" + e.getKey(), e.getValue());
                    }
                    list.add(m);
                }
            }
            return map("state", "00000", "sightlist", list);
        });

        s.on("/index.php/Home/Index/sightdetail", c -> {
            Map<String, String> r = st.find("sight", "id", c.param("sightid"));
            return r == null ? null : Json.html(r.get("title"), r.get("content"));
        });

        s.on("/shiye.html", c -> {
            Map<String, String> r = st.find("sight", "id", c.param("sightid"));
            return r == null ? null : Json.html(r.get("title"), r.get("content"));
        });

        s.on("/lehuo.html", c -> {
            Map<String, String> r = st.find("lohas", "id", c.param("lehuoid"));
            return r == null ? null : Json.html(r.get("title"), r.get("datail"));
        });

        s.on("/yaoqing.html", c -> {
            Map<String, String> r = st.find("invite", "id", c.param("inviteid"));
            return r == null ? null : Json.html(r.get("title"), r.get("content"));
        });
    }

    private static String islogin(Call c) {
        return c.user() == null ? "0" : "1";
    }

    private static List<Object> bangzhus(Store st, List<Map<String, String>> rows, Map<String, String> viewer) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> b : rows) {
            list.add(FavorApi.bangzhu(st, b, viewer));
        }
        return list;
    }

    /**
     * An [invite] row as invite_<col>, with its poster: user_image, user_realname (the nickname), user_position,
     * type (the poster's user_isbangzhu), bangzhuid, and the viewer's isfavor of that bangzhu.
     */
    private static Map<String, Object> invite(Store st, Map<String, String> i, Map<String, String> viewer) {
        Map<String, String> p = st.find("user", "id", i.get("uid"));
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : INVITE) {
            m.put("invite_" + k, i.get(k));
        }
        m.put("user_image", p.get("user_image"));
        m.put("user_realname", p.get("user_nickname"));
        m.put("user_position", p.get("user_position"));
        m.put("bangzhuid", p.get("bangzhuid"));
        m.put("type", p.get("user_isbangzhu"));
        m.put("isfavor", FavorApi.isfavor(st, viewer, p.get("bangzhuid"),
                String.valueOf(Integer.parseInt(p.get("user_isbangzhu")) - 1)));
        return m;
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

}
