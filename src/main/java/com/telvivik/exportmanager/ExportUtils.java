/*
 * Static helpers that turn call log rows into CalllogEntry objects with readable type, number and
 * date text, and that find or change contact groups, group memberships and custom ring tones
 * through a ContentResolver. Each query helper opens its own cursor and closes it before
 * returning. Most of them catch and print exceptions and then give back null or -1, so callers
 * must check for those values. Ring tone updates compare phone numbers after
 * numberCharacterFilter, so the numbers from the map and the stored numbers are matched in the
 * same form.
 */
package com.telvivik.exportmanager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.telvivik.config.ConfigManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportUtils {

	/**
	 * Compared against the call log TYPE column in getCallType; any other stored type value gives
	 * a null call type.
	 */
	private static final int CALL_TYPE_INCOMING = 0x1;
	private static final int CALL_TYPE_OUTGOING = 0x2;

	private static final int CALL_TYPE_MISSED = 0x3;

	/**
	 * A logged number equal to this string is replaced by the localized private-number text in
	 * getCallNumber.
	 */
	private static final String PRIVATE_NUMBER = "-1";

	/**
	 * 格式化时间
	 *
	 * @param date
	 * @return
	 */
	public static String parseToDate(long date) {
		// A new formatter is built on each call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared; the millisecond value is formatted in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}

	/**
	 * 根据type获取当前电话通话的状态
	 *
	 * @param context 上下文
	 * @param type    以何种方式拨打电话
	 * @return
	 */
	public static String getCallType(Context context, int type) {
		// Stays null for every type other than the three constants, and that null is passed on
		// into CalllogEntry.
		String callType = null;
		switch (type) {
			case CALL_TYPE_INCOMING:
				callType = context.getString(R.string.call_type_incoming_call);
				break;
			case CALL_TYPE_OUTGOING:
				callType = context.getString(R.string.call_type_outgoing_call);
				break;
			case CALL_TYPE_MISSED:
				callType = context.getString(R.string.call_type_missed_call);
				break;
			default:
				break;
		}
		return callType;
	}

	/**
	 * 获取通话时的电话号码
	 *
	 * @param context
	 * @param number
	 * @return
	 */
	public static String getCallNumber(Context context, String number) {
		// Calling equals on the constant means a null number does not throw; it is returned
		// unchanged.
		return PRIVATE_NUMBER.equals(number) ? context
				.getString(R.string.private_number) : number;
	}

	/**
	 * 获取通话记录的查询结果集
	 *
	 * @return
	 */
	private static Cursor getCalllogCursor(ContentResolver contentResolver) {
		// A failed query is printed and gives null, which getCallLogInfoList treats the same as an
		// empty log.
		Cursor callsCursor = null;
		try {
			Uri contentUriForCalls = CallLog.Calls.CONTENT_URI;
			callsCursor = contentResolver.query(contentUriForCalls, null,
					null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callsCursor;
	}

	/**
	 * 关闭cursor游标
	 *
	 * @param cursor
	 */
	private static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * 获取通话记录数据
	 *
	 * @param context
	 * @return
	 */
	public static ArrayList<CalllogEntry> getCallLogInfoList(Context context, ContentResolver contentResolver) {
		ArrayList<CalllogEntry> callLogInfoList = new ArrayList<>();
		Cursor cursor = getCalllogCursor(contentResolver);
		// An empty or failed query gives null rather than an empty list, so callers have to test
		// for null.
		if (cursor != null && cursor.getCount() > 0) {
			// Safe only because the count is above zero; the do-while then walks the rows until
			// isAfterLast.
			cursor.moveToFirst();
			do {
				// 通话日期
				long date = cursor.getLong(cursor
						.getColumnIndex(CallLog.Calls.DATE));
				// 通话电话号码

				String number = cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.NUMBER));
				// 通话类型
				int type = cursor.getInt(cursor
						.getColumnIndex(CallLog.Calls.TYPE));
				// 通话时长
				String duration = cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.DURATION));
				// 联系人名字
				String name = cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.CACHED_NAME));
				// 将数据放入到CallLogInfo对象中
				CalllogEntry calllogEntry = new CalllogEntry(name,
						getCallNumber(context, number),
						getCallType(context, type), parseToDate(date),
						duration);
				// 添加到列表中
				callLogInfoList.add(calllogEntry);

				cursor.moveToNext();
			} while (!cursor.isAfterLast());
		} else {
			callLogInfoList = null;
		}
		// 关闭cursor, also when it holds no rows
		closeCursor(cursor);
		return callLogInfoList;
	}

	/**
	 * 删除文件
	 *
	 * @param fullName
	 */
	public static void deleteFile(String fullName) {
		if (fullName != null) {
			File file = new File(fullName);
			file.delete();
		}
	}

	/**
	 * 查询是否存在这个组名
	 *
	 * @param context
	 * @param title
	 * @return
	 */
	public static long existGroupsName(Context context, String title) {
		// -1 means no group with this title that is not marked deleted. A null title throws inside
		// the try and also gives -1. When several groups share the title, the first row's ID is
		// returned.
		long gId = -1;
		Cursor cursor = null;
		try {
			String where = Groups.TITLE + " = ?" + " and " + "deleted="
					+ "?";
			cursor = context.getContentResolver().query(Groups.CONTENT_URI, null, where,
					new String[]{title.trim(), "0"}, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				gId = cursor.getLong(cursor.getColumnIndex(Groups._ID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return gId;
	}

	/**
	 * 创建分组并返回ID
	 *
	 * @param context
	 * @param title
	 * @return
	 */
	public static long createGroups(Context context, String title) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Groups.TITLE, title.trim());
		Uri group = context.getContentResolver().insert(Groups.CONTENT_URI, cv);
		long gId = -1;
		if (group != null) {
			String gIds = group.toString();
			// The new group's ID is the last path segment of the returned URI; for example, a URI
			// ending in /42 gives 42.
			gId = Long.valueOf(gIds.substring(gIds.lastIndexOf("/") + 1));
		}
		return gId;
	}

	/**
	 * 通过ID去查组名
	 *
	 * @param cr
	 * @param id
	 * @return
	 */
	public static String getGroupsName(ContentResolver cr, String id) {
		Cursor cursor = null;
		try {
			String where = Groups._ID + " = ? ";
			// Returns the first matching title, or null when there is no such group or the query
			// fails.
			cursor = cr.query(Groups.CONTENT_URI, null, where, new String[]{id}, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getString(cursor.getColumnIndex(Groups.TITLE));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 更新分组
	 *
	 * @param cr
	 * @param contactId
	 * @param groupId
	 */
	public static void updateContactGroup(ContentResolver cr, String contactId,
	                                      String groupId) {
		Cursor cursor = null;
		try {
			String where = Data.MIMETYPE + "=?" + " and " + Data.RAW_CONTACT_ID
					+ "=?" + " and " + GroupMembership.GROUP_ROW_ID + "=?";
			cursor = cr.query(Data.CONTENT_URI, null, where, new String[]{
					GroupMembership.CONTENT_ITEM_TYPE, contactId, groupId},
					null);
			// A membership row is inserted only when none already exists for this raw contact and
			// group, so repeated calls do not add duplicates; a null cursor skips the insert.
			if (cursor != null && cursor.getCount() <= 0) {
				ContentValues values = new ContentValues();
				values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);// 组关系
				values.put(Data.RAW_CONTACT_ID, contactId);// 用户Id
				values.put(GroupMembership.GROUP_ROW_ID, groupId);// 组Id
				cr.insert(Data.CONTENT_URI, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 通过铃声名获取uri
	 *
	 * @param context
	 * @param title
	 * @return
	 */
	public static Uri getRingtoneUriByName(Context context, String title) {
		// Only internal storage audio is searched, and the first row whose title matches gives the
		// URI.
		Uri base = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(base,
					new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + "=?",
					new String[]{title}, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				long id = cursor.getLong(0);
				return ContentUris.withAppendedId(base, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 通过联系人Id获取铃声名
	 *
	 * @param context
	 * @param contactId
	 * @return
	 */
	public static String getRTNameByCId(Context context, String contactId) {
		Cursor cursor = null;
		try {
			// Two steps: read the contact's CUSTOM_RINGTONE URI string, then query that URI for
			// the audio title.
			String contactUri = null;
			String where = Contacts._ID + "=?";
			cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
					new String[]{Contacts.CUSTOM_RINGTONE}, where,
					new String[]{contactId}, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				contactUri = cursor.getString(0);
			}
			if (!TextUtils.isEmpty(contactUri)) {
				// The first cursor is closed before the variable is reused, because the finally
				// block only closes the second one.
				closeCursor(cursor);
				cursor = context.getContentResolver().query(
						Uri.parse(contactUri),
						new String[]{MediaStore.Audio.Media.TITLE}, null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					return cursor.getString(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 根据号码更新联系人铃声.
	 */
	public static void updateContactRing(ContentResolver cr,
	                                     HashMap<String, String> map) {
		long contactId;
		String number;
		String contactRing;
		Cursor cursor = null;
		// The file's numbers are filtered like the stored ones, so "555-1234" finds 5551234.
		HashMap<String, String> rings = new HashMap<String, String>();
		for (String key : map.keySet()) {
			rings.put(numberCharacterFilter(key), map.get(key));
		}
		try {
			Uri personUri = CommonDataKinds.Phone.CONTENT_URI;
			String[] projection = {CommonDataKinds.Phone.CONTACT_ID,
					CommonDataKinds.Phone.NUMBER};
			cursor = cr.query(personUri, projection, null, null, null);
			// Every phone row is checked on its own. A contact with several matching numbers is
			// updated once for each of them, so the last matching row decides the ring tone.
			if (cursor.moveToFirst()) {
				do {
					contactId = cursor.getLong(0);
					number = cursor.getString(1);
					if (!TextUtils.isEmpty(number) && rings.containsKey(numberCharacterFilter(number))) {
						contactRing = rings.get(numberCharacterFilter(number));
					} else {
						contactRing = null;
					}
					// Numbers without a ring in the file leave the contact's ring tone as it is.
					if (contactId != -1L && contactRing != null) {
						ContentValues values = new ContentValues();
						// The map's value is stored exactly as given, so it must already be the
						// ring tone string the contact should hold.
						values.put(Contacts.CUSTOM_RINGTONE, contactRing);
						cr.update(Contacts.CONTENT_URI, values, Contacts._ID + "= ?",
								new String[]{String.valueOf(contactId)});
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 返回是否sip编号选项
	 *
	 * @return
	 */
	public static boolean useSipNumberingPlan() {
		// Any nonzero config value selects the SIP numbering plan, and numbers are then compared
		// without filtering. The config is read again on every call, which means once for each key
		// and each row during updateContactRing.
		return ConfigManager.getInstance().getIntConfig("EUI CONFIG MODULE",
				"Tele Config", "SIP Number Plan")
				!= 0;
	}

	/**
	 * 未使用sip编号时过滤掉-()及空白字符
	 *
	 * @param number
	 * @return
	 */
	private static String numberCharacterFilter(String number) {
		if (useSipNumberingPlan()) {
			return number;
		} else {
			// Example: "(555) 123-4567" becomes "5551234567". Plus signs, dots and other
			// characters are kept.
			Pattern p = Pattern.compile("[\\s()-]");
			Matcher m = p.matcher(number);
			return m.replaceAll("");
		}
	}

}
