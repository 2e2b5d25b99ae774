/*
 * Reads and writes one favourite-shop record per row of the follows table, copying fields between
 * cursor rows and ShopPreference column by column. Lookups go through getBy, which maps only the
 * first matching row, while each write opens a writable database for a single statement. Get and
 * Delete find rows by user and shop, but getByHref and update find them by href, so a model's href
 * must already match its stored row before update can change it.
 */
package io.almezo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.almezo.models.ShopPreference;

/**
 * Maps ShopPreference models (a user's favourite shop) to rows of the follows table (DbHelper):
 * user and shop hold the ids DataStore sets in UserID and ShopID. Every call opens its own
 * DbHelper and closes the database before returning.
 */
public class ShopPreferenceDao {
    public static final String TAG = "ShopPreferenceDao";

    /**
     * Column names shared by cursorToModel, toValues and every where clause; getColumnIndexOrThrow
     * throws IllegalArgumentException if one of them is not a column of the table.
     */
    private static final String TABLE_NAME = "follows";
    private static final String KEY_APIID = "apiid";
    private static final String KEY_HREF = "href";
    private static final String KEY_USER = "user";
    private static final String KEY_SHOP = "shop";
    private static final String KEY_ORDER = "myOrder";

    /**
     * Used only to build a fresh DbHelper in each call.
     */
    private Context mContext;

    public ShopPreferenceDao(Context context) {
        mContext = context;
    }

    /**
     * Reads whatever row the cursor is on, so the caller must position it first, as getBy does
     * with moveToFirst.
     */
    public ShopPreference cursorToModel(Cursor c) {
        ShopPreference p = new ShopPreference();

        p.ApiID = c.getString(c.getColumnIndexOrThrow(KEY_APIID));
        p.href = c.getString(c.getColumnIndexOrThrow(KEY_HREF));
        p.UserID = c.getString(c.getColumnIndexOrThrow(KEY_USER));
        p.ShopID = c.getString(c.getColumnIndexOrThrow(KEY_SHOP));
        p.order = c.getInt(c.getColumnIndexOrThrow(KEY_ORDER));

        return p;
    }

    /**
     * All five columns are put, so update overwrites each of them, null values from the model
     * included.
     */
    private ContentValues toValues(ShopPreference model) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_APIID, model.ApiID);
        cv.put(KEY_HREF, model.href);
        cv.put(KEY_USER, model.UserID);
        cv.put(KEY_SHOP, model.ShopID);
        cv.put(KEY_ORDER, model.order);
        return cv;
    }

    /**
     * Returns the first row matching where with args, or null.
     */
    private ShopPreference getBy(String where, String... args) {
        ShopPreference model = null;
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getReadableDatabase();

        // A null column list selects every column, which cursorToModel needs because it reads each
        // one by name.
        Cursor c = database.query(TABLE_NAME, null, where, args, null, null, null);
        // Only the first row is mapped; with no ORDER BY, which of several matches comes first is
        // not fixed.
        if (c.moveToFirst()) {
            model = cursorToModel(c);
        }
        c.close();
        database.close();
        return model;
    }

    /**
     * The preference of this user (username) for this shop (apiId); null if none or if either
     * is null.
     */
    public ShopPreference Get(String username, String shopId) {
        if (username == null || shopId == null) return null;
        // Example: Get("u1", "7") runs user=? AND shop=? with u1 and 7 bound as arguments, so
        // neither value is spliced into the SQL.
        return getBy(KEY_USER + "=? AND " + KEY_SHOP + "=?", username, shopId);
    }

    public ShopPreference getByHref(String href) {
        if (href == null) return null;
        return getBy(KEY_HREF + "=?", href);
    }

    public void Insert(ShopPreference model) {
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        // The row id insert returns is not kept; unlike UserDao.Insert, nothing is written back to
        // the model.
        database.insert(TABLE_NAME, null, toValues(model));
        database.close();
    }

    /**
     * Rows are matched on href. Returns the number of rows changed.
     */
    public int update(ShopPreference model) {
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        // Every row sharing this href gets all five values of the model, so two rows with one href
        // end up identical.
        int result = database.update(TABLE_NAME, toValues(model), KEY_HREF + "=?", new String[] {model.href});
        database.close();
        return result;
    }

    /**
     * Removes the rows of the model's user and shop, as Get finds them. Returns how many went.
     */
    public int Delete(ShopPreference model) {
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        // All rows of that user and shop pair go at once, so duplicates from repeated Insert calls
        // are removed together.
        int result = database.delete(TABLE_NAME, KEY_USER + "=? AND " + KEY_SHOP + "=?",
                new String[] {model.UserID, model.ShopID});
        database.close();
        return result;
    }
}
