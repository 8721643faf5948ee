// Stand-in for libffmpeg (see com.github.hiteshsondhi88.libffmpeg.FFmpeg).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
