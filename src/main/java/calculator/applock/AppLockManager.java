/*
 * Keeps one row per package in the apps table of applock.db, with state 1 for locked and 0 for
 * unlocked. insertApp only adds unknown packages, setLockState overwrites, and getLockedApps
 * returns the packages with state 1. Each call goes through SQLiteOpenHelper's database getters,
 * so short-lived instances work, as LockWatcher creates them per check.
 */
package calculator.applock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages known to the app lock and their lock state (1 locked, 0 unlocked), in SQLite.
 */
public class AppLockManager extends SQLiteOpenHelper {

	private static final String TABLE = "apps";

	public AppLockManager(Context context) {
		super(context, "applock.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (package TEXT PRIMARY KEY, state INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Adds the package with the given state unless it is already there. */
	public void insertApp(String packageName, int state) {
		ContentValues values = new ContentValues();
		values.put("package", packageName);
		values.put("state", state);
		// CONFLICT_IGNORE keeps the existing row, so an app already stored with state 1 stays
		// locked when insertApp(package, 0) runs again.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void setLockState(String packageName, int state) {
		ContentValues values = new ContentValues();
		values.put("package", packageName);
		values.put("state", state);
		// CONFLICT_REPLACE on the package primary key makes this an upsert: the row is created or
		// its state replaced.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public List<String> getLockedApps() {
		List<String> packages = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "package" }, "state = ?",
				new String[] { "1" }, null, null, null);
		while (cursor.moveToNext()) {
			packages.add(cursor.getString(0));
		}
		// The cursor is closed after the loop; on an empty table the loop never runs and an empty
		// list is returned.
		cursor.close();
		return packages;
	}
}
