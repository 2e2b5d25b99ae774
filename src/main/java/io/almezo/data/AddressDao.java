/*
 * Maps Address objects to rows of the local SQLite address table and back, keyed for lookups by
 * the apiid column or the user column. Each public method builds its own DbHelper, opens the
 * database, runs one query, insert, update or delete, and closes it, so no connection is shared
 * between calls. Reads go through cursorToModel, which relies on the column positions matching
 * CREATION_SQL. Insert and update fill the same set of ContentValues.
 */
package io.almezo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.almezo.models.Address;

import java.util.ArrayList;

public class AddressDao {
    public static final String TAG = "AddressDao";

    private static final String TABLE_NAME = "address";
    private static final String KEY_ID = "id";
    private static final String KEY_APIID = "apiid";
    private static final String KEY_HREF = "href";
    private static final String KEY_ISDEFAULT = "isDefault";
    private static final String KEY_TELEPHONE = "telephone";
    private static final String KEY_USER = "user";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ADDRESSNAME = "addressName";
    private static final String KEY_LANDMARK = "landmark";
    private static final String KEY_RECEIVER = "receiver";


    /**
     * The column order in this statement fixes the positions the COLUMN_ constants read. DbHelper
     * runs it whenever it creates or recreates the database.
     */
    public static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_APIID + " TEXT,"
            + KEY_HREF + " TEXT,"
            + KEY_ISDEFAULT + " INTEGER,"
            + KEY_TELEPHONE + " TEXT,"
            + KEY_ADDRESSNAME + " TEXT,"
            + KEY_USER + " TEXT,"
            + KEY_ADDRESS + " TEXT,"
            + KEY_LANDMARK + " TEXT,"
            + KEY_RECEIVER + " TEXT)";


    /**
     * Zero-based positions in a full-row cursor. They follow the column order of CREATION_SQL, not
     * the order the KEY_ names are declared in, so adding or reordering a column there means
     * renumbering these.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_APIID = 1;
    private static final int COLUMN_HREF = 2;
    private static final int COLUMN_ISDEFAULT = 3;
    private static final int COLUMN_TELEPHONE = 4;
    private static final int COLUMN_ADDRESSNAME = 5;
    private static final int COLUMN_USER = 6;
    private static final int COLUMN_ADDRESS = 7;
    private static final int COLUMN_LANDMARK = 8;
    private static final int COLUMN_RECECIER = 9;


    private Context mContext;

    public AddressDao(Context context){
        mContext = context;
    }

    /**
     * Reads the cursor's current row by position, so it only works on queries that select every
     * column (null projection). isDefault is written as 1 or 0 and read back as true for any
     * stored value above 0.
     */
    public Address cursorToModel(Cursor c){
        Address a = new Address();

        a.ID = c.getInt(COLUMN_ID);
        a.apiID = c.getString(COLUMN_APIID);
        a.href = c.getString(COLUMN_HREF);
        a.UserID = c.getString(COLUMN_USER);
        a.telephone = c.getString(COLUMN_TELEPHONE);
        a.isDefault = c.getInt(COLUMN_ISDEFAULT) > 0;
        a.addressName = c.getString(COLUMN_ADDRESSNAME);
        a.address = c.getString(COLUMN_ADDRESS);
        a.receiver = c.getString(COLUMN_RECECIER);
        a.LandmarkID = c.getString(COLUMN_LANDMARK);

        return a;
    }

    /**
     * Returns null for a null apiID or when nothing matches. If several rows share the apiID, only
     * the first row the cursor yields is returned.
     */
    public Address Get(String apiID){
        Address model = null;

        if (apiID != null) {
            DbHelper db = new DbHelper(mContext);
            SQLiteDatabase database = db.getReadableDatabase();

            Cursor c = database.query(TABLE_NAME, null, KEY_APIID + "=?", new String[] {"" + apiID}, null, null, null);
            if (c.moveToFirst()) {
                model = cursorToModel(c);
            }
            c.close();
            database.close();
        }
        return model;
    }

    /**
     * Collects every row whose user column equals userID. A null userID or no match gives an empty
     * list, never null.
     */
    public ArrayList<Address> GetAllByUserID(String userID) {
        ArrayList<Address> models = new ArrayList<Address>();
        Address model =null;

        if (userID != null) {
            DbHelper db = new DbHelper(mContext);
            SQLiteDatabase database = db.getReadableDatabase();

            Cursor c = database.query(TABLE_NAME, null, KEY_USER + "=?", new String[] {"" + userID}, null, null, null);
            if (c.moveToFirst()) {
                do {
                    model = null;
                    model = cursorToModel(c);
                    models.add(model);
                } while (c.moveToNext());
            }
            c.close();
            database.close();
        }
        return models;
    }

    /**
     * Writes every field except ID, then stores the new rowid back into model.ID.
     * SQLiteDatabase.insert returns -1 on failure, so ID becomes -1 in that case.
     */
    public void Insert(Address model){
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(KEY_APIID, model.apiID);
        cv.put(KEY_HREF, model.href);
        cv.put(KEY_ISDEFAULT, model.isDefault);
        cv.put(KEY_USER, model.UserID);
        cv.put(KEY_ADDRESSNAME, model.addressName);
        cv.put(KEY_TELEPHONE, model.telephone);
        cv.put(KEY_ADDRESS, model.address);
        cv.put(KEY_RECEIVER, model.receiver);
        cv.put(KEY_LANDMARK,model.LandmarkID);

        model.ID = (int) database.insert(TABLE_NAME, null, cv);

        database.close();
    }



    public int update(Address model) {
        Log.i("AddressDao","Update: ID: " + model.apiID + ", Href: " + model.href);

        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(KEY_APIID, model.apiID);
        cv.put(KEY_HREF, model.href);
        cv.put(KEY_ISDEFAULT, model.isDefault);
        cv.put(KEY_USER, model.UserID);
        cv.put(KEY_ADDRESSNAME, model.addressName);
        cv.put(KEY_TELEPHONE, model.telephone);
        cv.put(KEY_ADDRESS, model.address);
        cv.put(KEY_RECEIVER, model.receiver);
        cv.put(KEY_LANDMARK,model.LandmarkID);

        // Matches on apiid, so every row with that apiid is overwritten. The returned count is the
        // number of rows changed, and 0 when none matched.
        int result = database.update(TABLE_NAME, cv, KEY_APIID + "=?", new String[] {"" + model.apiID});
        database.close();

        return result;
    }

    /**
     * Returns the number of rows removed whose apiid equals the argument, 0 when none matched.
     */
    public int Delete(String apiID){
        DbHelper db = new DbHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        int result = database.delete(TABLE_NAME,
                KEY_APIID + "=?",
                new String[] {"" + apiID});
        database.close();

        return result;
    }

}
