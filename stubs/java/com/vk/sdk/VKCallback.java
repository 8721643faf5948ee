// Stand-in for the VK Android SDK's VKCallback (see VKSdk).
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T result);

    void onError(VKError error);
}
