/*
 * Static helpers shared across the app: VK API actions (liking wall posts, adding documents,
 * editing voice transcriptions, logout), refreshing settings from a server config, cache cleanup,
 * file I/O, audio file checks and language setup. The stickers directory, date format and language
 * flag are kept in static fields and filled on first need. isRuLang only reflects the device once
 * initializeLanguage has run; before that it returns its default of true. Network calls go through
 * VkApi with callbacks that report the outcome by toast. checkExtraAnnounce applies each server
 * setting only when its version number is higher than the stored one.
 */
package com.melvevex.memevoicevk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.activity.ActivityLogin;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.News;
import com.melvevex.memevoicevk.services.ServerStateChecker;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VKUploadUtils;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.melvevex.memevoicevk.vk.entities.VKMessage;
import com.vk.sdk.VKSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.oply.opuslib.OpusTool;

public class CommonUtils {
	public static final String[] ADDITIONAL_SCOPES = new String[]{"wall", "photos", "status"};
	/**
	 * Lazily filled caches; null means the value has not been computed yet.
	 */
	private static String stickersDir, dateFormatFull;
	/**
	 * Starts as true and can only be switched to false, by initializeLanguage.
	 */
	private static boolean LANG_IS_RU = true;
	public static boolean db_disabled;


	/**
	 * Computed once. "stickers" is appended straight onto the string FileUtils2.getCacheDir
	 * returns, with no separator added here.
	 */
	public static String getStickersDir() {
		if (stickersDir == null)
			stickersDir = FileUtils2.getCacheDir(App.getContext()) + "stickers";
		return stickersDir;
	}

	/**
	 * Updates the post optimistically before the network call. For example, isLiked false with
	 * likes 5 becomes true and 6 at once. VkUtils.like then receives the pre-toggle state. The
	 * callback either replaces these local values with the server's or re-adjusts them, and it
	 * calls the caller's callback with (null, 0) in both branches.
	 */
	public static void likeWallPost(final News wallPost, final Context c, final Callback callback) {
		// Saved before the flip so the API call knows whether this is a like or an unlike.
		final boolean oldState = wallPost.isLiked;
		wallPost.isLiked = !wallPost.isLiked;
		wallPost.likes += wallPost.isLiked ? 1 : -1;
		String type = "post";

		VkUtils.like(c, wallPost.ownerId, wallPost.postId, type, oldState, new Callback() {

			@Override
			public void onCallback(Object result, int likes) {
				// A non-negative count is taken as the server's authoritative count and state.
				if (likes > -1) {
					wallPost.likes = likes;
					wallPost.isLiked = (Boolean) result;
				} else {
					// On failure the returned state is applied and the count is moved by one
					// toward it. From the optimistic true/6, a result of false gives 5 again.
					wallPost.isLiked = (Boolean) result;
					wallPost.likes += wallPost.isLiked ? 1 : -1;
					MyToast.toast(c, "Wall like error");
				}
				callback.onCallback(null, 0);
			}
		});
	}

	/**
	 * Fire-and-forget; no result or error reaches the caller.
	 */
	public static void setOffline() {
		new VkApi().threadApi("account.setOffline");
	}

	/**
	 * Close dialog
	 *
	 * @param dialog dialog
	 */
	public static void dismissDialog(Dialog dialog) {
		// Dismisses only a live, visible dialog, and swallows IllegalArgumentException so callers
		// need no guard of their own.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Convert timestamp to a date string using the full date format resource
	 *
	 * @param time time
	 */
	public static String timestampToDate(long time) {
		if (dateFormatFull == null)
			dateFormatFull = App.getContext().getString(R.string.dateformat_full);

		return Utils.TimestampToDate(time, dateFormatFull);
	}

	/**
	 * Long.valueOf throws NumberFormatException for null or non-numeric text.
	 */
	public static String timestampToDate(String time) {
		return timestampToDate(Long.valueOf(time));
	}

	public static boolean isRuLang() {
		return LANG_IS_RU;
	}

	/**
	 * Acts only when the lang_code resource is "en"; a null context or any other code leaves
	 * LANG_IS_RU true. With "en": KAZ, BLR or MDA forces the resources to Russian and keeps the
	 * flag true, UKR keeps the flag true without touching resources, and any other country (e.g.
	 * "USA") sets it to false.
	 */
	public static void initializeLanguage(Context c) {
		if (c == null) return;

		String code = c.getString(R.string.lang_code);
		if (code.equals("en")) {
			// Fallback if getISO3Country throws. "en" is neither in the list nor "UKR", so such a
			// device ends with the flag false.
			String country = "en";
			try {
				country = Locale.getDefault().getISO3Country();
			} catch (MissingResourceException e) {
				e.printStackTrace();
			}

			String[] rucountries = {"KAZ", "BLR", "MDA"};
            if (Arrays.asList(rucountries).contains(country)) {
                // DefaultLocale - ENG, but user is from rucountries
                Resources res = c.getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration cfg = res.getConfiguration();
                // setLocale exists from API 17; older versions assign the public locale field
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) // API 17
                    cfg.setLocale(new Locale("ru"));
                else cfg.locale = new Locale("ru");
                // Applies the changed configuration to this Resources object.
                res.updateConfiguration(cfg, dm);
            } else  if(!country.equals("UKR")) {
				LANG_IS_RU = false;
			}
		}
	}

