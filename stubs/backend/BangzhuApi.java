/*
 * Part of the stand-in for the app's server (see BackendServer): a bangzhu's own page.
 * /home/Leader/bangzhuinfoapi (profile, points, latest review, invitations), bangzhureplysapi (all reviews),
 * /home/leader/bangzhureply (the bangzhu answers a review), applybangtuoapi (a user asks the bangzhu for help,
 * kept as a review), lifeapi / dellifeapi (life photos and their likes), myinvitelist (the invitations its user
 * posted), the story page /index.php/Home/Leader/story, and /home/User/requesthelpapi (a help request, table
 * beghelp). Keys use the bangzhu_big_ prefix for a big bangzhu (type "1") and bangzhu_small_ for a small one.
 * isself is "0" when the viewer is the bangzhu's own user, else "1".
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

class BangzhuApi {

    static void register(final BackendServer s) {
        final Store st = s.store;

        s.on("/home/Leader/bangzhuinfoapi", c -> {
            Map<String, String> b = st.find("bangzhu", "id", c.param("bangzhuid"));
            if (b == null) {
                return fail("10012", "参数错误");
            }
            String p = prefix(b);
            Map<String, Object> r = ok();
            r.put("bangzhu", FavorApi.bangzhu(st, b, c.user()));
            List<Object> invites = new ArrayList<>();
            for (Map<String, String> i : c.page(invites(st, b))) {
                invites.add(invite(st, i));
            }
            r.put("invitelist", invites);
            List<Object> comments = new ArrayList<>();
            for (Map<String, String> m : st.all("bangzhucomment", "bangzhuid", b.get("id"))) {
                comments.add(Json.prefixed(p + "comments_", m));
            }
            r.put("comments", comments);
            List<Map<String, String>> replys = replys(st, b);
            r.put("replycount", String.valueOf(replys.size()));
            if (!replys.isEmpty()) {
                r.put("replys", reply(st, p, replys.get(0)));
            }
            return r;
        });

        s.on("/home/Leader/bangzhureplysapi", c -> {
            Map<String, String> b = st.find("bangzhu", "id", c.param("bangzhuid"));
            if (b == null) {
                return fail("10012", "参数错误");
            }
            String p = prefix(b);
            Map<String, String> owner = st.find("user", "id", b.get("uid"));
            List<Object> list = new ArrayList<>();
            for (Map<String, String> m : c.page(replys(st, b))) {
                Map<String, Object> row = reply(st, p, m);
                row.put("bangzhu_relaname", b.get("realname"));
                row.put("bangzhu_image", owner != null ? owner.get("user_image") : b.get("bigimage"));
                list.add(row);
            }
            Map<String, Object> r = ok();
            r.put("isself", isself(b, c.user()));
            r.put("replys", list);
            return r;
        });

        s.on("/home/leader/bangzhureply", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, String> m = st.find("bangzhureply", "id", c.param("replyid"));
            if (m == null) {
                return fail("10012", "参数错误");
            }
            if (!isself(st.find("bangzhu", "id", m.get("bangzhuid")), u).equals("0")) {
                return fail("10008", "无权限");
            }
            m.put("recontent", c.param("recontent"));
            m.put("retime", Store.now());
            m.put("restate", "1");
            return ok();
        });

        s.on("/home/Leader/applybangtuoapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            if (st.find("bangzhu", "id", c.param("bangzhuid")) == null) {
                return fail("10012", "参数错误");
            }
            Map<String, String> m = new LinkedHashMap<>();
            m.put("bangzhuid", c.param("bangzhuid"));
            m.put("uid", u.get("id"));
            m.put("title", c.param("title"));
            m.put("content", c.param("content"));
            m.put("intro", c.param("intro"));
            m.put("addtime", Store.now());
            m.put("recontent", "");
            m.put("retime", "");
            m.put("restate", "0");
            m.put("adminid", "0");
            m.put("state", "1");
            st.insert("bangzhureply", m);
            return ok();
        });

        s.on("/home/Leader/lifeapi", c -> {
            Map<String, String> b = st.find("bangzhu", "id", c.param("bangzhuid"));
            if (b == null) {
                return fail("10012", "参数错误");
            }
            String p = prefix(b);
            Map<String, String> viewer = c.user();
            List<Map<String, String>> all = new ArrayList<>(st.all("bangzhulife", "bangzhuid", b.get("id")));
            Collections.reverse(all);
            List<Object> life = new ArrayList<>();
            for (Map<String, String> l : c.page(all)) {
                Map<String, Object> row = Json.prefixed(p + "life_", l);
                List<Map<String, String>> zans = st.all("lifezan", "lifeid", l.get("id"));
                row.put(p + "life_zannum", String.valueOf(zans.size()));
                String iszan = "1";
                List<Object> zanimage = new ArrayList<>();
                for (Map<String, String> z : zans) {
                    if (viewer != null && viewer.get("id").equals(z.get("uid"))) {
                        iszan = "0";
                    }
                    Map<String, String> zu = st.find("user", "id", z.get("uid"));
                    zanimage.add(map("user_image", zu != null ? zu.get("user_image") : ""));
                }
                row.put("iszan", iszan);
                row.put("zanimage", zanimage);
                life.add(row);
            }
            Map<String, String> owner = st.find("user", "id", b.get("uid"));
            Map<String, Object> r = ok();
            r.put("isself", isself(b, viewer));
            r.put("count", String.valueOf(all.size()));
            r.put("life", life);
            r.put("bangzhu_realname", b.get("realname"));
            r.put("bangzhu_position", b.get("position"));
            r.put("bangzhu_image", owner != null ? owner.get("user_image") : b.get("bigimage"));
            return r;
        });

        s.on("/home/Leader/dellifeapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, String> l = st.find("bangzhulife", "id", c.param("lifeid"));
            if (l == null) {
                return fail("10012", "参数错误");
            }
            if (!isself(st.find("bangzhu", "id", l.get("bangzhuid")), u).equals("0")) {
                return fail("10008", "无权限");
            }
            st.table("bangzhulife").remove(l);
            st.table("lifezan").removeIf(z -> z.get("lifeid").equals(l.get("id")));
            return ok();
        });

        s.on("/home/Leader/myinvitelist", c -> {
            Map<String, String> b = st.find("bangzhu", "id", c.param("bangzhuid"));
            if (b == null) {
                return fail("10012", "参数错误");
            }
            Map<String, String> owner = st.find("user", "id", b.get("uid"));
            List<Object> list = new ArrayList<>();
            for (Map<String, String> i : c.page(invites(st, b))) {
                list.add(invite(st, i));
            }
            Map<String, Object> r = ok();
            r.put("user_realname", b.get("realname"));
            r.put("user_position", b.get("position"));
            r.put("user_image", owner != null ? owner.get("user_image") : b.get("bigimage"));
            r.put("invitelist", list);
            return r;
        });

        s.on("/index.php/Home/Leader/story", c -> {
            Map<String, String> b = st.find("bangzhu", "id", c.param("bangzhuid"));
            if (b == null) {
                return "<html><body><p>没有这位帮主</p></body></html>";
            }
            String title = b.get("title").isEmpty() ? b.get("realname") : b.get("title");
            return Json.html(title, b.get("realname") + " · " + b.get("position") + " · " + b.get("location"),
                    b.get("story"));
        });

        s.on("/home/User/requesthelpapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, String> h = new LinkedHashMap<>();
            h.put("uid", u.get("id"));
            h.put("title", c.param("title"));
            h.put("content", c.param("content"));
            h.put("intro", c.param("intro"));
            h.put("images", st.saveImages(c.param("image")));
            h.put("time", Store.now());
            st.insert("beghelp", h);
            return ok();
        });
    }

    private static String prefix(Map<String, String> b) {
        return b.get("type").equals("1") ? "bangzhu_big_" : "bangzhu_small_";
    }

    /** "0" when the viewer is the bangzhu's own user, else "1". */
    private static String isself(Map<String, String> b, Map<String, String> viewer) {
        return b != null && viewer != null && viewer.get("id").equals(b.get("uid")) ? "0" : "1";
    }

    /** The bangzhu's reviews, newest first. */
    private static List<Map<String, String>> replys(Store st, Map<String, String> b) {
        List<Map<String, String>> l = new ArrayList<>(st.all("bangzhureply", "bangzhuid", b.get("id")));
        Collections.reverse(l);
        return l;
    }

    private static Map<String, Object> reply(Store st, String p, Map<String, String> m) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String k : new String[] {"id", "uid", "content", "addtime", "recontent", "retime", "restate",
                "adminid", "state"}) {
            row.put(p + "reply_" + k, m.get(k));
        }
        Map<String, String> u = st.find("user", "id", m.get("uid"));
        row.put("user_nickname", u != null ? u.get("user_nickname") : "");
        row.put("user_image", u != null ? u.get("user_image") : "");
        return row;
    }

    /** The invitations the bangzhu's user posted, newest first (none when it has no user). */
    private static List<Map<String, String>> invites(Store st, Map<String, String> b) {
        List<Map<String, String>> l = new ArrayList<>(st.all("invite", "uid", b.get("uid")));
        Collections.reverse(l);
        return l;
    }

    private static Map<String, Object> invite(Store st, Map<String, String> i) {
        Map<String, Object> m = Json.prefixed("invite_", i);
        m.put("invite_enrollment", String.valueOf(st.all("enroll", "inviteid", i.get("id")).size()));
        return m;
    }

}
