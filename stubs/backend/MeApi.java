/*
 * Part of the stand-in for the app's server (see BackendServer): the Me tab's endpoints. Posting an
 * invitation (/home/User/sendinviteapi), my invitations (/home/user/myzuju, the ones I posted, and
 * /home/user/zuju_enroll, the ones I enrolled in), my favourites (/home/User/mycollectlistapi) and my
 * messages (/home/User/mymessagelistapi, /home/User/messagedetailapi). Messages come from the data
 * file's [message] rows and from message(..), which the endpoints call on events the app causes.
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

public class MeApi {

    static void register(final BackendServer s) {
        final Store st = s.store;

        s.on("/home/User/sendinviteapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, String> i = new LinkedHashMap<>();
            i.put("uid", u.get("id"));
            for (String k : new String[] {"num", "gender", "cost", "time", "location", "title", "content"}) {
                i.put(k, c.param(k));
            }
            i.put("image", st.saveImages(c.param("image")));
            i.put("sendtime", Store.now());
            i.put("state", "0");
            st.insert("invite", i);
            message(st, u.get("id"), "组局发布成功", "你发起的组局「" + i.get("title") + "」已发布，等待大家报名吧。");
            return ok();
        });

        s.on("/home/user/myzuju", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            List<Map<String, String>> invites = new ArrayList<>(st.all("invite", "uid", u.get("id")));
            Collections.reverse(invites);
            return map("state", "00000", "list", invites(st, c.page(invites)));
        });

        s.on("/home/user/zuju_enroll", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            List<Map<String, String>> invites = new ArrayList<>();
            for (Map<String, String> e : st.all("enroll", "uid", u.get("id"))) {
                Map<String, String> i = st.find("invite", "id", e.get("inviteid"));
                if (i != null && !invites.contains(i)) {
                    invites.add(0, i);
                }
            }
            return map("state", "00000", "list", invites(st, c.page(invites)));
        });

        s.on("/home/User/mycollectlistapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return map("state", "10001", "msg", "未登录", "favorlist", new ArrayList<>());
            }
            List<Map<String, String>> favors = new ArrayList<>(st.all("favor", "uid", u.get("id")));
            Collections.reverse(favors);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, String> f : c.page(favors)) {
                Map<String, Object> info;
                if (f.get("type").equals("2")) {
                    Map<String, String> p = st.find("user", "id", f.get("bangzhuid"));
                    info = map("user_nickname", p.get("user_nickname"), "user_position", p.get("user_position"),
                            "user_image", p.get("user_image"),
                            "user_collectnum", FavorApi.collectnum(st, p.get("id"), "2"),
                            "user_province", p.get("user_province"), "user_city", p.get("user_city"),
                            "user_company", p.get("user_company"));
                } else {
                    info = FavorApi.bangzhu(st, st.find("bangzhu", "id", f.get("bangzhuid")), u);
                }
                list.add(map("favor_type", f.get("type"), "favor_uid", f.get("uid"),
                        "favor_bangzhuid", f.get("bangzhuid"), "favor_state", "0", "favor_time", f.get("time"),
                        "bangzhuinfo", info));
            }
            return map("state", "00000", "favorlist", list);
        });

        s.on("/home/User/mymessagelistapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return map("state", "10001", "msg", "未登录", "msglist", new ArrayList<>());
            }
            List<Map<String, String>> messages = new ArrayList<>(st.all("message", "uid", u.get("id")));
            Collections.reverse(messages);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, String> m : c.page(messages)) {
                list.add(row(m));
            }
            return map("state", "00000", "msglist", list);
        });

        s.on("/home/User/messagedetailapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, String> m = st.find("message", "id", c.param("msgid"));
            if (m == null || !m.get("uid").equals(u.get("id"))) {
                return fail("10011", "不是你的系统通知");
            }
            m.put("isread", "1");
            Map<String, Object> r = ok();
            r.put("msgdetail", row(m));
            return r;
        });
    }

    /** Writes a new unread message to the user; the endpoints call it on events the app causes. */
    public static Map<String, String> message(Store st, String uid, String title, String content) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("uid", uid);
        m.put("title", title);
        m.put("summary", content.length() > 20 ? content.substring(0, 20) + "…" : content);
        m.put("content", content);
        m.put("sendtime", Store.now());
        m.put("type", "1");
        m.put("isread", "0");
        m.put("isdel", "0");
        return st.insert("message", m);
    }

    /** A [message] row as the app reads it: message_<col>. */
    private static Map<String, Object> row(Map<String, String> m) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : new String[] {"id", "title", "summary", "content", "sendtime", "type", "isread", "isdel"}) {
            r.put("message_" + k, m.get(k));
        }
        return r;
    }

    /** Invitation rows as the lists read them: invite_<col> and the poster's image, nickname and position. */
    private static List<Map<String, Object>> invites(Store st, List<Map<String, String>> rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, String> i : rows) {
            Map<String, Object> m = Json.prefixed("invite_", i);
            Map<String, String> p = st.find("user", "id", i.get("uid"));
            m.put("user_image", p == null ? "" : p.get("user_image"));
            m.put("user_nickname", p == null ? "" : p.get("user_nickname"));
            m.put("user_position", p == null ? "" : p.get("user_position"));
            list.add(m);
        }
        return list;
    }
}
