package com.telvivik.exportmanager;

public final class R {
    public static final class array {
        public static final int csv_calllog_header=0x7f05000f;
        public static final int csv_export_types_with_telvivik=0x7f050005;
        public static final int csv_import_types=0x7f050003;
        public static final int csv_import_types_with_telvivik=0x7f050004;
        public static final int csv_listview_array=0x7f050001;
        public static final int csv_listview_array_values=0x7f050002;
        public static final int csv_separator_types=0x7f050006;
        public static final int csv_supported_business_address=0x7f050008;
        public static final int csv_supported_emails=0x7f05000c;
        public static final int csv_supported_home_address=0x7f050009;
        public static final int csv_supported_name_list=0x7f050007;
        public static final int csv_supported_other=0x7f05000e;
        public static final int csv_supported_other_address=0x7f05000a;
        public static final int csv_supported_phones=0x7f05000b;
        public static final int csv_supported_pobox=0x7f05000d;
        public static final int menu_item_tag=0x7f050000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int list_header_background=0x7f060001;
        public static final int list_item_text_color=0x7f060000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
        public static final int export_manager_textsize=0x7f070002;
        public static final int list_item_header_padding_horizontal=0x7f070003;
        public static final int list_item_normal_padding_horizontal=0x7f070004;
    }
    public static final class drawable {
        public static final int bg_activity_csv_map=0x7f020000;
        public static final int bg_list_item_header=0x7f020001;
        public static final int bg_list_item_normal=0x7f020002;
        public static final int button_bottom_left=0x7f020003;
        public static final int button_bottom_right=0x7f020004;
        public static final int cancel_button_sigle_press=0x7f020005;
        public static final int cancel_button_single=0x7f020006;
        public static final int divider_bottom_buttons=0x7f020007;
        public static final int filepicker_empty_fiel=0x7f020008;
        public static final int filepicker_file=0x7f020009;
        public static final int filepicker_other_folder=0x7f02000a;
        public static final int filepicker_return=0x7f02000b;
        public static final int ic_bottom_button_left_normal=0x7f02000c;
        public static final int ic_bottom_button_left_pressed=0x7f02000d;
        public static final int ic_bottom_button_right_normal=0x7f02000e;
        public static final int ic_bottom_button_right_pressed=0x7f02000f;
        public static final int ic_launcher=0x7f020010;
        public static final int ic_notification=0x7f020011;
        public static final int im_ex_file_textview_bg=0x7f020012;
        public static final int im_ex_port_bg_down=0x7f020013;
        public static final int im_ex_port_bg_down_press=0x7f020014;
        public static final int im_ex_port_bg_up=0x7f020015;
        public static final int import_export_bottom_bg=0x7f020016;
        public static final int import_export_button_background=0x7f020017;
    }
    public static final class id {
        public static final int TextView_progress_percent=0x7f0b000f;
        public static final int action_settings=0x7f0b002a;
        public static final int button_browse_file=0x7f0b0028;
        public static final int cancel=0x7f0b0000;
        public static final int candidate=0x7f0b0005;
        public static final int csv_map_item=0x7f0b0003;
        public static final int csv_title_item=0x7f0b0002;
        public static final int csv_type_layout=0x7f0b0023;
        public static final int dialog_linear_layout=0x7f0b0006;
        public static final int dialog_listview=0x7f0b0007;
        public static final int event_csv_layout=0x7f0b0022;
        public static final int event_encoding=0x7f0b001f;
        public static final int event_encoding_gbk=0x7f0b0020;
        public static final int event_encoding_layout=0x7f0b001e;
        public static final int event_encoding_utf8=0x7f0b0021;
        public static final int event_export=0x7f0b0012;
        public static final int event_filecontent=0x7f0b0013;
        public static final int event_filepath=0x7f0b0016;
        public static final int event_filepath_external_sdcard=0x7f0b0019;
        public static final int event_filepath_sdcard=0x7f0b0017;
        public static final int event_filepath_usb=0x7f0b0018;
        public static final int event_filetype=0x7f0b001a;
        public static final int event_filetype_csv=0x7f0b001c;
        public static final int event_filetype_vcf=0x7f0b001b;
        public static final int event_filetype_xml=0x7f0b001d;
        public static final int event_import=0x7f0b0011;
        public static final int event_type=0x7f0b0010;
        public static final int file_calllog=0x7f0b0015;
        public static final int file_contacts=0x7f0b0014;
        public static final int filedialogitem_img=0x7f0b0009;
        public static final int filedialogitem_name=0x7f0b000a;
        public static final int filedialogitem_path=0x7f0b000b;
        public static final int label=0x7f0b0004;
        public static final int linearlayout_progress_percent=0x7f0b000d;
        public static final int linearlayout_whole=0x7f0b000c;
        public static final int ok=0x7f0b0001;
        public static final int okButton=0x7f0b0029;
        public static final int progressBar_import_export=0x7f0b000e;
        public static final int spinner_csv_separator_type=0x7f0b0025;
        public static final int spinner_csv_type=0x7f0b0024;
        public static final int textView_file_path=0x7f0b0027;
        public static final int textview_change_port=0x7f0b0026;
        public static final int vw1=0x7f0b0008;
    }
    public static final class layout {
        public static final int activity_csv_map_layout=0x7f030000;
        public static final int csv_listview_item=0x7f030001;
        public static final int csv_map_item_layout=0x7f030002;
        public static final int dialog_listview=0x7f030003;
        public static final int filedialogitem=0x7f030004;
        public static final int main_activity=0x7f030005;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class string {
        public static final int account_type_default=0x7f080005;
        public static final int action_settings=0x7f080003;
        public static final int app_name=0x7f080002;
        public static final int call_type_incoming_call=0x7f08003b;
        public static final int call_type_missed_call=0x7f08003d;
        public static final int call_type_outgoing_call=0x7f08003c;
        public static final int cancel_success_message=0x7f080029;
        public static final int candidate_none=0x7f080036;
        public static final int config_export_vcard_type=0x7f080031;
        public static final int csv_dialog_cancel=0x7f080022;
        public static final int csv_dialog_sure=0x7f080021;
        public static final int csv_dialog_title=0x7f080020;
        public static final int csv_listview_item_map=0x7f08001f;
        public static final int dialog_cancel=0x7f080008;
        public static final int dialog_sure=0x7f080007;
        public static final int emport_file_error=0x7f080027;
        public static final int export_completed_content=0x7f08002b;
        public static final int export_file_brower_text=0x7f08001b;
        public static final int export_file_calllog=0x7f080039;
        public static final int export_file_contacts=0x7f080038;
        public static final int export_file_content=0x7f080037;
        public static final int export_file_empty=0x7f08003a;
        public static final int export_file_write_error=0x7f08003f;
        public static final int exporting_contacts_backstage=0x7f080030;
        public static final int exporting_contacts_ticker=0x7f08002d;
        public static final int file_brower_dialog_cancel=0x7f08001d;
        public static final int file_brower_dialog_sure=0x7f08001e;
        public static final int file_brower_show=0x7f080025;
        public static final int file_dialog_root=0x7f080024;
        public static final int file_dialog_title=0x7f080023;
        public static final int file_select_access_error=0x7f080032;
        public static final int hello_world=0x7f080004;
        public static final int import_completed_content=0x7f08002c;
        public static final int import_export_completed_title=0x7f08002a;
        public static final int import_file_brower_text=0x7f08001c;
        public static final int import_file_error=0x7f080026;
        public static final int importing_contacts_backstage=0x7f08002f;
        public static final int importing_contacts_ticker=0x7f08002e;
        public static final int inline_preferences=0x7f080000;
        public static final int iodialog_csv_separator_type=0x7f080016;
        public static final int iodialog_csv_type=0x7f080015;
        public static final int iodialog_encoding_gbk=0x7f080013;
        public static final int iodialog_encoding_tips=0x7f080012;
        public static final int iodialog_encoding_utf8=0x7f080014;
        public static final int iodialog_event_cancel=0x7f08000d;
        public static final int iodialog_event_export=0x7f08000c;
        public static final int iodialog_event_import=0x7f08000b;
        public static final int iodialog_event_tips=0x7f08000a;
        public static final int iodialog_filepath_external_sdcard=0x7f080019;
        public static final int iodialog_filepath_sdcard=0x7f080018;
        public static final int iodialog_filepath_tips=0x7f080017;
        public static final int iodialog_filepath_usb=0x7f08001a;
        public static final int iodialog_filetype_csv=0x7f080010;
        public static final int iodialog_filetype_tips=0x7f08000e;
        public static final int iodialog_filetype_vcf=0x7f08000f;
        public static final int iodialog_filetype_xml=0x7f080011;
        public static final int label_csv_map=0x7f080009;
        public static final int menu_item_set_auto_provision_title=0x7f080006;
        public static final int private_number=0x7f08003e;
        public static final int progress_notification_title=0x7f080034;
        public static final int progressbar_dialog_message=0x7f080028;
        public static final int select_account=0x7f080033;
        public static final int title_checkbox_preference=0x7f080001;
        public static final int update_contackts_completed=0x7f080035;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int ContactManagerSettingsLabel=0x7f090002;
        public static final int ContactManagerSettingsRadioButton=0x7f090003;
    }
    public static final class xml {
        public static final int fragmented_preferences=0x7f040000;
    }
}
