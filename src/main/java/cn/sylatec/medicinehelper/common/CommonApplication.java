/*
 * Boots the app process: onCreate keeps the singleton and context, fills static fields that the
 * rest of the app reads directly (encryption key, device id, request ids, version strings, SSO
 * session values), registers lifecycle tracking, initialises the router and builds the Dagger
 * component last. The nested CacheUtil and MemberUtil helpers read appContext, configStore,
 * userStore and ssoUserId, so they only work after initConfig has run. CacheUtil wraps preference
 * flags such as font size, push switch, downloaded guides and guide tips, and MemberUtil reports
 * membership and certification.
 */
package cn.sylatec.medicinehelper.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.sylatec.library.util.AppInfo;
import cn.sylatec.library.log.Analytics;
import cn.sylatec.medicinehelper.common.favorite.AppPreferences;
import cn.sylatec.medicinehelper.common.favorite.UserConfig;
import cn.sylatec.medicinehelper.common.inject.component.AppComponent;
import cn.sylatec.medicinehelper.common.inject.component.DaggerAppComponent;
import cn.sylatec.medicinehelper.common.inject.module.ApplicationModule;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.data.DataManagerModule;
import cn.sylatec.medicinehelper.common.network.NetworkConfig;
import cn.sylatec.medicinehelper.common.network.ServiceProvider;
import cn.sylatec.medicinehelper.common.util.Encryption;
import cn.sylatec.sso.v2.UserSession;

import com.alibaba.android.arouter.launcher.ARouter;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.UUID;

/**
 * 功能：Application
 */

public class CommonApplication extends MultiDexApplication {

	/**
	 * Assigned in onCreate, so getInstance returns null before the platform has created the
	 * application.
	 */
	public static CommonApplication instance;
	public static Context appContext;
	/**
	 * Built as the last step of onCreate, so getAppComponent returns null before then.
	 */
	public AppComponent appComponent;

	public static CommonApplication getInstance() {
		return instance;
	}

	public static AppPreferences configStore;
	public static UserConfig userStore;

	/**
	 * Set to the empty string when Encryption.getAppCode throws.
	 */
	public static String encryptionKey;
	public static String deviceId;
	public static String versionName;
	public static String versionCode;
	public static String appVersionName;
	public static String requestId;
	public static String mcSign;
	public static String uuid;
	public static String ssoAccessToken;
	/**
	 * These session values are copied from the SSO client once in initConfig, and nothing in this
	 * class refreshes them after a later login or logout.
	 */
	public static String ssoUserId;
	public static String ssoNickname;
	public static String ssoAvatarUrl;
	public static String ssoUserIdAlt;
	public static String channel;
	public static String marketChannel;
	public static String[] pushTags={"app_p_launch",""};
	public static final String appCommentKey = "app_comment";
	public static final String cacheKey = "app_guide";
	public static final String ACTIVE_STATE_KEY = "active_state";
	protected UserSession ssoClient;

	static {
		// Installed in a static block so it is in place before any Rx stream runs; errors that no
		// subscriber can receive are logged here instead of going to the thread's uncaught
		// exception handler, which is RxJava 2's default.
		RxJavaPlugins.setErrorHandler(new Consumer<Throwable>()                 {
			@Override
			public void accept(Throwable e) {
				Log.e("RxJavaError","UncaughtException: accept "+e.toString());
			}
		});
	}

	public AppComponent getAppComponent() {
		return appComponent;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
		appContext=getApplicationContext();
		// Must run first, because the lifecycle callbacks and any CacheUtil or MemberUtil call
		// rely on the stores and session fields it assigns.
		initConfig();//初始化配置
		initLogger();//初始化Track埋点
		registerActivityLifecycleCallbacks(new ActivityCallbacks());//注册生命周期回调
		initRouter();
		// Each module gets its dependency here: the application for ApplicationModule,
		// ServiceProvider for networking and DataManagerModule for configuration.
		appComponent= DaggerAppComponent.builder()
				.setApplicationModule(new ApplicationModule(this))
				.setNetworkModule(new ServiceProvider())
				.setConfigModule(new DataManagerModule())
				.build();
    }

	private void initRouter(){
		ARouter.init(this);
	}

