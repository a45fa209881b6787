/*
 * Buffers log lines received by broadcast in shared preferences and sends them off in batches.
 * Each broadcast appends its "Message" extra to the stored JSON array. Once the array holds more
 * than 50 entries, the whole batch goes as a JSON string to UploadLogsService and the stored array
 * is reset to empty.
 */
package com.nortetec.mm.android.library.receivers.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortetec.mm.android.library.controller.impl.NortetecController;
import com.nortetec.mm.android.library.services.impl.UploadLogsService;
import com.nortetec.mm.android.library.utils.Logger;

import org.json.JSONArray;

public class LogMessageReceiver extends BroadcastReceiver {
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            mContext = context;

            JSONArray messages = NortetecController.getInstance(context).getSharedPrefsManager().getLogMessages();

            String message = intent.getStringExtra("Message");
            messages.put(message);
            // The check runs after the append, so the 51st buffered message triggers the upload
            // and each batch holds 51 entries.
            if (messages.length() > 50) {
                Logger.Debug("Starting Service to send device logs", context);
                Intent i = new Intent(context,UploadLogsService.class);
                i.putExtra("Logs",messages.toString());
                context.startService(i);

                NortetecController.getInstance(context).getSharedPrefsManager().saveLogMessages(new JSONArray("[]"));
            } else {
                NortetecController.getInstance(context).getSharedPrefsManager().saveLogMessages(messages);
            }

        } catch (Exception error) {
            Logger.Error("LogMessageReceiver_onReceive", error);
        }
    }
}
