package com.telvivik.xmlcard;

/**
 * Receives the entries built by XmlCardEntryConstructor: onStart once, onEntryCreated per entry,
 * then onEnd once.
 */
public interface XmlCardEntryHandler {
    void onStart();

    void onEntryCreated(XmlCardEntry entry);

    void onEnd();
}
