/*
 * Keeps one shared SQLite connection, the db handle inherited from Database, as a process-wide
 * singleton and offers table-specific reads and writes for app options, promo entries, account
 * profiles, the uploaded-voice document cache, recent voice texts, meme collections and their
 * items, favourites, and cached chat and user JSON. Callers get the object through getInstance,
 * which creates it lazily under a lock and reopens the handle if it is null or closed. closeDB
 * closes it and clears the singleton so the next getInstance builds a new one. Nearly every method
 * catches its own exceptions and returns a default (null, empty list, zero or false), so callers
 * must treat null as either "nothing found" or "failed". Bulk writers wrap their loops in one
 * transaction so a batch is committed or rolled back as a whole.
 */
package com.melvevex.memevoicevk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.BuildConfig;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.entities.CollectionItem;
import com.melvevex.memevoicevk.entities.MemItem;
import com.melvevex.memevoicevk.entities.Promo;
import com.melvevex.memevoicevk.entities.RecentVoice;
import com.melvevex.memevoicevk.entities.VKDialogCached;
import com.melvevex.memevoicevk.utils.Analytics;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.melvevex.memevoicevk.vk.entities.VKUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the db handle, openDb and DATABASE_VERSION from Database; every query below runs on that
 * one handle, so all threads that call getInstance share the same connection.
 */
public class DBHelper extends Database {
    /**
     * Singleton slot, filled by getInstance and reset to null by closeDB.
     */
    private static DBHelper Instance;
    /**
     * Guards creation in getInstance and teardown in closeDB so they do not interleave.
     */
    private static Object LOCK = new Object();

    /**
     * Returns the shared helper, creating it on first use and reopening its connection when
     * dbIsNull reports it null or closed, so a helper whose handle was closed is reused rather
     * than rebuilt.
     */
    public static DBHelper getInstance() {
        synchronized (LOCK) {
            if (Instance == null) Instance = createInstance();
        }

        if (Instance == null)
            Instance = createInstance();

        // Reopening here lets callers use db directly after getInstance, provided openDb succeeds.
        if (Instance.dbIsNull())
            Instance.openDb();

        return Instance;
    }

    /**
     * True both before the first open and after the handle has been closed.
     */
    private boolean dbIsNull() {
        return db == null || !db.isOpen();
    }

    private static DBHelper createInstance() {
        return new DBHelper(App.getContext());
    }

    /**
     * Opens the connection at construction, so a new instance is usable without a further
     * getInstance check.
     */
    public DBHelper(Context context) {
        super(context);
        openDb();
    }