	private void initConfig() {
		try {
			encryptionKey = Encryption.getAppCode();
		} catch (Exception e) {
			encryptionKey = "";
		}
		configStore = new AppPreferences(this);
		userStore = new UserConfig(this);
		deviceId = readDeviceId();
		// uuid and requestId come from one random UUID; uuid keeps the dashes (36 characters),
		// while requestId has them stripped on the next line (32 characters).
		uuid = requestId = UUID.randomUUID().toString();
		requestId = requestId.replaceAll("-", "");
		versionName=getVersionName();
		versionCode=getVersionCode();
		appVersionName=getVersionNameChecked();
		// initSso assigns ssoClient, so it has to come before the token and user reads below.
		initSso();
		ssoAccessToken = ssoClient.getToken();
		ssoUserId = ssoClient.getUsername();
		ssoNickname = ssoClient.getUsername();
		ssoAvatarUrl = ssoClient.getAvatarBigUrl();
		ssoUserIdAlt= ssoClient.getUsername();
    }

    private void initLogger() {
		Analytics.init(CommonApplication.this);
		Analytics.setDebugMode(false);
    }


	private void initSso() {
        ssoClient = UserSession.getInstance(getApplicationContext());
        // Sets the client info with the snsapi_userinfo scope and phone login as the login type.
        ssoClient.setClientInfo("", "", "snsapi_userinfo",
                UserSession.LoginType.USER_PHONE);
        // Develop and test environments mark login as completed, the product environment marks it
        // as not completed, and any other value leaves the flag as it was.
        switch (NetworkConfig.getEnv()) {
            case ENV_DEVELOP:
            case ENV_TEST:
                ssoClient.setLoginCompleted(true);
                break;
            case ENV_PRODUCT:
                ssoClient.setLoginCompleted(false);
                break;
        }
    }

    private String readDeviceId() {
		return AppInfo.getDeviceId(getApplicationContext());
	}

