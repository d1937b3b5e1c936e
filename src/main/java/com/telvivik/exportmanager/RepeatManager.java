/*
 * Decides whether a contact entry about to be imported, given as data rows in ContentValues form,
 * already exists in the contacts provider. The list form splits the rows into groups that hold at
 * most one row per mimetype, and the entry counts as a duplicate only when every group does. A
 * group is checked by first querying the contacts whose structured-name row matches the group's
 * name fields. Then each candidate's data rows are loaded by mimetype, and the phone, email,
 * postal, organization, website and note rows of the group must each match one of that candidate's
 * rows. All queries go through the ContentResolver passed to the constructor.
 */
package com.telvivik.exportmanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 联系人重复检测
 */
public class RepeatManager {
    private static final String TAG = RepeatManager.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Resolver for every query in this class; it is set once in the constructor.
     */
    private ContentResolver mResolver;

    public RepeatManager(ContentResolver resolver) {
        mResolver = resolver;
    }

    /**
     * 根据content values组合判断是否有重复
     */
    public boolean checkRepeat(List<ContentValues> list) {
        // A map holds one row of each mimetype, so a second row of a kind goes into the next map,
        // and the entry is a duplicate only when every map is. Each map carries the name row.
        List<Map<String,ContentValues>> maps = new ArrayList<Map<String, ContentValues>>();
        maps.add(new HashMap<String, ContentValues>());
        for(ContentValues row : list){
            String mimeType = row.getAsString(CommonDataKinds.StructuredName.MIMETYPE);
            int i = 0;
            // Example: for rows name, phone A, phone B and email, phone A and email join the name
            // in map 0. Phone B finds a phone already in map 0, so i becomes 1, which equals the
            // size, and map 1 is added for it. Map 1 then gets the name below and must match with
            // phone B alone.
            while(maps.get(i).containsKey(mimeType)){
                if(++i == maps.size()){
                    maps.add(new HashMap<String, ContentValues>());
                }
            }
            maps.get(i).put(mimeType, row);
        }
        // This is the first name row of the list, and it replaces any later name row in the other
        // maps. It is null when the list has no name row, and then every group fails the candidate
        // lookup. An empty list also ends with a single empty map, so the result is false.
        ContentValues name = maps.get(0).get(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        for(Map<String,ContentValues> map : maps){
            map.put(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
            if(!checkRepeat(map)){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when at least one candidate contact holds all of the group's compared rows. A
     * group with no name row, or with no matching candidate, gives false.
     */
    public boolean checkRepeat(Map<String, ContentValues> map) {
        ContentValues structureName = map.get(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        long[] potentialIds = getSuspiciousContactIds(structureName);
        getDisplayNameFromContentValuesMap(map);

        boolean repeat = false;
        if(potentialIds != null){
            for(long id : potentialIds){
                if(checkRepeat(id, map)){
                    repeat = true;
                    break;
                }
            }
        }
        return repeat;
    }

    /**
     * Only these six kinds are compared. A kind missing from the group always passes, so a group
     * holding just a name matches any candidate found by name.
     */
    private boolean checkRepeat(long contactId, Map<String, ContentValues> valuesMapToInsert){
        // contactId
        //   -> mimetype
        //   -> values
        Map<String, List<ContentValues>> contactMap = new HashMap<String, List<ContentValues>>();
        getContentValuesListMapFromContactId(contactId, contactMap);

        return
            checkRepeatItem(valuesMapToInsert.get(CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
                contactMap.get(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) &&
            checkRepeatItem(valuesMapToInsert.get(CommonDataKinds.Email.CONTENT_ITEM_TYPE),
                contactMap.get(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) &&
            checkRepeatItem(valuesMapToInsert.get(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE),
                contactMap.get(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) &&
            checkRepeatItem(valuesMapToInsert.get(CommonDataKinds.Organization.CONTENT_ITEM_TYPE),
                contactMap.get(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) &&
            checkRepeatItem(valuesMapToInsert.get(CommonDataKinds.Website.CONTENT_ITEM_TYPE),
                contactMap.get(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) &&
            checkRepeatItem(valuesMapToInsert.get(CommonDataKinds.Note.CONTENT_ITEM_TYPE),
                contactMap.get(CommonDataKinds.Note.CONTENT_ITEM_TYPE));
    }

    /**
     * 如果一个为null，对比另一个是否为空，如果都非null，则进行对比
     *
     * @return true: valuesToInsert中的每个值都能在valuesList中找到
     */
    private boolean checkRepeatItem(ContentValues valuesToInsert,
            List<ContentValues> valuesList){
        // A kind absent from the entry passes whatever the stored contact holds for it.
        if( (valuesToInsert == null && (valuesList != null && valuesList.size() != 0)) ||
                (valuesToInsert ==null && (valuesList == null || valuesList.size() == 0)) ){
            return true;
        }
        // A row to insert can never match a contact that has no row of that kind.
        if(valuesToInsert != null && (valuesList == null || valuesList.size() == 0)){
            return false;
        }
        if(valuesToInsert == null && valuesList == null){
            Log.w(TAG, "unknown case!");
            return false;
        }

        // Every key of the inserted row must equal, as text, the same key of one existing row. For
        // example, inserting {number "123", type 2} matches a row with number "123" and type "2",
        // but not one row with number "123" and another with type "2".
        for(ContentValues contentValues : valuesList){
            boolean repeat = true;
            for(Entry<String, Object> entry : valuesToInsert.valueSet()){
                String key = entry.getKey();
                String dataValue = String.valueOf(entry.getValue());
                // String.valueOf turns null into "null", so a null value in the inserted row
                // equals a key that the stored row lacks. Extra columns in the stored row are
                // ignored, since only the keys of the inserted row are read.
                String dataValueFromContentValues = String.valueOf(contentValues.get(key));
                if(!dataValue.equals(dataValueFromContentValues)){
                    repeat = false;
                    break;
                }
            }
            if(repeat){
                return true;
            }
        }
        return false;
    }

    /**
     * @param contentValuesListMap  map <String, List<ContentValues>> mimetype -> ContentValues
     * @see #getDisplayNameFromContentValuesMap(Map)
     */
    @SuppressWarnings("deprecation")
    private void getContentValuesListMapFromContactId(long contactId, Map<String, List<ContentValues>> contentValuesListMap){
        // Reads the data rows of every raw contact joined into the contact and groups them by
        // mimetype across raw contacts, so a contact built from two raw contacts offers the phones
        // of both for comparison. Rows without a mimetype are skipped. The map stays empty when
        // the contact has no rows, and then any inserted row of a compared kind fails to match.
        EntityIterator iterator = null;
        try{
            final Uri rawContactUri = RawContactsEntity.CONTENT_URI;
            final String selection = Data.CONTACT_ID  + "=?";
            final String[] selectionArgs = new String[]{ String.valueOf(contactId) };
            iterator = RawContacts.newEntityIterator(mResolver.query(rawContactUri, null,
                    selection, selectionArgs, null));
            if (iterator == null) {
                Log.e(TAG, "EntityIterator is null");
                return;
            }
            if(!iterator.hasNext()){
                Log.w(TAG, "Data does not exist. contactId: " + contactId);
                return;
            }
            while (iterator.hasNext()) {
                Entity entity = iterator.next();
                for(NamedContentValues namedContentValues : entity.getSubValues()){
                    ContentValues contentValues = namedContentValues.values;
                    String mimetype = contentValues.getAsString(Data.MIMETYPE);
                    if(mimetype == null){
                        continue;
                    }
                    List<ContentValues> list = contentValuesListMap.get(mimetype);
                    if(list == null){
                        list = new ArrayList<ContentValues>();
                        contentValuesListMap.put(mimetype, list);
                    }
                    list.add(contentValues);
                }
            }
        }finally{
            if(iterator != null){
                // Closing the iterator also closes the cursor it wraps, on every path, including
                // the early returns.
                iterator.close();
            }
        }
    }

    /**
     * @return the array of suspicious contact ids. Will returns null when there's no suspicious contact id.
     * (Will not return an array with length 0)
     */
    private long[] getSuspiciousContactIds(ContentValues structuredName) {
        // With no name row there is nothing to search by, so no candidates are returned.
        if (structuredName == null) {
            return null;
        }
        final String familyName = structuredName.getAsString(CommonDataKinds.StructuredName.FAMILY_NAME);
        final String middleName = structuredName.getAsString(CommonDataKinds.StructuredName.MIDDLE_NAME);
        final String givenName = structuredName.getAsString(CommonDataKinds.StructuredName.GIVEN_NAME);
        final String prefix = structuredName.getAsString(CommonDataKinds.StructuredName.PREFIX);
        final String suffix = structuredName.getAsString(CommonDataKinds.StructuredName.SUFFIX);
        final String displayName = structuredName.getAsString(CommonDataKinds.StructuredName.DISPLAY_NAME);

        final String[] projection = new String[]{CommonDataKinds.StructuredName.CONTACT_ID};

        // Each non-empty name field adds an equality test with a bound argument. When every field
        // is empty, only the mimetype test remains, so every contact that has a name row becomes a
        // candidate.
        String selectString = Data.MIMETYPE
                + "='"
                + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";

        List<String> selectArgList = new ArrayList<String>();
        if (!TextUtils.isEmpty(displayName)) {
            selectString += " AND " + CommonDataKinds.StructuredName.DISPLAY_NAME + "=?";
            selectArgList.add(displayName);
        }
        if (!TextUtils.isEmpty(familyName)) {
            selectString += " AND " + CommonDataKinds.StructuredName.FAMILY_NAME + "=?";
            selectArgList.add(familyName);
        }
        if (!TextUtils.isEmpty(middleName)) {
            selectString += " AND " + CommonDataKinds.StructuredName.MIDDLE_NAME + "=?";
            selectArgList.add(middleName);
        }
        if (!TextUtils.isEmpty(givenName)) {
            selectString += " AND " + CommonDataKinds.StructuredName.GIVEN_NAME + "=?";
            selectArgList.add(givenName);
        }
        if (!TextUtils.isEmpty(prefix)) {
            selectString += " AND " + CommonDataKinds.StructuredName.PREFIX + "=?";
            selectArgList.add(prefix);
        }
        if (!TextUtils.isEmpty(suffix)) {
            selectString += " AND " + CommonDataKinds.StructuredName.SUFFIX + "=?";
            selectArgList.add(suffix);
        }

        final Cursor cursor = mResolver.query(Data.CONTENT_URI, projection,
                selectString,selectArgList.toArray(new String[selectArgList.size()]), null);
        try {
            long[] contactIds = null;
            // One id is stored per matching name row. A contact whose raw contacts hold several
            // matching name rows therefore appears more than once and is checked more than once.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                contactIds = new long[cursor.getCount()];
                int pos = 0;
                do {
                    contactIds[pos] = cursor.getLong(0);
                    pos++;
                } while (cursor.moveToNext());
            }
            return contactIds;
        } finally {
            cursor.close();
        }
    }

    /**
     * @see #getContentValuesListMapFromContactId(long, Map)
     */
    private String getDisplayNameFromContentValuesMap(Map<String,ContentValues> result){
        // Gives the display name of the map's name row, or an empty string when the map has no
        // name row.
        ContentValues structureName = result.get(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        if(structureName != null){
            return structureName.getAsString(CommonDataKinds.StructuredName.DISPLAY_NAME);
        }
        return "";
    }
}
