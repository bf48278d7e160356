package cn.sylatec.medicinehelper.common;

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

	public static CommonApplication instance;
	public AppComponent appComponent;

	public static CommonApplication getInstance() {
		return instance;
	}

	public static AppPreferences configStore;
	public static UserConfig userStore;

	public static String encryptionKey;
	public static String deviceId;
	public static String versionName;
	public static String versionCode;
	public static String appVersionName;
	public static String requestId;
	public static String uuid;
	public static String ssoAccessToken;
	public static String ssoUserId;
	public static String ssoNickname;
	public static String ssoPhone;
	public static String ssoUserIdAlt;
	public static String channel;
	public static String marketChannel;
	public static String[] pushTags={"app_p_launch",""};
	protected UserSession ssoClient;

	static {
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
		initConfig();//初始化配置
		initLogger();//初始化Track埋点
		registerActivityLifecycleCallbacks(new ActivityCallbacks());//注册生命周期回调
		initRouter();
		appComponent= DaggerAppComponent.builder()
				.initialize(new ApplicationModule(this))
				.serviceProvider(new ServiceProvider())
				.dataManagerModule(new DataManagerModule())
				.build();
    }

	private void initRouter(){
		ARouter.init(this);
	}

	private void initConfig() {
		try {
			encryptionKey = Encryption.getKey();
		} catch (Exception e) {
			encryptionKey = "";
		}
		configStore = new AppPreferences(this);
		userStore = new UserConfig(this);
		deviceId = getDeviceId();
		uuid = requestId = UUID.randomUUID().toString();
		requestId = requestId.replaceAll("-", "");
		versionName=getVersionName();
		versionCode=getVersionCode();
		appVersionName=getVersionNameChecked();
		initSso();
		ssoAccessToken = ssoClient.getToken();
		ssoUserId = ssoClient.getUsername();
		ssoNickname = ssoClient.getSid();
		ssoPhone = ssoClient.getAvatarBigUrl();
		ssoUserIdAlt= ssoClient.getUsername();
    }

    private void initLogger() {
		Analytics.init(CommonApplication.this);
		Analytics.setDebugMode(false);
    }


	private void initSso() {
        ssoClient = UserSession.getInstance(getApplicationContext());
        ssoClient.setWechatConfig("", "", "snsapi_userinfo",
                UserSession.LoginType.USER_PHONE);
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

    private String getDeviceId() {
		return AppInfo.getDeviceId(getApplicationContext());
	}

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
			versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

}
