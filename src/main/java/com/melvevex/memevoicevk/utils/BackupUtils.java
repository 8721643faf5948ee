/*
 * Backs up the signed-in users' custom meme collections to a VK document and restores them from
 * one. Both jobs are DataLoader subclasses: a dialog is shown in preExecute, doInBackground
 * records an integer resultStatus, and postExecute turns that status into a toast and closes the
 * dialog. A backup is a file built by DBHelper, uploaded, then renamed with a dated title and tag.
 * A restore downloads a picked JSON document and appends its items to each user's collection,
 * continuing that user's stored index counter.
 */
package com.melvevex.memevoicevk.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.MemItem;
import com.melvevex.memevoicevk.fragments.FragmentDocuments;
import com.melvevex.memevoicevk.vk.VKUploadUtils;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupUtils {
    /**
     * Used for dialogs, string resources, the cache directory, the fragment manager and building
     * the VkApi, so it must stay valid until both loaders finish.
     */
    private FragmentActivity mActivity;

    public BackupUtils(FragmentActivity activity) {
        mActivity = activity;
    }

    private FragmentActivity getActivity() {
        return mActivity;
    }

    /**
     * Nothing runs until the user confirms with the save button; cancel just closes the dialog.
     */
    public void backupCustomCollection() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Backup custom collection")
                .setMessage(R.string.msg_save_custom_backup)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new BackupCustomCollection().execute();
                    }
                }).show();
    }

    /**
     * Opens a document picker; the loader starts only after a document is chosen and passes the
     * name check, and onRestoreCallback is called with row 1 only on a fully successful import.
     */
    public void restoreCustomCollection(final Callback onRestoreCallback) {
        FragmentDocuments fd = FragmentDocuments.newInstance(new Callback() {
            @Override
            public void onCallback(Object data, int row) {
                Attachment.Doc doc = (Attachment.Doc) data;
                // Accepts only an extension exactly equal to "json" and a title that contains
                // "memevoice" in any letter case; anything else shows the toast and no download
                // starts.
                if (!doc.ext.equals("json") || !doc.title.toLowerCase().contains("memevoice")) {
                    MyToast.toastL(getActivity(), "Ошибка, файл не подходит.\nФайл должен называться MemeVoice_Custom_Backup формата json");
                    return;
                }
                new RestoreCustomCollection(doc, onRestoreCallback).execute();
            }
        });

        fd.show(getActivity().getSupportFragmentManager(), "backup_docs");
        MyToast.toastL(getActivity(), R.string.toast_select_custom_backup_file);
    }

    /**
     * resultStatus codes: 1 success, -1 download failed, -2 file could not be read, -3 backup
     * format newer than 1, -4 any exception while parsing or saving, 0 not finished.
     */
    private class RestoreCustomCollection extends DataLoader {

        ProgressDialog progressDialog;
        private int resultStatus = 0;
        Attachment.Doc doc;
        private Callback onRestoreCallback;

        public RestoreCustomCollection(Attachment.Doc doc, Callback onRestoreCallback) {
            this.doc = doc;
            this.onRestoreCallback = onRestoreCallback;
        }

        @Override
        public void preExecute() {
            progressDialog = new ProgressDialogBuilder(getActivity())
                    .setTitle(R.string.title_restore_custom_list)
                    .setMessage(R.string.text_restore_custom_list)
                    .setCancelable(false)
                    .setNegativeButton(R.string.btnCancel, null)
                    .show();
        }

        @Override
        public void doInBackground() {
            // A fixed cache path is reused, so the old copy is deleted first to keep leftover data
            // from being parsed if the download writes nothing.
            String filePath = getActivity().getCacheDir() + "/MemeVoiceBackupRestore.json";
            File file = new File(filePath);
            file.delete();

            if (!DownloadFile.downloadToFile(doc.url, file)) {
                resultStatus = -1;
                return;
            }

            try {
                String jStr = CommonUtils.loadStringFromFile(file);
                if (jStr == null) {
                    resultStatus = -2;
                    return;
                }

                JSONObject jObj = new JSONObject(jStr);
                // A missing "v" key throws and ends as -4; versions 0 and 1 are accepted.
                int v = jObj.getInt("v");
                if (v > 1) {
                    resultStatus = -3;
                    return;
                }

                JSONArray jItems = jObj.getJSONArray("data_items");
                for (int i = 0; i < jItems.length(); i++) {
                    JSONObject jCol = jItems.getJSONObject(i);
                    String user_id = jCol.getString("user_id");
                    JSONArray jValues = jCol.getJSONArray("items");

                    // Each data_items entry holds one user's items, and that user's collection id
                    // and index counter are both keyed by user_id.
                    String collection_id = "_custom_user_collection_" + user_id;
                    String optionKey = "custom_collection_last_id_" + user_id;
                    int lastId = DBHelper.getInstance().getOptionInt(optionKey, 0);

                    ArrayList<MemItem> items = new ArrayList<>(jValues.length());
                    for (int j = 0; j < jValues.length(); j++) {
                        JSONObject jMeme = jValues.getJSONObject(j);
                        // Indexes continue from the stored counter, e.g. a stored 5 and three
                        // items give indexes 6, 7 and 8, and 8 is then saved.
                        lastId++;

                        String url = jMeme.getString("url");
                        String title = jMeme.getString("title");
                        boolean is_mp3_file = jMeme.getBoolean("mp");
                        MemItem item = new MemItem(url, title);
                        item.index = lastId;
                        item.collection_id = collection_id;
                        item.isMP3 = is_mp3_file;
                        items.add(item);
                    }
                    // The last id is saved only when the batch was added. If adding fails, the
                    // next restore hands out the same indexes again and the import fails.
                    if (DBHelper.getInstance().addMemes(items)) {
                        DBHelper.getInstance().setOption(optionKey, lastId + "");
                    } else throw new IllegalStateException("the restored items were not saved");
                }

                // Entries are saved one user at a time, so when a later entry throws, users
                // already processed keep their restored items while the status becomes -4.
                resultStatus = 1;
            } catch (Exception e) {
                e.printStackTrace();
                resultStatus = -4;
            }
        }

        @Override
        public void postExecute() {
            CommonUtils.dismissDialog(progressDialog);
            if (resultStatus == 1) {
                MyToast.toastL(getActivity(), R.string.toast_custom_import_complete);
                onRestoreCallback.onCallback(null, 1);
            } else {
                // The numeric status is appended to the message so the failing step can be told
                // apart.
                MyToast.toastL(getActivity(), getActivity().getString(R.string.toast_custom_import_error) + " " + resultStatus);
            }
        }
    }

    /**
     * resultStatus codes: 1 uploaded, -1 upload failed or returned something other than a Doc, -2
     * nothing to back up, 0 when backupCustomItems returned null.
     */
    private class BackupCustomCollection extends DataLoader {

        ProgressDialog progressDialog;
        int resultStatus = 0;

        @Override
        public void preExecute() {
            progressDialog = new ProgressDialogBuilder(getActivity())
                    .setTitle(R.string.title_backup_custom_list)
                    .setMessage(R.string.text_backuping_custom_list)
                    .setCancelable(false)
                    .setNegativeButton(R.string.btnCancel, null)
                    .show();
        }

        @Override
        public void doInBackground() {
            // A null path leaves the status at 0, which postExecute reports as a save error; an
            // empty path means the list is empty.
            String filePath = DBHelper.getInstance().backupCustomItems();
            if (filePath != null) {
                if (filePath.isEmpty()) {
                    resultStatus = -2;
                    return;
                }
                VkApi api = new VkApi(getActivity());
                Object obj = VKUploadUtils.uploadDoc(api, filePath, null, null);
                // The local file is deleted right after the upload attempt, whether or not it
                // succeeded.
                new File(filePath).delete();
                if (obj != null) {
                    if (obj instanceof Attachment.Doc) {
                        Attachment.Doc doc = (Attachment.Doc) obj;
                        String dFormat = getActivity().getString(R.string.dateformat_short_date_year);
                        String dateStr = Utils.TimestampToDate(System.currentTimeMillis() / 1000L, dFormat);
                        String title = "MemeVoice_Custom_Backup " + dateStr + ".json";

                        // Renames the uploaded document to "MemeVoice_Custom_Backup <date>.json",
                        // which matches the restore check for a json extension and "memevoice" in
                        // the title. The status becomes 1 once a Doc came back; the result of this
                        // edit call is not checked.
                        api.api("docs.edit", "doc_id", doc.id, "title", title, "tags", "MemeVoice", "owner_id", VkApi.getUserId());
                        resultStatus = 1;
                    } else {
                        resultStatus = -1;
                    }
                } else {
                    resultStatus = -1;
                }
            }
        }

        @Override
        public void postExecute() {
            if (resultStatus == 1) MyToast.toastL(getActivity(), R.string.toast_backup_success);
            else if (resultStatus == -1 || resultStatus == 0) MyToast.toastL(getActivity(), "Error saving backup");
            else if (resultStatus == -2) MyToast.toastL(getActivity(), R.string.text_list_is_empty);
            // The dialog is closed after the toast for every status, including ones that show no
            // toast.
            CommonUtils.dismissDialog(progressDialog);
        }
    }
}
