package obmevo.kidsstopmotion.sqliteUtil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: one table of gallery labels keyed by the work's real name.
 */
public class KidsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "kidsstopmotion.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_GALLERY_FILE = "gallery_file";
    public static final String COLUMN_REAL_NAME = "real_name";
    public static final String COLUMN_SHOW_NAME = "show_name";

    private static KidsDatabaseHelper instance;
    private final Context appContext;

    private KidsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context;
    }

    /**
     * One helper per application object (a new application, as in a fresh test host, gets a new one).
     */
    public static synchronized KidsDatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new KidsDatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_GALLERY_FILE + " ("
                + COLUMN_REAL_NAME + " TEXT PRIMARY KEY, "
                + COLUMN_SHOW_NAME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GALLERY_FILE);
        onCreate(db);
    }
}
