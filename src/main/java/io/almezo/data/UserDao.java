/*
 * Stores one user's profile per row of the users table and copies between rows and User fields.
 * Get looks a row up by username and update rewrites it by username, while Insert lets SQLite
 * assign the integer id and copies it into the model. The id column is read by cursorToModel but
 * never written by toValues, so only the database sets it.
 */
package io.almezo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.almezo.models.User;

/**
 * Maps User models to rows of the users table (DbHelper), keyed by username. Every call opens its
 * own DbHelper and closes the database before returning.
 */
public class UserDao {
    public static final String TAG = "UserDao";

    private static final String TABLE_NAME = "users";
    private static final String KEY_ID = "id";
    private static final String KEY_APIID = "apiid";
    private static final String KEY_HREF = "href";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_NICKNAME = "nickname";
    /**
     * The head column holds the model's logo and cover its coverImage, so these column names
     * differ from the field names.
     */
    private static final String KEY_HEAD = "head";
    private static final String KEY_COVER = "cover";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_TELEPHONE = "telephone";
    private static final String KEY_SHOP = "shop";
    private static final String KEY_HEADID = "headID";
    private static final String KEY_RECEIVER = "receiver";

    /**
     * Used only to build a fresh DbHelper in each call.
     */
    private Context mContext;

    public UserDao(Context context) {
        mContext = context;
    }

    /**
     * The shop itself is not read: only its id, into ShopID.
     */
    public User cursorToModel(Cursor c) {
        // Expects the cursor on a row already, as Get leaves it after moveToFirst.
        User u = new User();

        u.ID = c.getInt(c.getColumnIndexOrThrow(KEY_ID));
        u.apiId = c.getString(c.getColumnIndexOrThrow(KEY_APIID));
        u.href = c.getString(c.getColumnIndexOrThrow(KEY_HREF));
        u.username = c.getString(c.getColumnIndexOrThrow(KEY_USERNAME));
        u.gender = c.getString(c.getColumnIndexOrThrow(KEY_GENDER));
        u.nickname = c.getString(c.getColumnIndexOrThrow(KEY_NICKNAME));
        u.logo = c.getString(c.getColumnIndexOrThrow(KEY_HEAD));
        u.coverImage = c.getString(c.getColumnIndexOrThrow(KEY_COVER));
        u.address = c.getString(c.getColumnIndexOrThrow(KEY_ADDRESS));
        u.telephone = c.getString(c.getColumnIndexOrThrow(KEY_TELEPHONE));
        u.ShopID = c.getString(c.getColumnIndexOrThrow(KEY_SHOP));
        u.HeadID = c.getString(c.getColumnIndexOrThrow(KEY_HEADID));
        u.receiver = c.getString(c.getColumnIndexOrThrow(KEY_RECEIVER));

        return u;
    }

    /**
     * Every column but id is put, so update replaces all twelve stored values with the model's,
     * nulls included.
     */
    private ContentValues toValues(User model) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_APIID, model.apiId);
        cv.put(KEY_HREF, model.href);
        cv.put(KEY_USERNAME, model.username);
        cv.put(KEY_GENDER, model.gender);
        cv.put(KEY_NICKNAME, model.nickname);
        cv.put(KEY_HEAD, model.logo);
        cv.put(KEY_COVER, model.coverImage);
        cv.put(KEY_ADDRESS, model.address);
        cv.put(KEY_TELEPHONE, model.telephone);
        cv.put(KEY_SHOP, model.ShopID);
        cv.put(KEY_HEADID, model.HeadID);
        cv.put(KEY_RECEIVER, model.receiver);
        return cv;
    }

    /**
     * Returns null for a null username or when nothing matches.
     */
    public User Get(String username) {
        User model = null;

        // The check keeps a null out of the selection arguments, which Android's SQLite binding
        // rejects with an exception.
        if (username != null) {
            DbHelper db = new DbHelper(mContext);
            SQLiteDatabase database = db.getReadableDatabase();

            // The username is bound as an argument, so any characters in it are matched literally
            // rather than read as SQL.
            Cursor c = database.query(TABLE_NAME, null, KEY_USERNAME + "=?", new String[] {username}, null, null, null);
            // If more than one row matches, only the first the query yields is mapped.
            if (c.moveToFirst()) {
                model = cursorToModel(c);
            }
            c.close();
            database.close();
        }
        return model;
    }

    /**
     * Writes the new row id (-1 on failure) back to model.ID.
     */
    public void Insert(User model) {
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        // insert returns a long; the cast keeps it for small ids, e.g. 5 stays 5 and the failure
        // value -1 stays -1.
        model.ID = (int) database.insert(TABLE_NAME, null, toValues(model));
        database.close();
    }

    /**
     * Rows are matched on username. Returns the number of rows changed.
     */
    public int update(User model) {
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        // A model whose username is not stored matches no row, so 0 comes back and nothing is
        // written.
        int result = database.update(TABLE_NAME, toValues(model), KEY_USERNAME + "=?", new String[] {model.username});
        database.close();
        return result;
    }
}
