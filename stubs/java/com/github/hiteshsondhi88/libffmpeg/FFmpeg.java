// Stand-in for libffmpeg (com.github.hiteshsondhi88.libffmpeg): the served FFmpegAndroid holds
// only Android binaries, so the same command lines run through Debian's ffmpeg. The handlers are
// called on the main thread, as the library's tasks call them.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile Process mProcess;

    /**
     * The context is not used: unlike libffmpeg, which keeps its binary among the app's files,
     * this stub runs whatever ffmpeg is found on PATH, so one instance serves every caller.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (sInstance == null) sInstance = new FFmpeg();
        return sInstance;
    }

    private static boolean hasBinary() {
        for (String dir : System.getenv().getOrDefault("PATH", "/usr/bin").split(File.pathSeparator)) {
            if (new File(dir, "ffmpeg").canExecute()) return true;
        }
        return false;
    }

    public void loadBinary(final FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // Not supported here means only that no executable ffmpeg is on PATH; the device's CPU is
        // never checked.
        if (!hasBinary()) throw new FFmpegNotSupportedException("ffmpeg is not installed");
        if (handler == null) return;
        mHandler.post(() -> {
            handler.onStart();
            handler.onSuccess();
            handler.onFinish();
        });
    }

    public synchronized void execute(String[] cmd, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (mProcess != null) throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(cmd));
        final Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Exception e) {
            mHandler.post(() -> {
                handler.onFailure(e.toString());
                handler.onFinish();
            });
            return;
        }
        mProcess = process;
        mHandler.post(handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int exit = -1;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                    final String progress = line;
                    mHandler.post(() -> handler.onProgress(progress));
                }
                exit = process.waitFor();
            } catch (Exception ignored) {
            }
            mProcess = null;
            final String result = output.toString();
            final boolean ok = exit == 0;
            mHandler.post(() -> {
                if (ok) handler.onSuccess(result);
                else handler.onFailure(result);
                handler.onFinish();
            });
        }).start();
    }

    public boolean killRunningProcesses() {
        Process process = mProcess;
        if (process == null) return false;
        process.destroy();
        return true;
    }
}
