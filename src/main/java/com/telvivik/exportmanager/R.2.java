package com.telvivik.exportmanager;

public final class R {

    public static final class array {
        public static final int csv_export_types_with_telvivik = 2131034117;
        public static final int csv_import_types = 2131034115;
        public static final int csv_import_types_with_telvivik = 2131034116;
        public static final int csv_listview_array = 2131034113;
        public static final int csv_listview_array_values = 2131034114;
        public static final int csv_separator_types = 2131034118;
        public static final int csv_supported_business_address = 2131034120;
        public static final int csv_supported_emails = 2131034124;
        public static final int csv_supported_home_address = 2131034121;
        public static final int csv_supported_name_list = 2131034119;
        public static final int csv_supported_other = 2131034126;
        public static final int csv_supported_other_address = 2131034122;
        public static final int csv_supported_phones = 2131034123;
        public static final int csv_supported_pobox = 2131034125;
        public static final int menu_item_tag = 2131034112;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int list_header_background = 2131099649;
        public static final int list_item_text_color = 2131099648;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
        public static final int export_manager_textsize = 2131165186;
        public static final int list_item_header_padding_horizontal = 2131165187;
        public static final int list_item_normal_padding_horizontal = 2131165188;
    }

    public static final class drawable {
        public static final int bg_activity_csv_map = 2130837504;
        public static final int bg_list_item_header = 2130837505;
        public static final int bg_list_item_normal = 2130837506;
        public static final int button_bottom_left = 2130837507;
        public static final int button_bottom_right = 2130837508;
        public static final int cancel_button_sigle_press = 2130837509;
        public static final int cancel_button_single = 2130837510;
        public static final int divider_bottom_buttons = 2130837511;
        public static final int filepicker_empty_fiel = 2130837512;
        public static final int filepicker_file = 2130837513;
        public static final int filepicker_other_folder = 2130837514;
        public static final int filepicker_return = 2130837515;
        public static final int ic_bottom_button_left_normal = 2130837516;
        public static final int ic_bottom_button_left_pressed = 2130837517;
        public static final int ic_bottom_button_right_normal = 2130837518;
        public static final int ic_bottom_button_right_pressed = 2130837519;
        public static final int ic_launcher = 2130837520;
        public static final int ic_notification = 2130837521;
        public static final int im_ex_file_textview_bg = 2130837522;
        public static final int im_ex_port_bg_down = 2130837523;
        public static final int im_ex_port_bg_down_press = 2130837524;
        public static final int im_ex_port_bg_up = 2130837525;
        public static final int import_export_bottom_bg = 2130837526;
        public static final int import_export_button_background = 2130837527;
    }

    public static final class id {
        public static final int TextView_progress_percent = 2131427343;
        public static final int action_settings = 2131427367;
        public static final int button_browse_file = 2131427365;
        public static final int cancel = 2131427328;
        public static final int candidate = 2131427333;
        public static final int csv_map_item = 2131427331;
        public static final int csv_title_item = 2131427330;
        public static final int csv_type_layout = 2131427360;
        public static final int dialog_linear_layout = 2131427334;
        public static final int dialog_listview = 2131427335;
        public static final int event_csv_layout = 2131427359;
        public static final int event_encoding = 2131427356;
        public static final int event_encoding_gbk = 2131427357;
        public static final int event_encoding_layout = 2131427355;
        public static final int event_encoding_utf8 = 2131427358;
        public static final int event_export = 2131427346;
        public static final int event_filepath = 2131427347;
        public static final int event_filepath_external_sdcard = 2131427350;
        public static final int event_filepath_sdcard = 2131427348;
        public static final int event_filepath_usb = 2131427349;
        public static final int event_filetype = 2131427351;
        public static final int event_filetype_csv = 2131427353;
        public static final int event_filetype_vcf = 2131427352;
        public static final int event_filetype_xml = 2131427354;
        public static final int event_import = 2131427345;
        public static final int event_type = 2131427344;
        public static final int filedialogitem_img = 2131427337;
        public static final int filedialogitem_name = 2131427338;
        public static final int filedialogitem_path = 2131427339;
        public static final int label = 2131427332;
        public static final int linearlayout_progress_percent = 2131427341;
        public static final int linearlayout_whole = 2131427340;
        public static final int ok = 2131427329;
        public static final int okButton = 2131427366;
        public static final int progressBar_import_export = 2131427342;
        public static final int spinner_csv_separator_type = 2131427362;
        public static final int spinner_csv_type = 2131427361;
        public static final int textView_file_path = 2131427364;
        public static final int textview_change_port = 2131427363;
        public static final int vw1 = 2131427336;
    }

