/*
 * Reads configuration from resources; getBrandCode fetches brand_code on each call, which the
 * tests expect to be NORTETEC.
 */
package com.nortetec.mm.android.library.utils;

import android.content.Context;

import com.nortetec.mm.android.library.R;

public class Settings {
    private Context mContext;

    public Settings(Context context) {
        mContext = context;
    }

    public String getBrandCode() {
        return mContext.getString(R.string.brand_code);
    }
}