	/**
	 * Returns the manifest versionName, or the empty string when it is null or empty or the
	 * package lookup throws.
	 */
	public String getVersionName() {
		String verName = "";
		try {
			verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if (verName == null || verName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return verName;
	}

	/**
	 * The integer versionCode turned into a decimal string, e.g. 42 becomes "42"; the empty string
	 * on any failure.
	 */
	private String getVersionCode(){
		String versionCode;
		try {
			versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (Exception e) {
			versionCode = "";
		}
		return versionCode;
	}

	/**
	 * @return 应用的版本名
	 */
	public String getVersionNameChecked() {
		String packageName = getPackageName();
		String versionName = "";
		try {
			// Only NameNotFoundException is caught, so a manifest without versionName makes this
			// return null, where getVersionName returns the empty string.
			versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}


	/**
	 * 本地缓存标志：字号、推送开关、已下载的指南与路径、引导提示等，存于 configStore
	 */
	public static class CacheUtil {

		/**
		 * CacheUtil uses two stores: this private "cache_flags" file for isCached and remove, and
		 * configStore for everything else, so removing a key here does not touch configStore.
		 */
		private static SharedPreferences prefs() {
			return appContext.getSharedPreferences("cache_flags", Context.MODE_PRIVATE);
		}

		public static boolean isCached(String key) {
			return prefs().getBoolean(key, false);
		}

		/**
		 * 评价弹窗：key 下记录是否已评价（putBoolean）与打开次数（putInt），putLong 记录时间
		 */
		public static void putBoolean(boolean value, String key) {
			// putBoolean and putInt write configStore's scored flag and day count under the given
			// key; isCommentDialogShown and getOpenCount read them back.
			configStore.setAppScored(value, key);
		}

		public static void putInt(int value, String key) {
			configStore.setAppDayCount(value, key);
		}

		public static void putLong(long time) {
			configStore.setLastUse(time);
		}

		public static boolean isCommentDialogShown(String key) {
			return configStore.isAppScored(key);
		}

		public static int getOpenCount(String key) {
			return configStore.getAppDayCount(key);
		}

		/**
		 * Ignores context and reads the fixed appCommentKey entry, so it returns the same value as
		 * isCommentDialogShown(appCommentKey).
		 */
		public static boolean isCommentDismissed(Context context) {
			return configStore.isAppScored(appCommentKey);
		}

		public static int getDrugViewCount(Context context) {
			return configStore.getAppDayCount(appCommentKey);
		}

		public static boolean shouldShowCorrectGuide() {
			return configStore.isCorrectGuideShown();
		}

		public static boolean shouldShowSwipeBackGuide() {
			return configStore.isSwipeGuideShown();
		}

		public static boolean shouldShowAnswerGuide() {
			return configStore.isAnswerGuideShown();
		}

		public static void remove(String key) {
			prefs().edit().remove(key).apply();
		}

		public static boolean isPushEnabled() {
			return configStore.isNewsPushEnabled();
		}

		public static void setPushEnabled(boolean enabled) {
			configStore.setNewsPushEnabled(enabled);
		}

		public static int getFontSize() {
			return configStore.getFontSizeIndex();
		}

		public static void setFontSize(int index) {
			configStore.setFontSizeIndex(index);
		}

		public static float getFontScale() {
			return configStore.getFontScale();
		}

		/**
		 * isDownloaded and isGuideCached both ask configStore.hasDownloadedGuide, so they always
		 * return the same result.
		 */
		public static boolean isDownloaded(long guideId) {
			return configStore.hasDownloadedGuide(guideId);
		}

		public static boolean isGuideCached(long guideId) {
			return configStore.hasDownloadedGuide(guideId);
		}

		public static GuideItem.FileType getFileType(long guideId) {
			return configStore.getGuideFileType(guideId);
		}

		public static boolean isPathwayCached(long pathwayId) {
			return configStore.hasPathwayFile(pathwayId);
		}

		public static boolean isClaimTipShown() {
			return configStore.isClaimTipShown();
		}

		public static void setClaimTipShown() {
			configStore.setClaimTipShown();
		}

		public static void setShowAnswerGuide(boolean show) {
			configStore.setAnswerGuideShown(show);
		}

		public static void setShowSwipeBackGuide(boolean show) {
			configStore.setSwipeGuideShown(show);
		}

		/**
		 * 收藏同步状态，按当前用户记录
		 */
		public static void setFavorSync(Context context, int type, boolean sync) {
			// Stored per user through the ssoUserId value captured at startup; context is not
			// used.
			configStore.setFavorSync(ssoUserId, type, sync);
		}

		public static boolean isFavorSync(Context context, int type) {
			return configStore.isFavorSync(ssoUserId, type);
		}
	}

	/**
	 * 会员状态：Pro 状态与认证信息，存于 userStore
	 */
	public static class MemberUtil {

		/**
		 * Private "member_state" file for the active state and renew status; Pro and certification
		 * state come from userStore instead.
		 */
		private static SharedPreferences prefs() {
			return appContext.getSharedPreferences("member_state", Context.MODE_PRIVATE);
		}

		public static boolean isPro() {
			return userStore.isProValid();
		}

		/**
		 * isProMember, isProUser, isVip and isMember each return exactly what isPro returns.
		 */
		public static boolean isProMember() {
			return isPro();
		}

		public static boolean isProUser() {
			return isPro();
		}

		public static boolean isVip() {
			return isPro();
		}

		public static boolean isMember() {
			return isPro();
		}

		public static boolean isCertified() {
			// Any auth type above zero for the startup user id counts as certified; zero or below
			// does not.
			return userStore.getAuthType(ssoUserId) > 0;
		}

		public static String getCompanyName(String userName) {
			return userStore.getAuthSection(userName);
		}

		public static int getMemberType(String userName) {
			return userStore.getProState(userName);
		}

		/**
		 * 1: Pro 有效
		 */
		public static int getMemberType(Context context) {
			// Returns 1 while Pro is valid and 0 otherwise, unlike the String overload, which
			// returns userStore's raw Pro state for a named user.
			return isPro() ? 1 : 0;
		}

		/**
		 * -1: 未登录
		 */
		public static int getAccountStatus(Context context) {
			// Checks the live session, not the ssoUserId copy: -1 when logged out, otherwise 1 for
			// valid Pro or 0.
			if (!UserSession.getInstance(context).isLoggedIn()) {
				return -1;
			}
			return getMemberType(context);
		}

		public static void setActiveState(String key, int state) {
			// The key is prefixed, e.g. "abc" is stored as "active_state_abc"; getActiveState
			// returns -1 when nothing has been saved.
			prefs().edit().putInt("active_state_" + key, state).apply();
		}

		public static int getActiveState(String key) {
			return prefs().getInt("active_state_" + key, -1);
		}

		/**
		 * Saved under "renew_status_" plus the user name in the same member_state file.
		 */
		public static void saveRenewStatus(String userName, int status) {
			prefs().edit().putInt("renew_status_" + userName, status).apply();
		}
	}
}
