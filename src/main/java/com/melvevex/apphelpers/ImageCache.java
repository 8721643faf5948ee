package com.melvevex.apphelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images over HTTP into the image cache folder (named by the first 14 hex characters of
 * the URL's MD5 plus the extension), keeps the decoded ones in memory and sets them into
 * ImageViews. When a load finishes it refreshes the adapter and runs the callback it was given.
 */
public class ImageCache {

    public interface DataCallback {
        void onCallback(Drawable drawable, Object data);
    }

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final int THUMB_SIZE = 200, DEFAULT_SIZE = 1280;

    /** While true, views get their placeholder and no download starts (e.g. while a list flings). */
    public boolean ignoreDownload = false;

    private final Context mContext;
    private Runnable mCallback;
    private Object mAdapter;
    private final LinkedHashMap<String, Drawable> mMemory = new LinkedHashMap<>(16, 0.75f, true);
    private final Set<String> mLoading = new HashSet<>(), mErrors = new HashSet<>(), mKeepQuality = new HashSet<>();
    private final Map<String, int[]> mSizes = new HashMap<>();
    private boolean mThumbs, mOriginal, mHashNames, mNotifyOnErrors, mRounded, mTagUrl, mDestroyOnSingleLoad, mDestroyed;
    private boolean mAnimation = true, mRefreshPosted;
    private int mRefreshDelay = 0, mCacheLimit = 100;
    private String mExt = "jpg";

    public ImageCache(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public ImageCache(Context context, Runnable callback) {
        this(context);
        mCallback = callback;
    }

    public ImageCache setCallback(Runnable callback) { mCallback = callback; return this; }

    /** A RecyclerView.Adapter or BaseAdapter to refresh when an image arrives. */
    public ImageCache withAdapterToRefresh(Object adapter) { mAdapter = adapter; return this; }

    public ImageCache useThumbs(boolean thumbs) { mThumbs = thumbs; return this; }

    public ImageCache useOriginalImages(boolean original) { mOriginal = original; return this; }

    public ImageCache setSaveImagesAsUrlHashSet(boolean hashNames) { mHashNames = hashNames; return this; }

    public ImageCache setCustomExt(String ext) { mExt = ext; return this; }

    public ImageCache setRefreshDelay(int millis) { mRefreshDelay = millis; return this; }

    public ImageCache setCacheLimit(int images) { mCacheLimit = images; return this; }

    public ImageCache setNotifyOnErrors(boolean notify) { mNotifyOnErrors = notify; return this; }

    public ImageCache setRounded(boolean rounded) { mRounded = rounded; return this; }

    public ImageCache setUseAnimation(boolean animation) { mAnimation = animation; return this; }

    /** Each view that gets an image is tagged with its URL. */
    public ImageCache setTagUrlToViews(boolean tag) { mTagUrl = tag; return this; }

    /** The cache destroys itself once loadImageToView has set its image. */
    public ImageCache setDestroyOnSingleLoad(boolean destroy) { mDestroyOnSingleLoad = destroy; return this; }

    /** This URL is decoded at full size even when thumbnails are used. */
    public void setKeepQuality(String url) {
        synchronized (this) { mKeepQuality.add(url); }
    }

    /** This URL is decoded to fit width x height. */
    public void setSize(String url, int width, int height) {
        synchronized (this) { mSizes.put(url, new int[]{width, height}); }
    }

    public static String getImageCacheDir(Context c) {
        return FileUtils2.getCacheDir(c) + "images/";
    }

    public static void clearCache(Context c) {
        FileUtils2.clearFolder(c, getImageCacheDir(c));
    }

    private File fileFor(String url) {
        String name = mHashNames ? Utils.getStringMD5(url).substring(0, 14) + "." + mExt
                : FileUtils2.setValidFilename(url.substring(url.lastIndexOf('/') + 1));
        return new File(getImageCacheDir(mContext), name);
    }

    public Handler getHandler() {
        return sHandler;
    }

    public synchronized boolean hasImage(String key) {
        return mMemory.containsKey(key);
    }

    public synchronized boolean isLoading(String key) {
        return mLoading.contains(key);
    }

    public synchronized void setLoadingID(String key) {
        mLoading.add(key);
    }

    public synchronized boolean isErrorImage(String url) {
        return mErrors.contains(url);
    }

    /** Keeps a drawable made by the caller (e.g. a composite avatar) under key. */
    public synchronized void putToQuie(String key, BitmapDrawable drawable) {
        mLoading.remove(key);
        putMemory(key, drawable);
    }

    private void putMemory(String key, Drawable drawable) {
        mMemory.put(key, drawable);
        while (mMemory.size() > Math.max(1, mCacheLimit)) {
            mMemory.remove(mMemory.keySet().iterator().next());
        }
    }

    /**
     * The image for key from memory or from the cache folder; for a URL that is neither, a
     * download starts and null is answered (the refresh follows when it arrives).
     */
    public Drawable getDrawable(String key) {
        if (key == null) return null;
        Drawable d = fromCache(key);
        if (d == null && key.startsWith("http") && !ignoreDownload) startLoad(key, null);
        return d;
    }

    private Drawable fromCache(String key) {
        synchronized (this) {
            Drawable d = mMemory.get(key);
            if (d != null || mDestroyed || !key.startsWith("http")) return d;
        }
        File file = fileFor(key);
        if (!file.exists()) return null;
        Drawable d = decode(key, file);
        if (d != null) synchronized (this) { putMemory(key, d); }
        return d;
    }

    public Drawable getImageFromFileSrc(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
    }

    private Drawable decode(String url, File file) {
        int[] size;
        boolean keep;
        synchronized (this) {
            size = mSizes.get(url);
            keep = mKeepQuality.contains(url);
        }
        int max = size != null ? Math.max(size[0], size[1]) : mOriginal || keep ? 0 : mThumbs ? THUMB_SIZE : DEFAULT_SIZE;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (max > 0) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            int sample = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= max) sample *= 2;
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (bitmap == null) return null;
        if (mRounded) bitmap = ImageUtils.getRounded(bitmap, true);
        return new BitmapDrawable(mContext.getResources(), bitmap);
    }

    /** Downloads (when needed) and decodes on this thread; null when it fails. */
    private Drawable loadNow(String url) {
        Drawable d = fromCache(url);
        if (d != null) return d;
        File file = fileFor(url);
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        if (DownloadFile.downloadToFile(url, tmp) && tmp.renameTo(file)) d = decode(url, file);
        synchronized (this) {
            mLoading.remove(url);
            if (d == null) mErrors.add(url);
            else if (!mDestroyed) putMemory(url, d);
        }
        return d;
    }

    /** Loads url on a worker thread, then runs onDone on the main thread (or refreshes if null). */
    private void startLoad(final String url, final Runnable onDone) {
        synchronized (this) {
            if (mDestroyed || (onDone == null && (mLoading.contains(url) || mErrors.contains(url)))) return;
            mLoading.add(url);
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable d = loadNow(url);
                if (onDone != null) sHandler.post(onDone);
                else if (d != null || mNotifyOnErrors) postRefresh();
            }
        });
    }

    private void postRefresh() {
        synchronized (this) {
            if (mRefreshPosted || mDestroyed) return;
            mRefreshPosted = true;
        }
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (ImageCache.this) { mRefreshPosted = false; }
                refreshAdapter();
            }
        }, mRefreshDelay);
    }

    /** Runs the callback and refreshes the adapter; call on the main thread. */
    public void refreshAdapter() {
        if (mDestroyed) return;
        if (mCallback != null) mCallback.run();
        if (mAdapter instanceof RecyclerView.Adapter) ((RecyclerView.Adapter<?>) mAdapter).notifyDataSetChanged();
        else if (mAdapter instanceof BaseAdapter) ((BaseAdapter) mAdapter).notifyDataSetChanged();
    }

    private void setToView(ImageView view, String url, Drawable d, boolean animate) {
        view.setImageDrawable(d);
        if (mTagUrl) view.setTag(url);
        if (animate && mAnimation) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(200);
            view.startAnimation(fade);
        }
    }

    public void setImageOrLoad(ImageView view, String url, int placeholderRes) {
        setImageOrLoad(view, url, placeholderRes, false);
    }

    /** Sets the image when it is cached; otherwise the placeholder, and the load starts. */
    public void setImageOrLoad(ImageView view, String url, int placeholderRes, boolean rounded) {
        Drawable d = url == null || url.isEmpty() ? null : fromCache(url);
        if (d != null) {
            setToView(view, url, rounded && !mRounded ? roundCopy(d) : d, false);
            return;
        }
        if (placeholderRes != 0) view.setImageResource(placeholderRes);
        if (url != null && url.startsWith("http") && !ignoreDownload) startLoad(url, null);
    }

    public void setImageOrLoadWithSize(ImageView view, String url, int placeholderRes, int width, int height) {
        if (url != null && !url.isEmpty()) setSize(url, width, height);
        setImageOrLoad(view, url, placeholderRes);
    }

    private Drawable roundCopy(Drawable d) {
        return new BitmapDrawable(mContext.getResources(), ImageUtils.getRounded(ImageUtils.drawableToBitmap(d), false));
    }

    /** Shows the placeholder, loads the image and sets it into the view. */
    public void loadImageToView(final String url, final ImageView view, int placeholderRes) {
        Drawable d = url == null || url.isEmpty() ? null : fromCache(url);
        if (d != null) {
            setToView(view, url, d, false);
            if (mDestroyOnSingleLoad) destroy();
            return;
        }
        if (placeholderRes != 0) view.setImageResource(placeholderRes);
        if (url == null || !url.startsWith("http")) return;
        startLoad(url, new Runnable() {
            @Override
            public void run() {
                Drawable loaded = fromCache(url);
                if (loaded != null) setToView(view, url, loaded, true);
                if (mDestroyOnSingleLoad) destroy();
            }
        });
    }

    /** Loads the image, then runs callback on the main thread (getDrawable(url) then has it). */
    public void loadWithCallback(String url, Runnable callback) {
        startLoad(url, callback);
    }

    /** Loads the image, then hands it with data to the callback on the main thread. */
    public void loadWithDataCallback(final String url, final Object data, final DataCallback callback) {
        startLoad(url, new Runnable() {
            @Override
            public void run() {
                Drawable d = fromCache(url);
                if (d != null && !mDestroyed) callback.onCallback(d, data);
            }
        });
    }

    /** Loads every URL, then runs callback on the worker thread. */
    public void loadBatchWithCallback(final ArrayList<String> urls, final Runnable callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : new ArrayList<>(urls)) {
                    synchronized (ImageCache.this) { mLoading.add(url); }
                    loadNow(url);
                }
                callback.run();
            }
        });
    }

    /** Forgets url (image and failure), so the next request loads it again. */
    public synchronized void remove(String url) {
        mMemory.remove(url);
        mErrors.remove(url);
    }

    public synchronized void clear() {
        mMemory.clear();
        mErrors.clear();
    }

    /** Frees the decoded images; with all, the failures are forgotten too. */
    public synchronized void freeMem(boolean all) {
        mMemory.clear();
        if (all) mErrors.clear();
    }

    public synchronized void destroy() {
        mDestroyed = true;
        mMemory.clear();
        mCallback = null;
        mAdapter = null;
    }
}
