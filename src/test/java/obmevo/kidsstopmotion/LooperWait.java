package obmevo.kidsstopmotion;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waits for the app's background work: the paused main looper is idled until a condition holds. */
public final class LooperWait {

    /** Idles the main looper until done holds; fails after a minute. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        assertTrue("timed out", waitFor(done, 60000));
    }

    /** Idles the main looper until done holds or millis have passed; returns whether it holds. */
    public static boolean waitFor(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call() || System.currentTimeMillis() > end) {
                return done.call();
            }
            Thread.sleep(50);
        }
    }

    /** Waits, without idling the main looper, until the task in an activity's field has done its background work. */
    public static void backgroundDone(Object activity, String taskField) throws Exception {
        Field field = activity.getClass().getDeclaredField(taskField);
        field.setAccessible(true);
        ((AsyncTask<?, ?, ?>) field.get(activity)).get(60, TimeUnit.SECONDS);
    }
}
