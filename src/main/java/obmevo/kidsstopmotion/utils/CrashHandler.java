/*
 * A singleton that init installs as the process-wide default uncaught exception handler,
 * remembering the handler that was there before. On a crash it writes the stack trace to a
 * timestamped file, then passes the exception to that earlier handler, if there was one. init must
 * run before any crash so that mContext is set for the path lookup.
 */
package obmevo.kidsstopmotion.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes every uncaught exception with its stack trace to kidsstopmotion/crash/, then hands it on
 * to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashHandler.class.getSimpleName();
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not make this handler hand on to itself.
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The file is written first, because the handler it hands on to may end the process.
        saveCrashInfo(ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Throwable ex) {
        try {
            // getFilePath makes the parent folders, and mkdir makes the crash folder itself; a
            // false result when it already exists is ignored.
            String dir = GlobalUtil.getFilePath(mContext, "kidsstopmotion/crash/");
            new File(dir).mkdir();
            // A millisecond timestamp keeps the file names distinct for crashes in different
            // milliseconds.
            File file = new File(dir, "crash-" + System.currentTimeMillis() + ".log");
            try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
                ex.printStackTrace(writer);
            }
            Log.e(TAG, "crash saved to " + file.getPath());
        } catch (Exception e) {
            Log.e(TAG, "saveCrashInfo failed: " + e);
        }
    }
}
