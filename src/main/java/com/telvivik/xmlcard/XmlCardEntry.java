/*
 * Holds one parsed DirectoryEntry until a handler commits it. The getters return the live lists,
 * so the handler sees every added phone, email and group in the order it was added. A name left
 * unset stays null.
 */
package com.telvivik.xmlcard;

import java.util.ArrayList;
import java.util.List;

/**
 * One DirectoryEntry: a display name, phones and emails with their Android type codes, and the
 * names of its groups.
 */
public class XmlCardEntry {

    /**
     * One phone or email: an Android type code such as Phone.TYPE_MOBILE with its number or
     * address.
     */
    public static class Item {
        public final int type;
        public final String data;

        public Item(int type, String data) {
            this.type = type;
            this.data = data;
        }
    }

    private String mName;
    private List<Item> mPhones = new ArrayList<Item>();
    private List<Item> mEmails = new ArrayList<Item>();
    private List<String> mGroups = new ArrayList<String>();

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void addPhone(int type, String number) {
        mPhones.add(new Item(type, number));
    }

    public List<Item> getPhones() {
        return mPhones;
    }

    public void addEmail(int type, String address) {
        mEmails.add(new Item(type, address));
    }

    public List<Item> getEmails() {
        return mEmails;
    }

    public void addGroup(String group) {
        mGroups.add(group);
    }

    public List<String> getGroups() {
        return mGroups;
    }
}
