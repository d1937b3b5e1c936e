package com.telvivik.config;

/**
 * Stand-in for the phone's global feature switches (stubs/). Telvivik CSV support is on when the
 * config value "GLOBAL CONFIG MODULE" / "CSV" / "Support Telvivik CSV" is 1.
 */
public class GlobalConfig {

    public static boolean supportTelvivikCSV() {
        return ConfigManager.getInstance().getIntConfig("GLOBAL CONFIG MODULE", "CSV",
                "Support Telvivik CSV") == 1;
    }
}
