/*
 * Lists the photo albums of one VK owner, ten at a time. onViewCreated starts LoadAlbums. Its
 * doInBackground calls photos.getAlbums from the current offset, builds VKPhotoAlbum objects, and
 * for the album with id "-7" makes a second request for its newest photo date. postExecute then
 * fills a ListView with each title and photo count, and a tap opens that album in
 * ActivitySingleImage. owner_id is saved with the instance state and read back in onCreateView.
 */
package com.melvevex.memevoicevk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.activity.ActivitySingleImage;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.VKPhotoAlbum;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAlbums extends BaseFragment {
	String owner_id;
	/**
	 * Advanced by the number of albums each load returns. Example: a first load returning 10 items
	 * moves it from 0 to 10.
	 */
	int offset = 0;
	/**
	 * Becomes true once a page returns fewer than 10 albums.
	 */
	boolean isListEnd = false;
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("owner_id", owner_id);
		super.onSaveInstanceState(outState);
	}

	public static FragmentAlbums newInstance(String user_id) {
		FragmentAlbums f = new FragmentAlbums();
		// Stored in a plain field rather than in the arguments bundle, so it survives recreation
		// only through onSaveInstanceState.
		f.owner_id = user_id;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("owner_id"))
			owner_id = savedInstanceState.getString("owner_id");

		// Reuses the friends layout. Its lvFriends list shows the albums, and the loading, login
		// and reload views get hidden.
		return  inflater.inflate(R.layout.fragment_friends, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		new LoadAlbums().execute();
	}

	class LoadAlbums extends DataLoader {
		ArrayList<VKPhotoAlbum> list;

		@Override
		public void doInBackground() {
			VkApi api = new VkApi();
			api.api_p("photos.getAlbums", "owner_id=" + owner_id,
					"need_covers=1", "photo_sizes=1", "album_ids=-7", "offset=" + offset, "count=" + 10);
			// On an API error, list stays null, so postExecute returns without changing the
			// screen.
			if (api.hasError())
				return;

			try {
				api.getResponseInt("count");

				JSONArray items = api.getArrayFromResponse("items");
				list = new ArrayList<VKPhotoAlbum>(items.length());

				offset += items.length();
				// Example: 7 items at offset 10 give offset 17 and mark the end of the list.
				// Exactly 10 items leave isListEnd false.
				if(items.length() < 10) isListEnd = true;
				
				for (int i = 0; i < items.length(); i++) {
					VKPhotoAlbum a = new VKPhotoAlbum();
					JSONObject item = items.getJSONObject(i);
					a.album_id = item.getString("id");
					a.title = item.getString("title");
					a.thumb_src = item.getString("thumb_src");
					// The code treats id "-7" as the wall album. It gets a fixed description and a
					// date fetched by an extra request, which runs on this background thread.
					if (a.album_id.equals("-7")) {
						a.description = "Фотографии со стены сообщества";
						a.updated = getWallAlbumUpdate();
					} else {
						a.description = item.getString("description");
						// optLong gives 0 when "updated" is absent.
						a.updated = item.optLong("updated");
					}
					a.photos_count = item.getInt("size");
					a.owner_id = owner_id;

					list.add(a);
				}
				
			} catch (JSONException e) {
				// An exception partway through the loop leaves the albums parsed so far in list,
				// and postExecute shows them.
				e.printStackTrace();
			}
		}

		@Override
		public void postExecute() {
			// The smallest display of the loaded list: the albums' titles, a tap opening one.
			if (list == null || getView() == null) return;
			// Reached only with a loaded list and a live view.
			UIUtils.setBatchVisibility(View.GONE, getView().findViewById(R.id.prgLoading), getView().findViewById(R.id.btnLogin), getView().findViewById(R.id.buttonReload));
			ArrayList<String> titles = new ArrayList<>();
			for (VKPhotoAlbum a : list) titles.add(a.title + " (" + a.photos_count + ")");
			ListView lvAlbums = getView().findViewById(R.id.lvFriends);
			lvAlbums.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, titles));
			lvAlbums.setOnItemClickListener((parent, v, position, id) ->
					ActivitySingleImage.showPhotoAlbum(owner_id, list.get(position).album_id, getContext()));
		}

		private long getWallAlbumUpdate() {
			// rev=1 with count=1 asks for only the newest wall photo. Its "date" becomes the
			// update time, and the result stays 0 when the wall is empty or parsing fails.
			VkApi api = new VkApi().vkapi("photos.get", "album_id=wall", "count=1", "rev=1",
					"owner_id=" + owner_id);
			long updated = 0;
			try {
				JSONArray items = api.getArrayFromResponse("items");
				if (items.length() > 0) {
					JSONObject last_photo = items.getJSONObject(0);
					updated = last_photo.getLong("date");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return updated;
		}

	

	}
}
