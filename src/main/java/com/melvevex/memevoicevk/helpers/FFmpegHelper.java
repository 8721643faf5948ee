/*
 * Converts an audio file into a mono, 48 kbit/s file in the app cache using the FFmpeg binary, and
 * shows a progress dialog while it runs. convertToMonoMP3 shows the dialog and installs a callback
 * that turns result codes into dialog updates. It then starts a worker thread that calls init,
 * which loads the binary once per process and then calls doConvert. doConvert builds the command
 * line and passes FFmpeg's output lines to callback_ffmpeg. Progress, errors and the final path
 * all go through onResultCallback, which posts to the handler made in the constructor. The cancel
 * button sets isCancelled, kills the process and deletes the output.
 */
package com.melvevex.memevoicevk.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.utils.Analytics;

import java.io.File;

public class FFmpegHelper {
    /**
     * Static, so once any instance has loaded the binary, later instances skip loadBinary and
     * convert straight away.
     */
    private static boolean isFfmpegLoaded = false;
    private Context context;
    /**
     * Set by convertToMonoMP3 before the worker thread starts; init and everything it triggers
     * expect this to be set.
     */
    private Callback callback;
    /**
     * Handler() binds to the Looper of the thread running the constructor, so the helper must be
     * built on the UI thread for dialog updates to run there.
     */
    private Handler mUiHandler;

    /**
     * Length of the input in whole seconds, read from FFmpeg's "Duration: " line; the progress
     * percentage divides by it.
     */
    private int total_duration_sec = 0;
    private String fileSrc, fileDst;
    private volatile boolean isCancelled = false; // also keeps a conversion cancelled while the binary loads from starting

    public FFmpegHelper(Context c) {
        this.context = c;
        this.mUiHandler = new Handler();
    }

    /**
     * Loads the binary with no response handler; on an unsupported device the exception is only
     * printed.
     */
    public static void test(Context c) {
        try {
            // load FFmpeg binary
            FFmpeg.getInstance(c).loadBinary(null);
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            e.printStackTrace();
        }
    }

    private String getDir() {
        return FileUtils2.getCacheDir(context);
    }

    /**
     * One instance per conversion, because the fields hold the source, output and duration of a
     * single run.
     */
    public static void convertAudio(Context c, String path, Callback callback) {
        (new FFmpegHelper(c)).convertToMonoMP3(path, callback);
    }

    /**
     * Runs on the worker thread; if the binary is already loaded it converts directly, otherwise
     * doConvert runs from onSuccess once loading ends.
     */
    public void init() {
        if (isFfmpegLoaded) {
            doConvert();
            return;
        }

        FFmpegLoadBinaryResponseHandler load_lib = new FFmpegLoadBinaryResponseHandler() {

            @Override
            public void onFailure() {
                MyLog.log("error");
                // Code -1 makes the dialog callback show this text as a toast and dismiss the
                // dialog.
                onResultCallback("Load ffmpeg error", -1);
            }

            @Override
            public void onSuccess() {
                isFfmpegLoaded = true;
                doConvert();
            }

            @Override
            public void onStart() {
                MyLog.log("onStart");
            }

            @Override
            public void onFinish() {
                MyLog.log("finish");
            }
        };
        try {
            // load FFmpeg binary
            FFmpeg.getInstance(context).loadBinary(load_lib);
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            e.printStackTrace();
            onResultCallback("Init ffmpeg error", -1);
            Analytics.sendError("ffmpeg", e);
        }

    }

    private void clearFile() {
        if (fileDst == null) return; // cancelled before doConvert chose the output
        File f = new File(fileDst);
        if (f.exists()) f.delete();
    }