	/**
	 * Add doc to user global docs
	 */
	public static void addGraffitiToDoc(final Context c, final Attachment.Graffiti attachment) {
		addDocument(c, attachment.owner_id, attachment.id, attachment.acc_key);
	}

	/**
	 * access_key is added only when non-empty. The outcome is reported only by toast; nothing is
	 * returned.
	 */
	public static void addDocument(final Context c, String owner_id, String doc_id, String key) {
		final VkApi api = new VkApi(c);
		ArrayList<String> params = VkApi.paramsAsList("owner_id=" + owner_id, "doc_id=" + doc_id);
		if (!TextUtils.isEmpty(key))
			params.add("access_key=" + key);

		api.apiThreadWithCallback("docs.add", params, new VKCallback() {

			@Override
			public void onResult(VkApi api) {
				if (api.hasError())
					MyToast.toast(c, R.string.toast_error_add);
				else
					MyToast.toast(c, R.string.toast_doc_added);
			}
		});
	}

	public static String getString(int stringId) {
		return App.getContext().getString(stringId);
	}

	public static void SDKLogout(Context c) {
		VKSdk.customInitialize(c, ActivityLogin.getAppID(), "5.130");
		VKSdk.logout();
	}

	/**
	 * Debug mode is decided by the install_source string resource, not by build flags.
	 */
	public static boolean isDebug() {
		return getString(R.string.install_source).equals("debug");
	}

	/**
	 * Each call returns a new Sets bound to the separate "alert_message" settings file, not the
	 * default settings used through the static Sets methods.
	 */
	public static Sets getAlertMsgParam() {
		Sets config = new Sets();
		config.init(App.getContext());
		config.setSettingsFile("alert_message");
		return config;
	}

