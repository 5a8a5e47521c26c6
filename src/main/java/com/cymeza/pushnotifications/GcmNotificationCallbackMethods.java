/*
 * Callback method names that GcmNotificationHelper sends to the Unity receiver through
 * UnityMessage.
 */
package com.cymeza.pushnotifications;

public class GcmNotificationCallbackMethods
{
    public static final String MESSAGE_LOADED = "OnMessagesLoadedCallback";
    public static final String TOKEN_RECEIVED = "OnTokenReceivedCallback";
}
