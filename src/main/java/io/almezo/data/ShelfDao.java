/*
 * Stores and loads shelves in the local SQLite database by their href, one row per shelf, with
 * nothing kept between calls. cursorToModel and toValues are the two directions of the same
 * four-column mapping. Insert, lookup and update each open a fresh DbHelper, so no caller ever
 * holds the database open.
 */
package io.almezo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.almezo.models.Shelf;

/**
 * Maps Shelf models to rows of the shelfs table (DbHelper), found and updated by href. Every call
 * opens its own DbHelper and closes the database before returning.
 */
public class ShelfDao {
    public static final String TAG = "ShelfDao";

    private static final String TABLE_NAME = "shelfs";
    private static final String KEY_APIID = "apiid";
    private static final String KEY_NAME = "name";
    private static final String KEY_HREF = "href";
    private static final String KEY_ORDER = "myOrder";

    private Context mContext;

    public ShelfDao(Context context) {
        mContext = context;
    }

    /**
     * Reads the cursor's current row by column name and throws if a column is missing. It neither
     * moves nor closes the cursor.
     */
    public Shelf cursorToModel(Cursor c) {
        Shelf s = new Shelf();

        s.apiID = c.getString(c.getColumnIndexOrThrow(KEY_APIID));
        s.name = c.getString(c.getColumnIndexOrThrow(KEY_NAME));
        s.href = c.getString(c.getColumnIndexOrThrow(KEY_HREF));
        s.order = c.getInt(c.getColumnIndexOrThrow(KEY_ORDER));

        return s;
    }

    private ContentValues toValues(Shelf model) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_APIID, model.apiID);
        cv.put(KEY_NAME, model.name);
        cv.put(KEY_HREF, model.href);
        cv.put(KEY_ORDER, model.order);
        return cv;
    }

    /**
     * Returns null for a null href or when nothing matches.
     */
    public Shelf getByHref(String href) {
        Shelf model = null;

        if (href != null) {
            DbHelper db = new DbHelper(mContext);
            SQLiteDatabase database = db.getReadableDatabase();

            // Null for the columns selects them all; the href is bound as an argument, so it needs
            // no quoting.
            Cursor c = database.query(TABLE_NAME, null, KEY_HREF + "=?", new String[] {href}, null, null, null);
            // If several rows share the href, only the first one returned is used.
            if (c.moveToFirst()) {
                model = cursorToModel(c);
            }
            c.close();
            database.close();
        }
        return model;
    }

    public void Insert(Shelf model) {
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        // Adds a row without checking whether one with the same href already exists.
        database.insert(TABLE_NAME, null, toValues(model));
        database.close();
    }

    /**
     * Rows are matched on href. Returns the number of rows changed.
     */
    public int update(Shelf model) {
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        // Every column, apiid and name included, is overwritten with the model's values. A result
        // of 0 means no row had this href, for example a shelf not yet inserted.
        int result = database.update(TABLE_NAME, toValues(model), KEY_HREF + "=?", new String[] {model.href});
        database.close();
        return result;
    }
}
