/*
 * Owns the single SQLite database file that every DAO opens by building its own DbHelper.
 * SQLiteOpenHelper calls onCreate when the database is first created, and calls onUpgrade when the
 * stored version is lower than DATABASE_VERSION. Here an upgrade drops every table and rebuilds
 * the schema through onCreate, so cached rows never survive a version change. DataStore.ClearAll
 * reuses onUpgrade to wipe the cache.
 */
package io.almezo.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which here wipes
     * and recreates all tables.
     */
    private static final int DATABASE_VERSION = 84;
    private static final String DATABASE_NAME = "MonoDroidDb";

    /**
     * These names must match the tables created in onCreate exactly. onUpgrade drops only the
     * tables listed here, and any table it missed would make its CREATE TABLE in onCreate fail
     * because that table already exists.
     */
    private static final String TABLE_USER = "users";
    private static final String TABLE_SHOP = "shops";
    private static final String TABLE_CONVERSATION = "conversations";
    private static final String TABLE_MESSAGE = "messages";
    private static final String TABLE_ASSET = "assets";
    private static final String TABLE_CATEGORIES = "categories";
    private static final String TABLE_FOLLOW = "follows";
    private static final String TABLE_DISCOVERY = "postDiscoveries";
    private static final String TABLE_RECOMMEND_CATEGORIES = "recommendCategories";
    private static final String TABLE_RECOMMEND_SHOPS = "recommendShops";
    private static final String TABLE_POST = "posts";
    private static final String TABLE_ADDRESS = "address";
    private static final String TABLE_LANDMARK = "landmark";
    private static final String TABLE_LINK = "links";
    private static final String TABLE_SHELF = "shelfs";
    private static final String TABLE_PRODUCT = "products";

    private Context context;

    /**
     * Constructing this is cheap: the database is opened only when a DAO calls getReadableDatabase
     * or getWritableDatabase.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("DbHelper", "Database OnCreate");
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT,apiid TEXT,href TEXT,target TEXT,lastUpdate TEXT,last INTEGER,image TEXT,shop TEXT,user TEXT,status TEXT)");
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT,apiId TEXT,href TEXT,convId TEXT,user TEXT,type TEXT,content TEXT,creationTime INTEGER,confirmed INTEGER,isFromUser INTEGER,remoteUrl TEXT,localPath TEXT,status TEXT,userId TEXT,userImage TEXT,asset TEXT,price DOUBLE)");
        db.execSQL("CREATE TABLE shops (id INTEGER PRIMARY KEY AUTOINCREMENT,apiid TEXT,href TEXT,name TEXT,status TEXT,last INTEGER,image TEXT,address TEXT,telephone TEXT,isFav INTEGER,logo TEXT,category TEXT,description TEXT,goodCount INTEGER,middleCount INTEGER,badCount INTEGER,postCount INTEGER,almeZoNumber TEXT,banner TEXT,lat FLOAT,lng FLOAT,favCount INTEGER,isVisit INTEGER,startHour INTEGER,endHour INTEGER,reviewCount INTEGER,fare FLOAT,user TEXT,alipayAccount TEXT,alipayName TEXT,browseCount INTEGER)");
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT,apiid TEXT,href TEXT,username TEXT,gender TEXT,nickname TEXT,head TEXT,cover TEXT,address TEXT,telephone TEXT,shop TEXT,headID TEXT,receiver TEXT)");
        db.execSQL("CREATE TABLE posts (id INTEGER PRIMARY KEY AUTOINCREMENT,apiid TEXT,href TEXT,content TEXT,status TEXT,time INTEGER,image TEXT,reads INTEGER,likes INTEGER,isLike INTEGER,shop TEXT)");
        db.execSQL(AssetDao.CREATION_SQL);
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY AUTOINCREMENT,apiid TEXT,href TEXT,name TEXT,display TEXT,icon TEXT,myOrder INTEGER,personal INTEGER)");
        db.execSQL("CREATE TABLE follows (id INTEGER PRIMARY KEY AUTOINCREMENT,apiid TEXT,href TEXT,user TEXT,shop TEXT,myOrder INTEGER)");
        db.execSQL("CREATE TABLE postDiscoveries (id INTEGER PRIMARY KEY AUTOINCREMENT,post TEXT,category TEXT,landmark TEXT,time INTEGER)");
        db.execSQL("CREATE TABLE recommendCategories (id INTEGER PRIMARY KEY AUTOINCREMENT,user TEXT,category TEXT,myOrder INTEGER)");
        db.execSQL("CREATE TABLE recommendShops (id INTEGER PRIMARY KEY AUTOINCREMENT,user TEXT,category TEXT,shop TEXT,landmark TEXT,myOrder INTEGER)");
        db.execSQL(AddressDao.CREATION_SQL);
        db.execSQL("CREATE TABLE landmark (id INTEGER PRIMARY KEY AUTOINCREMENT,apiid TEXT,href TEXT,type TEXT,fullName TEXT,address TEXT,distance INTEGER,user TEXT,lat FLOAT,lng FLOAT)");
        db.execSQL("CREATE TABLE links (id INTEGER PRIMARY KEY AUTOINCREMENT,apiid TEXT,href TEXT,url TEXT,title TEXT,brief TEXT,asset TEXT)");
        db.execSQL("CREATE TABLE shelfs (id INTEGER PRIMARY KEY AUTOINCREMENT,apiid TEXT,name TEXT,href TEXT,type TEXT,shopid TEXT,myOrder INTEGER)");
        db.execSQL("CREATE TABLE products (id INTEGER PRIMARY KEY AUTOINCREMENT,apiid TEXT,href TEXT,name TEXT,price DOUBLE,originPrice DOUBLE,description TEXT,asset TEXT,shop TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DbHelper", "Database OnUpgrade");
        String DELETE_CONVERSATIONS = "DROP TABLE IF EXISTS " + TABLE_CONVERSATION;
        db.execSQL(DELETE_CONVERSATIONS);
        String DELETE_MESSAGES = "DROP TABLE IF EXISTS " + TABLE_MESSAGE;
        db.execSQL(DELETE_MESSAGES);
        String DELETE_SHOPS = "DROP TABLE IF EXISTS " + TABLE_SHOP;
        db.execSQL(DELETE_SHOPS);
        String DELETE_USERS = "DROP TABLE IF EXISTS " + TABLE_USER;
        db.execSQL(DELETE_USERS);
        String DELETE_POSTS = "DROP TABLE IF EXISTS " + TABLE_POST;
        db.execSQL(DELETE_POSTS);
        String DELETE_ASSETS = "DROP TABLE IF EXISTS " + TABLE_ASSET;
        db.execSQL(DELETE_ASSETS);
        String DELETE_CATEGORY = "DROP TABLE IF EXISTS " + TABLE_CATEGORIES;
        db.execSQL(DELETE_CATEGORY);
        String DELETE_FOLLOW = "DROP TABLE IF EXISTS " + TABLE_FOLLOW;
        db.execSQL(DELETE_FOLLOW);
        String DELETE_POST_DISCOVERY = "DROP TABLE IF EXISTS " + TABLE_DISCOVERY;
        db.execSQL(DELETE_POST_DISCOVERY);
        String DELETE_PREFERRED_CATEGORY = "DROP TABLE IF EXISTS " + TABLE_RECOMMEND_CATEGORIES;
        db.execSQL(DELETE_PREFERRED_CATEGORY);
        String DELETE_PREFERRED_SHOP = "DROP TABLE IF EXISTS " + TABLE_RECOMMEND_SHOPS;
        db.execSQL(DELETE_PREFERRED_SHOP);
        String DELETE_ADDRESS = "DROP TABLE IF EXISTS " + TABLE_ADDRESS;
        db.execSQL(DELETE_ADDRESS);
        String DELETE_LANDMARK = "DROP TABLE IF EXISTS " + TABLE_LANDMARK;
        db.execSQL(DELETE_LANDMARK);
        String DELETE_LINK = "DROP TABLE IF EXISTS " + TABLE_LINK;
        db.execSQL(DELETE_LINK);
        String DELETE_SHELF = "DROP TABLE IF EXISTS " + TABLE_SHELF;
        db.execSQL(DELETE_SHELF);
        String DELETE_PRODUCT = "DROP TABLE IF EXISTS " + TABLE_PRODUCT;
        db.execSQL(DELETE_PRODUCT);

        // Rebuilding through onCreate after the drops means the schema after any upgrade is
        // exactly the one onCreate defines.
        onCreate(db);
    }

}
