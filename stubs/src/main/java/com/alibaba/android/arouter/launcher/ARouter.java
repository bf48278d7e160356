/*
 * Stand-in for ARouter's runtime (com.alibaba.android.arouter.launcher.ARouter). The real runtime finds its routes
 * by scanning the app's dex files for classes its annotation processor generates; neither exists on the JVM. This
 * one builds the route table from the @Route(path = ...) lines (arouter-annotation) of the target classes:
 * activities from those the app's manifest registers (read through the PackageManager), and fragments and
 * providers (IProvider, DegradeService) from the app's own classes. navigation() starts the activity with the
 * extras, or returns a new fragment with the extras as arguments, or the one instance of a provider; a path with
 * no route goes to the DegradeService, if the app has one.
 */
package com.alibaba.android.arouter.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.service.DegradeService;
import com.alibaba.android.arouter.facade.template.IProvider;

import java.util.HashMap;
import java.util.Map;

public final class ARouter {

    private static final String TAG = "ARouter";

    private static volatile ARouter instance;
    private static volatile boolean hasInit = false;
    private static Context appContext;

    /** path -> target class, with the kind of target */
    private final Map<String, Class<?>> routes = new HashMap<>();
    private final Map<String, RouteType> types = new HashMap<>();
    private final Map<Class<?>, IProvider> providers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ARouter() {
    }

    public static synchronized void init(Application application) {
        if (hasInit && appContext == application) {
            return;
        }
        // a new Application (as in each test run in one JVM) gets a fresh table and fresh providers
        appContext = application;
        ARouter router = new ARouter();
        router.loadRoutes(application);
        instance = router;
        hasInit = true;
    }

    public static ARouter getInstance() {
        if (instance == null) {
            synchronized (ARouter.class) {
                if (instance == null) {
                    instance = new ARouter();
                }
            }
        }
        return instance;
    }

    public Postcard build(String path) {
        if (!hasInit) {
            throw new IllegalStateException("ARouter.init(application) has not been called");
        }
        return new Postcard(path);
    }

    private void loadRoutes(Application application) {
        ClassLoader loader = application.getClassLoader();
        if (loader == null) {
            loader = ARouter.class.getClassLoader();
        }
        // activities: the ones the manifest registers
        try {
            PackageInfo info = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    addRoute(loader, activity.name, true);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package info for " + application.getPackageName(), e);
        }
        // fragments and providers: the app's own classes (under the first two parts of its package name)
        String rootPackage = rootPackageOf(application.getPackageName());
        for (String name : RouteScanner.classesIn(loader, rootPackage)) {
            addRoute(loader, name, false);
        }
    }

    /** "cn.example" of "cn.example.app": the app's classes may sit in sibling packages of its own. */
    private static String rootPackageOf(String packageName) {
        String[] parts = packageName.split("\\.");
        return parts.length > 2 ? parts[0] + "." + parts[1] : packageName;
    }

    private void addRoute(ClassLoader loader, String className, boolean activity) {
        String path = RouteScanner.routePath(loader, className);
        if (path == null || routes.containsKey(path)) {
            return;
        }
        Class<?> target;
        try {
            target = Class.forName(className, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return;
        }
        RouteType type;
        if (Activity.class.isAssignableFrom(target)) {
            if (!activity) {
                return; // an activity the manifest does not register cannot be started
            }
            type = RouteType.ACTIVITY;
        } else if (IProvider.class.isAssignableFrom(target)) {
            type = RouteType.PROVIDER;
        } else if (android.support.v4.app.Fragment.class.isAssignableFrom(target)
                || android.app.Fragment.class.isAssignableFrom(target)) {
            type = RouteType.FRAGMENT;
        } else {
            return;
        }
        routes.put(path, target);
        types.put(path, type);
    }

    /**
     * Carries out a postcard: {@code requestCode} >= 0 starts the activity for a result (the context must be an
     * activity). Returns the fragment or provider, else null.
     */
    public Object navigation(Context context, final Postcard postcard, final int requestCode) {
        final Context current = context == null ? appContext : context;
        Class<?> target = routes.get(postcard.getPath());
        if (target == null) {
            Log.w(TAG, "no route for path " + postcard.getPath());
            DegradeService degrade = degradeService();
            if (degrade != null) {
                degrade.onLost(current, postcard);
            }
            return null;
        }
        RouteType type = types.get(postcard.getPath());
        postcard.setDestination(target);
        postcard.setType(type);
        switch (type) {
            case ACTIVITY:
                final Intent intent = new Intent(current, target);
                intent.putExtras(postcard.getExtras());
                if (postcard.getFlags() != 0) {
                    intent.setFlags(postcard.getFlags());
                } else if (!(current instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (requestCode >= 0 && current instanceof Activity) {
                            ((Activity) current).startActivityForResult(intent, requestCode);
                        } else {
                            current.startActivity(intent);
                        }
                    }
                });
                return null;
            case PROVIDER:
                return provider(target);
            case FRAGMENT:
                try {
                    Object fragment = target.getConstructor().newInstance();
                    if (fragment instanceof android.support.v4.app.Fragment) {
                        ((android.support.v4.app.Fragment) fragment).setArguments(postcard.getExtras());
                    } else {
                        ((android.app.Fragment) fragment).setArguments(postcard.getExtras());
                    }
                    return fragment;
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "cannot create fragment " + target.getName(), e);
                    return null;
                }
            default:
                return null;
        }
    }

    /** The one instance of a provider class, made and given init(context) on first use. */
    private synchronized IProvider provider(Class<?> target) {
        IProvider provider = providers.get(target);
        if (provider == null) {
            try {
                provider = (IProvider) target.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "cannot create provider " + target.getName(), e);
                return null;
            }
            provider.init(appContext);
            providers.put(target, provider);
        }
        return provider;
    }

    private DegradeService degradeService() {
        for (Map.Entry<String, Class<?>> route : routes.entrySet()) {
            if (DegradeService.class.isAssignableFrom(route.getValue())) {
                return (DegradeService) provider(route.getValue());
            }
        }
        return null;
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
