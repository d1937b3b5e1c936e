package com.telvivik.xmlcard;

/**
 * Callbacks from XmlCardParser: the document start and end once each, and for every
 * DirectoryEntry its start, each of its properties, then its end.
 */
public interface XmlCardInterpreter {
    void onXMLStarted();

    void onEntryStarted();

    void onPropretyCreated(XmlCardProperty property);

    void onEntryEnded();

    void onXMLEnded();
}
