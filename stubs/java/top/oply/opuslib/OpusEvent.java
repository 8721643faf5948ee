// Stand-in for opuslib (see OpusTool): the events that the player and recorder send.
package top.oply.opuslib;

import android.content.Context;

public class OpusEvent {
    public static final int PLAY_FINISHED = 1001, PLAY_STARTED = 1002, PLAY_FILE_ERROR = 1003;
    public static final int RECORD_STARTED = 2001, RECORD_FINISHED = 2002, RECORD_FAILED = 2003;

    public OpusEvent(Context context) {
    }

    public void sendEvent(int eventType) {
    }

    public void sendProgressEvent(long currentSec, long totalSec) {
    }
}
