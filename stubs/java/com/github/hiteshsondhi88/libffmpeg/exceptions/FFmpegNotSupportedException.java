// Stand-in for libffmpeg (see com.github.hiteshsondhi88.libffmpeg.FFmpeg).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
