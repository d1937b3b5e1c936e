package com.telvivik.firmware;

import java.io.File;

/**
 * Stand-in for the firmware's storage calls that stock android.os.Environment lacks (stubs/). The
 * USB and external SD folders come from the system properties "exportmanager.usb.dir" and
 * "exportmanager.extsd.dir" (default: usb and extsd under java.io.tmpdir); a storage counts as
 * mounted while its folder exists.
 */
public class Environment {

    public static final String MEDIA_MOUNTED = android.os.Environment.MEDIA_MOUNTED;

    public static File getUsbStorageDirectory() {
        return folder("exportmanager.usb.dir", "usb");
    }

    public static String getUsbStorageState() {
        return state(getUsbStorageDirectory());
    }

    public static File getExternalSdcardStorageDirectory() {
        return folder("exportmanager.extsd.dir", "extsd");
    }

    public static String getExternalSdcardStorageState() {
        return state(getExternalSdcardStorageDirectory());
    }

    private static File folder(String property, String name) {
        return new File(System.getProperty(property,
                new File(System.getProperty("java.io.tmpdir"), name).getPath()));
    }

    private static String state(File folder) {
        return folder.isDirectory() ? MEDIA_MOUNTED : android.os.Environment.MEDIA_REMOVED;
    }
}