    private FFmpegExecuteResponseHandler callback_ffmpeg = new FFmpegExecuteResponseHandler() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String s) {
            MyLog.log(s);
            // A success report from FFmpeg is not enough; the output file must also exist.
            if (new File(fileDst).exists())
                onSuccessConvert();
            else
                onResultCallback("Converted file error", -1);
        }

        @Override
        public void onProgress(String s) {
            MyLog.log(s);
            // FFmpeg prints the input header with "Duration: " before its "size=... time=..."
            // status lines, so the total is parsed before progress is computed.
            if (s.contains("Duration: "))
                parseTotalDuration(s);
            else if (s.startsWith("size="))
                parseCurrentProgress(s);
        }

        @Override
        public void onFailure(String s) {
            MyLog.log(s);
            onResultCallback("Convert file error", -1);
            // Removes the partly written output.
            clearFile();
        }

        @Override
        public void onFinish() {
        }
    };

    private void doConvert() {
        // Catches a cancel pressed while the binary was still loading.
        if (isCancelled) return;
        File src = new File(fileSrc);
        String file;
        String mime;

        // Opus input stays Opus and every other input is encoded to MP3. The name is the MD5 of
        // the source path, so "/sdcard/a.ogg" becomes "<md5>.mp3" in the cache dir.
        if (fileSrc.toLowerCase().endsWith(".opus")) {
            file = Utils.getStringMD5(fileSrc) + ".opus";
            mime = "opus";
        } else {
            file = Utils.getStringMD5(fileSrc) + ".mp3";
            mime = "mp3";
        }

        File dst = new File(getDir(), file);

        String[] cmd;

        if (mime.equals("opus")) {
            // -y overwrites, -vn drops any video or cover stream, -ac 1 down-mixes to mono and
            // -b:a sets the bitrate.
            cmd = new String[]{"-y", "-i", src.getPath(), "-vn", "-acodec", "libopus", "-ac", "1", "-b:a",
                    "48k", dst.getPath()};
        } else {
            cmd = new String[]{"-y", "-i", src.getPath(), "-vn", "-acodec", "libmp3lame", "-ac", "1", "-b:a", "48k",
                    dst.getPath()};
        }

        try {
            // Recorded before execute so that the cancel button and onFailure can delete this
            // file.
            fileDst = dst.getAbsolutePath();

            if (dst.exists()) dst.delete();

            FFmpeg.getInstance(context).execute(cmd, callback_ffmpeg);
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Code -2 falls into the toast branch of the dialog callback, the same as -1.
            onResultCallback("Start decoding process error", -2);
            e.printStackTrace();
        }
    }

    /**
     * Renames the output to the source's file name inside the cache dir. Opus output gets ".opus"
     * in place of the source extension, so "A.OPUS" becomes "A.opus". MP3 output keeps the source
     * name unchanged, extension included, so "voice.m4a" becomes cache/voice.m4a. If renameTo
     * fails, the MD5-named path is reported instead.
     */
    private void onSuccessConvert() {
        File fileSrcFile = new File(fileSrc);
        String fileSrcName = fileSrcFile.getName();
        String newFileName = fileSrcName;
        if (fileDst.endsWith("opus")) {
            newFileName = fileSrcName.substring(0, fileSrcName.lastIndexOf(".")) + ".opus";
        }

        File fileNew = new File(getDir(), newFileName);

        File fileDstFile = new File(fileDst);

        if (fileDstFile.renameTo(fileNew))
            fileDst = fileNew.getAbsolutePath();

        onResultCallback(fileDst, 1);
    }

    private void parseCurrentProgress(String time) {
        // indexOf returns -1 when "time=" is absent, which makes start 4, and the next check
        // rejects that.
        int start = time.indexOf("time=") + 5;
        if (start < 5) return;
        int end = time.indexOf(" ", start);
        if (end == -1) return;
        String duration_time = time.substring(start, end);                  // 00:01:00.24
        int duration_int;
        try {
            duration_int = durationToSeconds(duration_time);
        } catch (NumberFormatException e) {
            return; // e.g. time=N/A while the length is unknown
        }

        // Sent as code 3. For example, time=00:01:00.24 gives 60 s, and with a 120 s total,
        // (100/120)*60 = 50.
        onResultCallback("" + (int) ((100.0F / total_duration_sec) * duration_int), 3);
    }

    private void parseTotalDuration(String str) {
        try {
            // Takes the text between "Duration: " and the next comma, so "Duration: 00:02:00.50,
            // start: ..." gives "00:02:00.50", which is 120 seconds.
            int start = str.indexOf("Duration: ") + 10;
            int end = str.indexOf(",", start);
            if (end > -1) {
                String duration_time = str.substring(start, end);
                total_duration_sec = durationToSeconds(duration_time);
            }

        } catch (Exception e) {
            // A malformed header leaves total_duration_sec at its previous value.
            e.printStackTrace();
        }
    }

    // 00:01:00.24
    private int durationToSeconds(String duration_time) {
        // Expects "hh:mm:ss.xx" and drops the fraction, so "01:02:03.99" gives 3600+120+3 = 3723;
        // a non-numeric part throws NumberFormatException.
        String[] timeparts = duration_time.split(":");
        int h = Integer.parseInt(timeparts[0]);
        int m = Integer.parseInt(timeparts[1]);
        int s = Integer.parseInt(timeparts[2].split("\\.")[0]);
        return (h * 60 * 60) + (m * 60) + s;
    }

    private void onResultCallback(final String result, final int code) {
        // Posting moves every result onto the handler's thread, whichever thread produced it, so
        // the callback can touch the dialog.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCallback(result, code);
            }
        });
    }

    public void convertToMonoMP3(String fileSrc, final Callback callbackFile) {
        final ProgressDialog pb = new ProgressDialogBuilder(context)
                .setTitle(R.string.title_converting_audio)
                .setIndeterminate(false)
                .setMax(100)
                .setCancelable(false)
                .setMessage(R.string.text_please_wait)
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set first, so the dialog callback drops any later result and doConvert
                        // does not start if loading is still in progress.
                        isCancelled = true;
                        FFmpeg.getInstance(context).killRunningProcesses();
                        clearFile();
                    }
                })
                .build();

        pb.show();

        callback = new Callback() {
            @Override
            public void onCallback(Object result, int code) {
                // After a cancel, every result is ignored, success included.
                if (isCancelled) return;

                // Code 2 sets the dialog maximum, code 3 sets the progress and code 1 passes the
                // output path on; anything else is an error text. Only code 1 and the error codes
                // reach dismiss.
                if (code == 2) {
                    int max = Integer.parseInt(result.toString());
                    pb.setMax(max);
                    return;
                } else if (code == 3) {
                    String progress = result.toString();
                    pb.setProgress(Integer.parseInt(progress));
                    return;
                } else if (code == 1) {
                    callbackFile.onCallback(result, 1);
                } else {
                    MyToast.toastL(context, result.toString());
                }

                pb.dismiss();
            }
        };

        this.fileSrc = fileSrc;

        // init runs on a new thread, and its results come back through onResultCallback.
        new Thread() {
            @Override
            public void run() {
                init();
            }
        }.start();
    }

}
