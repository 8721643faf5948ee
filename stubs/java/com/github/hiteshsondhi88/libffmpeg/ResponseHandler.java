// Stand-in for libffmpeg (see FFmpeg).
package com.github.hiteshsondhi88.libffmpeg;

public interface ResponseHandler {
    void onStart();

    void onFinish();
}
