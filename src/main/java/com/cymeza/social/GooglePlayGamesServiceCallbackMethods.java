/*
 * Callback method names that GooglePlayGamesService sends to the Unity receiver for login, logout
 * and permission outcomes.
 */
package com.cymeza.social;

public final class GooglePlayGamesServiceCallbackMethods {
    public static final String LOGIN_SUCCESS = "OnLoginSuccess";
    public static final String LOGIN_FAILED = "OnLoginFailed";
    public static final String LOGOUT = "OnLogout";
    public static final String CONFIRM_PERMISSIONS = "OnConfirmPermissions";
}
