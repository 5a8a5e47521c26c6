/*
 * Holds the key strings shared by the notification code: L_ keys name extras of local alarm
 * intents, P_ keys name fields read from push payloads, and the last two name SharedPreferences
 * entries.
 */
package com.cymeza.notifications;

public class NotificationKeys {
    //Local
    public static final String L_MESSAGE_KEY = "message_key";
    /**
     * Its values are LocalNotifier's type constants: 1 to show and 2 to clear.
     */
    public static final String L_TYPE_KEY = "type_key";
    public static final String L_TYPE_ID_KEY = "typeid_key";
    public static final String L_TITLE_KEY = "title_key";
    public static final String L_SOUND_KEY = "sound_key";

    //Push
    public static final String P_EXTRA_ID = "t";
    public static final String P_EXTRA_MESSAGE = "message";
    public static final String P_EXTRA_SOUND = "sound";
    public static final String P_KAYAKO_TICKET = "ti";
    public static final String P_EXTRA_DATE = "d";
    public static final String P_EXTRA_GROUP_ID = "gi";

    //Common shared keys
    public static final String NOTIFICATION_SET_KEY = "notification_set";
    public static final String KAYAKO_TICKETS_SET_KEY = "kayako_tickets_set";

}
