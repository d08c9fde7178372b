// Stand-in for the Supersonic ad SDK (an ad SDK that can't be had here): fills the general
// properties from the device and app, and keeps them for the next start.
package com.supersonic.mediationsdk.utils;

import android.content.Context;
import android.os.Build;

import com.supersonic.mediationsdk.sdk.GeneralProperties;

import java.util.HashMap;
import java.util.Map;

public class GeneralPropertiesWorker implements Runnable {
    private final Context mContext;

    public GeneralPropertiesWorker(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("bundleId", mContext.getPackageName());
        properties.put("deviceModel", String.valueOf(Build.MODEL));
        properties.put("osVersion", Build.VERSION.SDK_INT);
        GeneralProperties.getProperties().putKeys(properties);
        SupersonicUtils.saveGeneralProperties(mContext, GeneralProperties.getProperties().toJSON());
    }
}