	/**
	 * Rate-limited by the check_announce cache key; its lifetime comes from the setting
	 * check_announce_cache, default 10. Three independent gates compare a server number with a
	 * stored one: "v" against extra_announce_v, "cfv" against fcfg_version, and
	 * reset_modified_items.v against mod_v_extra. Each gate stores the new number, so the same
	 * payload acts only once. An API error returns silently, and a JSONException skips everything
	 * after it.
	 */
	public static void checkExtraAnnounce(final Activity activity) {
		if(!Utils.cacheExpired("check_announce", Sets.getInteger("check_announce_cache", 10)))
			return;
		(new VkApi(activity)).apiThreadWithUiCallback("execute.getConfig", new String[]{"func_v", "3"}, new VKCallback() {

			@Override
			public void onResult(final VkApi api) {
				if (api.hasError())
					return;
				try {
					// alert message
					boolean enabled = api.getJsonResponse().optBoolean("enabled");
					int livelocate_ver = api.getResponseInt("v");
					// When the version rises and enabled is false, the alert-check timestamp and
					// server_trig are cleared and a server state check runs unless the activity is
					// finishing. When enabled is true, only the new version is stored.
					if (livelocate_ver > Sets.getInteger("extra_announce_v", 1)) {
						Sets.set("extra_announce_v", livelocate_ver);
						if (!enabled) {
							Sets config = CommonUtils.getAlertMsgParam();
							config.removeParam("ts_alertmsg_checking");
							Sets.removeSetting("server_trig");

							if(!activity.isFinishing())
								new ServerStateChecker(activity).check();
						}
					}

					JSONObject json = api.getJsonResponse();

					// Check cfg
					int cf = api.getJsonResponse().optInt("cfv");
					// optInt yields 0 when cfv is absent, and the stored default is 1, so a
					// missing cfv never passes. With fcfg_version 1 and cfv 2, the hosts are
					// applied and 2 is stored; a later cfv of 2 is skipped.
					if (cf > Sets.getInteger("fcfg_version", 1)) {
						Sets.removeSetting("ts_cfg_checking");
						Sets.set("fcfg_version", cf);

						String s_pool_id = json.optString(Const.PARAM_IDENTITY_POOL_ID2);
						String ident_region = json.optString(Const.PARAM_IDENTITY_REGION);
						String mem_server = json.optString("ms");
						int collections_upd = json.optInt("collections_update", 1);
						String pinned_ids = json.optString("pin_ids");
						String speechkit = json.optString(Const.PARAM_HOST_SPEECHKIT);
						// Pool id and region are stored even when absent, because optString then
						// gives an empty string. The other values below are written only when
						// present and non-empty.
						Sets.set(Const.PARAM_IDENTITY_POOL_ID2, s_pool_id);
						Sets.set(Const.PARAM_IDENTITY_REGION, ident_region);
						if (!TextUtils.isEmpty(speechkit)) Sets.set(Const.PARAM_HOST_SPEECHKIT, speechkit);
						if (!TextUtils.isEmpty(mem_server)) {
							Sets.set(Const.PARAM_HOST_MEMBASE, mem_server);
						}
						if (json.has("cfg_serv")) {
							String host = json.getString("cfg_serv");
							Sets.set("cfg_host", host);
						}
						if (!TextUtils.isEmpty(pinned_ids)) Sets.set(Const.TAG_PINNED_MEMES, pinned_ids);
						// A higher collections_update number resets the collection list timestamp
						// to "0" in the database and removes it from Sets.
						if (collections_upd > DBHelper.getInstance().getOptionInt("collection_list_update", 1)) {
							DBHelper.getInstance().setOption("collections_list_ts", "0");
							Sets.removeSetting("collections_list_ts");
						}
					}

					if (json.has("reset_modified_items")) {
						JSONObject object = json.getJSONObject("reset_modified_items");
						// getInt throws if "v" is missing, which ends the method through the
						// catch.
						int v = object.getInt("v");
						if (v > Sets.getInteger("mod_v_extra", 1)) {
							Sets.set("mod_v_extra", v);
							JSONArray arr = object.getJSONArray("items");
							// Items ["a","b"] set the options list_ts_a and list_ts_b to "0".
							for (int i = 0; i < arr.length(); i++) {
								String id = arr.getString(i);
								DBHelper.getInstance().setOption("list_ts_" + id, "0");
							}
						}
					}

					// A true flag removes the stored can_edit_vk_voice setting.
					if (json.optBoolean("can_edit_vk_voice")) {
						Sets.removeSetting("can_edit_vk_voice");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Download graffiti url and create doc
	 */
	public static void downloadGraffityAndAddToDoc(final Context c, final Attachment.Graffiti graffiti) {
		final ProgressDialogBuilder progressDialog = new ProgressDialogBuilder(c);
		DataLoader loader = new DataLoader() {
			boolean isOk;

			@Override
			public void doInBackground() {
				String url = graffiti.url;
				File file = new File(FileUtils2.getCacheDir(c),
						FileUtils2.setValidFilename(graffiti.title.replace(".png", "") + ".png"));
				// file: URLs are copied from the local path; anything else is downloaded.
				if (!url.startsWith("file:"))
					DownloadFile.downloadToFile(url, file);
				else {
					try {
						FileUtils2.copyFile(new File(Uri.parse(url).getPath()), file);
					} catch (Exception e) {
						MyLog.log(e);
					}
				}

				// Cancellation is checked only here, after the file is fetched. A cancel pressed
				// during the upload does not stop it.
				if (cancelled) {
					file.delete();
					return;
				}

				if (file.exists()) {
					Object result = VKUploadUtils.uploadDoc(new VkApi(c), file.getAbsolutePath(), null, null);
					file.delete();
					isOk = result instanceof Attachment.Doc;
				}
			}

			@Override
			public void postExecute() {
				progressDialog.dismiss();
				if (isOk)
					MyToast.toast(c, R.string.toast_doc_added);
				else
					MyToast.toast(c, R.string.toast_error_add);
			}
		};

		// Shown before execute so it is visible while the background work runs.
		progressDialog.setTitle(R.string.title_loading).setCancelable(false)
				.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						loader.cancel();
					}
				}).show();

		loader.execute();
	}

	/**
	 * Copy assets to cache file
	 *
	 * @param assetName name of asset
	 * @param file      file to which the data is written
	 * @throws IOException
	 */
	public static void copyAssetsToFile(String assetName, File file) throws IOException {
		// Overwrites the target and streams in 1024-byte chunks until read returns 0 or less.
		OutputStream output = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		InputStream input;
		int read;
		input = App.getContext().getAssets().open(assetName);
		while ((read = input.read(buffer)) > 0) {
			output.write(buffer, 0, read);
		}

		input.close();
		output.flush();
		output.close();
	}

	/**
	 * Clear all cache
	 */
	public static void clearAppCache(final Callback callback) {
		File dirCache = App.getContext().getCacheDir();
		String localCacheVoices = FileUtils2.getCacheDir(App.getContext());

		FileUtils2.clearFolder(App.getContext(), dirCache.getAbsolutePath(), true, new FileUtils2.ClearCallback() {

			@Override
			public void onCallback() {
				// Copied here because, inside the nested callback, removedFilesSize refers to the
				// second clear's count.
				final long systemCacheRemovedSize = this.removedFilesSize;

				FileUtils2.clearFolder(App.getContext(), localCacheVoices, true, new FileUtils2.ClearCallback() {

					@Override
					public void onCallback() {
						MyLog.log("Cleared size: " + Utils.convertBytesToReadableSize(systemCacheRemovedSize + removedFilesSize));
						if (callback != null)
							callback.onCallback(null, 0);
					}
				});
			}
		});
	}

	/**
	 * Clear old files at once (after time:cacheTime), maximum size:maxSize
	 */
	public static void clearAppOldCache() {
		// The setting is in hours; the default of 24 becomes 1440 minutes for Utils.cacheExpired.
		int cacheTime = Sets.getInteger("voice_cache_lifetime", 24) * 60; // in minutes
		if (!Utils.cacheExpired("clear_app_cache_ts", cacheTime))
			return;

		final String cacheDir = FileUtils2.getCacheDir(App.getContext());
		// 10 * 1024 * 1024 = 10,485,760 bytes, the size limit handed to clearCacheByMaxSize.
		long maxSize = 10 * 1024 * 1024;// 10 MB

		FileUtils2.clearCacheByMaxSize(App.getContext(), maxSize, cacheDir);
	}

	/**
	 * Returns false only when a file is found to have more than one channel. Read errors, unknown
	 * extensions and API levels below 16 all return true. The extension is matched
	 * case-insensitively by suffix, so "a.MP3" counts as mp3. Only track 0 is inspected.
	 */
	public static boolean checkAudioChannels(String filepath) {
		// Check audioformat from Android 4.1
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return true;

		String lowerPath = filepath.toLowerCase();

		if (lowerPath.endsWith("opus")) {
			// Check opus by libopusfile
			try {
				OpusTool opusTool = new OpusTool();
				opusTool.openOpusFile(filepath);
				int channels = opusTool.getChannelCount();
				opusTool.closeOpusFile();
				if (channels > 1)
					return false;
			} catch (Exception ignored) {
			}
			return true;
		} else if (lowerPath.endsWith("wav")) {
			// Check WAV
			try {
				MediaExtractor extractor = new MediaExtractor();
				extractor.setDataSource(filepath);
				MediaFormat mediaFormat = extractor.getTrackFormat(0);
				int channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				extractor.release();
				if (channels > 1)
					return false;
			} catch (Exception ignored) {
			}
			return true;
		} else if (lowerPath.endsWith("mp3") || lowerPath.endsWith("ogg")) {
			// Check MP3,OGG (Vorbis)
			MediaExtractor extractor = new MediaExtractor();
			try {
				extractor.setDataSource(filepath);
				MediaFormat mf = extractor.getTrackFormat(0);
				// All three keys must be present. If getInteger throws for any of them, the catch
				// lets the method return true without the channel check.
				int bitrate = mf.getInteger(MediaFormat.KEY_BIT_RATE);
				int frequency = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				int channels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

				MyLog.log(bitrate + " " + frequency);

				if (channels > 1)
					return false;
			} catch (Exception ignored) {
			} finally {
				// Released in finally so the extractor is freed on both the success and the
				// exception path.
				extractor.release();
			}
			return true;
		}

		return true;
	}

	/**
	 * Extract displaying name from file path. Try to get ID3 tags if MP3, otherwise get file name.
	 *
	 * @return name
	 */
	public static String parseAudioFileTitle(String filepath) {
		String title = null;
		// get MP3 ID3 tags
		if (filepath.endsWith("mp3"))
			title = getMP3Titles(filepath);

		// very raw parse
		if (title == null) {
			try {
				File file = new File(filepath);
				title = file.getName();
			} catch (Exception ignored) {
				title = filepath;
				int pos = filepath.lastIndexOf("/");
				if (pos > -1)
					title = filepath.substring(pos);
			}

			if (title.endsWith(".mp3"))
				title = title.replace(".mp3", "");
		}

		return title;
	}

	/**
	 * Trims both tags. Returns "Artist - Title" when both exist, the one that exists otherwise,
	 * and null when both are empty or reading fails. For example, " X " and "Y" give "X - Y".
	 */
	private static String getMP3Titles(String filePath) {
		try {
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

			metaRetriever.setDataSource(filePath);

			String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

			metaRetriever.release();

			if (artist != null) artist = artist.trim();
			if (title != null) title = title.trim();

			if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist))
				return null;

			if (TextUtils.isEmpty(artist))
				return title;
			if (TextUtils.isEmpty(title))
				return artist;

			return artist + " - " + title;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	// Save string to file
	public static boolean saveStringToFile(String content, String filepath) {
		try {
			FileWriter writer = new FileWriter(filepath);
			writer.write(content);
			writer.flush();
			writer.close();
			return true;
		} catch (Exception e) {
			MyLog.log("File write failed: " + e.toString());
		}
		return false;
	}

	// Read string from file
	public static String loadStringFromFile(File file) {
		// Returns null on failure and "" for an empty file. Line endings become '\n', so
		// "a\r\nb\n" reads as "a\nb".
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			StringBuilder text = new StringBuilder();

			String line = br.readLine();

			while (line != null) {
				text.append(line);
				line = br.readLine();
				// newline only between lines, none after the last one
				if (line != null)
					text.append('\n');
			}

			return text.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Checks is application can read external storage
	 */
	public static boolean hasReadStoragePermission(Context c) {
		// True only when both the write and the read permission are granted.
		int permissionWrite = c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionRead = c.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		return (permissionWrite == PackageManager.PERMISSION_GRANTED) &&
				(permissionRead == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * The field is prefilled with the current transcript. Saving blank text shows a toast and
	 * opens a fresh dialog prefilled from voice.transcript, which is unchanged, so the typed text
	 * is not kept. Non-empty trimmed text is sent to editVoiceTranscriptionText.
	 */
	public static void showEditVoiceTranscriptionDialog(final Context ctx, final Attachment.Voice voice) {
		final View v = UIUtils.inflate(ctx, R.layout.dialog_input);
		final TextView tvTitle = v.findViewById(R.id.tvTitleInput);
		final EditText edit = v.findViewById(R.id.edtMessage);
		edit.setText(voice.transcript);
		tvTitle.setText(R.string.attach_voice);
		UIUtils.setTextColotRes(tvTitle, R.color.md_grey_500);

		final AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(R.string.title_edit_message).setView(v)
				.setNegativeButton(R.string.btnCancel, null)
				.setPositiveButton(R.string.btnSave, (dialogInterface, i) -> {
					String str = edit.getText().toString().trim();
					if (str.isEmpty()) {
						MyToast.toast(ctx, R.string.toast_message_is_empty);
						showEditVoiceTranscriptionDialog(ctx, voice);
					} else {
						editVoiceTranscriptionText(ctx, voice, str);
					}
				}).create();

		// Once shown, the cursor is placed after the prefilled text and the keyboard opens.
		dialog.setOnShowListener((dia) -> {
			edit.requestFocus();
			edit.setSelection(edit.getText().length());
			UIUtils.showSoftKeyboard(edit);
		});

		dialog.show();
	}

	// Edit transcription data
	private static void editVoiceTranscriptionText(final Context ctx, final Attachment.Voice voice, String newText) {
		VkApi api = new VkApi(ctx);
		voice.transcript = newText;
		VKMessage msg = voice.messageParent;
		api.apiThreadWithUiCallback("messages.editAudioMessageTranscription", new String[]{
				"peer_id", msg.peer_id,
				"conversation_message_id", msg.conversation_message_id + "",
				"transcription", newText
		}, new VKCallback() {

			@Override
			public void onResult(VkApi api) {
				try {
					// "response":{"response":1}
					if (api.getResponseAsObject().has("response") && api.getResponseAsObject().optInt("response") == 1) {
						MyToast.toast(ctx, R.string.toast_audiomessage_text_edited_success);
					} else {
						String err;
						// Error 959 with this description gets a fixed message; any other error
						// shows its code and description.
						if (api.getError() == 959 && api.getErrorDescription().contains("transcription size not allowed"))
							err = "Ошибка, введённый текст сообщения не соответствует длине голосового сообщения";
						else
							err = "Ошибка при редактировании голосового сообщения\n#" + api.getError() + ": " + api.getErrorDescription();
						MyToast.toastL(ctx, err);
					}
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});
	}
}
