/*
 * Caches whether the SIP numbering plan is enabled and keeps the value current. A lazily created
 * singleton registers itself with ConfigManager for module updates, reads the integer setting once
 * at construction, and reads it again whenever the matching module/submodule pair reports a
 * change. Callers only ever see the cached flag.
 */
package com.telvivik.exportmanager;

import android.util.Log;

import com.telvivik.config.ConfigManager;

public class ConfigMonitor implements ConfigManager.ModuleCallback {

    private static final String TAG = "ConfigMonitor";

    private static ConfigMonitor sInstance;

    private ConfigManager mCM = ConfigManager.getInstance();

    private boolean mUseSipNumberingPlan;

    private ConfigMonitor() {
        mCM.addModuleCallback(this);

        //get SIP Number Plan Config
        getSipNumberingPlanConfig();
    }

    public static ConfigMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigMonitor();
        }

        return sInstance;
    }

    public boolean useSipNumberingPlan() {
        return mUseSipNumberingPlan;
    }

    @Override
    public void onUpdated(String module, String submodule) {
        if (module.equals("EUI CONFIG MODULE")
                && submodule.equals("Tele Config")) {
            getSipNumberingPlanConfig();
        }
    }

    private void getSipNumberingPlanConfig() {
        // Only a stored value of 1 enables the plan, so 0 or any other number reads as false.
        mUseSipNumberingPlan = mCM.getIntConfig("EUI CONFIG MODULE", "Tele Config",
                                            "SIP Number Plan") == 1;

        Log.i(TAG, "getSipNumberingPlanConfig mUseSipNumberingPlan = " + mUseSipNumberingPlan);
    }
}
