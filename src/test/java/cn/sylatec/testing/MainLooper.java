package cn.sylatec.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Waiting for work that comes back to the main looper: database and server answers, delayed posts. */
public final class MainLooper {

    private MainLooper() {
    }

    /**
     * Runs the main looper, its clock going on with the real one so that delayed work runs too, until the
     * condition holds or 60 s pass; returns whether it held.
     */
    public static boolean await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            shadowOf(Looper.getMainLooper()).idle();
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
