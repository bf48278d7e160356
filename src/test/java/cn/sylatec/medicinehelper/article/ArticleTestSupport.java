package cn.sylatec.medicinehelper.article;

import cn.sylatec.medicinehelper.common.CommonApplication;

import org.robolectric.RuntimeEnvironment;

/** What the host does before the article screens run: a member signed in when asked. */
final class ArticleTestSupport {

    private ArticleTestSupport() {
    }

    /** A Pro membership as the user screens store it after the server said so (test code only). */
    static void makeLocalPro() {
        CommonApplication.userStore.setProState(CommonApplication.ssoUserId, 1);
        CommonApplication.userStore.setProExpireDate(CommonApplication.ssoUserId, "2099-12-31");
    }

    /** What the login screen leaves behind for doctor_li, a Pro member on the server and here (test code only). */
    static void signInAsProMember() {
        signIn();
        cn.sylatec.testing.ServerRule.makePro(CommonApplication.ssoUserId, "2099-12-31");
        makeLocalPro();
    }

    /** What the login screen leaves behind for doctor_li. */
    static void signIn() {
        String json = cn.sylatec.testing.ServerRule.signIn("doctor_li", "Passw0rd1");
        com.google.gson.JsonObject answer = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        cn.sylatec.sso.v2.model.SSOUserBean user = new cn.sylatec.sso.v2.model.SSOUserBean();
        user.token = answer.get("token").getAsString();
        user.username = answer.get("username").getAsString();
        user.sid = answer.get("sid").getAsString();
        cn.sylatec.sso.v2.UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
        CommonApplication.ssoAccessToken = user.token;
        CommonApplication.ssoUserId = user.username;
    }

    /** Leaves the process-wide session as the other tests expect it: nobody signed in, the account login page. */
    static void signOut() {
        cn.sylatec.sso.v2.UserSession session = cn.sylatec.sso.v2.UserSession.getInstance(RuntimeEnvironment.getApplication());
        session.clear();
        session.setClientInfo(null, null, null, cn.sylatec.sso.v2.UserSession.LoginType.USER_NAME);
        CommonApplication.ssoAccessToken = null;
        CommonApplication.ssoUserId = null;
    }
}