    public static final class layout {
        public static final int activity_csv_map_layout = 2130903040;
        public static final int csv_listview_item = 2130903041;
        public static final int csv_map_item_layout = 2130903042;
        public static final int dialog_listview = 2130903043;
        public static final int filedialogitem = 2130903044;
        public static final int main_activity = 2130903045;
    }

    public static final class menu {
        public static final int main = 2131361792;
    }

    public static final class string {
        public static final int account_type_default = 2131230725;
        public static final int action_settings = 2131230723;
        public static final int app_name = 2131230722;
        public static final int cancel_success_message = 2131230761;
        public static final int candidate_none = 2131230774;
        public static final int config_export_vcard_type = 2131230769;
        public static final int csv_dialog_cancel = 2131230754;
        public static final int csv_dialog_sure = 2131230753;
        public static final int csv_dialog_title = 2131230752;
        public static final int csv_listview_item_map = 2131230751;
        public static final int dialog_cancel = 2131230728;
        public static final int dialog_sure = 2131230727;
        public static final int emport_file_error = 2131230759;
        public static final int export_completed_content = 2131230763;
        public static final int export_file_brower_text = 2131230747;
        public static final int exporting_contacts_backstage = 2131230768;
        public static final int exporting_contacts_ticker = 2131230765;
        public static final int file_brower_dialog_cancel = 2131230749;
        public static final int file_brower_dialog_sure = 2131230750;
        public static final int file_brower_show = 2131230757;
        public static final int file_dialog_root = 2131230756;
        public static final int file_dialog_title = 2131230755;
        public static final int file_select_access_error = 2131230770;
        public static final int hello_world = 2131230724;
        public static final int import_completed_content = 2131230764;
        public static final int import_export_completed_title = 2131230762;
        public static final int import_file_brower_text = 2131230748;
        public static final int import_file_error = 2131230758;
        public static final int importing_contacts_backstage = 2131230767;
        public static final int importing_contacts_ticker = 2131230766;
        public static final int inline_preferences = 2131230720;
        public static final int iodialog_csv_separator_type = 2131230742;
        public static final int iodialog_csv_type = 2131230741;
        public static final int iodialog_encoding_gbk = 2131230739;
        public static final int iodialog_encoding_tips = 2131230738;
        public static final int iodialog_encoding_utf8 = 2131230740;
        public static final int iodialog_event_cancel = 2131230733;
        public static final int iodialog_event_export = 2131230732;
        public static final int iodialog_event_import = 2131230731;
        public static final int iodialog_event_tips = 2131230730;
        public static final int iodialog_filepath_external_sdcard = 2131230745;
        public static final int iodialog_filepath_sdcard = 2131230744;
        public static final int iodialog_filepath_tips = 2131230743;
        public static final int iodialog_filepath_usb = 2131230746;
        public static final int iodialog_filetype_csv = 2131230736;
        public static final int iodialog_filetype_tips = 2131230734;
        public static final int iodialog_filetype_vcf = 2131230735;
        public static final int iodialog_filetype_xml = 2131230737;
        public static final int label_csv_map = 2131230729;
        public static final int menu_item_set_auto_provision_title = 2131230726;
        public static final int progress_notification_title = 2131230772;
        public static final int progressbar_dialog_message = 2131230760;
        public static final int select_account = 2131230771;
        public static final int title_checkbox_preference = 2131230721;
        public static final int update_contackts_completed = 2131230773;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int ContactManagerSettingsLabel = 2131296258;
        public static final int ContactManagerSettingsRadioButton = 2131296259;
    }

    public static final class xml {
        public static final int fragmented_preferences = 2130968576;
    }
}
