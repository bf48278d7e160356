package cn.sylatec.library.update;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * On a device Retrofit hands Call.enqueue results to the main thread; on the JVM it picks its plain
 * platform (the VM is not Dalvik) and calls back on OkHttp's threads. This puts Retrofit's Android
 * platform in place, as the host's part of running the app under Robolectric.
 */
final class MainThreadCallbacks {

    static void install() throws Exception {
        Class<?> platform = Class.forName("retrofit2.Platform");
        Field field = platform.getDeclaredField("PLATFORM");
        field.setAccessible(true);
        Class<?> android = Class.forName("retrofit2.Platform$Android");
        if (android.isInstance(field.get(null))) {
            return;
        }
        Constructor<?> ctor = android.getDeclaredConstructor();
        ctor.setAccessible(true);
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putObjectVolatile(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), ctor.newInstance());
    }

    private MainThreadCallbacks() {
    }
}
