// Stand-in for the VK Android SDK's VKPhotoArray (see com.vk.sdk.VKSdk).
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKPhotoArray extends ArrayList<VKApiPhoto> {
}
