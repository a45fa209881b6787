package com.nortetec.localpoint.sdk.core.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the device of another SDK of the same maker, which can't be had here. It gives
 * this install an ID, made once and kept in shared prefs.
 */
public class LPDevice {
    private static LPDevice sInstance;

    private ID mID;

    public static synchronized LPDevice getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LPDevice(context);
        }
        return sInstance;
    }

    private LPDevice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LPDevice", Context.MODE_PRIVATE);
        if (!prefs.contains("ID")) {
            prefs.edit().putString("ID", UUID.randomUUID().toString()).commit();
        }
        mID = new ID(prefs.getString("ID", null));
    }

    public ID getID() {
        return mID;
    }

    public static class ID {
        private String mValue;

        ID(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
}
