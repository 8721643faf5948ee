package com.melvevex.dataloader;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task: preExecute() and postExecute() run on the main thread, doInBackground() on a
 * worker thread in between. cancel() only raises the cancelled flag: subclasses read it in
 * doInBackground() and postExecute(), which still runs. Hooks left unoverridden do nothing.
 */
public class DataLoader {
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public volatile boolean cancelled = false;

    public void preExecute() {}

    public void doInBackground() {}

    public void postExecute() {}

    public void onProgressUpdate() {}

    public DataLoader execute() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                preExecute();
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        doInBackground();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                postExecute();
                            }
                        });
                    }
                });
            }
        });
        return this;
    }

    public DataLoader load() {
        return execute();
    }

    public void cancel() {
        cancelled = true;
    }

    /** Runs onProgressUpdate() on the main thread; called from doInBackground(). */
    public void progressUpdate() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate();
            }
        });
    }

    public void runOnUiThread(Runnable r) {
        mHandler.post(r);
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mHandler.post(r);
    }
}
