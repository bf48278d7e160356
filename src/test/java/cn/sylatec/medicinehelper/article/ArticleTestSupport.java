package cn.sylatec.medicinehelper.article;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.user.UserTestSupport;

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
        UserTestSupport.signIn();
        cn.sylatec.testing.ServerRule.makePro(CommonApplication.ssoUserId, "2099-12-31");
        makeLocalPro();
    }
}
