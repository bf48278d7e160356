package cn.sylatec.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The sign-in service (auth host; ApiUrls.getAuthUrl) as sso.v2 reads it: flat beans with success and
 * message, plus token, username, profile_img, sid (SSOUserBean, SSORegBean, SSOCompleteBean,
 * SSOPasswordBean, SSOWechatCheckBean, SSODoctorData). Paths follow the captcha paths the sso screens
 * name (/api/login/v2/phone, /api/login/v2/phoneCode, /api/reg2/phone/s1, /api/complete/phone/s1,
 * /api/getpasswd). Parameter names are read under the names the screens use and their plain variants.
 * The sample accounts are in data/accounts.json; the "SMS" code a sample phone receives is its
 * smsCode there, other phones get a random code, which the stand-in's log shows as its SMS outbox.
 */
final class SsoEndpoints {
    private SsoEndpoints() {}

    private static final Random RANDOM = new Random();

    static void register(Router r, State s) {
        // password sign-in
        Router.Handler passwordLogin = q -> {
            JsonObject a = s.findAccount(q.get("username", "account", "phone", "email", "loginName"));
            String password = q.get("password", "pwd", "passwd");
            if (a == null || password == null || !password.equals(Json.str(a, "password"))) {
                return fail("用户名或密码错误");
            }
            return userBean(s, a);
        };
        r.post("/api/login", passwordLogin);
        r.post("/api/login/v2", passwordLogin);
        r.post("/api/login/v2/password", passwordLogin);

        // phone + SMS code sign-in
        r.post("/api/login/v2/phoneCode", q -> {
            String phone = q.get("phone", "mobile");
            if (!validPhone(phone)) return fail("请输入正确的手机号");
            if (s.findAccount(phone) == null) return fail("该手机号尚未注册");
            return sent(s, phone);
        });
        r.post("/api/login/v2/phone", q -> {
            String phone = q.get("phone", "mobile");
            JsonObject a = s.findAccount(phone);
            if (a == null) return fail("该手机号尚未注册");
            if (!s.smsMatches(phone, q.get("code", "phoneCode", "smsCode"), q.get("key", "smsKey", "phoneSmsCode", "upSmsKey"))) {
                return fail("验证码错误");
            }
            return userBean(s, a);
        });

        // registration with a phone: s1 sends the code, s2 checks it, s3 makes the account
        r.post("/api/reg2/phone/s1", q -> {
            String phone = q.get("phone", "mobile");
            if (!validPhone(phone)) return fail("请输入正确的手机号");
            if (s.findAccount(phone) != null) return fail("该手机号已注册");
            return sent(s, phone);
        });
        r.post("/api/reg2/phone/s2", q -> {
            String phone = q.get("phone", "mobile");
            String key = q.get("key", "smsKey", "upSmsKey");
            if (!s.smsMatches(phone, q.get("code", "phoneCode"), key)) return fail("验证码错误");
            s.smsVerified(key);
            // the screens send the message on as the key of s3
            return Json.obj("success", true, "message", key, "error", 0);
        });
        r.post("/api/reg2/phone/s3", q -> {
            String phone = q.get("phone", "mobile");
            String key = q.get("key", "smsKey", "upSmsKey");
            // the code was checked by s2 under this key, or comes again here
            if (!s.isSmsVerified(phone, key) && !s.smsMatches(phone, q.get("code", "phoneCode"), key)) return fail("验证码错误");
            if (s.findAccount(phone) != null) return fail("该手机号已注册");
            String password = q.get("password", "pwd");
            if (password == null || password.length() < 6) return fail("密码至少 6 位");
            String username = q.get("username", "dxy_" + phone.substring(phone.length() - 8));
            if (s.account(username) != null) return fail("用户名已存在");
            JsonObject a = register(s, username, phone, password, q.get("nickname", username));
            return userBean(s, a);
        });

        // forgotten password: who the account is (a code goes to its phone), the code, then the new password
        r.post("/api/getpasswd", q -> {
            JsonObject a = s.findAccount(q.get("username", "account", "phone", "email"));
            if (a == null) return fail("用户不存在");
            if (!Json.str(a, "phone").isEmpty()) sent(s, Json.str(a, "phone"));
            return Json.obj("success", true, "message", "", "error", 0, "username", Json.str(a, "username"),
                    "phone", mask(Json.str(a, "phone")), "email", maskMail(Json.str(a, "email")), "token", "");
        });
        r.post("/api/getpasswd/phone/check", q -> {
            JsonObject a = s.findAccount(q.get("username", "phone"));
            if (a == null || !s.smsMatches(Json.str(a, "phone"), q.get("code"), null)) return fail("验证码错误");
            return Json.obj("success", true, "message", "", "error", 0, "token", s.ticket(Json.str(a, "username")));
        });
        r.post("/api/getpasswd/reset", q -> {
            JsonObject a = s.findAccount(q.get("username"));
            if (a == null || !Json.str(a, "username").equals(s.peekTicket(q.get("token")))) return fail("验证已过期，请重新获取验证码");
            String password = q.get("password", "");
            if (password.length() < 6) return fail("密码至少 6 位");
            if (q.get("password2") != null && !password.equals(q.get("password2"))) return fail("两次输入的密码不一致");
            s.useTicket(q.get("token"));
            synchronized (s) {
                a.addProperty("password", password);
            }
            return Json.obj("success", true, "message", "密码已重置", "error", 0);
        });
        r.post("/api/getpasswd/phone/s1", q -> {
            String phone = q.get("phone", "mobile");
            if (s.findAccount(phone) == null) return fail("该手机号尚未注册");
            return sent(s, phone);
        });
        r.post("/api/getpasswd/phone/s2", q -> {
            String phone = q.get("phone", "mobile");
            JsonObject a = s.findAccount(phone);
            if (a == null || !s.smsMatches(phone, q.get("code", "phoneCode"), q.get("key", "smsKey"))) return fail("验证码错误");
            String password = q.get("password", "pwd");
            if (password == null || password.length() < 6) return fail("密码至少 6 位");
            synchronized (s) {
                a.addProperty("password", password);
            }
            return Json.obj("success", true, "message", "密码已重置", "error", 0);
        });
        r.post("/api/getpasswd/email", q -> {
            JsonObject a = s.findAccount(q.get("email", "username"));
            if (a == null || Json.str(a, "email").isEmpty()) return fail("邮箱不存在");
            return Json.obj("success", true, "message", "重置邮件已发送", "error", 0, "email", maskMail(Json.str(a, "email")));
        });

        // completing a profile (WeChat sign-in without a phone): a code to the phone, then the token
        r.post("/api/complete/phone/s1", q -> {
            String phone = q.get("phone", "mobile");
            if (!validPhone(phone)) return fail("请输入正确的手机号");
            if (s.peekTicket(q.get("tempToken", "token")) == null) return fail("登录已过期，请重新登录");
            return sent(s, phone);
        });
        r.post("/api/complete/phone/s2", q -> {
            String phone = q.get("phone", "mobile");
            if (!s.smsMatches(phone, q.get("phoneCode", "code"), q.get("upSmsKey", "key", "smsKey"))) return fail("验证码错误");
            String username = s.useTicket(q.get("tempToken", "token"));
            JsonObject a = s.account(username);
            if (a == null) return fail("登录已过期，请重新登录");
            synchronized (s) {
                a.addProperty("phone", phone);
            }
            String[] session = s.signIn(username);
            return Json.obj("success", true, "message", "", "error", 0, "token", session[0]);
        });

        // WeChat: the access token endpoint of the WeChat open platform, then the account service
        r.get("/sns/oauth2/access_token", q -> {
            String code = q.get("code");
            if (code == null || code.isEmpty()) return Json.obj("errcode", 40029, "errmsg", "invalid code");
            String openId = "openid-" + code;
            return Json.obj("access_token", "wxat-" + State.randomHex(8), "expires_in", 7200,
                    "refresh_token", "wxrt-" + State.randomHex(8), "openid", openId, "scope", "snsapi_userinfo",
                    "unionid", "union-" + code);
        });
        r.get("/sns/userinfo", q -> {
            String openId = q.get("openid", "openId");
            List<JsonObject> bound = s.accountsWithOpenId(openId);
            String nickname = bound.isEmpty() ? "微信用户" : Json.str(bound.get(0), "nickname");
            return Json.obj("openid", openId, "nickname", nickname, "sex", 0, "headimgurl", "", "unionid", "");
        });
        r.post("/api/wechat/check", q -> {
            String openId = q.get("openId", "openid");
            if (openId == null || q.get("accessToken", "access_token") == null) return fail("微信授权失败");
            List<JsonObject> bound = s.accountsWithOpenId(openId);
            List<JsonObject> multi = new ArrayList<>();
            if (bound.size() > 1) {
                for (JsonObject a : bound) {
                    multi.add(Json.obj("username", Json.str(a, "username"), "nickname", Json.str(a, "nickname"),
                            "ticket", s.ticket(Json.str(a, "username")), "ucAvatar", Json.str(a, "profile_img"),
                            "regTime", Json.num(a, "regTime"), "mostActive", false, "selected", false));
                }
            }
            return Json.obj("success", true, "message", "", "error", 0, "exists", !bound.isEmpty(), "multiBound", multi, "tempToken", "");
        });
        r.post("/api/wechat/login", q -> {
            List<JsonObject> bound = s.accountsWithOpenId(q.get("openId", "openid"));
            if (bound.isEmpty()) return fail("该微信尚未绑定账号");
            JsonObject a = bound.get(0);
            JsonObject bean = userBean(s, a);
            if (Json.str(a, "phone").isEmpty()) {
                // no phone yet: the client completes the profile with this one-time token first
                bean.addProperty("tempToken", s.ticket(Json.str(a, "username")));
            }
            return bean;
        });
        r.post("/api/wechat/loginWithTicket", q -> {
            JsonObject a = s.account(s.useTicket(q.get("ticket")));
            return a == null ? fail("登录已过期，请重新登录") : userBean(s, a);
        });
        r.post("/api/wechat/reg", q -> {
            String openId = q.get("openId", "openid");
            String phone = q.get("phone", "mobile");
            if (openId == null) return fail("微信授权失败");
            if (!s.smsMatches(phone, q.get("code", "phoneCode"), q.get("key", "smsKey"))) return fail("验证码错误");
            JsonObject a = s.findAccount(phone);
            if (a == null) {
                a = register(s, "wx_" + phone.substring(phone.length() - 8), phone, State.randomHex(6), q.get("nickname", "微信用户"));
            }
            s.user(Json.str(a, "username")).wechatOpenId = openId;
            return userBean(s, a);
        });
        r.post("/api/wechat/bind", q -> {
            String username = s.username(q);
            String openId = q.get("openId", "openid");
            if (username == null) return fail("请先登录");
            if (openId == null) return fail("微信授权失败");
            if (!s.accountsWithOpenId(openId).isEmpty()) return fail("该微信已绑定其他账号");
            s.user(username).wechatOpenId = openId;
            return Json.obj("success", true, "message", "绑定成功", "error", 0);
        });
        r.any("/api/wechat/bind/status", q -> {
            String username = s.username(q);
            if (username == null) return fail("请先登录");
            boolean bound = s.user(username).wechatOpenId != null;
            return Json.obj("success", true, "message", "", "error", 0, "bound", bound);
        });

        // captcha pre-check of a sign-in step: this stand-in asks for no picture captcha
        r.any("/api/captcha", q -> Json.obj("success", true, "message", "false", "error", 0));

        // session
        r.any("/api/logout", q -> {
            String username = s.username(q);
            for (String t : new String[] {q.header("DXY-AUTH-TOKEN"), q.get("token"), q.get("sid"), q.get("u")}) {
                if (t != null) s.signOut(t);
            }
            return Json.obj("success", username != null, "message", username != null ? "" : "未登录", "error", username != null ? 0 : 1);
        });
        r.any("/api/user/info", q -> {
            JsonObject a = s.account(s.username(q));
            if (a == null) return fail("账号验证失败，请尝试重新登录");
            return Json.obj("success", true, "message", "", "error", 0, "username", Json.str(a, "username"),
                    "nickname", Json.str(a, "nickname"), "profile_img", Json.str(a, "profile_img"),
                    "phone", mask(Json.str(a, "phone")), "email", maskMail(Json.str(a, "email")),
                    "doctor", Json.bool(a, "doctor"), "section", Json.str(a, "section"));
        });

        // the doctor (HCP) account of the signed-in user: appuid and signKey, made once per account
        Router.Handler doctor = q -> {
            String username = s.username(q);
            JsonObject a = s.account(username);
            if (a == null) return Json.obj("success", false, "message", "请先登录", "error", 1, "data", null);
            return Json.obj("success", true, "message", "", "error", 0, "data", Json.obj("username", username,
                    "profile_img", Json.str(a, "profile_img"), "appuid", "uid-" + username,
                    "signKey", Integer.toHexString(username.hashCode()), "unique_id", username,
                    "timestamp", System.currentTimeMillis(), "auth_type", Json.bool(a, "doctor") ? 1 : 0,
                    "secret", "", "sid", "", "token", ""));
        };
        r.any("/api/doctor/user", doctor);
        r.any("/api/doctor/user/bind", doctor);
        r.any("/api/doctor/user/save", doctor);

        // uplink SMS registration (the user texts the server): the server tells what to send, then checks
        r.any("/api/sms/uplink", q -> {
            String phone = q.get("phone", "mobile");
            if (!validPhone(phone)) return fail("请输入正确的手机号");
            String key = s.smsSent(phone, "uplink");
            return Json.obj("success", true, "message", "106900000000", "error", 0, "token", key);
        });
        r.any("/api/sms/uplink/check", q -> fail("尚未收到短信"));
    }

