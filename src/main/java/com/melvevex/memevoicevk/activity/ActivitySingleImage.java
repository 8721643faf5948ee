/*
 * Shows VK photos full screen in a swipeable pager. A list can come through StaticStorage
 * ("photos" mode), or a VK album is fetched in batches ("album" mode). onCreate reads the mode
 * from saved state or Intent extras and fills AdapterSinglePhoto. Every page change goes through
 * selectImage, which moves selected_position, refreshes caption, likes and comment count, starts
 * LoadPhotoInfo for photos without info and starts the next LoadAlbumPhotos batch at the last
 * loaded page. The menu and click actions all act on the photo at selected_position, and close
 * releases the adapter and the storage tag.
 */
package com.melvevex.memevoicevk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.adapters.AdapterSinglePhoto;
import com.melvevex.memevoicevk.helpers.DownloadToGalleryHelper;
import com.melvevex.memevoicevk.helpers.StaticStorage;
import com.melvevex.memevoicevk.helpers.UiHelper;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VKPermissionsHelper;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySingleImage extends ActivityExtended {

	ViewPager viewPager;
	TextView tvDescription, tvLikesCount, tvPhotoCommentCount, tvImagesCount;
	ImageButton imgBtnLikes;
	AdapterSinglePhoto adapter;
	View layoutInfo;

	String list_tag = ""; // tag to load images list from static storage
	String show_mode = ""; // mode to show: 'photos' - as image list pager mode, 'album' - get images list from vk
	int selected_position = 0; // selected position when opening pager with some photos list

	/**
	 * Album paging state. album_offset counts the items received so far and is sent as the next
	 * offset, and album_size is the total count the server reports. album_is_end is set once a
	 * batch has fewer than 5 items, and album_is_loading keeps a second load from starting while
	 * one is running.
	 */
	private String album_id, album_owner;
	private int album_offset = 0, album_size = 0;
	private boolean album_is_end = false, isAlbum = false, album_is_loading = false;
	ProgressBar mPrgLoadingMoreAlbum, mProgressLoadAlbum;
	MyToast toast;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The tag, mode and album are written, so on recreation these keys replace the Intent
		// extras read in onCreate.
		outState.putString("list_tag", list_tag);
		outState.putString("show_mode", show_mode);
		outState.putString("owner_id", album_owner);
		outState.putString("album_id", album_id);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only the StaticStorage tag for a new list of the attachment's images goes into the Intent,
	 * along with the start index. onCreate looks the list up by tag and close releases it.
	 */
	public static void startNewInstance(Context context, Attachment a, int selected) {
		String tag = StaticStorage.put(new ArrayList(a.images));

		Intent i = new Intent(context, ActivitySingleImage.class);
		i.putExtra("list_tag", tag);
		i.putExtra("selected", selected);
		i.putExtra("show_mode", "photos");

		context.startActivity(i);
	}

	/**
	 * Only owner and album ids are passed; the photos themselves are fetched later by
	 * LoadAlbumPhotos.
	 */
	public static void showPhotoAlbum(String owner, String album_id, Context context) {
		Intent i = new Intent(context, ActivitySingleImage.class);
		i.putExtra("show_mode", "album");
		i.putExtra("owner_id", owner);
		i.putExtra("album_id", album_id);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UiHelper.applyNightModeStyle(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_full);
		toast = new MyToast(this);
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		setTitle(R.string.title_image_view);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		tb.setBackgroundResource(R.color.black_half_transparent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setNavigationBarColor(Color.BLACK);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Without saved state the Intent extras are read through the same variable, so both
		// sources must use the same key names.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();

		ArrayList<Attachment.Photo> list = null;

		show_mode = UIUtils.getStringFromBundle(savedInstanceState, "show_mode", "");

		switch (show_mode) {
			case "photos":
				list_tag = savedInstanceState.getString("list_tag");
				list = (ArrayList<Attachment.Photo>) StaticStorage.get(list_tag);

				// Only the Intent carries "selected"; onSaveInstanceState does not write it, so
				// after recreation the position starts at 0.
				if (savedInstanceState.containsKey("selected"))
					selected_position = savedInstanceState.getInt("selected");

				// Photos mode has no other source of images, so a tag not found in storage ends
				// the activity.
				if (list == null) {
					finish();
					return;
				}

				break;
			case "album":
				album_owner = savedInstanceState.getString("owner_id");
				album_id = savedInstanceState.getString("album_id");

				isAlbum = true;

				break;
			default:
				finish();
		}

		viewPager = (ViewPager) findViewById(R.id.pager);
		tvDescription = (TextView) findViewById(R.id.tvPhotoText);
		imgBtnLikes = (ImageButton) findViewById(R.id.imgBtnLike);
		tvLikesCount = (TextView) findViewById(R.id.tvLikesCount);
		tvPhotoCommentCount = (TextView) getView(R.id.tvPhotoCommentCount);
		layoutInfo = findViewById(R.id.layoutInfo);
		tvImagesCount = (TextView) findViewById(R.id.tvPhotosCount);
		mProgressLoadAlbum = (ProgressBar) UIUtils.getView(this, R.id.progressLoadAlbum);
		mPrgLoadingMoreAlbum = (ProgressBar) UIUtils.getView(this, R.id.prgLoadingMoreAlbum);

		tvPhotoCommentCount.setText("");

		// In album mode the adapter starts empty and is filled by LoadAlbumPhotos.postExecute.
		adapter = new AdapterSinglePhoto(this);
		if(list != null)
		adapter.mImages.addAll(list);
		adapter.setOnPhotoClick(onClickListener);

		viewPager.addOnPageChangeListener(onPageChange);
		viewPager.setAdapter(adapter);

		tvPhotoCommentCount.setOnClickListener(onClickListener);
		imgBtnLikes.setOnClickListener(onClickListener);

		tvImagesCount.setVisibility(View.INVISIBLE);
		mPrgLoadingMoreAlbum.setVisibility(View.INVISIBLE);

		// In album mode the large spinner stays until the first batch arrives; postExecute hides
		// it.
		if (!isAlbum) mProgressLoadAlbum.setVisibility(View.GONE);

		// selectImage returns at once on an empty adapter, so in album mode this does nothing and
		// the first selection happens after the first batch loads.
		selectImage(selected_position);

		// The pager starts at item 0, so it only needs moving for a non-zero index; onPageSelected
		// then runs selectImage again for that page.
		if (selected_position != 0)
			viewPager.setCurrentItem(selected_position);

		if (isAlbum) {
			// The flag is raised before the load starts, so selectImage cannot start a parallel
			// batch meanwhile.
			album_is_loading = true;
			tvDescription.setText("Загрузка...");
			new LoadAlbumPhotos().execute();
			layoutInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * Only onPageSelected is used; it routes each page change through selectImage.
	 */
	ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			selectImage(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_single_image_view, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isMyPhoto = false;

		// Delete is shown only for the current user's own photo that is not yet marked deleted.
		// This needs a non-empty adapter, an in-range position and the "photos" permission.
		// Save-to-me is only switched on inside this branch; otherwise it keeps its visibility
		// from the menu resource.
		if ((adapter != null && adapter.getCount() > 0) && (selected_position < adapter.getCount() && VkApi.hasPermisson("photos"))) {
			final Attachment.Photo p = adapter.get(selected_position);
			isMyPhoto = p.owner_id.equals(VkApi.getUserId()) && !p.is_deleted;
			menu.findItem(R.id.menu_save_photo_to_me).setVisible(true);
		}
		menu.findItem(R.id.menu_item_delete_photo).setVisible(isMyPhoto);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_copy_url:
				copyImageUrl();
				break;
			case R.id.menu_item_open:
				openImage();
				break;
			case R.id.menu_item_share_image:
				shareImage();
				break;
			case R.id.menu_item_save_image:
				saveImage();
				break;
			case R.id.menu_item_delete_photo:
				deletePhoto();
				break;
			case android.R.id.home:
				close();
				return true;
			case R.id.menu_save_photo_to_me:
				savePhotoToMe();
				break;
		}

		// Only the home item returns early with true; every other item also goes on to the
		// superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies the current photo into the user's own albums with photos.copy. Error 15 without the
	 * "photos" permission starts the permission flow with action 1, and after acceptance the copy
	 * is tried again.
	 */
	private void savePhotoToMe() {
		if (isAlbum && adapter.isEmpty()) return;

		final Attachment.Photo p = adapter.get(selected_position);
		new VkApi(getActivity()).apiThreadWithUiCallback("photos.copy", new String[]{
				"owner_id", p.owner_id, "photo_id", p.id, "access_key", p.acc_key
		}, new VKCallback() {
			@Override
			public void onResult(VkApi api) {
				if (api.ok()) {
					MyToast.toast(ActivitySingleImage.this, R.string.photo_saved_to_me);
				} else if (api.getError() == 15 && !VkApi.hasPermisson("photos")) {
					requestPhotoVKPermissions(1);
				} else {
					MyToast.toast(ActivitySingleImage.this, getString(R.string.toast_save_picture_error) + api.getError());
				}
			}
		});
	}

	/**
	 * user_action picks what to retry once the user accepts: 1 runs savePhotoToMe again, 2 runs
	 * likePhoto again, and any other value does nothing.
	 */
	void requestPhotoVKPermissions(final int user_action) {
		new VKPermissionsHelper(getActivity()).setOnAcceptedCallback(new Callback() {
			@Override
			public void onCallback(Object data, int code) {
				if (user_action == 1)
					savePhotoToMe();
				else if (user_action == 2)
					likePhoto();
			}
		}).setOnCancelCallback(new Callback() {
			@Override
			public void onCallback(Object data, int code) {
				MyToast.toastL(mContext, "Для сохранения требует разрешение на запись в Фотоальбомы пользователя");
			}
		}).assignToOnResult(this).requestPermissions(getString(R.string.title_permission_photos),
				getString(R.string.text_request_permission_photos_comments), CommonUtils.ADDITIONAL_SCOPES);
	}

	/**
	 * The range check guards adapter.get. The photo stays in the pager: it is marked is_deleted
	 * and its text replaced, which hides the delete item the next time the menu is prepared.
	 */
	private void deletePhoto() {
		if (adapter.getCount() > 0 && selected_position < adapter.getCount()) {
			final Attachment.Photo photo = adapter.get(selected_position);

			new VkApi(getActivity()).apiThreadWithUiCallback(new VKCallback() {
				@Override
				public void onResult(VkApi api) {
					int deleted = 0;

					try {
						// photos.delete answers 1 on success. If the response cannot be parsed,
						// deleted stays 0 and the error toast is shown.
						deleted = api.getResponseAsObject().getInt("response");
						if (deleted == 1) {
							photo.is_deleted = true;
							photo.text = getString(R.string.text_photo_deleted);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					MyToast.toast(mContext, deleted == 1 ? R.string.text_photo_deleted : R.string.toast_delete_error);
					adapter.notifyDataSetChanged();
				}
			}, "photos.delete", "owner_id", photo.owner_id, "photo_id", photo.id);
		}
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	public void close() {
		adapter.destroy();
		StaticStorage.release(list_tag);
		super.close();
	}

	void openImage() {
		if (isAlbum && adapter.isEmpty()) return;

		Attachment.Photo image = adapter.get(selected_position);
		Utils.openUrl(String.format("https://vk.com/photo%s_%s", image.owner_id, image.id), this);
	}

	void copyImageUrl() {
		if (adapter.isEmpty()) return;
		Utils.copyToClipboard(adapter.get(selected_position).getBigImageUrl(), this);
		MyToast.toast(this, R.string.link_was_copied);
	}

	private void repostImage() {

	}

	/**
	 * Shares only an image file that already exists. It looks in the image cache directory for the
	 * first 14 characters of the MD5 of the big image URL plus ".jpg", and if no such file is
	 * there it asks the user to wait instead of downloading.
	 */
	private void shareImage() {
		if (adapter.isEmpty()) return;
		Attachment.Photo photo = adapter.get(selected_position);
		String dir = ImageCache.getImageCacheDir(this);
		String filename = Utils.getStringMD5(photo.getBigImageUrl()).substring(0, 14) + ".jpg";
		File file = new File(dir, filename);
		if (!file.exists()) {
			toast.fast("Дождитесь загрузки изображения");
			return;
		}
		try {
			// FileProvider turns the cached file into a content URI under this authority, and the
			// read grant lets the receiving app open it. Any exception from building the URI or
			// starting the chooser shows a toast.
			Uri uri = FileProvider.getUriForFile(mContext, "com.melvevex.memevoicevk.fileprovider", file);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
		} catch (Exception e) {
			toast.fast("Отсутствует приложение для отправки изображений");
		}
	}

	/**
	 * The name is the first 12 characters of the MD5 of "owner_id_id", so one photo always maps to
	 * one name. An existing file in the public Pictures directory stops a second download and its
	 * path is shown.
	 */
	private void saveImage() {
		if (adapter.isEmpty()) return;
		Attachment.Photo photo = adapter.get(selected_position);
		String filename = Utils.getStringMD5(photo.owner_id + "_" + photo.id).substring(0, 12);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(dir, filename + ".jpg"); // the name the helper saves under
		if (file.exists()) {
			toast.fast("Изображение уже существует.\n" + file.getPath());
		} else {
			new DownloadToGalleryHelper(mContext, photo.getBigImageUrl()).setFileName(filename).setExt("jpg").download();
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tvPhotoCommentCount:
					if (adapter.isEmpty()) return;
					Attachment.Photo photo = adapter.get(selected_position);
					showPhotoComments(mContext, photo);
					break;
				case R.id.imgBtnLike:
					likePhoto();
					break;
				case R.id.imgDisplay:
					// Tapping the image shows or hides the info panel and the toolbar together.
					if (layoutInfo.getVisibility() == View.VISIBLE) {
						layoutInfo.setVisibility(View.INVISIBLE);
						getSupportActionBar().hide();
					} else {
						layoutInfo.setVisibility(View.VISIBLE);
						getSupportActionBar().show();
					}

					// The description follows the panel's visibility only when the photo has text.
					if (adapter.get(selected_position).text.isEmpty())
						tvDescription.setVisibility(View.INVISIBLE);
					else
						tvDescription.setVisibility(layoutInfo.getVisibility());
					break;
			}
		}
	};

	/**
	 * The photo goes through StaticStorage by tag, and the fragment activity receives the tag as
	 * "storage_id".
	 */
	public static void showPhotoComments(Context context, Attachment.Photo photo) {
		String list_tag = StaticStorage.put(photo);

		context.startActivity(new Intent(context, ActivityFragment.class)
				.putExtra("type", ActivityFragment.FragmentType.PHOTO_COMMENTS)
				.putExtra("storage_id", list_tag));
	}

	private void likePhoto() {
		if (adapter.isEmpty()) return;
		// Liking needs the "wall" permission; without it the permission flow starts with action 2.
		if (!VkApi.hasPermisson("wall")) {
			requestPhotoVKPermissions(2);
			return;
		}
		final Attachment.Photo photo = adapter.get(selected_position);
		// A negative count means the info is not loaded or is still loading, so the like is
		// refused until LoadPhotoInfo finishes.
		if (photo.likes_count < 0) return;
		final boolean isLiked = photo.isLiked;

		// The count and flag change before the request. For example, 10 likes and not liked
		// becomes 11 and liked. The earlier isLiked value is what gets sent to VkUtils.like.
		photo.likes_count += photo.isLiked ? -1 : 1;
		photo.isLiked = !photo.isLiked;
		tvLikesCount.setText(String.valueOf(photo.likes_count));

		VkUtils.like(mContext, photo.owner_id, photo.id, "photo", isLiked, photo.acc_key, new Callback() {
			@Override
			public void onCallback(Object isLiked, int likes_count) {
				// The callback passes the liked flag as data and the new count as code; a count of
				// -1 or below means failure.
				if (likes_count > -1) {
					MyToast.toast(getActivity(), "Likes: " + likes_count);

					photo.likes_count = likes_count;
					photo.isLiked = (boolean) isLiked;
					tvLikesCount.setText(String.valueOf(photo.likes_count));
					updateLikeIcon(photo.isLiked);
				} else
					MyToast.toast(getActivity(), "Error photo like");
			}
		});
	}

	private void updateLikeIcon(boolean isLiked) {
		if (isLiked) UIUtils.setImageViewTint(imgBtnLikes, R.drawable.icon_like_24, R.color.prim);
		else
			UIUtils.setImageViewTint(imgBtnLikes, R.drawable.icon_like_24, R.color.white);
	}

	/**
	 * Returns early on an empty adapter. Otherwise it makes position current and brings the info
	 * views, the page counter and the menu in line with that photo.
	 */
	private void selectImage(int position) {
		if (adapter.getCount() == 0) return;

		selected_position = position;
		adapter.setSelected(selected_position);
		Attachment.Photo photo = adapter.get(selected_position);

		if (photo.text.isEmpty()) {
			tvDescription.setVisibility(View.INVISIBLE);
		} else {
			tvDescription.setText(photo.text);
			tvDescription.setVisibility(View.VISIBLE);
		}

		// -1: info not loaded yet, -2: info is loading
		if (photo.likes_count == -1 || photo.likes_count == -2) {
			tvLikesCount.setText("");
			if (photo.likes_count == -1) {
				photo.likes_count = -2;
				new LoadPhotoInfo(photo).execute();
			}
		} else {
			tvLikesCount.setText(String.valueOf(photo.likes_count));
			tvPhotoCommentCount.setText(photo.comments_count + " " + Utils.pluralValue(mContext, R.array.plurals_comments, photo.comments_count));
			updateLikeIcon(photo.isLiked);
		}

		// In album mode the total is the whole album's count, not the loaded items; the third of 5
		// loaded photos in a 40-photo album shows 3/40.
		int size = isAlbum ? album_size : adapter.getCount();

		tvImagesCount.setText((selected_position + 1) + "/" + size);
		tvImagesCount.setVisibility(View.VISIBLE);
		// The counter shows for 500 ms after each selection and then hides.
		tvImagesCount.postDelayed(new Runnable() {
			@Override
			public void run() {
				tvImagesCount.setVisibility(View.INVISIBLE);
			}
		}, 500);

		if (isAlbum) {
			// After a first batch of 5, selecting position 4 (4 + 1 == 5) starts the next batch at
			// offset 5, unless a load is running or the album has ended.
			if ((selected_position + 1) == adapter.getCount() && !album_is_loading && !album_is_end) {
				album_is_loading = true;
				new LoadAlbumPhotos().execute();
			}
		}

		// The menu is prepared again so the delete and save items follow the newly selected photo.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Fetches likes, the user's own like, the comment count and can_comment through photos.getById
	 * with extended=1. The photo is addressed as owner_id_id, with _acc_key appended when the key
	 * is non-empty. doInBackground writes straight into the shared Photo object, and postExecute
	 * touches views only when parsing succeeded.
	 */
	class LoadPhotoInfo extends DataLoader {
		Attachment.Photo photo;
		boolean ok = false;

		LoadPhotoInfo(Attachment.Photo photo) {
			this.photo = photo;
		}

		@Override
		public void doInBackground() {
			VkApi api = new VkApi();

			String param = photo.owner_id + "_" + photo.id;
			if (!photo.acc_key.isEmpty())
				param = param + "_" + photo.acc_key;
			api.api_p("photos.getById", "photos=" + param, "extended=1");


			if (api.ok()) {
				try {
					JSONObject photo = api.getResponseArray().getJSONObject(0);

					JSONObject likes = photo.getJSONObject("likes");
					this.photo.likes_count = likes.getInt("count");
					this.photo.isLiked = likes.getInt("user_likes") == 1;
					this.photo.comments_count = photo.getJSONObject("comments").getInt("count");

					this.photo.can_comment = photo.optInt("can_comment") == 1;

					this.ok = true;
				} catch (JSONException e) {
					e.printStackTrace();
					this.photo.likes_count = -1; // loaded again when the photo is shown again
				}
			} else {
				// With error 7 the count becomes 0, and with another error the info is loaded again
				// when the photo is shown again. ok stays false, so postExecute does not update
				// the views.
				if (api.getError() == 7)
					this.photo.likes_count = 0;
				else
					this.photo.likes_count = -1;
			}
		}

		@Override
		public void postExecute() {
			if (ok) {
				tvLikesCount.setText(String.valueOf(photo.likes_count));
				tvPhotoCommentCount.setText(photo.comments_count + " " + Utils.pluralValue(mContext, R.array.plurals_comments, photo.comments_count));
				updateLikeIcon(photo.isLiked);
			}
		}
	}

	/**
	 * Loads the album newest first (rev=1), 5 photos per request, starting at album_offset. For a
	 * 12-photo album the requests use offsets 0, 5 and 10 and get 5, 5 and 2 items, and the last
	 * one sets album_is_end. On an API error pList stays null, so postExecute adds nothing but
	 * still clears the loading flag.
	 */
	private class LoadAlbumPhotos extends DataLoader {
		ArrayList<Attachment.Photo> pList;

		@Override
		public void preExecute() {
			// The small spinner is only for follow-up batches; the first load uses
			// mProgressLoadAlbum instead.
			if (!adapter.isEmpty())
				mPrgLoadingMoreAlbum.setVisibility(View.VISIBLE);
		}

		@Override
		public void doInBackground() {
			VkApi api = new VkApi();

			api.api_p("photos.get", "owner_id=" + album_owner, "album_id=" + album_id, "rev=1", "count=5", "offset=" + album_offset);

			if (api.hasError()) return;

			pList = new ArrayList<Attachment.Photo>(5);

			try {
				album_size = api.getResponseInt("count");

				JSONArray array = api.getJsonResponse().getJSONArray("items");
				album_is_end = array.length() >= 5 ? false : true;
				album_offset += array.length();

				for (int i = 0; i < array.length(); i++) {
					Attachment.Photo p = new Attachment.Photo();
					VKParse.setImageInfo(p, array.getJSONObject(i));
					pList.add(p);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void postExecute() {
			// When the activity is finishing, it returns before any view or flag is touched.
			if (isFinishing()) return;

			mProgressLoadAlbum.setVisibility(View.GONE);

			if (pList != null) {
				adapter.mImages.addAll(pList);
				adapter.notifyDataSetChanged();

				// After the first batch selected_position is still 0, so selectImage(0) fills the
				// info views and the counter is shown with the album total.
				if (selected_position == 0) {
					selectImage(0);
					tvImagesCount.setText("1/" + album_size);
					tvImagesCount.setVisibility(View.VISIBLE);
				}
			}

			if (mPrgLoadingMoreAlbum.getVisibility() == View.VISIBLE)
				mPrgLoadingMoreAlbum.setVisibility(View.INVISIBLE);

			album_is_loading = false;
		}
	}
}
