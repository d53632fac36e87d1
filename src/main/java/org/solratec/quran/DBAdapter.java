/*
 * Opens a SQLite database that ships prebuilt as an app asset, copying it into the app's database
 * directory on first use, and offers generic query, insert, update and delete helpers over it.
 * createDataBase probes for an existing file, creates an empty one through the helper if none, and
 * overwrites it with the asset bytes; copyDataBase then opens the read-write handle mDB. Every
 * helper goes through mDB, so openDataBase must run before any query. close clears mDB so a later
 * openDataBase reopens it. Insert and delete results are reported to the user as Toast messages.
 */
package org.solratec.quran;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBAdapter extends SQLiteOpenHelper {

	/**
	 * Replaced in the constructor by the directory that getDatabasePath reports, so this literal
	 * matters only before the first instance is built.
	 */
	private static String DB_PATH = "/data/data/org.solratec.quran/databases/";
	private static String DB_NAME = "quran_app.sqlite";
	private static String DB_ASSET_NAME = "db/quran_app.sqlite";
	private SQLiteDatabase mDB;
	private final Context myContext;

	public int intSelectedCategory, intSecondaryCategory, intItemPosition;

	public DBAdapter(Context context) {
		super(context, DB_NAME, null, 1);
		this.myContext = context;
		// Keeps the trailing slash so DB_PATH + DB_NAME is the full file path used by
		// checkDataBase, copyDataBase and openDataBase.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}

	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			// Lets the helper create the databases directory and an empty file so the
			// FileOutputStream in copyDataBase has somewhere to write; onCreate is empty, so this
			// file has no tables until the asset overwrites it.
			this.getReadableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {
				// A copy failure surfaces as an unchecked Error, not the declared IOException.
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Any SQLiteException, a missing file included, counts as absent; the probe handle is closed
	 * at once.
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null;
	}

	/**
	 * Overwrites whatever file is at the target path in 1024-byte chunks, then opens mDB so the
	 * caller can query straight away.
	 */
	private void copyDataBase() throws IOException {
		InputStream myInput = myContext.getAssets().open(DB_ASSET_NAME);
		String outFileName = DB_PATH + DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
		openDataBase();
	}

	/**
	 * Does nothing when mDB is already set. On a SQLiteException, such as a missing file, it runs
	 * createDataBase to copy the asset in and then opens the path again; an IOException there is
	 * only printed, and mDB may stay null.
	 */
	public void openDataBase() throws SQLException {
		if (mDB == null) {
			String myPath = DB_PATH + DB_NAME;
			try {
				mDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException e) {

				try {
					createDataBase();
					mDB = SQLiteDatabase.openDatabase(myPath, null,
							SQLiteDatabase.OPEN_READWRITE);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Clears mDB before super.close so the next openDataBase opens a fresh handle; super.close
	 * releases the helper's own handle from getReadableDatabase.
	 */
	@Override
	public synchronized void close() {
		if (mDB != null)
			mDB.close();
		mDB = null;
		super.close();
	}

	/**
	 * The schema comes entirely from the copied asset file, so nothing is created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns selectColumn from the first matching row, or null when none match. Only valueToMatch
	 * is bound; table and column names become SQL text. Example:
	 * ("bookmarks","page_index","_id","5") runs SELECT page_index FROM bookmarks WHERE _id = ?
	 * with 5 bound. selectColumn must be a plain column name, because its result column is looked
	 * up by that same name.
	 */
	public String getValueFromId(String selectTable, String selectColumn,
			String columnToMatch, String valueToMatch) {
		String returnValueString = null;
		String query = "SELECT " + selectColumn + " FROM " + selectTable
				+ " WHERE " + columnToMatch + " = ?";
		Cursor c = mDB.rawQuery(query, new String[] { String.valueOf(valueToMatch) });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			returnValueString = c.getString(c.getColumnIndex(selectColumn));
			c.close();
		} else {
			c.close();
		}
		return returnValueString;
	}

	/**
	 * Like getValueFromId, but whereClause is pasted into the SQL verbatim; insertEntity uses it
	 * as its duplicate check.
	 */
	public String getValueWhere(String selectTable, String selectColumn,
			String whereClause) {
		String returnValueString = null;
		String query = "SELECT " + selectColumn + " FROM " + selectTable
				+ " WHERE " + whereClause;
		Log.v("getValueWhere", query);
		Cursor c = mDB.rawQuery(query, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			returnValueString = c.getString(c.getColumnIndex(selectColumn));
			Log.v("getValueWhere", String.valueOf(returnValueString));
			c.close();
		} else {
			c.close();
		}
		return returnValueString;
	}

	/**
	 * A null whereClause becomes WHERE 1, which selects every row. The cursor comes back already
	 * on its first row, or with no current row when empty; the caller owns it and must close it.
	 */
	public Cursor getCursorWhere(String selectTable, String selectColumns,
			String whereClause) {
		String query = String.format("SELECT %s FROM %s WHERE %s",
				selectColumns, selectTable, (whereClause == null) ? "1"
						: whereClause);
		Cursor c = mDB.rawQuery(query, null);
		Log.v("getCursorWhere", query);
		Log.v("getCursorWhere", Integer.toString(c.getCount()));
		c.moveToFirst();

		return c;
	}

	/**
	 * contentValues must carry page_index, because a missing key makes getAsInteger return null
	 * and the unboxing throws. Returns the new row id, or -1 when the page is refused or already
	 * stored. Example: page_index 1 is refused with a toast; page_index 7 with no row holding 7 is
	 * inserted.
	 */
	public long insertEntity(String tableName, ContentValues contentValues) {
		long newID = -1;
		try {
			String msg = null;
			Log.v("insertEntity", contentValues.toString());
			int pageIndex = contentValues.getAsInteger("page_index");
			if(pageIndex <= 1){
				Toast.makeText(myContext, "You cannot bookmark this page.",
						Toast.LENGTH_SHORT).show();
				return newID;
			}
			String val = getValueWhere(tableName, "page_index", "page_index="
					+ pageIndex);
			if (val == null) {
				newID = mDB.insert(tableName, null, contentValues);
				// Only bookmarks and favorites get a message text.
				if (tableName.equalsIgnoreCase("bookmarks")) {
					msg = "Page bookmarked successfully.";
				} else if (tableName
						.equalsIgnoreCase("favorites")) {
					msg = "Page set as favorite successfully.";
				}
				Toast.makeText(myContext, msg, Toast.LENGTH_SHORT).show();
			} else {
				if (tableName.equalsIgnoreCase("bookmarks")) {
					msg = "This page is already bookmarked.";
				} else if (tableName
						.equalsIgnoreCase("favorites")) {
					msg = "This page is already set as favorite.";
				}
				Toast.makeText(myContext, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (SQLException e) {
			Log.e("Error inserting new entity", e.toString());
		}
		return newID;
	}

	/**
	 * Binds columnValue as a ? argument; a SQLException is only logged.
	 */
	public void updateEntity(String tableName, String columnToMatch,
			String columnValue, ContentValues contentValues) {
		try {
			Log.v("updateEntity", tableName + "--->" + contentValues.toString());
			String[] colValAray = { columnValue };
			mDB.update(tableName, contentValues, columnToMatch + "=?",
					colValAray);
		} catch (SQLException e) {
			Log.e("SQL Exception", e.toString());
		}
	}

	/**
	 * Both clauses go into the SQL verbatim through execSQL; errors are only logged.
	 */
	public void updateEntity(String tableName, String setClause, String whereClause) {
		try {
			String query = String.format("UPDATE %s SET %s WHERE %s",
					tableName, setClause, whereClause);
			mDB.execSQL(query);
			Log.v("updateEntity", query);
		} catch (SQLException e) {
			Log.e("SQL Exception", e.toString());
		}
	}

	/**
	 * Deletes by _id; the success toast appears only when at least one row went, so an unknown id
	 * passes silently. Any table other than bookmarks gets the favorite label.
	 */
	public void deleteEntity(String tableName, long id) {
		String valToShow;
		if (tableName.equalsIgnoreCase("bookmarks")) {
			valToShow = "Bookmars";
		} else {
			valToShow = "Favorite";
		}
		try {
			String[] whereArgs = { Long.toString(id) };
			int rowsDeleted = mDB.delete(tableName, "_id=?",
					whereArgs);
			if (rowsDeleted > 0) {
				Toast.makeText(myContext, valToShow + " deleted successfully",
						Toast.LENGTH_SHORT).show();
			}
		} catch (SQLException e) {
			Toast.makeText(myContext, "Error deleting entity",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The where clause is inserted verbatim; errors are logged, with no toast.
	 */
	public void deleteEntity(String tableName, String whereClause) {
		try {
			String query = String.format("DELETE FROM %s WHERE %s",
					tableName, whereClause);
			mDB.execSQL(query);
			Log.v("deleteEntity", query);
		} catch (SQLException e) {
			Log.e("SQL Exception", e.toString());
		}
	}

}
