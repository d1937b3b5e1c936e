/*
 * Announces the start and completion of an import to other components through broadcast intents.
 * Each intent carries a boolean under the "background" extra. The one-argument overloads delegate
 * with that flag set to false, and the private constructor prevents instantiation.
 */
package com.telvivik.exportmanager;

import android.content.Context;
import android.content.Intent;

public class ImportUtils {

    private static final String ACTION_IMPORT_START =
            "com.telvivik.exportmanager.IMPORT_START";
    private static final String ACTION_IMPORT_COMPELETE =
            "com.telvivik.exportmanager.IMPORT_COMPELETE";
    private static final String EXTRA_BACKGROUND = "background";

    public static void sendImportStartEvent(Context context) {
        sendImportStartEvent(context, false);
    }

    public static void sendImportStartEvent(Context context, boolean isBackground) {
        Intent intent = new Intent(ACTION_IMPORT_START);
        // Receivers read this extra to tell background imports from foreground ones, and the
        // default overloads always send false.
        intent.putExtra(EXTRA_BACKGROUND, isBackground);
        context.sendBroadcast(intent);
    }

    public static void sendImportCompleteEvent(Context context) {
        sendImportCompleteEvent(context, false);
    }

    public static void sendImportCompleteEvent(Context context, boolean isBackground) {
        Intent intent = new Intent(ACTION_IMPORT_COMPELETE);
        intent.putExtra(EXTRA_BACKGROUND, isBackground);
        context.sendBroadcast(intent);
    }

    private ImportUtils() {
    }

}
