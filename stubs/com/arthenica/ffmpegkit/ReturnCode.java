/*
 * Stand-in for FFmpegKit's ReturnCode (com.arthenica.ffmpegkit), retired and not served: ffmpeg's exit code; a cancelled session has CANCEL.
 */
package com.arthenica.ffmpegkit;

public class ReturnCode {
    public static final int CANCEL = 255;

    /**
     * Unlike the real ReturnCode, this one has no getValue.
     */
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }
}
