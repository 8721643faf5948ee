// Stand-in for opuslib (top.oply.opuslib), which is not served: reads a real Ogg Opus file, its
// channel count from the OpusHead packet and its length from the last granule position (48 kHz).
package top.oply.opuslib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OpusTool {
    private int mChannels;
    private long mSamples;

    /** 1 when the file is Ogg Opus, else 0 (and the figures stay 0). */
    public int openOpusFile(String path) {
        mChannels = 0;
        mSamples = 0;
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return 0;
        }
        int preSkip = 0;
        long granule = 0;
        boolean head = false;
        for (int pos = 0; pos + 27 <= data.length; ) {
            if (data[pos] != 'O' || data[pos + 1] != 'g' || data[pos + 2] != 'g' || data[pos + 3] != 'S') return 0;
            int segments = data[pos + 26] & 0xff;
            int body = pos + 27 + segments, length = 0;
            if (body > data.length) return 0;
            for (int i = 0; i < segments; i++) length += data[pos + 27 + i] & 0xff;
            if (!head) {
                if (body + 19 > data.length || !new String(data, body, 8).equals("OpusHead")) return 0;
                mChannels = data[body + 9] & 0xff;
                preSkip = (data[body + 10] & 0xff) | (data[body + 11] & 0xff) << 8;
                head = true;
            }
            long pageGranule = 0;
            for (int i = 7; i >= 0; i--) pageGranule = pageGranule << 8 | (data[pos + 6 + i] & 0xff);
            if (pageGranule != -1) granule = pageGranule;
            pos = body + length;
        }
        if (!head) return 0;
        mSamples = Math.max(0, granule - preSkip);
        return 1;
    }

    public int getChannelCount() {
        return mChannels;
    }

    /** The length in whole seconds, rounded up. */
    public long getTotalDuration() {
        return (mSamples + 47999) / 48000;
    }

    public void closeOpusFile() {
        mChannels = 0;
        mSamples = 0;
    }
}
