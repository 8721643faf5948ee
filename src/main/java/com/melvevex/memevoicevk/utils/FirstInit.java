/*
 * Seeds the database on first launch from the bundled asset db_list.zip. Each zip entry is read
 * whole into a string; entries whose name contains "items_" become one collection plus its memes,
 * and collections_update_data.json stores the collection list time and highest collection id as
 * options. initialize runs this, marks the app as initialized and pads the run to a minimum
 * length. initializeWithCallback does the same on a new thread and then posts the callback to the
 * calling thread.
 */
package com.melvevex.memevoicevk.utils;

import android.os.Handler;

import com.melvevex.apphelpers.CalcExec;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.api.FirebaseApi;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.CollectionItem;
import com.melvevex.memevoicevk.entities.MemItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstInit {

    public void initializeWithCallback(final Runnable onCompleteCallback) {
        // The no-argument Handler binds to the creating thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                initialize();
                handler.post(onCompleteCallback);
            }
        }.start();
    }

    public void initialize() {
        CalcExec exec = CalcExec.newInstance().start();

        // Errors are caught inside processInitialize, so "app.initialized" is set even when
        // seeding failed partway.
        processInitialize();
        Sets.set("app.initialized", true);

        // Sleeps for 1500 minus getExecTime(), e.g. after 400 it sleeps about 1100.
        if (exec.current() < 1500) Utils.sleep(1500 - exec.getExecTime());
    }

    private void processInitialize() {
        try {
			/* Чтение zip файла */
            InputStream is = App.getContext().getAssets().open("db_list.zip");
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();

                // The reader wraps the zip stream and reads only up to the end of the current
                // entry; it is not closed here because that would close zis and lose the remaining
                // entries.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();
                int inStr;
                while ((inStr = streamReader.read()) != -1) {
                    responseStrBuilder.append((char) inStr);
                }
                String jStr = responseStrBuilder.toString();

                // Entries matching neither name are still read but ignored.
                if (name.contains("items_")) {
                    initializeItems(jStr);
                } else if (name.equals("collections_update_data.json")) {
                    setCollectionsVersion(jStr);
                }
            }
            zis.close();
            is.close();
            MyLog.log("init complete");

            // Runs only when every entry was processed without an exception escaping.
            DBHelper.getInstance().saveRecentVoiceText("я @ ты @ я @ ты @ я @ ты @ я @ ты @ я @ ты @");
        } catch (OutOfMemoryError ofMemoryError) {
            MyLog.log(ofMemoryError);
            Analytics.sendError("ReadInitError", ofMemoryError);
        } catch (Exception e) {
            MyLog.log(e);
            Analytics.sendError("ReadInitError", e);
        }
    }

    private void setCollectionsVersion(String jStr) {
        try {
            JSONObject jObj = new JSONObject(jStr);
            int collections_update_time = jObj.getInt("collections_update_time");
            int max_collection_id = jObj.getInt("max_collection_id");
            DBHelper.getInstance().setOption("collection_list_update", String.valueOf(collections_update_time));
            DBHelper.getInstance().setOption("last_collection_id", String.valueOf(max_collection_id));
        } catch (Exception e) {
            Analytics.sendError("FirstInit", e);
        }
    }

    private void initializeItems(String jStr) {
        try {
            JSONObject jObj = new JSONObject(jStr);
            String title = jObj.getString("title");
            String collection_name = jObj.getString("collection_name");
            String img = jObj.getString("img");
            int id = jObj.getInt("id");
            String tags = jObj.optString("tags");

            // The collection row is added before its memes, so it stays even if the memes are not
            // saved.
            CollectionItem item = new CollectionItem(id, collection_name, title);
            item.avatar = img;
            item.tags = tags;
            item.description = jObj.optString("descr");
            ArrayList<CollectionItem> list = new ArrayList<CollectionItem>(1);
            list.add(item);
            DBHelper.getInstance().addCollections(list);

            JSONArray jItems = jObj.getJSONArray("items");
            ArrayList<MemItem> items = new ArrayList<MemItem>(jItems.length());
            int last_c_id = 0;
            for (int i = 0; i < jItems.length(); i++) {
                // Null entries in "items" are skipped and do not count toward last_c_id.
                if (jItems.isNull(i)) continue;

                JSONObject jEl = jItems.getJSONObject(i);

                MemItem itemI = FirebaseApi.parseMemItem(jEl);
                itemI.collection_id = collection_name;
                items.add(itemI);

                // last_c_id ends as the highest index in the file, not the count, e.g. indexes 3,
                // 9 and 7 give 9.
                if (last_c_id < itemI.index) last_c_id = itemI.index;
            }

            boolean added = DBHelper.getInstance().addMemes(items);
            items.clear();

            // Both options are written only when addMemes succeeded; a missing "items_version"
            // throws before either is written and is reported as a JSONException.
            if (added) {
                int items_version = jObj.getInt("items_version");

                DBHelper.getInstance().setOption("last_c_id_" + collection_name, Integer.toString(last_c_id));
                DBHelper.getInstance().setOption("list_v_" + collection_name, items_version + "");
            }
        } catch (JSONException e) {
            Analytics.sendError("FirstInit", e);
        }
    }
}
