/*
 * Callback for sendEvent's answer; response is null when the request failed.
 */
package com.nortetec.mm.android.library.events;

import org.json.JSONObject;

public interface IEventResponseReceiver {
    public void onReceive(JSONObject response);
}
