package com.telvivik.csvcard;

/**
 * Outlook CSV column names: the 92 Outlook columns, then the app's own group and ring tone
 * columns. Each position is the index CsvIndexer.updateByLocaleAndType gives the field for that
 * locale, so the Chinese lists move PO boxes, e-mails, notes, web page and dates.
 */
public class OutlookConstants {

    /** English, the CsvIndexer defaults. */
    public static final String[] HEADERS_US = {
        "Title", "First Name", "Middle Name", "Last Name", "Suffix", "Company", // 0
        "Department", "Job Title", "Business Street", "Business Street 2", // 6
        "Business Street 3", "Business City", "Business State", "Business Postal Code", // 10
        "Business Country/Region", "Home Street", "Home Street 2", "Home Street 3", // 14
        "Home City", "Home State", "Home Postal Code", "Home Country/Region", // 18
        "Other Street", "Other Street 2", "Other Street 3", "Other City", // 22
        "Other State", "Other Postal Code", "Other Country/Region", // 26
        "Assistant's Phone", "Business Fax", "Business Phone", "Business Phone 2", // 29
        "Callback", "Car Phone", "Company Main Phone", "Home Fax", "Home Phone", // 33
        "Home Phone 2", "ISDN", "Mobile Phone", "Other Fax", "Other Phone", "Pager", // 38
        "Primary Phone", "Radio Phone", "TTY/TDD Phone", "Telex", "Account", // 44
        "Anniversary", "Assistant's Name", "Billing Information", "Birthday", // 49
        "Business Address PO Box", "Categories", "Children", "Directory Server", // 53
        "E-mail Address", "E-mail Type", "E-mail Display Name", "E-mail 2 Address", // 57
        "E-mail 2 Type", "E-mail 2 Display Name", "E-mail 3 Address", "E-mail 3 Type", // 61
        "E-mail 3 Display Name", "Gender", "Government ID Number", "Hobby", // 65
        "Home Address PO Box", "Initials", "Internet Free Busy", "Keywords", // 69
        "Language", "Location", "Manager's Name", "Mileage", "Notes", // 73
        "Office Location", "Organizational ID Number", "Other Address PO Box", // 78
        "Priority", "Private", "Profession", "Referred By", "Sensitivity", "Spouse", // 81
        "User 1", "User 2", "User 3", "User 4", "Web Page", "Group", "Ring", // 87
    };

    /** Simplified Chinese, the CN indexes. */
    public static final String[] HEADERS_ZH = {
        "称谓", "名", "中间名", "姓", "后缀", "单位", "部门", "职务", "商务地址 街道", // 0
        "商务地址 街道 2", "商务地址 街道 3", "商务地址 市/县", // 9
        "商务地址 省/市/自治区", "商务地址 邮政编码", "商务地址 国家/地区", // 12
        "住宅地址 街道", "住宅地址 街道 2", "住宅地址 街道 3", "住宅地址 市/县", // 15
        "住宅地址 省/市/自治区", "住宅地址 邮政编码", "住宅地址 国家/地区", // 19
        "其他地址 街道", "其他地址 街道 2", "其他地址 街道 3", "其他地址 市/县", // 22
        "其他地址 省/市/自治区", "其他地址 邮政编码", "其他地址 国家/地区", // 26
        "助理的电话", "商务传真", "商务电话", "商务电话 2", "回电话", "车载电话", // 29
        "公司代表电话", "住宅传真", "住宅电话", "住宅电话 2", "ISDN", "移动电话", // 35
        "其他传真", "其他电话", "寻呼机", "主要电话", "无线电话", "TTY/TDD 电话", // 41
        "电报", "帐户", "助理的姓名", "记帐信息", "电子邮件地址", "电子邮件类型", // 47
        "电子邮件显示名称", "电子邮件 2 地址", "电子邮件 2 类型", // 53
        "电子邮件 2 显示名称", "电子邮件 3 地址", "电子邮件 3 类型", // 56
        "电子邮件 3 显示名称", "备注", "类别", "子女", "目录服务器", "纪念日", "性别", // 59
        "身份证编号", "爱好", "缩写", "Internet 忙闲", "关键词", "其他地址 邮政信箱", // 66
        "商务地址 邮政信箱", "语言", "生日", "位置", "经理姓名", "网页", "里程", // 72
        "办公地点", "组织 ID 号", "优先级", "私有", "职业", "推荐人", "敏感度", "配偶", // 79
        "用户 1", "用户 2", "用户 3", "住宅地址 邮政信箱", "用户 4", "分组", "铃声", // 87
    };

    /** Traditional Chinese, the TW indexes. */
    public static final String[] HEADERS_TW = {
        "稱謂", "名字", "中間名", "姓氏", "後綴", "公司", "部門", "職稱", // 0
        "商務地址 街道", "商務地址 街道 2", "商務地址 街道 3", "商務地址 市/鎮", // 8
        "商務地址 縣/市", "商務地址 郵遞區號", "商務地址 國家/地區", "住家地址 街道", // 12
        "住家地址 街道 2", "住家地址 街道 3", "住家地址 市/鎮", "住家地址 縣/市", // 16
        "住家地址 郵遞區號", "住家地址 國家/地區", "其他地址 街道", "其他地址 街道 2", // 20
        "其他地址 街道 3", "其他地址 市/鎮", "其他地址 縣/市", "其他地址 郵遞區號", // 24
        "其他地址 國家/地區", "助理電話", "商務傳真", "商務電話", "商務電話 2", // 28
        "回撥電話", "汽車電話", "公司代表線", "住家傳真", "住家電話", "住家電話 2", // 33
        "ISDN", "行動電話", "其他傳真", "其他電話", "呼叫器", "代表電話", "無線電電話", // 39
        "TTY/TDD 電話", "電報", "帳戶", "助理姓名", "商務地址 郵政信箱", "帳單資訊", // 46
        "類別", "生日", "子女", "目錄伺服器", "住家地址 郵政信箱", "性別", // 52
        "身分證字號", "嗜好", "縮寫", "網際網路空閒/忙碌", "關鍵字", "語言", // 58
        "其他地址 郵政信箱", "位置", "主管姓名", "週年紀念日", "附註", "里程", // 64
        "辦公室位置", "組織識別碼", "優先順序", "私人", "職業", "電子郵件地址", // 70
        "電子郵件類型", "電子郵件顯示名稱", "電子郵件 2 地址", "電子郵件 2 類型", // 76
        "電子郵件 2 顯示名稱", "電子郵件 3 地址", "電子郵件 3 類型", // 80
        "電子郵件 3 顯示名稱", "網頁", "介紹人", "敏感度", "配偶", "使用者 1", // 83
        "使用者 2", "使用者 3", "使用者 4", "群組", "鈴聲", // 89
    };
}
