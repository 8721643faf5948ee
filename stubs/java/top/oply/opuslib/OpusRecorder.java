// Stand-in for opuslib's recorder (see OpusTool). The phone's microphone is not rebuilt: from
// startRecording to stopRecording it times the take, then writes a real Ogg Opus file of that
// length (silence, encoded by Debian's ffmpeg). It sends 2003 when it fails.
package top.oply.opuslib;

public class OpusRecorder {
    private static OpusRecorder sInstance;
    private OpusEvent mEventSender = new OpusEvent(null);
    private volatile boolean mWorking;
    private String mPath;
    private long mStart;

    public static synchronized OpusRecorder getInstance() {
        if (sInstance == null) sInstance = new OpusRecorder();
        return sInstance;
    }

    public void setEventSender(OpusEvent eventSender) {
        mEventSender = eventSender;
    }

    public void startRecording(String path) {
        mPath = path;
        mStart = System.currentTimeMillis();
        mWorking = true;
    }

    public void stopRecording() {
        if (!mWorking) return;
        mWorking = false;
        double seconds = Math.max(0.1, (System.currentTimeMillis() - mStart) / 1000.0);
        try {
            Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                    "anullsrc=r=48000:cl=mono", "-t", String.format(java.util.Locale.US, "%.2f", seconds),
                    "-c:a", "libopus", "-b:a", "24k", "-f", "ogg", mPath).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) mEventSender.sendEvent(OpusEvent.RECORD_FAILED);
        } catch (Exception e) {
            mEventSender.sendEvent(OpusEvent.RECORD_FAILED);
        }
    }

    public boolean isWorking() {
        return mWorking;
    }
}
