/*
 * Opens waniaplist.db through SQLiteOpenHelper at the version in AppConfig2.dbVersion. The helper
 * calls onCreate for a new file and onUpgrade when the stored version is older, and onCreate
 * creates no tables.
 */
package in.cdot.wani.app.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AccessPointDbHelper extends SQLiteOpenHelper {

    private static final  int dbVersion = AppConfig2.dbVersion;

    public AccessPointDbHelper(Context context) {
        super(context, "waniaplist.db", null, dbVersion);
    }

    /**
     * Called when the database is created; no tables are created here
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Executes for upgrading the database
     * Drops the existing tables and calls onCreate
     */

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version bump drops all four tables outright, so their rows are lost.
        db.execSQL("DROP TABLE IF EXISTS waniap");
        db.execSQL("DROP TABLE IF EXISTS pdoa");
        db.execSQL("DROP TABLE IF EXISTS optAttr");
        db.execSQL("DROP TABLE IF EXISTS paymentMapping");
        onCreate(db);
    }
}
