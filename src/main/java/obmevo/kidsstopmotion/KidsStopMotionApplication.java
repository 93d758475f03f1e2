/*
 * Sets up the whole app once: keeps a static reference to itself, registers CrashHandler, creates
 * the shared KidsDatabaseHelper that activities reach through getDatabaseHelper, and starts
 * StatService automatic tracing.
 */
package obmevo.kidsstopmotion;

import android.app.Application;

import com.baidu.mobstat.StatService;

import obmevo.kidsstopmotion.sqliteUtil.KidsDatabaseHelper;
import obmevo.kidsstopmotion.utils.CrashHandler;

public class KidsStopMotionApplication extends Application {
    private static final String TAG = KidsStopMotionApplication.class.getSimpleName();
    /**
     * Null until onCreate runs, so getContext returns null before then.
     */
    public static KidsStopMotionApplication mApplication;
    private KidsDatabaseHelper databaseHelper;

    public static KidsStopMotionApplication getContext() {
        return mApplication;
    }

    public KidsDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public void setDatabaseHelper(KidsDatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code reached from the calls below already sees this instance through
        // getContext.
        mApplication = this;
        CrashHandler.getInstance().init(this);


        //创建并检查数据库
        databaseHelper = KidsDatabaseHelper.getInstance(this);

        //初始化百度移动统计
        //是否在logcat中输出MtjSdk的调试日志，请在正式发布时关闭。
        StatService.setDebugOn(false);
        //设置是否课自动启动SDK采集模式，如果需要调试自动模式，请设置为true，线上版本请用false。
        StatService.autoTrace(this, true, false);

    }
}
