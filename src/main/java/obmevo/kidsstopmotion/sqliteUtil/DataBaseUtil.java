/*
 * Keeps gallery labels, each a real file name mapped to a shown name, in the gallery table of the
 * database that the application object holds. Every call reopens the writable database through
 * getDatabase, so the methods keep no state of their own. Reads return all rows as a map. Writes
 * update a row by real name and fall back to an insert, or delete a row by real name.
 */
package obmevo.kidsstopmotion.sqliteUtil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import obmevo.kidsstopmotion.KidsStopMotionApplication;

import static obmevo.kidsstopmotion.sqliteUtil.KidsDatabaseHelper.COLUMN_REAL_NAME;
import static obmevo.kidsstopmotion.sqliteUtil.KidsDatabaseHelper.COLUMN_SHOW_NAME;
import static obmevo.kidsstopmotion.sqliteUtil.KidsDatabaseHelper.TABLE_GALLERY_FILE;

/**
 * Reads and writes the gallery labels through the application's database helper.
 */
public class DataBaseUtil {

    private static SQLiteDatabase getDatabase() {
        return KidsStopMotionApplication.getContext().getDatabaseHelper().getWritableDatabase();
    }

    /**
     * All labels, keyed by real name.
     */
    public static HashMap<String, GalleryFileEntity> getAllGalleryFileMap() {
        HashMap<String, GalleryFileEntity> map = new HashMap<>();
        // The columns are asked for in this order, so below index 0 is the real name and index 1
        // is the shown name.
        Cursor cursor = getDatabase().query(TABLE_GALLERY_FILE,
                new String[]{COLUMN_REAL_NAME, COLUMN_SHOW_NAME}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String realName = cursor.getString(0);
                // real_name is the table's primary key, so each key comes once; an empty table
                // gives an empty map.
                map.put(realName, new GalleryFileEntity(realName, cursor.getString(1)));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return map;
    }

    /**
     * Updates the row of realName, or inserts it when there is none yet.
     */
    public static void updateGalleryFileDataByRealName(GalleryFileEntity entity, String realName) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_REAL_NAME, entity.getRealName());
        values.put(COLUMN_SHOW_NAME, entity.getShowName());
        // The row is matched by the realName argument, not by the entity's real name, so a label
        // can be renamed: realName "clip1" with entity real name "clip2" rewrites the key. The
        // call returns how many rows changed.
        int rows = db.update(TABLE_GALLERY_FILE, values, COLUMN_REAL_NAME + "=?", new String[]{realName});
        if (rows == 0) {
            // Zero rows means no label was stored under realName, so the entity's values become a
            // new row.
            db.insert(TABLE_GALLERY_FILE, null, values);
        }
    }

    public static void deleteGalleryFileDataByRealName(String realName) {
        getDatabase().delete(TABLE_GALLERY_FILE, COLUMN_REAL_NAME + "=?", new String[]{realName});
    }
}
