package com.cymeza.activitycallbacks;

/**
 * Receives the result of a permission request made under the request code it was registered
 * with in CustomCymezaNativeActivity.addPermissionRequestCallback.
 */
public interface RequestPermissionCallback {
    void Call(String[] permissions, int[] grantResults);
}