    /**
     * Closes the raw handle and then the helper; any exception is printed and ignored. Instance is
     * cleared either way, so the next getInstance call constructs a fresh helper.
     */
    public static void closeDB() {
        synchronized (LOCK) {
            if (Instance == null) return;
            try {
                Instance.db.close();
                Instance.close();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            Instance = null;
            MyLog.log("db closed");
        }
    }


    /**
     * Reads one value from the options table by key. Returns def when there is no row or the query
     * throws; a row whose value is SQL NULL yields null, not def.
     */
    public String getOption(String o, String def) {
        Cursor c;
        String result = def;

        try {
            c = db.rawQuery("SELECT value FROM options WHERE option=?", new String[]{o});

            if (c != null && c.moveToFirst()) {
                result = c.getString(0);
                c.close();
            } else {
                c.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The default travels through getOption as text and is parsed back, e.g. def 5 becomes "5" and
     * then 5 when the option is missing. parseInt sits outside any try, so a stored non-numeric
     * value throws NumberFormatException to the caller.
     */
    public int getOptionInt(String o, int def) {
        return Integer.parseInt(getOption(o, Integer.toString(def)));
    }

    /**
     * With CONFLICT_REPLACE, an insert that hits a uniqueness conflict replaces the old row, so
     * repeated calls for the same key act as an upsert when the schema makes option unique.
     */
    public void setOption(String opt, String value) {
        ContentValues cv = new ContentValues(1);
        cv.put("option", opt);
        cv.put("value", value);

        try {
            db.insertWithOnConflict("options", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    public void removeOption(String opt) {
        try {
            db.delete("options", "option=?", new String[]{opt});
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Expects a query whose first column is a number, such as COUNT(1); returns 0 when no row
     * comes back or the query throws.
     */
    private int getCount(String query, String... args) {
        try {
            Cursor c = db.rawQuery(query, args);
            if (c.moveToFirst()) {
                int count = c.getInt(0);
                c.close();
                return count;
            }

            c.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Replaces the whole promo table inside one transaction. If any insert throws, endTransaction
     * runs without setTransactionSuccessful, the delete is rolled back and the old rows stay.
     * setOption runs only after a commit, so promos_update_id is left unchanged when the save
     * fails.
     */
    public void savePromo(ArrayList<Promo> promo, int update_id) {
        try {
            db.beginTransaction();
            db.delete("promo", null, null);

            for (Promo p : promo) {
                ContentValues cv = new ContentValues(4);
                cv.put("title", p.title);
                cv.put("text", p.text);
                cv.put("icon", p.icon);
                cv.put("url", p.url);
                db.insertWithOnConflict("promo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            // Records update_id only once the new rows are committed, so the stored id and the
            // stored rows belong to the same update.
            setOption("promos_update_id", "" + update_id);

        } catch (Exception e) {
            Analytics.sendError("Save promo error", e);
            db.endTransaction();
        }
    }

    /**
     * Reads every promo row in table order, looking up columns by name. Returns an empty list,
     * never null, when the cursor is null, the table is empty or the query throws.
     */
    public ArrayList<Promo> getPromo() {
        try {
            Cursor c = db.rawQuery("SELECT * FROM promo", null);
            if (c != null) {

                ArrayList<Promo> res = new ArrayList<>(c.getCount());

                if (c.moveToFirst()) {
                    do {
                        Promo p = new Promo();
                        p.title = c.getString(c.getColumnIndex("title"));
                        p.text = c.getString(c.getColumnIndex("text"));
                        p.url = c.getString(c.getColumnIndex("url"));
                        p.icon = c.getString(c.getColumnIndex("icon"));
                        res.add(p);
                    } while (c.moveToNext());
                }

                c.close();
                return res;
            }

        } catch (Exception ex) {
            Analytics.sendError("Select promo's error", ex);
        }
        return new ArrayList<>(0);
    }

    /**
     * Uses CONFLICT_REPLACE, so if the schema makes user_id unique, adding the same account again
     * overwrites its token, names and photo.
     */
    public void addProfile(String user_id, String token, String first_name, String last_name,
                           String photo) {
        ContentValues cv = new ContentValues(5);
        cv.put("user_id", user_id);
        cv.put("token", token);
        cv.put("first_name", first_name);
        cv.put("last_name", last_name);
        cv.put("photo_url", photo);

        try {
            db.insertWithOnConflict("profiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            MyLog.log(e);
        }
    }


    /**
     * Lists accounts newest first by _id. user_id is read as an int and turned back into a string.
     * Token, names and photo go into VKUser params under the same keys as their columns. If a row
     * throws part way through, the rows already read are still returned.
     */
    public ArrayList<VKUser> getProfiles() {
        ArrayList<VKUser> list = new ArrayList<>();
        try {
            Cursor c = db.rawQuery("SELECT * FROM profiles ORDER BY _id DESC", null);
            if (c.moveToFirst()) {
                do {
                    VKUser usr = new VKUser();
                    usr.id = "" + c.getInt(c.getColumnIndex("user_id"));
                    String token = c.getString(c.getColumnIndex("token"));
                    String first_name = c.getString(c.getColumnIndex("first_name"));
                    String last_name = c.getString(c.getColumnIndex("last_name"));
                    String photo_url = c.getString(c.getColumnIndex("photo_url"));
                    usr.setParam("token", token);
                    usr.setParam("first_name", first_name);
                    usr.setParam("last_name", last_name);
                    usr.setParam("photo_url", photo_url);
                    list.add(usr);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Also deletes that account's rows in dlg_cache, whose owner_id holds the same user id.
     */
    public void deleteProfile(String userId) {
        try {
            db.delete("profiles", "user_id=?", new String[]{userId});
            db.delete("dlg_cache", "owner_id=?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only that a handle exists, not that it is open.
     */
    public boolean ok() {
        return db != null;
    }

    /**
     * Utils.cacheExpired, using the db_vacuum_cache_ts key and the 129600 argument, decides
     * whether enough time has passed for another VACUUM; goes through getInstance, which reopens
     * the handle if needed.
     */
    public static void vacuum() {
        if (Utils.cacheExpired("db_vacuum_cache_ts", 129600)) {
            try {
                getInstance().db.execSQL("VACUUM");
            } catch (SQLException e) {
                MyLog.log(e);
                Analytics.sendError("DB Vacuum", e);
            }
        }
    }

    /**
     * Looks up a previously uploaded document for this owner and audio md5. On a hit,
     * last_access_ts is refreshed so clearOldVoiceDocUrls keeps entries that are in use. Returns a
     * Voice with only owner_id and id set, or null on a miss or error.
     */
    public Attachment.Voice getVoiceDocUrlCache(String owner_id, String md5) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM voices WHERE owner_id=? AND voice_md5=? LIMIT 1",
                    new String[]{owner_id, md5});
            if (c.moveToFirst()) {
                Attachment.Voice doc = new Attachment.Voice();
                int id = c.getInt(c.getColumnIndex("_id"));
                doc.owner_id = owner_id;
                doc.id = c.getString(c.getColumnIndex("doc_id"));
                // The cursor is closed before the timestamp update so the read does not stay open
                // during the write.
                c.close();
                updateVoiceCacheLastAccess(id);
                return doc;
            }
            c.close();
        } catch (Exception e) {
            MyLog.log(e);
        }
        return null;
    }

    /**
     * Stores the current time in milliseconds, the same unit clearOldVoiceDocUrls compares
     * against.
     */
    private void updateVoiceCacheLastAccess(int id) {
        ContentValues cv = new ContentValues(1);
        cv.put("last_access_ts", System.currentTimeMillis());

        try {
            db.update("voices", cv, "_id=?", new String[]{id + ""});
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Removes the cached document for this owner and md5, so the next getVoiceDocUrlCache call
     * misses.
     */
    public void deleteVoiceDocUrl(String owner_id, String md5) {
        try {
            db.delete("voices", "owner_id=? AND voice_md5=?",
                    new String[]{owner_id, md5});
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Stamps the entry with the current time so its lifetime counts from when it was saved;
     * CONFLICT_REPLACE overwrites any row that conflicts on the table's unique columns.
     */
    public void saveVoiceDocCache(String md5, String owner_id, String doc_id) {
        ContentValues cv = new ContentValues(4);
        cv.put("voice_md5", md5);
        cv.put("owner_id", owner_id);
        cv.put("doc_id", doc_id);
        cv.put("last_access_ts", System.currentTimeMillis());

        try {
            db.insertWithOnConflict("voices", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Deletes document entries not accessed within the lifetime set in cache_lifetime_vk, which
     * defaults to 14 days.
     */
    public void clearOldVoiceDocUrls() {
        int days = Sets.getInteger("cache_lifetime_vk", 14);
        // The long literal keeps the product from overflowing: with 14 days the offset is 86400000
        // × 14 = 1,209,600,000 ms, and 25 days would give 2,160,000,000, which is above the int
        // maximum.
        long time = System.currentTimeMillis() - 86400000L * days;

        try {
            int count = db.delete("voices", "last_access_ts<?", new String[]{String.valueOf(time)});
            MyLog.log("Deleted cache: " + count);
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Stores the text and then trims the table, so it never holds more than 120 rows after a
     * successful call.
     */
    public void saveRecentVoiceText(String text) {
        ContentValues cv = new ContentValues(1);
        cv.put("text", text);

        try {
            db.insertWithOnConflict("recent_voices", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            clearOldRecent();
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Keeps only the 120 rows with the highest _id, i.e. the most recently inserted, and deletes
     * the rest.
     */
    private void clearOldRecent() {
        try {
            String sql = "DELETE FROM recent_voices WHERE _id NOT IN (SELECT _id FROM recent_voices ORDER BY _id DESC " +
                    " LIMIT 120);";
            db.execSQL(sql);
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Total number of stored recent texts, 0 on error.
     */
    public int getRecentCoun() {
        String sql = "SELECT COUNT(1) FROM recent_voices";
        return getCount(sql);
    }

    /**
     * Uses SQLite's "LIMIT offset, count" form, so offset 20 with count 10 returns the 21st to
     * 30th newest texts. Returns null rather than an empty list when the page is empty or the
     * query fails.
     */
    public ArrayList<RecentVoice> getRecentTexts(int count, int offset) {
        try {
            String sql = "SELECT text FROM recent_voices ORDER BY _id DESC LIMIT " + offset + ", " + count;
            Cursor c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                ArrayList<RecentVoice> recents = new ArrayList<>(c.getCount());

                do {
                    String txt = c.getString(0);
                    recents.add(new RecentVoice(txt));
                } while (c.moveToNext());

                c.close();

                return recents;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Removes every row with exactly this text, duplicates included.
     */
    public void removeRecentVoice(String str) {
        try {
            db.delete("recent_voices", "text=?", new String[]{str});
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    public void clearRecent() {
        try {
            db.delete("recent_voices", null, null);
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Inserts all collections in one transaction. CONFLICT_IGNORE leaves an existing conflicting
     * row untouched, so changes to known collections must go through updateCollectionItem. Any
     * exception rolls back the whole batch.
     */
    public void addCollections(ArrayList<CollectionItem> list) {

        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues(4);
            for (CollectionItem item : list) {
                cv.put("item_index", item.id);
                cv.put("name", item.name);
                cv.put("title", item.title);
                cv.put("icon", item.avatar);
                cv.put("search_tags", item.tags);
                cv.put("description", item.description);

                db.insertWithOnConflict("collections", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

                // Clearing makes each row carry only the current item's values.
                cv.clear();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            MyLog.log(e);
            db.endTransaction();
        }
    }

    /**
     * Matches the row by item_index and overwrites all six columns; if no row matches, nothing is
     * inserted and the logged count is 0.
     */
    public void updateCollectionItem(CollectionItem item) {
        try {
            ContentValues cv = new ContentValues(4);
            cv.put("item_index", item.id);
            cv.put("name", item.name);
            cv.put("title", item.title);
            cv.put("icon", item.avatar);
            cv.put("search_tags", item.tags);
            cv.put("description", item.description);

            int rows = db.update("collections", cv, "item_index=?", new String[]{item.id + ""});
            MyLog.log("updated rows: " + rows);
        } catch (Exception e) {
            MyLog.log(e);
        }
    }


    /**
     * Inserts all items in one transaction and returns true after commit, or false after rolling
     * back the whole batch. A null title throws at toLowerCase and aborts the batch.
     */
    public boolean addMemes(ArrayList<MemItem> memes) {
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues(3);
            for (MemItem item : memes) {
                cv.put("title", item.title);
                cv.put("c_id", item.collection_id);
                cv.put("url", item.file_url);
                cv.put("item_index", item.index);
                // Keeps a lowercased copy of the title for getMemVoiceItems' case-insensitive
                // search.
                cv.put("search_q", item.title.toLowerCase());
                if (item.isMP3) cv.put("mp", 1);

                db.insertWithOnConflict("meme_voices", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

                // Clearing is what stops an mp=1 value from an MP3 item being carried into the
                // next non-MP3 item, because mp is only put when isMP3 is true.
                cv.clear();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            return true;

        } catch (Exception e) {
            MyLog.log(e);
            db.endTransaction();
        }

        return false;
    }


    /**
     * Finds every custom collection id, dumps each collection's rows oldest first into a JSON
     * document and writes it to a file in the cache directory. Returns the file path; returns ""
     * when there are no custom collections; returns null when the file cannot be written, when no
     * collection yields rows, or on any exception.
     */
    public String backupCustomItems() {
        try {
            String sql = "SELECT c_id FROM meme_voices" +
                    " WHERE c_id LIKE ? " +
                    " GROUP BY c_id ORDER BY _id DESC ";


            // The trailing % makes this a prefix match on the collection id.
            String[] args = new String[]{"_custom_user_collection%"};
            Cursor c = db.rawQuery(sql, args);

            ArrayList<String> ids = new ArrayList<>(2);

            if (c.moveToFirst()) {

                do {
                    String ids_str = c.getString(c.getColumnIndex("c_id"));
                    ids.add(ids_str);
                } while (c.moveToNext());

                c.close();
            }

            if (ids.isEmpty()) return "";


            JSONArray arr = new JSONArray();

            for (String id : ids) {

                String _sql = "SELECT * FROM meme_voices" +
                        " WHERE c_id LIKE ? " +
                        " ORDER BY _id ASC ";


                // Here the collection id is the whole LIKE pattern, with no % added.
                String[] _args = new String[]{id};
                Cursor _c = db.rawQuery(_sql, _args);

                if (_c.moveToFirst()) {

                    JSONArray _arr = new JSONArray();

                    do {


                        String title = _c.getString(_c.getColumnIndex("title"));
                        String c_id = _c.getString(_c.getColumnIndex("c_id"));
                        String url = _c.getString(_c.getColumnIndex("url"));
                        boolean mp3 = _c.getInt(_c.getColumnIndex("mp")) == 1;

                        JSONObject obj = new JSONObject();
                        obj.put("title", title);
                        obj.put("c_id", c_id);
                        obj.put("url", url);
                        obj.put("mp", mp3);

                        _arr.put(obj);
                        
                    } while (_c.moveToNext());

                    _c.close();

                    // Strips the prefix to recover the account id, e.g.
                    // "_custom_user_collection_123" gives "123".
                    String user_id = id.replace("_custom_user_collection_", "");
                    arr.put(new JSONObject()
                            .put("user_id", user_id)
                            .put("items", _arr));
                }
            }

            // Collections with no rows were skipped above, so a non-empty array means there is
            // something to write.
            if (arr.length() > 0) {

                // Stores the schema version, a timestamp, format version 1 and the app version
                // next to the data; toString(2) indents by two spaces.
                String content = new JSONObject()
                        .put("db_version", Database.DATABASE_VERSION)
                        .put("ts", System.currentTimeMillis())
                        .put("v", 1)
                        .put("app_version", BuildConfig.VERSION_CODE)
                        .put("data_items", arr).toString(2);

                // The millisecond timestamp in the name gives each backup its own file.
                String filePath = App.getContext().getCacheDir().getAbsolutePath()
                        + "/MemeVoice_Custom_Backup_" + System.currentTimeMillis() + ".json";

                if (CommonUtils.saveStringToFile(content, filePath)) {
                    return filePath;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Pages a collection's items newest first. With a search string, the title or lowercased copy
     * is matched and the content filter is not applied. Without one, the filter applies when
     * db_disabled or the antimat setting is on. Returns null when the page is empty or the query
     * fails.
     */
    public ArrayList<MemItem> getMemVoiceItems(String collection_id, int count, int offset, String search_q) {
        try {
            String where = " WHERE c_id=? ";
            String[] args = new String[]{collection_id};

            if (search_q != null) {
                where = " WHERE c_id=? " +
                        " AND (title LIKE ? OR search_q LIKE ?) ";
                // Lowercases and wraps the query, e.g. "Cat" becomes "%cat%", bound to both title
                // and search_q.
                String q = '%' + search_q.toLowerCase() + '%';
                args = new String[]{collection_id, q, q};
            } else {

                boolean hideNSFW = CommonUtils.db_disabled ||
                        Sets.getBoolean("antimat", false);

                // Each NOT LIKE takes one pattern, so the 14 placeholders after c_id must match
                // the 14 patterns that follow collection_id in args. ESCAPE binds to the last
                // clause, whose pattern matches a literal asterisk.
                if (hideNSFW) {
                    where = " WHERE c_id=? " +
                            " AND (search_q NOT LIKE ? AND search_q NOT LIKE ? AND search_q NOT LIKE ? " +
                            " AND search_q NOT LIKE ? AND search_q NOT LIKE ? AND search_q NOT LIKE ? " +
                            " AND search_q NOT LIKE ? AND search_q NOT LIKE ? AND search_q NOT LIKE ? " +
                            " AND search_q NOT LIKE ? AND search_q NOT LIKE ? AND search_q NOT LIKE ? " +
                            " AND search_q NOT LIKE ? AND search_q NOT LIKE ? ESCAPE '\\') ";

                    args = new String[]{collection_id, "%бля%", "%ху%", "%пиз%",
                            "%еба%", "%fuc%", "%пид%", "%фак%", "%еб%", "%дро%",
                            "%ёб%", "%залу%", "%пен%", "%шлю%", "%\\*%"};
                }
            }

            String sql = "SELECT * FROM meme_voices" + where + " ORDER BY _id DESC LIMIT " + offset + ", " + count;
            Cursor c = db.rawQuery(sql, args);

            if (c.moveToFirst()) {

                ArrayList<MemItem> list = new ArrayList<>(c.getColumnCount());

                do {
                    int db_id = c.getInt(c.getColumnIndex("_id"));
                    String title = c.getString(c.getColumnIndex("title"));
                    String c_id = c.getString(c.getColumnIndex("c_id"));
                    String url = c.getString(c.getColumnIndex("url"));
                    int index = c.getInt(c.getColumnIndex("item_index"));

                    // Columns are looked up by name, so the order of SELECT * does not matter; mp
                    // equal to 1 marks the item as MP3.
                    MemItem item = new MemItem(url, title);
                    item.index = index;
                    item.collection_id = c_id;
                    // db_id is the row _id that renameCustomVoice and updateCustomVoiceUrl match
                    // on.
                    item.db_id = db_id;

                    boolean mp = c.getInt(c.getColumnIndex("mp")) == 1;
                    if (mp) item.isMP3 = true;

                    list.add(item);
                } while (c.moveToNext());

                c.close();

                return list;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pages favourites newest first. The inner joins to collections by name and to meme_voices by
     * collection id and item index drop any favourite whose collection or item no longer exists.
     * The two branches differ only in the search condition and bound arguments. Returns null when
     * the page is empty or the query fails.
     */
    public ArrayList<MemItem> getFavourites(int count, int offset, String search_q) {
        String q = null;
        String query;
        String condition = "";

        if (search_q != null) { //IS NOT NULL
            String data = "%" + search_q.toLowerCase() + "%";
            q = "SELECT  fav.c_name, fav.mem_index," +
                    " m.title, m.url, m.mp, " +
                    "cols.title as c_title " +
                    "FROM favorites as fav " +
                    "INNER JOIN collections as cols " +
                    "ON fav.c_name = cols.name " +
                    "INNER JOIN meme_voices as m " +
                    "ON fav.c_name = m.c_id AND fav.mem_index = m.item_index ";

            // One lowercased %query% is bound four times: against the item's lowercased copy, its
            // title, the collection title alias c_title and the collection name.
            condition = " WHERE (m.search_q LIKE ? OR m.title LIKE ? OR c_title LIKE ? OR c_name LIKE ?)";
            query = q + condition + "ORDER BY fav._id DESC " +
                    "LIMIT " + offset + ", " + count;

            Cursor c;
            try {
                c = db.rawQuery(query, new String[]{data, data, data, data});
                ArrayList<MemItem> favItems = new ArrayList<>(c.getCount());

                if (c.moveToFirst()) {
                    do {
                        String c_name = c.getString(c.getColumnIndex("c_name"));
                        String title = c.getString(c.getColumnIndex("title"));
                        String fileUrl = c.getString(c.getColumnIndex("url"));
                        String fav_title = c.getString(c.getColumnIndex("c_title")); //collection title
                        int index = c.getInt(c.getColumnIndex("mem_index"));
                        boolean isMP = c.getInt(c.getColumnIndex("mp")) == 1;
                        MemItem item = new MemItem(fileUrl, title);
                        item.isMP3 = isMP;
                        item.index = index;
                        item.collection_id = c_name;
                        item.fav_title = fav_title;

                        favItems.add(item);
                    } while (c.moveToNext());
                } else {
                    favItems = null;
                }

                c.close();
                return favItems;
            } catch (Exception e) {
                e.printStackTrace();

            }

            return null;
        }

        // The no-search branch leaves condition empty and binds no arguments.
        q = "SELECT  fav.c_name, fav.mem_index," +
                " m.title, m.url, m.mp, " +
                "cols.title as c_title " +
                "FROM favorites as fav " +
                "INNER JOIN collections as cols " +
                "ON fav.c_name = cols.name " +
                "INNER JOIN meme_voices as m " +
                "ON fav.c_name = m.c_id AND fav.mem_index = m.item_index ";
        query = q + condition + "ORDER BY fav._id DESC " +
                "LIMIT " + offset + ", " + count;

        Cursor c;
        try {
            c = db.rawQuery(query, null);
            ArrayList<MemItem> favItems = new ArrayList<>(c.getCount());

            if (c.moveToFirst()) {
                do {
                    String c_name = c.getString(c.getColumnIndex("c_name"));
                    String title = c.getString(c.getColumnIndex("title"));
                    String fileUrl = c.getString(c.getColumnIndex("url"));
                    String fav_title = c.getString(c.getColumnIndex("c_title")); //collection title
                    int index = c.getInt(c.getColumnIndex("mem_index"));
                    boolean isMP = c.getInt(c.getColumnIndex("mp")) == 1;

                    MemItem item = new MemItem(fileUrl, title);
                    item.isMP3 = isMP;
                    item.index = index;
                    item.collection_id = c_name;
                    item.fav_title = fav_title;

                    favItems.add(item);
                } while (c.moveToNext());
            } else {
                favItems = null;
            }

            c.close();
            return favItems;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Exact lookup by collection name, first row only; unlike getCollectionsFiltered it also reads
     * description. Returns null when nothing matches or on error.
     */
    public CollectionItem getCollectionInfo(String name) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM collections WHERE name=?", new String[]{name});

            if (c.moveToFirst()) {
                String title = c.getString(c.getColumnIndex("title"));
                String _name = c.getString(c.getColumnIndex("name"));
                String icon = c.getString(c.getColumnIndex("icon"));
                String description = c.getString(c.getColumnIndex("description"));
                int id = c.getInt(c.getColumnIndex("item_index"));
                CollectionItem item = new CollectionItem(id, _name, title);
                item.avatar = icon;
                item.description = description;
                c.close();
                return item;
            }

            c.close();
            return null;
        } catch (Exception e) {
            MyLog.log(e);
        }

        return null;
    }

    /**
     * Возвращает ids разделенные запятой для закрепленых коллекций
     */
    private String getPinnedCollectionsIds() {
        String[] ids;
        // The pinned_collections setting is a comma-separated list of collection names.
        String value = Sets.getString("pinned_collections", null);

        if (TextUtils.isEmpty(value)) return null;

        // Tolerates spaces around commas, e.g. "a , b,c" gives a, b and c.
        ids = value.split("\\s*,\\s*");

        // A value such as "," splits into an empty array, so it counts as nothing pinned.
        if (ids.length == 0) return null;

        // Quotes each name for an SQL IN list, e.g. a and b become 'a','b'; the names go into the
        // SQL text rather than being bound as arguments.
        return "'" + TextUtils.join("','", ids) + "'";
    }

    /**
     * Returns up to 100 pinned collections, with no search or content filter, or null when none
     * are pinned.
     */
    public ArrayList<CollectionItem> getMemPinnedCollections() {
        String ids = getPinnedCollectionsIds();

        if (ids == null) return null;

        return getCollectionsFiltered(100, 0, " WHERE name IN (" + ids + ") ", null);
    }

    /**
     * Pages collections other than the pinned ones, which getMemPinnedCollections returns. A
     * search matches name, title, tags or description and skips the content filter; without a
     * search the filter may exclude one collection by name.
     */
    public ArrayList<CollectionItem> getMemCollections(int count, int offset, String search_q) {
        String where = " ";
        String ids = getPinnedCollectionsIds();
        String[] args = null;

        if (ids != null) where = " WHERE name NOT IN (" + ids + ") ";

        boolean hideNSFW = CommonUtils.db_disabled ||
                Sets.getBoolean("antimat", false);

        if (search_q != null) {
            // where is still the single-space " " only when nothing is pinned, so a length under 2
            // means a WHERE must be started rather than extended.
            if (where.length() < 2) {
                where = "WHERE " +
                        " (name LIKE ? OR title LIKE ? " +
                        "OR search_tags LIKE ? OR description LIKE ?) ";
            } else {
                where += " AND  (name LIKE ? OR title LIKE ? " +
                        "OR search_tags LIKE ? OR description LIKE ?) ";
            }

            String q = '%' + search_q.toLowerCase() + '%';
            args = new String[]{q, q, q, q};
        } else if (hideNSFW) {
            where = (where.length() < 2 ? " WHERE" : where + " AND") + " name NOT LIKE 'Gachimuchi' ";
        }

        return getCollectionsFiltered(count, offset, where, args);
    }

    /**
     * where must be blank or begin with WHERE, and args must match its placeholders. Rows come in
     * descending item_index order; description is not read. Returns null when the page is empty or
     * the query fails.
     */
    private ArrayList<CollectionItem> getCollectionsFiltered(int count, int offset,
                                                             String where, String[] args) {

        String q = "SELECT * FROM collections " + where + " ORDER BY item_index DESC " +
                " LIMIT " + offset + ", " + count;

        try {

            Cursor c = db.rawQuery(q, args);

            if (c.moveToFirst()) {
                ArrayList<CollectionItem> items = new ArrayList<>(c.getColumnCount());

                do {
                    String title = c.getString(c.getColumnIndex("title"));
                    String name = c.getString(c.getColumnIndex("name"));
                    String icon = c.getString(c.getColumnIndex("icon"));
                    int id = c.getInt(c.getColumnIndex("item_index"));
                    CollectionItem item = new CollectionItem(id, name, title);
                    item.avatar = icon;
                    items.add(item);
                } while (c.moveToNext());

                c.close();
                return items;
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Highest item_index in a collection. An empty collection makes MAX return NULL, which getInt
     * reads as 0, the same value returned on error.
     */
    public int getLastIdMemesCollection(String id) {
        int rez = 0;
        try {
            Cursor c = db.rawQuery("SELECT MAX(item_index) FROM meme_voices WHERE c_id = ?", new String[]{id});
            if (c.moveToFirst()) {
                rez = c.getInt(0);
            }

            c.close();
        } catch (Exception e) {
            MyLog.log(e);
        }

        return rez;
    }

    /**
     * Deletes one item by collection and index; favourites that point at it remain in favorites
     * but no longer come back from getFavourites because of its inner join.
     */
    public void actionDeleteItem(String collection_id, int index) {
        try {
            db.delete("meme_voices", "c_id=? AND item_index=?", new String[]{collection_id, index + ""});

        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Updates the lowercased copy together with the title so searches in getMemVoiceItems find the
     * new name.
     */
    public void actionUpdateItemTitle(String collection_id, int index, String new_title) {
        try {
            ContentValues cv = new ContentValues(2);
            cv.put("title", new_title);
            cv.put("search_q", new_title.toLowerCase());

            db.update("meme_voices", cv, "c_id=? AND item_index=?",
                    new String[]{collection_id, index + ""});
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * The db_id argument is matched against c_id together with item_index. A type of "mp" sets mp
     * to 1, any other non-null type sets 0, and null leaves mp unchanged.
     */
    public void actionUpdateItemFile(String db_id, int index, String new_url, String type) {
        try {
            ContentValues cv = new ContentValues(2);
            cv.put("url", new_url);
            if (type != null) cv.put("mp", type.equals("mp") ? 1 : 0);

            db.update("meme_voices", cv, "c_id=? AND item_index=?",
                    new String[]{db_id, index + ""});
        } catch (Exception e) {
            MyLog.log(e);
        }
    }

    /**
     * Removes only the collection row; its items in meme_voices are removed separately by
     * clearCollection.
     */
    public void deleteCollectionItem(int index) {
        try {
            int row = db.delete("collections", "item_index=?", new String[]{index + ""});
            MyLog.log("Deleted: " + row);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearCollection(String c_id) {
        try {
            int resq = db.delete("meme_voices", "c_id=?", new String[]{c_id});
            MyLog.log("Clear collection count:" + resq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes on a new background thread and drops any error. The list is read later on that
     * thread, so the caller should not change it meanwhile.
     */
    public static void cacheChats(final ArrayList<VKDialogCached> cache) {
        new Thread() {
            public void run() {
                try {
                    getInstance().addCachedChats(cache);
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    /**
     * Insert-or-update per dialog inside one transaction. An ignored insert returns -1, and the
     * existing row for the same owner and peer then gets its date and JSON updated. An exception
     * rolls back the whole batch.
     */
    public void addCachedChats(ArrayList<VKDialogCached> cache) {
        try {
            db.beginTransaction();
            for (VKDialogCached item : cache) {
                ContentValues cv = new ContentValues(4);
                cv.put("owner_id", item.owner);
                cv.put("date", item.message_date);
                cv.put("json", item.jsonData);
                cv.put("peer_id", item.peer_id);

                if (db.insertWithOnConflict("dlg_cache", null, cv, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    // Removing the key columns limits the update to date and json; the WHERE
                    // clause still selects the row by owner and peer.
                    cv.remove("peer_id");
                    cv.remove("owner_id");
                    int a = db.updateWithOnConflict("dlg_cache", cv, "owner_id=? AND peer_id=?",
                            new String[]{item.owner, item.peer_id}, SQLiteDatabase.CONFLICT_IGNORE);
                    MyLog.log("updated " + a);
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            db.endTransaction();
        }
    }

    /**
     * Changes only the date, which is the sort key getChatsCache uses, so the dialog moves in the
     * cached order.
     */
    public void updateCacheDialogPosition(String ownerId, String peer_id, String date) {
        ContentValues cv = new ContentValues(1);
        cv.put("date", date);

        try {
            db.update("dlg_cache", cv, "owner_id=? AND peer_id=?", new String[]{ownerId, peer_id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to 100 of the owner's cached dialogs as raw JSON, most recent date first, or null
     * when none are cached.
     */
    public ArrayList<String> getChatsCache(String ownerID) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM dlg_cache WHERE owner_id=? ORDER BY date DESC LIMIT 100 ",
                    new String[]{ownerID});
            if (c.moveToFirst()) {
                ArrayList<String> items = new ArrayList<>(c.getColumnCount());

                do {
                    String json = c.getString(c.getColumnIndex("json"));
                    items.add(json);
                } while (c.moveToNext());

                c.close();
                return items;
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Clears dialog and user caches for every account at once.
     */
    public void clearCache() {
        try {
            db.delete("dlg_cache", null, null);
            db.delete("users_cache", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearFavourites(String owner_id) {
        try {
            // Deletes every row in favorites.
            db.delete("favorites", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CONFLICT_IGNORE leaves an existing conflicting row in place, in which case the logged id is
     * -1.
     */
    public void addFavourite(String owner_id, String c_name, int index) {
        ContentValues cv = new ContentValues(2);
        cv.put("owner_id", owner_id);
        cv.put("c_name", c_name);
        cv.put("mem_index", index);
        try {
            long id = db.insertWithOnConflict("favorites", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            MyLog.log("fav id: " + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteFavourite(String owner_id, String c_name, int index) {
        try {
            // Matches on collection name and item index.
            int row = db.delete("favorites", "c_name=? AND mem_index=?", new String[]{c_name, String.valueOf(index)});
            MyLog.log("Del fav: " + row);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one favourites row has this collection name and item index; false when
     * none does or the query fails.
     */
    public boolean isFavourite(String c_name, int index) {
        try {
            Cursor c = db.rawQuery("SELECT COUNT(1) FROM favorites WHERE c_name=? AND mem_index=?",
                    new String[]{c_name, String.valueOf(index)});

            if (c.moveToFirst()) {
                int i = c.getInt(0);
                c.close();
                return i > 0;
            }

            c.close();
        } catch (Exception e) {
            MyLog.log(e);
        }
        return false;
    }

    /**
     * Same insert-then-update pattern as addCachedChats: if the insert is ignored, the row for
     * this owner and type gets the new JSON.
     */
    public void cacheUsers(String owner, String jsonArr, String collection) {
        ContentValues cv = new ContentValues(3);
        cv.put("owner_id", owner);
        cv.put("json_string", jsonArr);
        cv.put("type", collection);

        try {
            if (db.insertWithOnConflict("users_cache", null, cv, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                db.updateWithOnConflict("users_cache", cv, "owner_id=? AND type=?",
                        new String[]{owner, collection}, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            MyLog.log(e);
        }

    }

    /**
     * Returns the JSON of the first row for this owner and type, or null when there is none or the
     * query fails.
     */
    public String getUsersCache(String owner, String type) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM users_cache WHERE owner_id=? AND type=? ",
                    new String[]{owner, type});
            String json = null;

            if (c.moveToFirst()) {
                json = c.getString(c.getColumnIndex("json_string"));
                c.close();
                return json;
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Matches on the row _id, which getMemVoiceItems exposes as MemItem.db_id, and changes only
     * title.
     */
    public void renameCustomVoice(int id, String new_title) {
        ContentValues cv = new ContentValues(1);
        cv.put("title", new_title);

        try {
            db.update("meme_voices", cv, "_id=?", new String[]{id + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateCustomVoiceUrl(MemItem item, String url) {
        ContentValues cv = new ContentValues(1);
        cv.put("url", url);

        // mp is only ever set to 1 here; for a non-MP3 item the stored mp value stays as it was.
        if (item.isMP3) cv.put("mp", 1);

        try {
            db.update("meme_voices", cv, "_id=?", new String[]{item.db_id + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Отчистка рекламы
     */
    public void clearPromo() {
        // Clears the promos_update_id that savePromo records together with the rows, so stored id
        // and promo table are emptied as a pair.
        removeOption("promos_update_id");

        try {
            db.delete("promo", null, null);
        } catch (Exception ignored) {
        }
    }
}
