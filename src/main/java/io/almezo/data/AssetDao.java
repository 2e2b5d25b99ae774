/*
 * Defines the schema of the local assets table. DbHelper runs CREATION_SQL when building the
 * database, and the COLUMN_ constants give each column's position in a full-row cursor, following
 * that statement's order. An instance keeps only the Context it is built with.
 */
package io.almezo.data;

import android.content.Context;

public class AssetDao {
    public static final String TAG = "AssetDao";

    private static final String TABLE_NAME = "assets";
    private static final String KEY_ID = "id";
    private static final String KEY_APIID = "apiid";
    private static final String KEY_HREF = "href";
    private static final String KEY_URL = "url";
    private static final String KEY_OWNER = "owner";

    public static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_APIID + " TEXT,"
            + KEY_HREF + " TEXT,"
            + KEY_URL + " TEXT,"
            + KEY_OWNER + " TEXT)";

    private static final int COLUMN_ID = 0;
    private static final int COLUMN_APIID = 1;
    private static final int COLUMN_HREF = 2;
    private static final int COLUMN_URL = 3;
    private static final int COLUMN_OWNER = 4;

    private Context mContext;

    public AssetDao(Context context){
        mContext = context;
    }



}
