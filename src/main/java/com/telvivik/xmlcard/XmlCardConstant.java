package com.telvivik.xmlcard;

public class XmlCardConstant {
    /**
     * True makes XmlCardParser log every entry and property it reports.
     */
    public static boolean debugParsing() {
        return false;
    }
}
