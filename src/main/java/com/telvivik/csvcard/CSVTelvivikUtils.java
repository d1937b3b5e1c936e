package com.telvivik.csvcard;

public class CSVTelvivikUtils {
	
	/**
	 * Column order is the file layout. Each position here must match the index that updateIndexer
	 * assigns to the same column.
	 */
	public static final String HEADERS[] = {

		//telvivik 分机导入分机
		"name", //0
		"work", //1
		"mobile", //2
		"other", //3
		"ring",//4
		"groups"//5
	};

	/** HEADERS in simplified Chinese, same order. */
	public static final String HEADERS_CN[] = {"姓名", "工作", "手机", "其他", "铃声", "分组"};

	/** HEADERS in traditional Chinese, same order. */
	public static final String HEADERS_TW[] = {"姓名", "工作", "手機", "其他", "鈴聲", "群組"};

	/**
	 * Maps the Telvivik columns onto an indexer: name to DISPLAY_NAME 0, work to WORK_PHONE 1,
	 * mobile to MOBILE 2, other to OTHER_PHONE 3, ring to RING 4, groups to GROUP 5. Every other
	 * field is set to -1, which marks the column as absent from the row.
	 */
	public static void updateIndexer(CsvIndexer indexer) {
		indexer.DISPLAY_NAME = 0; 
		indexer.TITLE = -1;
		indexer.GIVEN_NAME = -1;
		indexer.MIDDLE_NAME = -1;
		indexer.FAMILY_NAME = -1;
		indexer.SUFFIX = -1;
		indexer.COMPANY = -1;
		indexer.DEPARTMENT = -1;
		indexer.JOB_TITLE = -1;
		indexer.WORK_FORMATTED_ADDRESS = -1;
		indexer.WORK_STREET = -1;
		indexer.WORK_STREET = -1;
		indexer.WORK_STREET = -1;
		indexer.WORK_CITY = -1;
		indexer.WORK_REGION = -1;
		indexer.WORK_PSC = -1;
		indexer.WORK_COUNTRY = -1;
		indexer.HOME_FORMATTED_ADDRESS =-1;
		indexer.HOME_STREET = -1;
		indexer.HOME_STREET = -1;
		indexer.HOME_STREET = -1;
		indexer.HOME_CITY = -1;
		indexer.HOME_REGION = -1;
		indexer.HOME_PSC = -1;
		indexer.HOME_COUNTRY = -1;
		indexer.OTHER_FORMATTED_ADDRESS = -1;
		indexer.OTHER_STREET = -1;
		indexer.OTHER_STREET = -1;
		indexer.OTHER_STREET = -1;
		indexer.OTHER_CITY = -1;
		indexer.OTHER_REGION = -1;
		indexer.OTHER_PSC = -1;
		indexer.OTHER_COUNTRY = -1;
		indexer.ASSISTANT_PHONE = -1;
		indexer.WORK_FAX = -1;
		indexer.WORK_PHONE = 1;
		indexer.WORK_PHONE2 = -1;
		indexer.CALLBACK = -1;
		indexer.CAR_PHONE = -1;
		indexer.COMPANY_MAIN_PHONE = -1;
		indexer.HOME_FAX = -1;
		indexer.HOME_PHONE = -1;
		indexer.HOME_PHONE2 = -1;
		indexer.ISDN = -1;
		indexer.MOBILE = 2;
		indexer.OTHER_FAX = -1;
		indexer.OTHER_PHONE = 3;
		indexer.PAGER = -1;
		indexer.PRIMARY_PHONE = -1;
		indexer.RADIPHONE = -1;
		indexer.TTY_TTD__PHONE = -1;
		indexer.TELEX = -1;
		indexer.EMAIL1 = -1;
		indexer.EMAIL_LABLEL_1 = -1;
		indexer.EMAIL2 = -1;
		indexer.EMAIL_LABLEL_2 = -1;
		indexer.EMAIL3 = -1;
		indexer.EMAIL_LABLEL_3 = -1;
		indexer.WORK_POBOX = -1;
		indexer.HOME_POBOX = -1;
		indexer.OTHER_POBOX = -1;
		indexer.NOTE = -1;
		indexer.WEB_PAGE = -1;
		indexer.BIRTHDAY = -1;
		indexer.ANNIVERSARY = -1;
		indexer.RING = 4;
		indexer.GROUP = 5;
		
	}

}
