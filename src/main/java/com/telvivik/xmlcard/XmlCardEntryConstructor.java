/*
 * Turns the parser's callbacks into XmlCardEntry objects and passes each finished entry on to
 * every registered handler. onEntryStarted opens a fresh entry. Each onPropretyCreated maps a
 * recognized property name onto the entry's name, a typed phone, a typed email or its groups.
 * onEntryEnded hands the entry to the handlers in the order they were added, then drops it.
 * Document start and end become onStart and onEnd on each handler, and mEntry is the only state
 * the callbacks share.
 */
package com.telvivik.xmlcard;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one XmlCardEntry from the properties of each DirectoryEntry and hands it to the
 * handlers, in the order they were added. Unknown properties are ignored.
 */
public class XmlCardEntryConstructor implements XmlCardInterpreter {
    private List<XmlCardEntryHandler> mHandlers = new ArrayList<XmlCardEntryHandler>();
    /**
     * The entry being filled between onEntryStarted and onEntryEnded. It is null outside that
     * span, which turns property and end callbacks into no-ops.
     */
    private XmlCardEntry mEntry;

    /**
     * The context is not needed to build entries; the committer writes them.
     */
    public XmlCardEntryConstructor(Context context) {
    }

    public void addHandler(XmlCardEntryHandler handler) {
        mHandlers.add(handler);
    }

    @Override
    public void onXMLStarted() {
        for (XmlCardEntryHandler handler : mHandlers) {
            handler.onStart();
        }
    }

    @Override
    public void onEntryStarted() {
        mEntry = new XmlCardEntry();
    }

    @Override
    public void onPropretyCreated(XmlCardProperty property) {
        // A property that arrives before any onEntryStarted, or after onEntryEnded, has no entry
        // to go into and is dropped.
        if (mEntry == null) {
            return;
        }
        String name = property.getName();
        // Each value is applied on its own, so two Mobile values add two mobile phones, and two
        // Name values call setName twice.
        for (String value : property.getValues()) {
            if ("Name".equals(name)) {
                mEntry.setName(value);
            } else if ("Mobile".equals(name)) {
                mEntry.addPhone(Phone.TYPE_MOBILE, value);
            } else if ("Telephone".equals(name)) {
                mEntry.addPhone(Phone.TYPE_WORK, value);
            } else if ("Home".equals(name)) {
                mEntry.addPhone(Phone.TYPE_HOME, value);
            } else if ("Other".equals(name)) {
                mEntry.addPhone(Phone.TYPE_OTHER, value);
            } else if ("EmailHome".equals(name)) {
                mEntry.addEmail(Email.TYPE_HOME, value);
            } else if ("EmailWork".equals(name)) {
                mEntry.addEmail(Email.TYPE_WORK, value);
            } else if ("EmailMobile".equals(name)) {
                mEntry.addEmail(Email.TYPE_MOBILE, value);
            } else if ("EmailOther".equals(name)) {
                mEntry.addEmail(Email.TYPE_OTHER, value);
            } else if ("Group".equals(name)) {
                // One Group element may name several groups, e.g. "Family,Friends".
                for (String group : value.split(",")) {
                    // Blank pieces are skipped and the rest are trimmed. For example, "Family,
                    // ,Friends" splits into "Family", " " and "Friends", and only "Family" and
                    // "Friends" are added.
                    if (!TextUtils.isEmpty(group.trim())) {
                        mEntry.addGroup(group.trim());
                    }
                }
            }
        }
    }

    @Override
    public void onEntryEnded() {
        if (mEntry == null) {
            return;
        }
        for (XmlCardEntryHandler handler : mHandlers) {
            handler.onEntryCreated(mEntry);
        }
        // Clearing the entry makes a second onEntryEnded with no new start hand nothing on, and
        // keeps later properties out of an entry the handlers already have.
        mEntry = null;
    }

    @Override
    public void onXMLEnded() {
        for (XmlCardEntryHandler handler : mHandlers) {
            handler.onEnd();
        }
    }
}
