// Stand-in for the VK Android SDK's VKError (see com.vk.sdk.VKSdk).
package com.vk.sdk.api;

public class VKError {
    public static final int VK_CANCELED = -102;

    public int errorCode;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
