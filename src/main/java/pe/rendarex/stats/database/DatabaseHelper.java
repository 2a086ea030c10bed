package pe.rendarex.stats.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pe.rendarex.stats.AppApeStats;

/**
 * The stats database: one table for each {@link AppApeStats.Type}, named by its toString().
 * Each row is a record: what it is about ({@value #COLUMN_NAME}, e.g. a package name),
 * a value and the time it was taken.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "appape_stats.db";
    private static final int DATABASE_VERSION = 1;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_TIME = "time";

    public static DatabaseHelper create(Context context) {
        return new DatabaseHelper(context);
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is first made. A Type added later gets no table in a database
        // that already exists at this version.
        for (AppApeStats.Type type : AppApeStats.Type.values()) {
            db.execSQL("CREATE TABLE " + type + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_VALUE + " TEXT, "
                    + COLUMN_TIME + " INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * Adds a record of the given type about name (e.g. an installed package) at timeMillis.
     *
     * @return the row id, or -1 on error.
     */
    public long record(AppApeStats.Type type, String name, long timeMillis) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_TIME, timeMillis);
        // getWritableDatabase creates the file, and so every table, on first use. COLUMN_VALUE is
        // not set here and stays NULL.
        return getWritableDatabase().insert(type.toString(), null, values);
    }
}
