// Stand-in for the VK Android SDK's VKApiPhoto (see com.vk.sdk.VKSdk): a photo named by its
// attachment string, e.g. "photo-1_2".
package com.vk.sdk.api.model;

public class VKApiPhoto {
    private final String mAttachment;

    public VKApiPhoto(String attachment) {
        mAttachment = attachment;
    }

    public String toAttachmentString() {
        return mAttachment;
    }
}
