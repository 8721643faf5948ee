/*
 * Creates and migrates the app's SQLite file "database.db" at schema version 6, and gives callers
 * an open handle plus a few helpers. onCreate and the error fallback both build all ten tables
 * through createTables. onUpgrade applies version-gated steps, and if any step throws SQLException
 * it drops every user table and builds the schema afresh. Callers must call openDb before using
 * the public db field, since isRowExists and endTransaction read it directly.
 */
package com.melvevex.memevoicevk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.memevoicevk.utils.Analytics;

public class Database extends SQLiteOpenHelper {
	/**
	 * The UNIQUE clauses define duplicates: one voice per md5 and owner, one dialog cache per
	 * owner and peer, one favourite per owner, collection and meme index, and one users cache per
	 * owner and type.
	 */
	private static final String CREATE_TABLE_VOICE_IDS_CACHE = "CREATE TABLE voices (_id INTEGER PRIMARY KEY AUTOINCREMENT, voice_md5 TEXT,owner_id TEXT,doc_id TEXT, last_access_ts INTEGER, UNIQUE (voice_md5, owner_id));";
	private static final String CREATE_TABLE_OPTIONS = "CREATE TABLE options (option TEXT UNIQUE, value TEXT );";
	private static final String CREATE_TABLE_PROMO = "CREATE TABLE promo (title TEXT, text TEXT,icon TEXT,url TEXT);";
	private static final String CREATE_TABLE_PROFILES = "CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER UNIQUE, first_name TEXT,last_name TEXT, photo_url TEXT,token TEXT);";
	private static final String CREATE_TABLE_RECENT_VOICES = "CREATE TABLE recent_voices(_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT UNIQUE);";
	private static final String CREATE_TABLE_COLLECTIONS = "CREATE TABLE collections (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_index INTEGER UNIQUE,name TEXT UNIQUE, title TEXT, icon TEXT,description TEXT,search_tags TEXT);";
	private static final String CREATE_TABLE_MEMES = "CREATE TABLE meme_voices (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_index INTEGER, title TEXT, c_id TEXT, url TEXT, mp INTEGER DEFAULT 0, search_q TEXT, UNIQUE (c_id, item_index));";
	private static final String CREATE_TABLE_CHATS_CACHE = "CREATE TABLE dlg_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id TEXT, peer_id TEXT, date INTEGER, json TEXT, UNIQUE (owner_id, peer_id));";
	private static final String CREATE_TABLE_FAVOURITES = "CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id TEXT, c_name TEXT, mem_index INTEGER,UNIQUE (owner_id, c_name, mem_index));";
	private static final String CREATE_TABLE_USERS_CACHE = "CREATE TABLE users_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id TEXT, json_string TEXT, type TEXT, UNIQUE (owner_id, type));";
	
	static final String TABLE_VOICE_ID_CACHE = "voices";
    static final String TABLE_OPTIONS = "options";
    static final String TABLE_PROMO = "promo";
    static final String TABLE_PROFILES = "profiles";
    static final String TABLE_RECENT_VOICES = "recent_voices";
    static final String TABLE_COLLECTIONS = "collections";
    static final String TABLE_MEMES = "meme_voices";
    static final String TABLE_CHATS_CACHE = "dlg_cache";
    static final String TABLE_FAVOURITES = "favorites";
    static final String TABLE_USERS_CACHE = "users_cache";

    /**
     * Null until openDb succeeds, and left unchanged if both open attempts fail.
     */
    public SQLiteDatabase db;
    
	/**
	 * Raising this makes the helper call onUpgrade with the stored version as oldVersion.
	 */
	static final int DATABASE_VERSION = 6;

