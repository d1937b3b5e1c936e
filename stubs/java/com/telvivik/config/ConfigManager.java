package com.telvivik.config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the phone's config service (stubs/, not the firmware's own code). Values are kept
 * in memory and, when the system property "telvivik.config.file" names a file, loaded from it and
 * written back by saveConfig. setConfig tells every module callback. A missing int reads as 0 and a
 * missing string as null.
 */
public class ConfigManager {

    public interface ModuleCallback {
        void onUpdated(String module, String submodule);
    }

    private static ConfigManager sInstance;

    private final Properties mValues = new Properties();
    private final List<ModuleCallback> mCallbacks = new ArrayList<ModuleCallback>();
    private final String mFile = System.getProperty("telvivik.config.file");

    private ConfigManager() {
        if (mFile != null) {
            try (InputStream in = new FileInputStream(mFile)) {
                mValues.load(in);
            } catch (IOException e) {
                // no saved values yet
            }
        }
    }

    public static synchronized ConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigManager();
        }
        return sInstance;
    }

    public synchronized void addModuleCallback(ModuleCallback callback) {
        mCallbacks.add(callback);
    }

    public synchronized String getStringConfig(String module, String submodule, String item) {
        return mValues.getProperty(key(module, submodule, item));
    }

    public int getIntConfig(String module, String submodule, String item) {
        String value = getStringConfig(module, submodule, item);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setConfig(String module, String submodule, String item, int value) {
        List<ModuleCallback> callbacks;
        synchronized (this) {
            mValues.setProperty(key(module, submodule, item), String.valueOf(value));
            callbacks = new ArrayList<ModuleCallback>(mCallbacks);
        }
        for (ModuleCallback callback : callbacks) {
            callback.onUpdated(module, submodule);
        }
    }

    public synchronized void saveConfig(boolean notify) {
        if (mFile == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(mFile)) {
            mValues.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String key(String module, String submodule, String item) {
        return module + "/" + (submodule == null ? "" : submodule) + "/" + item;
    }
}
