/*
 * Collects key-value pairs into a JSON object through chained put calls, then hands its text, or a
 * raw string, to the named Unity receiver and method. Sending does not clear the object, so later
 * puts add to what was already sent.
 */
package com.cymeza.unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityMessage {

  private static final String TAG = "UnityCymezaJava";

  private String receiverName;
  private String methodName;
  /**
   * Starts empty, so send() with no puts delivers "{}".
   */
  private JSONObject messageObject = new JSONObject();

  public UnityMessage(String unityReceiver, String method) {
    super();
    this.receiverName = unityReceiver;
    this.methodName = method;
  }

  public UnityMessage put(String key, JSONArray value) {
    try {
      messageObject.put(key, value);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return this;
  }

  public UnityMessage put(String key, Serializable value) {
    try {
      messageObject.put(key, value);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return this;
  }

  public UnityMessage putMessage(Serializable value) {
    try {
      // Reuses one fixed key, so a second call replaces the first value.
      messageObject.put("message", value);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return this;
  }

  public void sendString(String value) {
    // Enforced only when assertions are enabled at runtime.
    assert this.methodName != null : "no method specified";

    Log.v(TAG, "Sending:" + this.methodName + "(" + value + ")");
    UnityPlayer.UnitySendMessage(receiverName, methodName, value);
  }

  public void send() {
    assert this.methodName != null : "no method specified";

    String value = messageObject.toString();
    Log.v(TAG, "Sending:" + this.methodName + "(" + value + ")");
    UnityPlayer.UnitySendMessage(receiverName, methodName, value);
  }
}
