/*
 * Holds one logged notification and converts it to and from the JSON strings that
 * NotificationTrackingHelper stores in a string set. A new record gets a random UUID as its Id,
 * Action NotEffective and IsFailed false. FromJson rebuilds a record from stored JSON but takes
 * Id, Action and IsFailed from its arguments.
 */
package com.cymeza.notifications.logs;

import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

public class NotificationData {

    /**
     * Values for Action; a new record starts at NotEffective.
     */
    public static final int NotEffective = 0;
    public static final int LaunchAfterNotificationClick = 1;
    public static final int OpenAfterNotificationClick = 2;
    public static final int InGame = 3;
    public static final int LaunchAfterIconClick = 4;

    private static final String TAG = "NotificationData";
    public String Id;
    public boolean IsLocal;
    public int TypeId;
    public int Action;
    public long ReceivingDate;
    public boolean IsFailed;
    public String SendingDate;
    public String GroupId;

    /**
     * Leaves every field at its default; FromJson fills them in afterwards.
     */
    public NotificationData() {}

    public NotificationData(boolean islocal, int typeId, long receivingDate,
                            String sendingDate, String groupId) {
        this.Id = UUID.randomUUID().toString();
        this.IsLocal = islocal;
        this.TypeId = typeId;
        this.ReceivingDate = receivingDate;
        this.Action = NotEffective;
        this.IsFailed = false;
        this.SendingDate = sendingDate;
        this.GroupId = groupId;
    }

    /**
     * IsLocal, ReceivingDate and TypeId are required: if one is missing or of the wrong type, the
     * exception is logged and null is returned. SendingDate and GroupId fall back to null when
     * absent.
     */
    public static NotificationData FromJson(JSONObject object, String id,
                                            int action, boolean isFailed) {
        try {
            NotificationData notific = new NotificationData();
            notific.Id = id;
            notific.Action = action;
            notific.IsFailed = isFailed;
            notific.IsLocal = object.getBoolean("IsLocal");
            notific.ReceivingDate = object.getLong("ReceivingDate");
            notific.TypeId = object.getInt("TypeId");
            notific.SendingDate = object.optString("SendingDate", null);
            notific.GroupId = object.optString("GroupId", null);

            return notific;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public String ToJson() {
        try {
            JSONObject messageObject = new JSONObject();
            messageObject.put("Id", Id);
            messageObject.put("IsLocal", IsLocal);
            messageObject.put("TypeId", TypeId);
            messageObject.put("Action", Action);
            messageObject.put("ReceivingDate", ReceivingDate);
            messageObject.put("IsFailed", IsFailed);
            // Null optional fields are left out of the JSON, and FromJson's null fallbacks read
            // them back as null.
            if (SendingDate != null)
                messageObject.put("SendingDate", SendingDate);
            if (GroupId != null)
                messageObject.put("GroupId", GroupId);

            return messageObject.toString();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        return null;
    }
}
