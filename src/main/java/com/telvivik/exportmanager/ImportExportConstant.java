/*
 * Integer codes for the idle, paused and active states.
 */
package com.telvivik.exportmanager;

public class ImportExportConstant {

	public static final int STATE_IDLE = 0;// 空闲状态

	public static final int STATE_PAUSED = 1;// 暂停状态

	public static final int STATE_ACTIVE = 2;// 活动状态
}