    /** A sign-in answer: a new session for the account. */
    static JsonObject userBean(State s, JsonObject a) {
        String username = Json.str(a, "username");
        String[] session = s.signIn(username);
        return Json.obj("success", true, "message", "", "error", 0, "token", session[0], "tempToken", "",
                "username", username, "nickname", Json.str(a, "nickname"), "profile_img", Json.str(a, "profile_img"),
                "sid", session[1]);
    }

    /** A new account, registered now (regTime in epoch milliseconds, as the sample accounts have it). */
    private static JsonObject register(State s, String username, String phone, String password, String nickname) {
        JsonObject a = s.register(username, phone, password, nickname);
        synchronized (s) {
            a.addProperty("regTime", System.currentTimeMillis());
        }
        return a;
    }

    /**
     * Sends a code to the phone. The stand-in's log (its standard output) is the SMS outbox: a phone that is
     * no sample account reads its random code there.
     */
    private static JsonObject sent(State s, String phone) {
        JsonObject a = s.findAccount(phone);
        String code = a != null && !Json.str(a, "smsCode").isEmpty() ? Json.str(a, "smsCode")
                : String.format("%06d", RANDOM.nextInt(1000000));
        System.out.println("[sms outbox] to " + phone + ": code " + code);
        String key = s.smsSent(phone, code);
        // the screens keep the reply's message as the key they send back with the code
        return Json.obj("success", true, "message", key, "error", 0, "token", key);
    }

    static JsonObject fail(String message) {
        return Json.obj("success", false, "message", message, "error", 1);
    }

    static boolean validPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private static String mask(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    private static String maskMail(String mail) {
        int at = mail.indexOf('@');
        return at > 1 ? mail.charAt(0) + "***" + mail.substring(at) : mail;
    }
}
