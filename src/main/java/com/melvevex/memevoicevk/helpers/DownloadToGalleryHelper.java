/*
 * Downloads a URL to a temporary file in the app cache on a background thread and hands the file
 * to FileUtils2.saveImageToGallery. It then shows a toast for the outcome and deletes the
 * temporary file. Callers set a file name and extension before calling download, which first
 * checks storage permission. When the permission is missing, download requests it and returns
 * without downloading, so the caller has to call download again after the grant.
 */
package com.melvevex.memevoicevk.helpers;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;

import java.io.File;

public class DownloadToGalleryHelper {

    private Context mContext;
    private String url;
    private String mFileName, ext;

    public DownloadToGalleryHelper(Context context, String _url) {
        this.url = _url;
        this.mContext = context;
    }

    public DownloadToGalleryHelper setFileName(String filename) {
        this.mFileName = filename;
        return this;
    }

    public DownloadToGalleryHelper setExt(String ext) {
        this.ext = ext;
        return this;
    }

    public void download() {

        // Both name parts are needed to build the cache file name; for example, pic and jpg give
        // pic.jpg. Either one being null throws.
        if (mFileName == null || ext == null)
            throw new RuntimeException("Invalid filename");

        if (!checkStorageWritePermission(mContext))
            return;

        new Thread(download).start();

    }

    /**
     * On API 23 and later, a missing read permission shows a toast, asks the activity found from
     * context for write and read storage access under Const.ACTION_REQUEST_PERMISSION_API23, and
     * returns false. Older versions always pass.
     */
    public static boolean checkStorageWritePermission(Context context) {
        // permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!CommonUtils.hasReadStoragePermission(context)) {
                MyToast.toast(context, R.string.toast_required_externalstorage_permission);

                UIUtils.scanForActivity(context).requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, Const.ACTION_REQUEST_PERMISSION_API23);
                return false;
            }
        }

        return true;
    }

    private final Runnable download = new Runnable() {

        @Override
        public void run() {
            String cache = FileUtils2.getCacheDir(mContext);

            File file = new File(cache, mFileName + "." + ext);

            boolean res = DownloadFile.downloadToFile(url, file);

            // The file is deleted in both branches: after the gallery save has used it, or after a
            // failed download.
            if (res && file.exists()) {
                int result = FileUtils2.saveImageToGallery(mContext, file.getPath(), file.getName());

                showResult(result, file.getName());
                file.delete();
            } else {
                MyToast.toast(mContext, R.string.toast_download_error);
                file.delete();
            }
        }

    };

    // result codes of FileUtils2.saveImageToGallery: 1 saved, 2 already exists, 3 write error
    private void showResult(int result, String filename) {
        String text = null;

        switch (result) {
            case 1:
                text = mContext.getString(R.string.toast_picture_saved);
                break;
            case 2:
                // Result 2 puts the file name into the message, for example pic.jpg.
                text = mContext.getString(R.string.toast_picture_exists, filename);
                break;
            case 3:
                text = mContext.getString(R.string.toast_save_picture_error);
                break;
        }

        MyToast.toast(mContext, text);
    }
}
