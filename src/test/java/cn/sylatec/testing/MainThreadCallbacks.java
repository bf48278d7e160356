package cn.sylatec.testing;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * On a device Retrofit hands Call.enqueue results to the main thread; on the JVM it picks its plain
 * platform (the VM is not Dalvik) and calls back on OkHttp's threads. While installed, Retrofit's
 * Android platform is in place, as the host's part of running the app under Robolectric; uninstall
 * puts the plain one back for the other tests of the same sandbox.
 */
public final class MainThreadCallbacks {

    private static Object plain;

    public static void install() throws Exception {
        Object current = field().get(null);
        Class<?> android = Class.forName("retrofit2.Platform$Android");
        if (android.isInstance(current)) {
            return;
        }
        plain = current;
        Constructor<?> ctor = android.getDeclaredConstructor();
        ctor.setAccessible(true);
        set(ctor.newInstance());
    }

    public static void uninstall() throws Exception {
        if (plain != null) {
            set(plain);
            plain = null;
        }
    }

    private static Field field() throws Exception {
        Field field = Class.forName("retrofit2.Platform").getDeclaredField("PLATFORM");
        field.setAccessible(true);
        return field;
    }

    private static void set(Object platform) throws Exception {
        Field field = field();
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putObjectVolatile(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), platform);
    }

    private MainThreadCallbacks() {
    }
}
