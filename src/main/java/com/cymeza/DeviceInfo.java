package com.cymeza;

/**
 * Device and launch data kept for Unity.
 */
public final class DeviceInfo {
    /**
     * The last link the activity was opened with, or null. Kept so it can be delivered when Unity
     * sets its receiver later.
     */
    public static String InputUrl;
}
