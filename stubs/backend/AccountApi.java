/*
 * Part of the stand-in for the app's server (see BackendServer): accounts and profile,
 * /home/User/... login, register, password reset, logout and the profile fields.
 * Passwords arrive MD5-hex from the app and are stored and compared as sent.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

import static backend.Json.fail;
import static backend.Json.map;
import static backend.Json.ok;

class AccountApi {

    static void register(final BackendServer s) {
        final Store st = s.store;

        s.on("/home/User/loginapi", c -> {
            Map<String, String> u = st.find("user", "user_phone", c.param("phone"));
            if (u == null) {
                return fail("10006", "不存在手机号");
            }
            if (!u.get("user_password").equals(c.param("password"))) {
                return fail("10007", "密码错误");
            }
            c.login(u);
            return map("state", "30000", "userid", u.get("id"), "user_image", u.get("user_image"));
        });

        s.on("/home/User/registerSendCode", c -> {
            s.newCode(c.param("phone"));
            return ok();
        });

        s.on("/home/User/register", c -> {
            String phone = c.param("phone");
            if (st.find("user", "user_phone", phone) != null) {
                return fail("10002", "已经存在手机号");
            }
            if (!c.param("code").equals(s.code(phone))) {
                return fail("10004", "验证码验证失败");
            }
            s.dropCode(phone);
            Map<String, String> u = new LinkedHashMap<>();
            u.put("user_phone", phone);
            u.put("user_password", c.param("password"));
            u.put("user_nickname", c.param("nickname"));
            u.put("user_image", "img/avatar.png");
            u.put("user_gender", "0");
            u.put("user_province", "");
            u.put("user_city", "");
            u.put("user_company", "");
            u.put("user_position", "");
            u.put("user_email", "");
            u.put("user_time", Store.now());
            u.put("user_isbangzhu", "0");
            u.put("bangzhuid", "");
            st.insert("user", u);
            return ok();
        });

        s.on("/home/User/forgetpassword", c -> {
            if (st.find("user", "user_phone", c.param("phone")) == null) {
                return fail("10006", "不存在手机号");
            }
            s.newCode(c.param("phone"));
            return ok();
        });

        s.on("/home/User/checkcode", c -> {
            if (!c.param("code").equals(s.code(c.param("phone")))) {
                return fail("10004", "验证码验证失败");
            }
            return ok();
        });

        s.on("/home/User/resetpassword", c -> {
            String phone = c.param("phone");
            Map<String, String> u = st.find("user", "user_phone", phone);
            if (u == null) {
                return fail("10006", "不存在手机号");
            }
            if (!c.param("code").equals(s.code(phone))) {
                return fail("10004", "验证码验证失败");
            }
            s.dropCode(phone);
            u.put("user_password", c.param("password"));
            return ok();
        });

        s.on("/home/User/changePassword", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            if (!u.get("user_password").equals(c.param("oldpass"))) {
                return fail("10007", "密码错误");
            }
            u.put("user_password", c.param("newpass"));
            return ok();
        });

        s.on("/home/User/outloginapi", c -> {
            c.logout();
            return ok();
        });

        s.on("/home/User/personalapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, Object> r = ok();
            r.put("userinfo", map("user_id", u.get("id"), "user_image", u.get("user_image"),
                    "user_nickname", u.get("user_nickname"), "user_isbangzhu", u.get("user_isbangzhu")));
            if (!u.get("user_isbangzhu").equals("0")) {
                r.put("bangzhuid", u.get("bangzhuid"));
            }
            return r;
        });

        s.on("/home/User/userdetailapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            Map<String, Object> d = map("user_id", u.get("id"));
            for (String k : new String[] {"user_nickname", "user_phone", "user_image", "user_gender",
                    "user_province", "user_city", "user_company", "user_position", "user_email",
                    "user_time", "user_isbangzhu"}) {
                d.put(k, u.get(k));
            }
            Map<String, Object> r = ok();
            r.put("userdetail", d);
            return r;
        });

        s.on("/home/User/updateheadimage", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            u.put("user_image", st.saveImages(c.param("image")));
            return ok();
        });

        update(s, "/home/User/updategenderapi", "gender", "user_gender");
        update(s, "/home/User/updatenicknameapi", "nickname", "user_nickname");
        update(s, "/home/User/updatepositionapi", "position", "user_position");
        update(s, "/home/User/updatecompanyapi", "company", "user_company");
        update(s, "/home/User/updateemail", "email", "user_email");

        s.on("/home/User/updatelocationapi", c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            u.put("user_province", c.param("province"));
            u.put("user_city", c.param("city"));
            return ok();
        });
    }

    /** An endpoint that sets one field of the logged-in user from one form field. */
    private static void update(BackendServer s, String path, final String param, final String field) {
        s.on(path, c -> {
            Map<String, String> u = c.user();
            if (u == null) {
                return fail("10001", "未登录");
            }
            u.put(field, c.param(param));
            return ok();
        });
    }
}
