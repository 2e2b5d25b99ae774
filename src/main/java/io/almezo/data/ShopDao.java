/*
 * Keeps shop details in the local SQLite database, one row per shop. toValues and cursorToModel
 * are the two directions of one column mapping, so a column added to one must be added to the
 * other. getBy serves both lookups, and each write opens a writable database and closes it at
 * once. No handle outlives a call, so an instance can be created wherever it is needed.
 */
package io.almezo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.almezo.models.Shop;

/**
 * Maps Shop models to rows of the shops table (DbHelper). Rows are found by apiid or href and
 * updated by href, as DataStore.StoreShop matches shops. Columns the model has no field for stay
 * empty. Every call opens its own DbHelper and closes the database before returning.
 */
public class ShopDao {
    public static final String TAG = "ShopDao";

    private static final String TABLE_NAME = "shops";
    private static final String KEY_APIID = "apiid";
    private static final String KEY_HREF = "href";
    private static final String KEY_NAME = "name";
    private static final String KEY_STATUS = "status";
    private static final String KEY_TELEPHONE = "telephone";
    private static final String KEY_LOGO = "logo";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_GOODCOUNT = "goodCount";
    private static final String KEY_MIDDLECOUNT = "middleCount";
    private static final String KEY_BADCOUNT = "badCount";
    private static final String KEY_ALMEZONUMBER = "almeZoNumber";
    private static final String KEY_BANNER = "banner";
    private static final String KEY_FAVCOUNT = "favCount";
    private static final String KEY_ISVISIT = "isVisit";
    private static final String KEY_STARTHOUR = "startHour";
    private static final String KEY_ENDHOUR = "endHour";
    private static final String KEY_REVIEWCOUNT = "reviewCount";
    private static final String KEY_FARE = "fare";
    private static final String KEY_ALIPAYACCOUNT = "alipayAccount";
    private static final String KEY_ALIPAYNAME = "alipayName";
    private static final String KEY_BROWSECOUNT = "browseCount";

    private Context mContext;

    public ShopDao(Context context) {
        mContext = context;
    }

    /**
     * Maps the cursor's current row to a Shop by column name and throws if a column is absent. It
     * neither moves nor closes the cursor.
     */
    public Shop cursorToModel(Cursor c) {
        Shop s = new Shop();

        s.apiId = c.getString(c.getColumnIndexOrThrow(KEY_APIID));
        s.href = c.getString(c.getColumnIndexOrThrow(KEY_HREF));
        s.name = c.getString(c.getColumnIndexOrThrow(KEY_NAME));
        s.status = c.getString(c.getColumnIndexOrThrow(KEY_STATUS));
        s.telephone = c.getString(c.getColumnIndexOrThrow(KEY_TELEPHONE));
        s.logo = c.getString(c.getColumnIndexOrThrow(KEY_LOGO));
        s.description = c.getString(c.getColumnIndexOrThrow(KEY_DESCRIPTION));
        s.goodCount = c.getInt(c.getColumnIndexOrThrow(KEY_GOODCOUNT));
        s.middleCount = c.getInt(c.getColumnIndexOrThrow(KEY_MIDDLECOUNT));
        s.badCount = c.getInt(c.getColumnIndexOrThrow(KEY_BADCOUNT));
        s.almeZoNumber = c.getString(c.getColumnIndexOrThrow(KEY_ALMEZONUMBER));
        s.banner = c.getString(c.getColumnIndexOrThrow(KEY_BANNER));
        s.favCount = c.getInt(c.getColumnIndexOrThrow(KEY_FAVCOUNT));
        // ContentValues stores the boolean as 1 or 0.
        s.isVisit = c.getInt(c.getColumnIndexOrThrow(KEY_ISVISIT)) > 0;
        s.startHour = c.getInt(c.getColumnIndexOrThrow(KEY_STARTHOUR));
        s.endHour = c.getInt(c.getColumnIndexOrThrow(KEY_ENDHOUR));
        s.reviewCount = c.getInt(c.getColumnIndexOrThrow(KEY_REVIEWCOUNT));
        s.fare = c.getDouble(c.getColumnIndexOrThrow(KEY_FARE));
        s.alipayAccount = c.getString(c.getColumnIndexOrThrow(KEY_ALIPAYACCOUNT));
        s.alipayName = c.getString(c.getColumnIndexOrThrow(KEY_ALIPAYNAME));
        s.browseCount = c.getInt(c.getColumnIndexOrThrow(KEY_BROWSECOUNT));

        return s;
    }

    private ContentValues toValues(Shop model) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_APIID, model.apiId);
        cv.put(KEY_HREF, model.href);
        cv.put(KEY_NAME, model.name);
        cv.put(KEY_STATUS, model.status);
        cv.put(KEY_TELEPHONE, model.telephone);
        cv.put(KEY_LOGO, model.logo);
        cv.put(KEY_DESCRIPTION, model.description);
        cv.put(KEY_GOODCOUNT, model.goodCount);
        cv.put(KEY_MIDDLECOUNT, model.middleCount);
        cv.put(KEY_BADCOUNT, model.badCount);
        cv.put(KEY_ALMEZONUMBER, model.almeZoNumber);
        cv.put(KEY_BANNER, model.banner);
        cv.put(KEY_FAVCOUNT, model.favCount);
        // Written through the Boolean overload of put and read back as an int by cursorToModel.
        cv.put(KEY_ISVISIT, model.isVisit);
        cv.put(KEY_STARTHOUR, model.startHour);
        cv.put(KEY_ENDHOUR, model.endHour);
        cv.put(KEY_REVIEWCOUNT, model.reviewCount);
        cv.put(KEY_FARE, model.fare);
        cv.put(KEY_ALIPAYACCOUNT, model.alipayAccount);
        cv.put(KEY_ALIPAYNAME, model.alipayName);
        cv.put(KEY_BROWSECOUNT, model.browseCount);
        return cv;
    }

    /**
     * Returns the first row whose column equals value, or null (also for a null value).
     */
    private Shop getBy(String column, String value) {
        Shop model = null;

        if (value != null) {
            DbHelper db = new DbHelper(mContext);
            SQLiteDatabase database = db.getReadableDatabase();

            // Only the value is bound as an argument. column is always one of this class's key
            // constants and goes into the SQL text.
            Cursor c = database.query(TABLE_NAME, null, column + "=?", new String[] {value}, null, null, null);
            // If several rows match, the first one the query returns is used.
            if (c.moveToFirst()) {
                model = cursorToModel(c);
            }
            c.close();
            database.close();
        }
        return model;
    }

    /**
     * Looks up by the apiid column; a null id returns null without opening the database.
     */
    public Shop Get(String apiId) {
        return getBy(KEY_APIID, apiId);
    }

    /**
     * The same lookup on the href column, with the same null rule.
     */
    public Shop getByHref(String href) {
        return getBy(KEY_HREF, href);
    }

    public void Insert(Shop model) {
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        // Adds a new row even if a shop with the same apiid or href is already stored.
        database.insert(TABLE_NAME, null, toValues(model));
        database.close();
    }

    /**
     * Rows are matched on href. Returns the number of rows changed.
     */
    public int update(Shop model) {
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        // Every column is rewritten, apiid included. A result of 0 tells the caller that no row
        // had this href, for example a shop not yet inserted.
        int result = database.update(TABLE_NAME, toValues(model), KEY_HREF + "=?", new String[] {model.href});
        database.close();
        return result;
    }
}
