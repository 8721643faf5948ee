/*
 * Pulls remote configuration, promos, the collection list and per-collection meme items over HTTP,
 * and stores them in Sets settings and the DBHelper database. sync reads the config first and then
 * syncs promos, because readConfig stores the promos_update_id that syncPromos compares against
 * the database copy. Collections and items are fetched in pages of 100 ordered by id, resuming
 * from the last id stored in the database. Each step is throttled by an hour interval measured
 * from a stored timestamp. getFirebaseArray turns responses that are either keyed objects or plain
 * arrays into arrays.
 */
package com.melvevex.memevoicevk.api;

import android.text.TextUtils;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.CollectionItem;
import com.melvevex.memevoicevk.entities.MemItem;
import com.melvevex.memevoicevk.entities.Promo;
import com.melvevex.memevoicevk.utils.NetUtilsApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseApi {
	private static final boolean SKIP_LOADING_DEBUG = false;
	private String PROMOS_HOST = "https://apps-host.example/apps/memevoice/";

	/**
	 * Used by syncCollections and syncCollectionItems when no mem_server setting exists;
	 * readConfig stores or removes that setting from the config.
	 */
	private String MEM_HOST_DEF = "https://memes-host.example/memevoice_app"; // default host value;


    /**
     * The class lock keeps concurrent sync calls from reading config at the same time, but
     * syncPromos runs outside it.
     */
    public FirebaseApi sync(){
        synchronized (FirebaseApi.class) {
            readConfig();
        }
        syncPromos();

        return this;
    }

	/**
	 * Returns null on any network or parse failure so readConfig can fall back to the next source.
	 */
	private JSONObject loadConfig(String url){
		try {
			String response = NetUtilsApp.getRequest(url);
			return new JSONObject(response);
		} catch (Exception e) {
			return null;
		}
	}

	private void readConfig(){
		int freq_check_cfg = Sets.getInteger("freq_check_cfg", 48); // hours
		long ts_cfg_checking = Sets.getLong("ts_cfg_checking", 0);
		// Whole hours since the last successful check. Example: 50 hours elapsed against the
		// default 48 proceeds, 47 returns. With no stored timestamp the difference is the hours
		// since the epoch, so the check runs.
		int diff_hours = (int)( ((System.currentTimeMillis() - ts_cfg_checking) / 1000) / 60 / 60 );
		if(diff_hours < freq_check_cfg)
			return;

        try {
            JSONObject json_cfg = null;

            // Sources are tried in order: the cfg_host setting, then a fixed URL, then a second
            // fixed URL only when a network is present.
            if(Sets.has("cfg_host")){
                String host_setting = Sets.getString("cfg_host", null);
                if (!TextUtils.isEmpty(host_setting)){
                    json_cfg = loadConfig(host_setting);
                }
            }

            if (json_cfg == null){
                json_cfg = loadConfig("https://configs-host.example/apps/memevoice/app_config.json");
            }

            if (json_cfg == null){
                if(Utils.isNetworkExists(App.getContext())) {
                    json_cfg = loadConfig("https://apps-host.example/apps/memevoice/app_config.json");
                }
            }

            // optString returns an empty string for missing keys, so the emptiness checks below
            // leave those settings untouched.
            String identityPoolId = json_cfg.optString("identityPoolId");
            String identityRegion = json_cfg.optString("identityRegion");
            String mem_server = json_cfg.optString("mem_server");
            String speechkitHost = json_cfg.optString("speechkit_host");

            int promos_update = json_cfg.optInt("promos_v", 0);

            if (!TextUtils.isEmpty(identityPoolId))
                Sets.set("identityPoolId2", identityPoolId);

            if (!TextUtils.isEmpty(identityRegion))
                Sets.set("identityRegion", identityRegion);

            // Written even when promos_v is missing; the stored 0 cannot exceed the database
            // default of "0", so syncPromos then does not reload.
            Sets.set("promos_update_id", promos_update);

            // Removing the setting makes the collection syncs fall back to MEM_HOST_DEF.
            if (!TextUtils.isEmpty(mem_server))
                Sets.set("mem_server", mem_server);
            else
                Sets.removeSetting("mem_server");

            if(!TextUtils.isEmpty(speechkitHost)){
                Sets.set("speechkit_host", speechkitHost);
            }

            /**
             * options
             */
            if (json_cfg.has("write_options")){
                // Copies every key and value into settings, so the config can override any
                // setting, including the check intervals used here and below.
                JSONObject wjson = json_cfg.getJSONObject("write_options");
                for (Iterator<String> iter = wjson.keys(); iter.hasNext();) {
                    String key = iter.next();
                    Sets.set(key, wjson.opt(key));
                }
            }

            if (json_cfg.has("remove_options")){
                // Only the keys matter; the values under remove_options are ignored.
                JSONObject wjson = json_cfg.getJSONObject("remove_options");
                for (Iterator<String> iter = wjson.keys(); iter.hasNext();) {
                    String key = iter.next();
                    Sets.removeSetting(key);
                }
            }

            CommonUtils.db_disabled = Sets.getInteger("db_disabled_for", 0) == 26;

            // When disabled, the timestamp is dropped so the next sync reads config again at once.
            // An exception earlier in the block skips both branches, so the next call also
            // retries.
            if (CommonUtils.db_disabled) Sets.removeSetting("ts_cfg_checking");
            else Sets.set("ts_cfg_checking", System.currentTimeMillis());
        }catch (Exception e){
            MyLog.log(e);
        }
	}

	public void syncPromos(){
		int new_update_id = Sets.getInteger("promos_update_id", 0);
		// Reloads only when the settings id is greater than the database id and this is not the
		// first launch. Example: settings 5 and database "3" reload; database "5" skips.
		boolean renew = new_update_id > Integer.parseInt(DBHelper.getInstance().getOption("promos_update_id", "0")) && !App.isFirstLaunch;
		if(renew){
			// sync from api

			try {
				// The id is stored before downloading, so a failed download is not retried until
				// promos_v grows again.
				DBHelper.getInstance().setOption("promos_update_id", "" + new_update_id);

				String get_url = PROMOS_HOST+"promo/list.json";
				JSONArray array = getFirebaseArray(NetUtilsApp.getRequest(get_url));
				if(array == null) return;

				ArrayList<Promo> list = new ArrayList<>();
				for(int i=0; i<array.length(); i++)
				{
					// A missing title, text, icon or url throws, the catch below runs, and no
					// promos are saved from that response.
					if(array.isNull(i))
						continue;
					Promo p = new Promo();
					JSONObject o = array.getJSONObject(i);
					p.title = o.getString("title");
					p.text = o.getString("text");
					p.icon = o.getString("icon");
					p.url = o.getString("url");
					list.add(p);
				}

				DBHelper.getInstance().savePromo(list, new_update_id);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * For a keyed object, values come out in string order of their keys because of the TreeMap, so
     * "10" comes before "2". Example: {"b":2,"a":1} gives [1,2]. If the response is not an object,
     * it is parsed as an array; null is returned when both fail.
     */
    public static JSONArray getFirebaseArray(String response){
        try{
            JSONObject json = new JSONObject(response);
            SortedMap<String, Object> map = new TreeMap<>();

            for (Iterator<String> iter = json.keys(); iter.hasNext();) {
                try {
                    String key = iter.next().toString();
                    Object val = json.get(key);
                    map.put(key, val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Create a list from the SortedMap
            List<Object> data = new LinkedList<>(map.values());

            JSONArray result = new JSONArray();
            for(Object o :data) {
                result.put(o);
            }

            return result;

        }catch (Exception e){
            try{
                return new JSONArray(response);
            }catch (JSONException e1) {
                MyLog.log(e1);
            }
        }

        return null;
    }

	public void syncCollections(){
		// Throttled by collections_list_ts in the database, every 168 hours by default.
		long ts_collections_sync = Long.parseLong(DBHelper.getInstance().getOption("collections_list_ts", "0"));
		int diff_hours = (int)( ((System.currentTimeMillis() - ts_collections_sync) / 1000) / 60 / 60 );
		int frq = Sets.getInteger("chk_colls_frq_h", 168); // hours
		if(diff_hours < frq)
			return;

		String mem_host = Sets.getString("mem_server", MEM_HOST_DEF);

		try {
			// A page loop runs only when the remote update time is newer than the cached one. A
			// non-numeric response throws, yet the timestamp at the end is still written, so the
			// retry waits a full interval.
			int remote_time = Integer.parseInt(NetUtilsApp.getRequest(mem_host+"/collections/update_time.json"));
			int cache_time = DBHelper.getInstance().getOptionInt("collection_list_update", 0);
			int c_id = DBHelper.getInstance().getOptionInt("last_collection_id", 0) + 1; // каждый раз проверяем начиная с последнего успеха
			if(remote_time > cache_time) {

				JSONArray array;

				do {

					array = getFirebaseArray(NetUtilsApp.getRequest(mem_host + "/collections/items.json?orderBy=\"id\"&limitToFirst=100&startAt=" + c_id));

					ArrayList<CollectionItem> collectionItems = new ArrayList<>(array.length());
					int last_c_id = c_id - 1; // a page with no entries keeps the resume id
					for (int i = 0; i < array.length(); i++) {
						if(array.isNull(i))
							continue;

						JSONObject item = array.getJSONObject(i);
						int id = item.getInt("id");
						// The highest id on the page becomes the resume point, including ids of
						// action entries and skipped entries.
						if (last_c_id < id) last_c_id = id;

						// Entries with a type are actions. Other entries are stored unless marked
						// deleted, or unless they carry locale "en" while the app language is
						// Russian.
						String typeOfAction = item.optString("type");
						if (!typeOfAction.isEmpty()) { // loading actions
							if (typeOfAction.equals("update"))
								actionUpdateCollection(item);
							else if (typeOfAction.equals("delete"))
								actionDeleteCollection(item);

						} else if (!item.has("deleted") && (!item.has("locale") || !CommonUtils.isRuLang() || !item.getString("locale").equals("en"))) {// standard
                            // item

							String title = item.getString("title");
							String name = item.getString("name");
							String img = item.optString("img");
							String tags = item.optString("tags");
							String descr = item.optString("descr", "");
							CollectionItem collectionItem = new CollectionItem(id, name, title);
							collectionItem.avatar = img;
							// Tags are stored lowercase here, while actionUpdateCollection stores
							// them as received.
							collectionItem.tags = tags.toLowerCase();
							collectionItem.description = descr;
							collectionItems.add(collectionItem);
						}
					}

					if (!collectionItems.isEmpty())
						DBHelper.getInstance().addCollections(collectionItems);

					// The resume id and the remote time are saved after each page, so an
					// interrupted run continues from the last finished page. The loop ends on a
					// page with fewer than 100 entries.
					c_id = last_c_id + 1;
					DBHelper.getInstance().setOption("last_collection_id", "" + last_c_id);
					DBHelper.getInstance().setOption("collection_list_update", "" + remote_time);
				} while (array.length() >= 100);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Written on success and on failure alike.
		DBHelper.getInstance().setOption("collections_list_ts", ""+System.currentTimeMillis());
	}

	/**
	 * Deletes the collection named by the c_id field, not the action entry's own id.
	 */
	private void actionDeleteCollection(JSONObject item) throws JSONException {
		int c_id = item.getInt("c_id");
		DBHelper.getInstance().deleteCollectionItem(c_id);
	}


	/**
	 * Replaces the stored collection with the fields from update_data.
	 */
	private void actionUpdateCollection(JSONObject item) throws JSONException {
		JSONObject update_obj = item.getJSONObject("update_data");
		int id  = update_obj.getInt("id");
		String title  = update_obj.getString("title");
		String name  = update_obj.getString("name");
		String img  = update_obj.optString("img");
		String tags  = update_obj.optString("tags");
		String descr  = update_obj.optString("descr", "");
		CollectionItem ci = new CollectionItem(id, name, title);
		ci.avatar = img;
		ci.tags = tags;
		ci.description = descr;
		DBHelper.getInstance().updateCollectionItem(ci);
	}

	public boolean syncCollectionItems(String collection_id){

		// Per-collection state uses keys list_ts_, list_v_ and last_c_id_ followed by the
		// collection id.
		String ts_key = "list_ts_"+collection_id;
		long ts_collections_sync = Long.parseLong(DBHelper.getInstance().getOption(ts_key, "0"));
		
		int diff_h = (int)( ((System.currentTimeMillis() - ts_collections_sync) / 1000) / 60 / 60 );
		int freq_h = Sets.getInteger("chk_items_frq_h", 168);
		// Returns false when throttled or when a failure happens before anything was added, and
		// true otherwise.
		if(diff_h < freq_h)
			return false;


		String mem_host = Sets.getString("mem_server", MEM_HOST_DEF);

		String v_uri = mem_host+"/items_list/"+collection_id;

		int count_add = 0;
		int new_v = -1;
		try {
			new_v = Integer.valueOf(NetUtilsApp.getRequest(v_uri+"/v.json"));
			int cache_v = Integer.parseInt(DBHelper.getInstance().getOption("list_v_"+collection_id, "0"));

			// An unchanged version returns without updating the timestamp, so every later call
			// fetches v.json again.
			if(new_v <= cache_v)
				return true;

			int c_id = DBHelper.getInstance().getOptionInt("last_c_id_"+collection_id, 0)+1;

			int last_c_id = c_id - 1;
			JSONArray array;

			MyLog.log("last id " + c_id);
			do {

				array = getFirebaseArray(NetUtilsApp.getRequest(mem_host+"/items_list/"+collection_id+"/items.json?orderBy=\"id\"&startAt="+c_id + "&limitToFirst=100"));
				// A null page ends the loop, and the new version is still stored below.
				if(array == null) break;

				ArrayList<MemItem> memItems = new ArrayList<>(array.length());

				for(int i=0;i<array.length(); i++){
					if(array.isNull(i))
						continue;
					JSONObject item = array.getJSONObject(i);
					int id = item.getInt("id");
					if(last_c_id < id) last_c_id = id;

					// Deleted entries are skipped, but their ids still move the resume point.
					if(item.has("deleted"))
						continue;

					// Actions are applied here; only type "voice" falls through to be parsed as a
					// normal item.
					if(item.has("type")){
						// firebase actions
						String typeAction = item.optString("type");
						if("delete".equals(typeAction))
                            actionDeleteItem(collection_id, item);
						else if("update".equals(typeAction))
                            actionUpdateItem(collection_id, item);
						if(!"voice".equals(typeAction))
							continue;
					}



					MemItem mi = parseMemItem(item);
					mi.collection_id = collection_id;
					memItems.add(mi);

				}

				// The resume id is stored only when the insert succeeds, so a failed insert
				// refetches the same page next time.
				boolean add_ok = DBHelper.getInstance().addMemes(memItems); // for single operation
				if(add_ok)
					DBHelper.getInstance().setOption("last_c_id_"+collection_id, Integer.toString(last_c_id));

				count_add += memItems.size();

				c_id = last_c_id+1;
				// A page with no entries keeps the resume id.
				last_c_id = c_id - 1;
			}while (array.length() >= 100);

		} catch (Exception e) {
            e.printStackTrace();
            // Without added items, nothing is stored, so the next call retries immediately.
            if(count_add == 0)
                return false;
            new_v = -1; // the rest is fetched on the next sync
		}

		// Also reached after a partial failure that added items. Only the timestamp is then
		// stored.
		if(new_v > 0)
			DBHelper.getInstance().setOption("list_v_" + collection_id, "" + new_v);
        DBHelper.getInstance().setOption(ts_key, "" + System.currentTimeMillis());

        return true;
	}

	/**
	 * A missing id, title or url throws JSONException; ext "mp" marks the item as MP3.
	 */
	public static MemItem parseMemItem(JSONObject item) throws JSONException {
		int id = item.getInt("id");
		String title = item.getString("title");
		String url = item.getString("url");
		String ext = item.optString("ext");

		MemItem memItem = new MemItem(url, title);
		memItem.index = id;

		if(ext != null && ext.equals("mp"))
			memItem.isMP3 = true;

		return memItem;
	}

	private void actionUpdateItem(String collection_id, JSONObject item) {
		// optInt gives 0 when upd_id is missing.
		int id = item.optInt("upd_id");

		if(item.has("title")){
			String title = item.optString("title");
			DBHelper.getInstance().actionUpdateItemTitle(collection_id, id, title);
		}

		if(item.has("url")){
			String url = item.optString("url");
			String ext = item.optString("ext", "");
			DBHelper.getInstance().actionUpdateItemFile(collection_id, id, url, ext);
		}
	}

	private void actionDeleteItem(String collection_id, JSONObject item) {
		// optInt gives 0 when del_id is missing.
		int id = item.optInt("del_id");
		DBHelper.getInstance().actionDeleteItem(collection_id, id);
	}
}
