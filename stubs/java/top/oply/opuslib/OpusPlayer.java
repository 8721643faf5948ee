// Stand-in for opuslib's player (see OpusTool). The phone's audio device is not rebuilt: a
// readable Ogg Opus file "plays" by running through its length on a thread, sending 1002 when it
// starts, progress each second and 1001 when it ends or is stopped; 1003 when it can't be read.
package top.oply.opuslib;

public class OpusPlayer {
    private static OpusPlayer sInstance;
    private OpusEvent mEventSender = new OpusEvent(null);
    private volatile boolean mWorking, mPaused, mStop;
    private long mDurationSec;
    private Thread mThread;

    public static synchronized OpusPlayer getInstance() {
        if (sInstance == null) sInstance = new OpusPlayer();
        return sInstance;
    }

    public void setEventSender(OpusEvent eventSender) {
        mEventSender = eventSender;
    }

    public synchronized void play(String path) {
        stop();
        OpusTool tool = new OpusTool();
        if (tool.openOpusFile(path) == 0) {
            mDurationSec = 0;
            mEventSender.sendEvent(OpusEvent.PLAY_FILE_ERROR);
            return;
        }
        mDurationSec = tool.getTotalDuration();
        tool.closeOpusFile();
        mWorking = true;
        mPaused = false;
        mStop = false;
        final OpusEvent events = mEventSender;
        mThread = new Thread(() -> {
            events.sendEvent(OpusEvent.PLAY_STARTED);
            long playedMs = 0;
            while (!mStop && playedMs < mDurationSec * 1000) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
                if (mPaused) continue;
                playedMs += 100;
                if (playedMs % 1000 == 0) events.sendProgressEvent(playedMs / 1000, mDurationSec);
            }
            mWorking = false;
            events.sendEvent(OpusEvent.PLAY_FINISHED);
        });
        mThread.start();
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void stop() {
        mStop = true;
        Thread thread = mThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
        mThread = null;
    }

    public void release() {
        stop();
    }

    public boolean isWorking() {
        return mWorking;
    }

    /** The length of the file playing, in seconds. */
    public long getDuration() {
        return mDurationSec;
    }
}
