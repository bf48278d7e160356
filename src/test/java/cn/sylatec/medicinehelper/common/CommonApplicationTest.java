package cn.sylatec.medicinehelper.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.network.api.DrugService;

import cn.sylatec.sso.v2.UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start of the common layer: CommonApplication.onCreate builds the config stores, the session
 * values the requests carry and the Dagger component.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class CommonApplicationTest {

    @After
    public void restoreLoginType() {
        // the application sets up the login screen's phone page; the session is one per process
        UserSession.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    @Test
    public void onCreateBuildsStoresSessionValuesAndComponent() {
        CommonApplication app = (CommonApplication) RuntimeEnvironment.getApplication();
        assertSame(app, CommonApplication.getInstance());
        assertSame(app, CommonApplication.appContext);
        assertNotNull(CommonApplication.configStore);
        assertNotNull(CommonApplication.userStore);

        assertEquals("1.0", CommonApplication.versionName);
        assertEquals("1", CommonApplication.versionCode);
        assertFalse(CommonApplication.encryptionKey.isEmpty());
        assertFalse(CommonApplication.deviceId.isEmpty());
        // the request id is the session uuid without its dashes
        assertEquals(CommonApplication.uuid.replace("-", ""), CommonApplication.requestId);

        assertSame(app, app.getAppComponent().application());
        assertSame(DrugService.getInstance(), app.getAppComponent().drugService());
        assertSame(DataRepository.getInstance(), app.getAppComponent().dataRepository());

        // nobody is logged in, so nobody is Pro
        assertFalse(CommonApplication.MemberUtil.isPro());
        assertEquals(-1, CommonApplication.MemberUtil.getAccountStatus(app));
        assertTrue(CommonApplication.CacheUtil.isPushEnabled());
        assertEquals(1.0f, CommonApplication.CacheUtil.getFontScale(), 0f);
    }
}