	public Database(Context context) {
		super(context, "database.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			createTables(db);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void createTables(SQLiteDatabase db){
		
		
		db.execSQL(CREATE_TABLE_VOICE_IDS_CACHE);
		db.execSQL(CREATE_TABLE_OPTIONS);
		db.execSQL(CREATE_TABLE_PROMO);
		db.execSQL(CREATE_TABLE_PROFILES);
		db.execSQL(CREATE_TABLE_RECENT_VOICES);
		db.execSQL(CREATE_TABLE_COLLECTIONS );
		db.execSQL(CREATE_TABLE_MEMES);
		db.execSQL(CREATE_TABLE_CHATS_CACHE);
		db.execSQL(CREATE_TABLE_FAVOURITES);
		db.execSQL(CREATE_TABLE_USERS_CACHE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			
			// Below version 4, recent_voices and voices are dropped and rebuilt, losing their
			// rows. Collections is created here with its description column already present.
			if (oldVersion < 4) {
				db.execSQL("DROP TABLE IF EXISTS recent_voices");
				db.execSQL(CREATE_TABLE_RECENT_VOICES);
				db.execSQL(CREATE_TABLE_COLLECTIONS );				
				db.execSQL(CREATE_TABLE_MEMES);
				db.execSQL("DROP TABLE IF EXISTS voices");
				db.execSQL(CREATE_TABLE_VOICE_IDS_CACHE);
				db.execSQL(CREATE_TABLE_CHATS_CACHE);
				db.execSQL(CREATE_TABLE_FAVOURITES);
			}
			
			if (oldVersion < 5) {
				db.execSQL(CREATE_TABLE_USERS_CACHE);				
			}
						
			// Only oldVersion 5 matches, so an install from 3 runs just the first two blocks and
			// skips this ALTER because its collections table already has the column.
			if (oldVersion > 4 & oldVersion < 6) {
				db.execSQL("ALTER TABLE collections ADD COLUMN description TEXT");
			}

			MyLog.log("DB Upgraded to " + newVersion);

		} catch (SQLException e) {
			// Any failed step, such as creating a table that already exists, falls back to wiping
			// and rebuilding the whole schema.
			recreateDatase(db, oldVersion, newVersion);
		}

	}

	/**
	 * Lists tables in sqlite_master except internal sqlite_ ones, drops each and recreates the
	 * full schema. On any error it reports to Analytics and rethrows unchecked, so opening the
	 * database fails.
	 */
	private void recreateDatase(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IS 'table' AND name NOT LIKE ('sqlite_%')", null);
			if (c.moveToFirst()) {
				do {
					db.execSQL("DROP TABLE " + c.getString(0));
				} while (c.moveToNext());
				c.close();
			}
			createTables(db);
		} catch (Exception e) {
			e.printStackTrace();
			Analytics.sendError("UpdateDB " + oldVersion + " " + newVersion , e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Tries a writable handle first and falls back to a readable one. If both fail, the error is
	 * logged and reported and db is not set.
	 */
	public void openDb(){
		try{
			db = this.getWritableDatabase();
		}catch(Exception e){
			try{
				db = this.getReadableDatabase();
			}catch(Exception e1){
				e1.printStackTrace();
				Log.e("vkstickers", e1.getMessage());
				Analytics.sendError("OpenDbError", e1);
			}
		}
	}
	
	/**
	 * Errors from ending the transaction are logged and not rethrown.
	 */
	protected void endTransaction(){
		try{
			this.db.endTransaction();
		}catch(Exception e){
			MyLog.log(e);
		}
	}
		
	/**
	 * Counts rows whose column equals value. Table and column names go into the SQL text and only
	 * value is bound. Returns false on no match, no result row or any error, including db still
	 * being null before openDb.
	 */
	public boolean isRowExists(String tableName, String colName, String value){
		try {
			Cursor c = db.rawQuery("SELECT COUNT(1) FROM " + tableName + " WHERE " + colName + "=?", new String[] { value });
			if (c.moveToFirst()) {
				int a = c.getInt(0);
				c.close();
				if (a > 0)
					return true;
				return false;
			}
			c.close();

		} catch (Exception e) {
			MyLog.log(e);
		}

		return false;
	}
}
