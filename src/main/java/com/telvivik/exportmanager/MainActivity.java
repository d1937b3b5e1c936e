/*
 * Runs contact import and export, and call-log export, in vCard, CSV and XML formats to the
 * internal card, a USB disk or an external SD card. Each time it is needed, getImportExportManage
 * reads the radio groups into a ManageProperty. The OK button leads to startImportExport, which
 * builds one processor and runs it on a new Thread. Processors report back through the
 * ImportListener and ExportListener methods on their own thread. Those methods update the shared
 * counters mParserLength and mProgressCount and post codes to mHandler, which redraws the UI on
 * the main thread. While a job runs, mIsCancel is true and OK cancels it instead, and phone call
 * state changes pause and resume the active processor.
 */
package com.telvivik.exportmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import com.telvivik.firmware.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivik.config.GlobalConfig;
import com.telvivik.csvcard.CSVTelvivikUtils;
import com.telvivik.csvcard.CsvCallsExportProcessor;
import com.telvivik.csvcard.CsvExportProcessor;
import com.telvivik.csvcard.CsvImportProcessor;
import com.telvivik.csvcard.map.CSVMapActivity;
import com.telvivik.csvcard.map.CSVMapUtils;
import com.telvivik.filepicker.FileSelectCallback;
import com.telvivik.filepicker.OpenFileDialog;
import com.telvivik.vcard.ImportRequest;
import com.telvivik.vcard.VCardEntryCounter;
import com.telvivik.vcard.VCardExportProcessor;
import com.telvivik.vcard.VCardImportProcessor;
import com.telvivik.vcard.VCardParser;
import com.telvivik.vcard.VCardParser_V21;
import com.telvivik.vcard.VCardParser_V30;
import com.telvivik.vcard.VCardSourceDetector;
import com.telvivik.vcard.exception.VCardException;
import com.telvivik.vcard.exception.VCardNestedException;
import com.telvivik.vcard.exception.VCardVersionException;
import com.telvivik.xmlcard.XmlCallsExportProcessor;
import com.telvivik.xmlcard.XmlExportProcessor;
import com.telvivik.xmlcard.XmlImportProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements both listener interfaces so every processor it starts reports progress back here, and
 * OnClickListener so one onClick serves both the browse and OK buttons.
 */
public class MainActivity extends Activity implements ImportListener,
		ExportListener, OnClickListener {

	public static final int VCARD_VERSION_AUTO_DETECT = 0;
	public static final int VCARD_VERSION_V21 = 1;
	public static final int VCARD_VERSION_V30 = 2;

	/**
	 * Storage roots offered by the file-path radio group; getImportExportManage maps the checked
	 * button to one of them, and it becomes the starting folder of the file dialog.
	 */
	private static final String MANAGE_EVENT_FILEPATH_SDCARD = "/mnt/sdcard/";
	/**
	 * Read from Environment once, when the class is initialised, so these strings do not follow a
	 * later change of mount point.
	 */
	private static final String MANAGE_EVENT_FILEPATH_UDISK = Environment
			.getUsbStorageDirectory().toString();

	private static final String MANAGE_EVENT_FILEPATH_EXTSDCARD = Environment
			.getExternalSdcardStorageDirectory().toString();
	/**
	 * These type strings serve both as the extension filter in the file dialog and as the suffix
	 * of generated export file names.
	 */
	private static final String MANAGE_EVENT_FILETYPE_CSV = "csv";

	private static final String MANAGE_EVENT_FILETYPE_VCARD = "vcf";
	private static final String MANAGE_EVENT_FILETYPE_XML = "xml";

	/**
	 * Encoding names passed unchanged to the processors and to CSVMapUtils.parseHeaders.
	 */
	private static final String MANAGE_EVENT_ENCODING_UTF8 = "UTF-8";
	private static final String MANAGE_EVENT_ENCODING_GBK = "GBK";

	private static final int MANAGE_EVENT_TYPE_IMPORT = 1;
	private static final int MANAGE_EVENT_TYPE_EXPORT = 2;

	/**
	 * Only dialog id; onClick removes and re-creates it so that its Bundle arguments, the folder
	 * and the extension, always match the current choices.
	 */
	private static final int DIALOG_FILE_SELECT = 1;

	/**
	 * Bundle keys for progress, written only while a job is part way through, so a restore can
	 * redraw the bar.
	 */
	private static final String KEY_PROGRESS_MAX = "progress_max";
	private static final String KEY_PROGRESS_COUNT = "progress_count";

	private static final String KEY_FILE_TYPE = "filetype";
	private static final String KEY_FILE_PATH = "filepath";

	private final static String TAG = "MainActivity";

	/**
	 * One id for every notification, so each new one replaces the last, and onStart can clear it
	 * with a single cancel.
	 */
	private static final int NOTIFY_ID = 1;

	/**
	 * Request code for CSVMapActivity; onActivityResult only reacts to this code.
	 */
	private final static int REQUEST_CSV_MAP = 1;

	/**
	 * Values of exportFile, which the handler reads to name the content type in the empty-export
	 * message.
	 */
	private final static String EXPORT_FILE_CONTACT = "contact";

	private final static String EXPORT_FILE_CALLLOG = "calllog";

	private ProgressBar mProgressBar;
	private TextView mProgressPercent;
	private Button mShowBtn;
	private Button mOKBtn;
	private RadioGroup mRadioGroupFilePath;
	private RadioGroup mRadioGroupFileType;
	private RadioGroup mRadioGroupEncoding;
	private RadioGroup mRadioGroupEventType;
	private RadioGroup mRadioGroupFileContent;
	private RadioButton mRadioButtonTypeVcf;
	private RadioButton mRadioButtonTypeCsv;
	private RadioButton mRadioButtonFilePathUDisk;
	private RadioButton mRadioButtonFilePathExtSDCard;
	private RadioButton mRadioButtonCalllog;
	private RadioButton mRadioButtonContacts;

	private TextView mFilePathTv;
	private TextView mChangeTextView;
	private LinearLayout mLinearLayoutProgress;
	private LinearLayout mLinearLayoutProgressPercent;
	/**
	 * Shared listener that clears the shown path when the storage root or file type changes; see
	 * OnCheckedChange.
	 */
	private OnCheckedChange mOnCheckedChange;
	/**
	 * Entries handled so far. Processor threads increment it and the handler reads it on the main
	 * thread; 0 means no job is in progress.
	 */
	private int mProgressCount = 0;

	/**
	 * Total entries reported by onImportStart or onExportStart, used as the progress maximum; the
	 * completion and cancel handlers set it back to 0.
	 */
	private int mParserLength = 0;
	private CsvExportProcessor mCsvExportPro;
	private CsvCallsExportProcessor mCsvCallsExportPro;

	private VCardExportProcessor mVCardExportPro;

	private XmlExportProcessor mXmlExportPro;

	private XmlCallsExportProcessor mXmlCallsExportPro;

	/**
	 * Last path segment of the shown path, set in filePathText and inserted into the notification
	 * texts.
	 */
	private String mFileName;

	/**
	 * True from a start callback until completion, failure, no-entry or cancel; while it is true,
	 * OK cancels the job instead of starting one.
	 */
	private boolean mIsCancel;

	/**
	 * Direction of the current or last job; it picks the OK label after cancel, the notification
	 * title and the onStop message.
	 */
	private boolean mIsImport;

	/**
	 * Static, so it is shared by every instance of this activity in the process; each export
	 * method sets it before starting its thread.
	 */
	private static String exportFile = EXPORT_FILE_CONTACT;

	private final static int MESSAGE_WHAT_PROGRESSDIALOG_DISMISS = 3;

	private final static int MESSAGE_WHAT_PROGRESSDIALOG_SHOW = 4;

	/**
	 * Derived codes: PROGRESS_VISIBLE is 4 - 2 = 2 and PARSER is 2 - 1 = 1, and the completion,
	 * cancel, no-entry and failure codes are 5 to 9. They must stay distinct, since they are case
	 * labels in mHandler.
	 */
	private final static int MESSAGE_WHAT_PROGRESS_VISIBLE = MESSAGE_WHAT_PROGRESSDIALOG_SHOW - 2;
	private final static int MESSAGE_WHAT_PARSER = MESSAGE_WHAT_PROGRESS_VISIBLE - 1;

	private final static int MESSAGE_WHAT_IMPORT_COMPLETED = MESSAGE_WHAT_PROGRESSDIALOG_SHOW + 1;
	private final static int MESSAGE_WHAT_EXPORT_COMPLETED = MESSAGE_WHAT_PROGRESSDIALOG_SHOW + 2;

	private final static int MESSAGE_WHAT_CANCEL = MESSAGE_WHAT_PROGRESSDIALOG_SHOW + 3;

	private final static int MESSAGE_WHAT_EXPORT_NO_ENERTY = MESSAGE_WHAT_PROGRESSDIALOG_SHOW + 4;

	private final static int MESSAGE_WHAT_EXPORT_FAILED = MESSAGE_WHAT_PROGRESSDIALOG_SHOW + 5;

	/**
	 * A Handler built with no Looper argument binds to the thread that creates it, here the main
	 * thread through field initialisation, so the worker-thread callbacks can post here to touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// mParserLength is written before this message is sent, so setMax sees the new total;
			// the OK button is relabelled so that it now cancels.
			case MESSAGE_WHAT_PROGRESS_VISIBLE: {
				mLinearLayoutProgress.setVisibility(View.VISIBLE);
				mOKBtn.setVisibility(View.VISIBLE);
				mOKBtn.setText(R.string.iodialog_event_cancel);
				mProgressBar.setMax(mParserLength);
				mProgressBar.setProgress(0);
				mProgressBar.setIndeterminate(false);
			}
				break;
			// The count is read when the message is handled, not when it was sent, so several
			// messages may show the same value. For example, 3 of 12 shows " 25%". When the count
			// reaches the total, the bar is hidden and the count reset, but mParserLength stays
			// until the completion message.
			case MESSAGE_WHAT_PARSER:
				mProgressBar.setProgress(mProgressCount);
				mProgressPercent.setText(" "
						+ percent(mProgressCount, mParserLength));
				if (mParserLength == mProgressCount) {
					mLinearLayoutProgress.setVisibility(View.GONE);
					mOKBtn.setVisibility(View.VISIBLE);
					mProgressCount = 0;
				}
				break;
			// Resetting both counters makes onSaveInstanceState, onStop and onBackPressed treat
			// the job as finished; clearing the path forces a new choice before the next run.
			case MESSAGE_WHAT_IMPORT_COMPLETED:
				showNotification(
						NOTIFY_ID,
						getString(R.string.import_export_completed_title),
						String.format(
								getString(R.string.import_completed_content),
								mFileName));
				mLinearLayoutProgress.setVisibility(View.GONE);
				mOKBtn.setVisibility(View.VISIBLE);
				mOKBtn.setText(R.string.iodialog_event_import);
				mProgressCount = 0;
				mParserLength = 0;
				mFilePathTv.setText(""); // 清空显示
				break;
			case MESSAGE_WHAT_EXPORT_COMPLETED:
				showNotification(
						NOTIFY_ID,
						getString(R.string.import_export_completed_title),
						String.format(
								getString(R.string.export_completed_content),
								mFileName));
				mLinearLayoutProgress.setVisibility(View.GONE);
				mOKBtn.setVisibility(View.VISIBLE);
				mOKBtn.setText(R.string.iodialog_event_export);
				mProgressCount = 0;
				mParserLength = 0;
				mFilePathTv.setText(""); // 清空显示
				break;
			// OK is already visible as the cancel button, so only its label returns to import or
			// export; clearing mIsCancel lets the next press start a job.
			case MESSAGE_WHAT_CANCEL:
				mLinearLayoutProgress.setVisibility(View.GONE);
				mOKBtn.setText(mIsImport ? R.string.iodialog_event_import
						: R.string.iodialog_event_export);
				mProgressCount = 0;
				mParserLength = 0;
				mFilePathTv.setText(""); // 清空显示
				mIsCancel = false;
				break;
			// exportFile was set by the export method that started the job, and it picks the label
			// shown in the message. A failed export shows its own message and resets the same way.
			case MESSAGE_WHAT_EXPORT_FAILED:
			case MESSAGE_WHAT_EXPORT_NO_ENERTY:
				String exportFileStr;
				if (EXPORT_FILE_CONTACT.equals(exportFile)) {
					exportFileStr = getString(R.string.export_file_contacts);
				} else {
					exportFileStr = getString(R.string.export_file_calllog);
				}

				// The empty case fills the contacts or call-log label into the message; the failed
				// case shows a fixed write-error text.
				Toast.makeText(MainActivity.this,
						msg.what == MESSAGE_WHAT_EXPORT_FAILED
								? getString(R.string.export_file_write_error)
								: getString(R.string.export_file_empty, exportFileStr),
						Toast.LENGTH_LONG).show();
				mLinearLayoutProgress.setVisibility(View.GONE);
				mOKBtn.setVisibility(View.VISIBLE);
				mOKBtn.setText(R.string.iodialog_event_export);
				mProgressCount = 0;
				mParserLength = 0;
				mFilePathTv.setText(""); // 清空显示
				break;
			}
		}
	};
	private NotificationManager mNotifyMgr;
	private Notification mNotification;

	private List<Object> mCsvTitleValue;

	private Map<Integer, Integer> mCsvMap;

	private VCardImportProcessor mVCardImportPro;
	private CsvImportProcessor mCsvImportPro;
	private XmlImportProcessor mXmlImportPro;

	/**
	 * Shows or hides the USB and external-card buttons by comparing the event's data path with
	 * each storage root; INVISIBLE keeps the button's space in the layout.
	 */
	private BroadcastReceiver UdiskStateReceiver = new BroadcastReceiver() { // 临时注册USB挂载与卸载时间接受器
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) { // 收到挂载事件

				if (intent.getData().getPath()
						.equals(Environment.getUsbStorageDirectory().getPath())) { // 判断是否为USB广播

					mRadioButtonFilePathUDisk.setVisibility(View.VISIBLE);

				} else if (intent
						.getData()
						.getPath()
						.equals(Environment.getExternalSdcardStorageDirectory()
								.getPath())) {
					mRadioButtonFilePathExtSDCard.setVisibility(View.VISIBLE);
				}

			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) { // 收到卸载事件
				if (intent.getData().getPath()
						.equals(Environment.getUsbStorageDirectory().getPath())) { // 判断是否为USB广播

					mRadioButtonFilePathUDisk.setVisibility(View.INVISIBLE);

				} else if (intent
						.getData()
						.getPath()
						.equals(Environment.getExternalSdcardStorageDirectory()
								.getPath())) {

					mRadioButtonFilePathExtSDCard
							.setVisibility(View.INVISIBLE);

				}

			}
		}
	};

	/**
	 * A ringing or off-hook phone pauses any active processor, and a return to idle resumes it;
	 * the state is also kept in mPhoneState.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.d(TAG, "onCallStateChanged: " + state);

			mPhoneState = state;
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				pauseImportExport();
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				resumeImportExport();
				break;
			}

		}
	};
	private Spinner mCsvTypeSpinner;
	private Spinner mCsvSeparatorSpinner; // 分隔符选择
	private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;
	private AccountManager mAccountManager;
	/**
	 * Account chosen in showSelectDialog and passed to the import processors; null stands for the
	 * local-account row.
	 */
	private Account mAccount = null;
	private Account[] mAccountList;
	/**
	 * True only between an account pick in showSelectDialog and its re-entry into
	 * startImportExport, so that second pass skips the account dialog.
	 */
	private boolean isStartIExport;

	/**
	 * Views are looked up before any listener is set, because the listeners and
	 * updateCsvTypeSpinner read those fields straight away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create the ConfigMonitor instance.
		ConfigMonitor.getInstance();

		setContentView(R.layout.main_activity);

		mAccountManager = AccountManager.get(MainActivity.this);
		mOnCheckedChange = new OnCheckedChange();

		mCsvTitleValue = new ArrayList<Object>();
		mCsvMap = new HashMap<Integer, Integer>();

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar_import_export);
		mProgressPercent = (TextView) findViewById(R.id.TextView_progress_percent);
		mLinearLayoutProgress = (LinearLayout) findViewById(R.id.linearlayout_progress_percent);
		mShowBtn = (Button) findViewById(R.id.button_browse_file);
		mOKBtn = (Button) findViewById(R.id.okButton);
		mRadioGroupEventType = (RadioGroup) findViewById(R.id.event_type);
		mRadioGroupFilePath = (RadioGroup) findViewById(R.id.event_filepath);
		mRadioGroupFileType = (RadioGroup) findViewById(R.id.event_filetype);
		mRadioGroupEncoding = (RadioGroup) findViewById(R.id.event_encoding);
		mRadioButtonFilePathUDisk = (RadioButton) findViewById(R.id.event_filepath_usb);
		mRadioGroupFileContent = (RadioGroup) findViewById(R.id.event_filecontent);
		mRadioButtonCalllog = (RadioButton) findViewById(R.id.file_calllog);
		mRadioButtonContacts = (RadioButton) findViewById(R.id.file_contacts);

		mRadioButtonTypeVcf = (RadioButton) findViewById(R.id.event_filetype_vcf);
		mRadioButtonTypeCsv = (RadioButton) findViewById(R.id.event_filetype_csv);
		mRadioButtonFilePathExtSDCard = (RadioButton) findViewById(R.id.event_filepath_external_sdcard);
		mChangeTextView = (TextView) findViewById(R.id.textview_change_port);

		mLinearLayoutProgressPercent = (LinearLayout) findViewById(R.id.linearlayout_progress_percent);

		mFilePathTv = (TextView) findViewById(R.id.textView_file_path);
		final View csvTypeLayout = findViewById(R.id.csv_type_layout);

		// Call-log export starts disabled; the event-type listener enables it for export and
		// disables it again for import.
		mRadioButtonCalllog.setEnabled(false);
		mRadioButtonCalllog.setTextColor(Color.DKGRAY);

		mRadioButtonContacts.setChecked(true);

		// Call logs cannot be written as vCard, so choosing them disables the vCard button, forces
		// CSV and hides the CSV type choice; choosing contacts turns vCard back on and checks it.
		mRadioGroupFileContent
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.file_contacts:
							SetViewEnable(mRadioButtonTypeVcf, true);
							mRadioButtonTypeVcf.setChecked(true);
							csvTypeLayout.setVisibility(View.VISIBLE);
							break;
						case R.id.file_calllog:
							SetViewEnable(mRadioButtonTypeVcf, false);
							mRadioButtonTypeCsv.setChecked(true);
							csvTypeLayout.setVisibility(View.GONE);
							break;

						default:
							break;
						}

					}
				});

		mOKBtn.setOnClickListener(this);
		mShowBtn.setOnClickListener(this);

		// Import handles contacts only, so it disables call log and checks contacts. Both branches
		// clear the path and rebuild the CSV type list, because the list differs by direction.
		mRadioGroupEventType
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						switch (checkedId) {
						case R.id.event_import:
							SetViewEnable(mRadioButtonCalllog, false);
							mRadioButtonContacts.setChecked(true);
							mChangeTextView
									.setText(R.string.import_file_brower_text);
							mOKBtn.setText(R.string.iodialog_event_import);
							mFilePathTv.setText(""); // 清空显示
							csvTypeLayout.setVisibility(View.VISIBLE);
							updateCsvTypeSpinner();
							break;
						case R.id.event_export:
							SetViewEnable(mRadioButtonCalllog, true);
							mChangeTextView
									.setText(R.string.export_file_brower_text);
							mOKBtn.setText(R.string.iodialog_event_export);
							mFilePathTv.setText(""); // 清空显示
							if (!GlobalConfig.supportTelvivikCSV()) {
								csvTypeLayout.setVisibility(View.GONE);
							}
							updateCsvTypeSpinner();
							break;
						default:
							break;
						}
					}
				});

		mRadioGroupFilePath.setOnCheckedChangeListener(mOnCheckedChange);

		View csvSettings = findViewById(R.id.event_csv_layout);

		mCsvTypeSpinner = (Spinner) findViewById(R.id.spinner_csv_type);

		mCsvSeparatorSpinner = (Spinner) findViewById(R.id.spinner_csv_separator_type);
		updateCsvTypeSpinner();

		// Also forwards to mOnCheckedChange so the shown path is cleared. CSV defaults to GBK
		// under a zh-CN locale and to UTF-8 otherwise; any other type forces UTF-8.
		mRadioGroupFileType
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						mOnCheckedChange.onCheckedChanged(group, checkedId);
						if (checkedId == R.id.event_filetype_csv) {
							csvSettings.setVisibility(View.VISIBLE);
							Locale locale = getResources().getConfiguration().locale;
							if (locale.getCountry().equals("CN")
									&& locale.getLanguage().equals("zh")) {
								mRadioGroupEncoding
										.check(R.id.event_encoding_gbk);
							} else {
								mRadioGroupEncoding
										.check(R.id.event_encoding_utf8);
							}
						} else {
							csvSettings.setVisibility(View.GONE);
							mRadioGroupEncoding.check(R.id.event_encoding_utf8);
						}
					}
				});

		// Sets the starting visibility from the current mount state; UdiskStateReceiver keeps it
		// up to date afterwards.
		if (isMountUSB()) {
			mRadioButtonFilePathUDisk.setVisibility(View.VISIBLE);
		} else {
			mRadioButtonFilePathUDisk.setVisibility(View.INVISIBLE);
		}

		if (isMountExternalSDCard()) {
			mRadioButtonFilePathExtSDCard.setVisibility(View.VISIBLE);
		} else {
			mRadioButtonFilePathExtSDCard.setVisibility(View.INVISIBLE);
		}
		// The receiver and the call-state listener registered here are both released in onDestroy.
		register();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Greys out a disabled button's text, since setEnabled alone leaves the white colour in place.
	 */
	private void SetViewEnable(RadioButton radioButton, boolean enable) {
		radioButton.setEnabled(enable);
		radioButton.setTextColor(enable ? Color.WHITE : Color.DKGRAY);
	}

	/**
	 * Returns true only when the USB storage is mounted and its root is a readable directory, or,
	 * failing that, when mkdirs succeeds in creating it.
	 */
	public boolean isMountUSB() { // 判断是否已插入USB设备
		boolean read = false;
		String state = Environment.getUsbStorageState(); // 获取USB设备是否插入
		if (state.equals(Environment.MEDIA_MOUNTED)) { // 已经插入
			File sdcardDir = Environment.getUsbStorageDirectory(); // 获取根目录
			if ((sdcardDir.exists() && sdcardDir.isDirectory()
					&& sdcardDir.canRead() ? true : sdcardDir.mkdirs())) { // 判断目录是否存在，不存在则创建
				read = true;

			}
		}
		return read;
	}

	/**
	 * Same test as isMountUSB, applied to the external SD card root.
	 */
	public boolean isMountExternalSDCard() { // 判断是否已插入外部SD卡
		boolean read = false;
		String state = Environment.getExternalSdcardStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) { // 已经插入
			File sdcardDir = Environment.getExternalSdcardStorageDirectory(); // 获取根目录

			if ((sdcardDir.exists() && sdcardDir.isDirectory()
					&& sdcardDir.canRead() ? true : sdcardDir.mkdirs())) { // 判断目录是否存在，不存在则创建

				read = true;
			}
		}
		return read;
	}

	/**
	 * The Bundle from onClick supplies the start folder and the extension. The images map links
	 * suffixes to icons, and the filter string becomes, for example, ".csv;" for CSV. The chosen
	 * path is passed to filePathText.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		if (id == DIALOG_FILE_SELECT) {
			String filePath = args.getString(KEY_FILE_PATH);
			final String fileType = args.getString(KEY_FILE_TYPE);
			Map<String, Integer> images = new HashMap<String, Integer>();
			// 可以为特定后缀的文件与特定的图标建立关联
			images.put(OpenFileDialog.sRoot, R.drawable.filepicker_other_folder); // 根目录图标
			images.put("..", R.drawable.filepicker_return); // 返回上一层的图标
			images.put(".",
					R.drawable.filepicker_other_folder); // 文件夹图标
			images.put(fileType, R.drawable.filepicker_file); // 文件的图标

			// 任选文件
			images.put("", R.drawable.filepicker_other_folder);

			// 新建dialog实例
			dialog = OpenFileDialog.createDialog(id, this,
					getString(R.string.file_dialog_title),
					new FileSelectCallback() {
						@Override
						public void onFileSelected(String fileName) {
							filePathText(fileName, fileType);
						}
					}, "." + fileType + ";", images, filePath);

		}
		return dialog;
	}

	/**
	 * For import, the picked file is shown as it is. For export, the pick is treated as a folder:
	 * a trailing .csv, .vcf or .xml name is cut off at the last "/", a "/" is added if missing,
	 * and a generated name is appended. For example, picking "/mnt/sdcard/a/old.csv" for a CSV
	 * export gives "/mnt/sdcard/a/" plus getCurrentTime() plus ".csv".
	 */
	private void filePathText(String filepath, String fileType) {
		if (mRadioGroupEventType.getCheckedRadioButtonId() == R.id.event_import) {
			mFilePathTv.setText(filepath); // 把文件路径显示在TextView上
		} else {
			if (filepath.endsWith(".csv") || filepath.endsWith(".vcf")
					|| filepath.endsWith(".xml")) {

				int end = filepath.lastIndexOf("/");
				filepath = filepath.substring(0, end);
			}

			if (!filepath.endsWith("/")) {
				filepath += "/";
			}
			mFilePathTv.setText(filepath + getCurrentTime() + "." + fileType);
		}

		// mFileName is taken from the trimmed text actually shown, so it holds only the final
		// name, such as "old.csv".
		String shownPath = mFilePathTv.getText().toString().trim();
		mFileName = shownPath.substring(shownPath.lastIndexOf("/") + 1,
				shownPath.length());
	}

	/**
	 * Rebuilds the CSV type list for the current direction, and the Telvivik lists replace the
	 * default only when GlobalConfig.supportTelvivikCSV() is true. It must run again whenever the
	 * event type changes, since getCsvTypeFromSpinner reads positions in this list.
	 */
	private void updateCsvTypeSpinner() {
		ManageProperty property = getImportExportManage();
		String[] supportedTypes = getResources().getStringArray(
				R.array.csv_import_types);

		if (property.getEventType() == MANAGE_EVENT_TYPE_IMPORT) {
			if (GlobalConfig.supportTelvivikCSV()) {
				supportedTypes = getResources().getStringArray(
						R.array.csv_import_types_with_telvivik);
			}
		} else if (property.getEventType() == MANAGE_EVENT_TYPE_EXPORT) {
			if (GlobalConfig.supportTelvivikCSV()) {
				supportedTypes = getResources().getStringArray(
						R.array.csv_export_types_with_telvivik);
			}
		}
		// A new adapter puts the selection back at position 0, so changing direction resets the
		// CSV type.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, supportedTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCsvTypeSpinner.setAdapter(adapter);
	}

	/**
	 * Maps the spinner position to a CSV type. Without Telvivik CSV support, position 1 is shifted
	 * to type 2, so type 1 is only returned when that support is on; for example 0 gives 0, 1
	 * gives 2 and 2 gives 2.
	 */
	private int getCsvTypeFromSpinner() {
		int csvType = mCsvTypeSpinner.getSelectedItemPosition();
		if (!GlobalConfig.supportTelvivikCSV() && csvType == 1) {
			csvType = 2;
		}
		return csvType;
	}

	/**
	 * selectedIndex comes from CSVMapActivity, or is null when the headers matched a known layout.
	 * The state is set to ACTIVE before the thread starts, so pauseImportExport can reach the
	 * processor at once.
	 */
	private void importCsv(String encoding, Account account,
			int[] selectedIndex) {
		String filePath = mFilePathTv.getText().toString();

		int csvSeparatorType = mCsvSeparatorSpinner.getSelectedItemPosition();
		int csvType = getCsvTypeFromSpinner();
		mCsvImportPro = new CsvImportProcessor(MainActivity.this, filePath,
				encoding, csvType, csvSeparatorType, account);

		if (selectedIndex != null) {
			mCsvImportPro.setSelectedIndex(selectedIndex);
		}
		mCsvImportPro.setImportListener(this);
		mCsvImportPro.setState(ImportExportConstant.STATE_ACTIVE);
		new Thread(mCsvImportPro).start();
	}

	/**
	 * A failure to create the file is only logged. Setting exportFile before the thread starts
	 * ensures a no-entry message names the right content; the content radio decides between
	 * contacts and call logs.
	 */
	private void exportCsv(String encoding) {
		String filePath = mFilePathTv.getText().toString();
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		int csvType = getCsvTypeFromSpinner();
		int csvSeparatorType = mCsvSeparatorSpinner.getSelectedItemPosition();

		if (mRadioButtonContacts.isChecked()) {
			exportFile = EXPORT_FILE_CONTACT;
			mCsvExportPro = new CsvExportProcessor(MainActivity.this, filePath,
					encoding, csvType, csvSeparatorType);

			mCsvExportPro.setExportListener(this);
			mCsvExportPro.setState(ImportExportConstant.STATE_ACTIVE);
			new Thread(mCsvExportPro).start();
		} else {
			exportFile = EXPORT_FILE_CALLLOG;
			mCsvCallsExportPro = new CsvCallsExportProcessor(
					MainActivity.this, filePath, encoding, csvType,
					csvSeparatorType);
			mCsvCallsExportPro.setExportListener(this);
			new Thread(mCsvCallsExportPro).start();
		}
	}

	/**
	 * Uses two streams. The one built from FileInputStream is consumed by
	 * constructVCardImportRequest to count entries and detect the version, and input, opened
	 * through the content resolver, is handed to the processor for the real import.
	 */
	private void importVCard(String encoding, Account account) {
		String filePath = mFilePathTv.getText().toString();
		File file = new File(filePath);
		Uri fileUri = Uri.fromFile(file);
		ImportRequest request = null;
		InputStream input = null;
		try {
			input = getContentResolver().openInputStream(fileUri);
			FileInputStream is = new FileInputStream(file);
			request = constructVCardImportRequest(is, file);
		} catch (FileNotFoundException e) {
			// A file that cannot be opened is refused below like a malformed one.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (VCardException e) {
			e.printStackTrace();
		}

		// A null request means opening or pre-parsing failed. OK is shown again so the user can
		// retry, and input is closed because no processor will take it.
		if (request == null) {
			Toast.makeText(MainActivity.this, R.string.import_file_error,
					Toast.LENGTH_LONG).show();
			mOKBtn.setVisibility(View.VISIBLE);
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		} else {
			mVCardImportPro = new VCardImportProcessor(MainActivity.this,
					input, encoding, request, account);
			mVCardImportPro.setImportListener(this);
			mVCardImportPro.setState(ImportExportConstant.STATE_ACTIVE);
			new Thread(mVCardImportPro).start();
		}
	}

	/**
	 * Opens the output through the content resolver and hands it to the processor together with
	 * the path; an IOException here is only logged.
	 */
	private void exportVCard(String encoding) {
		String filePath = mFilePathTv.getText().toString();
		File file = new File(filePath);
		Uri fileUri = Uri.fromFile(file);
		OutputStream output = null;
		try {

			output = getContentResolver().openOutputStream(fileUri);
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		exportFile = EXPORT_FILE_CONTACT;
		mVCardExportPro = new VCardExportProcessor(MainActivity.this, filePath,
				output, encoding);
		mVCardExportPro.setExportListener(this);
		mVCardExportPro.setState(ImportExportConstant.STATE_ACTIVE);
		new Thread(mVCardExportPro).start();
	}

	/**
	 * Import-only counterpart of importCsv for XML, with no pre-parse; the processor reads the
	 * file itself.
	 */
	private void importXml(String encoding, Account account) {
		String filePath = mFilePathTv.getText().toString();
		mXmlImportPro = new XmlImportProcessor(MainActivity.this, filePath,
				encoding, account);
		mXmlImportPro.setImportListener(this);
		mXmlImportPro.setState(ImportExportConstant.STATE_ACTIVE);
		new Thread(mXmlImportPro).start();
	}

	/**
	 * Mirrors exportCsv: creates the file if missing, sets exportFile, then starts a contacts or
	 * call-log XML processor on its own thread.
	 */
	private void exportXml(String encoding) {
		String filePath = mFilePathTv.getText().toString();
		Log.i(TAG, " exportXml filePath = " + filePath);
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		if (mRadioButtonContacts.isChecked()) {
			exportFile = EXPORT_FILE_CONTACT;
			mXmlExportPro = new XmlExportProcessor(MainActivity.this, filePath,
					encoding);
			mXmlExportPro.setExportListener(this);
			mXmlExportPro.setState(ImportExportConstant.STATE_ACTIVE);
			new Thread(mXmlExportPro).start();
		} else {
			exportFile = EXPORT_FILE_CALLLOG;
			mXmlCallsExportPro = new XmlCallsExportProcessor(
					MainActivity.this, filePath, encoding);
			mXmlCallsExportPro.setExportListener(this);
			new Thread(mXmlCallsExportPro).start();
		}
	}

	/**
	 * Formats count/total as a whole percent, so 3 of 12 gives "25%" and 1 of 3 gives "33%". The
	 * division is done in doubles, so a zero total gives NaN or infinity instead of throwing.
	 */
	public String percent(double count, double total) {
		NumberFormat nf = NumberFormat.getPercentInstance();

		nf.setMinimumFractionDigits(0);

		return nf.format(count / total);
	}

	/**
	 * Runs on the processor thread. The total is set and the count reset before the message is
	 * posted, so the handler sizes the bar correctly; setting mIsCancel turns the next OK press
	 * into a cancel.
	 */
	@Override
	public void onImportStart(int length) {
		Log.i(TAG, "***********importStart length=" + length);
		mParserLength = length;
		mProgressCount = 0;
		Message msg = new Message();
		msg.what = MESSAGE_WHAT_PROGRESS_VISIBLE;
		mHandler.sendMessage(msg);
		mIsImport = true;
		ImportUtils.sendImportStartEvent(this);
		mIsCancel = true;

	}

	/**
	 * One PARSER message is posted per entry; the handler redraws from the shared count.
	 */
	@Override
	public void onImportOneEntry() {
		mProgressCount++;
		Message msg = new Message();
		msg.what = MESSAGE_WHAT_PARSER;
		mHandler.sendMessage(msg);
	}

	/**
	 * mIsCancel is cleared here, on the worker thread, before the handler runs, so OK starts a new
	 * job even if it is pressed before the UI resets.
	 */
	@Override
	public void onImportCompleted() {

		Message msg = new Message();
		msg.what = MESSAGE_WHAT_IMPORT_COMPLETED;
		mHandler.sendMessage(msg);
		ImportUtils.sendImportCompleteEvent(this);
		mIsCancel = false;
	}

	/**
	 * Unlike onImportStart, this does not zero mProgressCount; it relies on the previous job's
	 * completion or cancel handler having reset it.
	 */
	@Override
	public void onExportStart(int length) {
		mParserLength = length;
		Log.i(TAG, "********exportStart length=" + mParserLength);

		Message msg = new Message();
		msg.what = MESSAGE_WHAT_PROGRESS_VISIBLE;
		mHandler.sendMessage(msg);
		mIsImport = false;
		mIsCancel = true;

	}

	@Override
	public void onExportOneEntry() {
		mProgressCount++;
		Message msg = new Message();
		msg.what = MESSAGE_WHAT_PARSER;
		mHandler.sendMessage(msg);

	}

	@Override
	public void onExportCompleted() {
		Message msg = new Message();
		msg.what = MESSAGE_WHAT_EXPORT_COMPLETED;
		mHandler.sendMessage(msg);
		mIsCancel = false;
	}

	/**
	 * Called when the chosen content has nothing to export; the handler shows a message naming
	 * exportFile's label.
	 */
	@Override
	public void onExportNoEntry() {
		Message msg = new Message();
		msg.what = MESSAGE_WHAT_EXPORT_NO_ENERTY;
		mHandler.sendMessage(msg);
		mIsCancel = false;
	}

	/**
	 * Shares the handler's reset path with the no-entry case, but shows the write-error text.
	 */
	@Override
	public void onExportFailed() {
		Message msg = new Message();
		msg.what = MESSAGE_WHAT_EXPORT_FAILED;
		mHandler.sendMessage(msg);
		mIsCancel = false;
	}

	/**
	 * First parses with the 2.1 parser. A VCardVersionException means the file needs 3.0, so it
	 * parses again; a second version error becomes a VCardException, which importVCard treats as
	 * refusal. Either way, the counter supplies the entry count and the detector the estimated
	 * type and charset.
	 */
	private ImportRequest constructVCardImportRequest(InputStream is, File file)
			throws IOException, VCardException {

		VCardEntryCounter counter = null;
		VCardSourceDetector detector = null;
		int parseType = VCARD_VERSION_V21;
		try {
			VCardParser parser = new VCardParser_V21();
			try {
				counter = new VCardEntryCounter();
				detector = new VCardSourceDetector();

				parser.addInterpreter(counter);
				parser.addInterpreter(detector);
				parser.parse(is);
			} catch (VCardVersionException e1) {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				// The 2.1 pass consumed the stream, so the 3.0 pass reads the file afresh.
				is = new FileInputStream(file);
				parseType = VCARD_VERSION_V30;
				parser = new VCardParser_V30();
				try {
					counter = new VCardEntryCounter();
					detector = new VCardSourceDetector();
					parser.addInterpreter(counter);
					parser.addInterpreter(detector);
					parser.parse(is);
				} catch (VCardVersionException e2) {
					throw new VCardException("vCard with unspported version.");
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (VCardNestedException e) {
			// A nested vCard falls back to the default version.
			parseType = VCARD_VERSION_V21;
		}

		// parseType is the version of the parser that finished, VCARD_VERSION_V21 or
		// VCARD_VERSION_V30, never VCARD_VERSION_AUTO_DETECT.
		// counter and detector are created before either parse call, so they are not null here
		// even when a nested vCard ended parsing early.
		return new ImportRequest(detector.getEstimatedType(),
				detector.getEstimatedCharset(), parseType, counter.getCount());

	}

	/**
	 * Builds the export file name as a content label plus year-month-day-hour-minute.
	 * Calendar.MONTH counts from 0, hence the +1, and numbers are not zero-padded, so minute 5
	 * appears as "5".
	 */
	private String getCurrentTime() {
		Calendar cal = Calendar.getInstance();
		final int Y = cal.get(Calendar.YEAR);
		final int M = cal.get(Calendar.MONTH) + 1;
		final int D = cal.get(Calendar.DATE);
		final int H = cal.get(Calendar.HOUR_OF_DAY);
		final int Mi = cal.get(Calendar.MINUTE);

		StringBuilder sb = new StringBuilder(Y + "-" + M + "-" + D + "-" + H
				+ "-" + Mi);
		if (mRadioButtonContacts.isChecked()) {

			sb.insert(0, getString(R.string.export_file_contacts));
		} else {

			sb.insert(0, getString(R.string.export_file_calllog));
		}

		return sb.toString();
	}

	/**
	 * mNotifyMgr is set in onStart, so this must not run before onStart. FLAG_AUTO_CANCEL removes
	 * the notification once tapped, and in the intent branch SINGLE_TOP reuses a running instance
	 * instead of stacking a new one.
	 */
	private void showNotification(int notifyId, String tickerText,
			String contentTitle) {
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_notification;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		String title = null;
		if (mIsImport) {
			title = getString(R.string.iodialog_event_import);
		} else {
			title = getString(R.string.iodialog_event_export);
		}
		if (title.equals(getString(R.string.import_export_completed_title))) {
			mNotification.setLatestEventInfo(this, title, contentTitle, null);
		} else {
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			mNotification.setLatestEventInfo(this, title, contentTitle,
					contentIntent);
		}

		mNotifyMgr.notify(notifyId, mNotification);
	}

	/**
	 * The "file" data scheme is needed because media mount and eject intents carry a file URI; a
	 * filter without a data scheme does not match intents that have data.
	 */
	private void register() {

		IntentFilter UdiskStateFilter = new IntentFilter();
		UdiskStateFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		UdiskStateFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		UdiskStateFilter.addDataScheme("file");
		registerReceiver(UdiskStateReceiver, UdiskStateFilter);

	}

	/**
	 * Clears the progress notification that onStop may have posted when the user left during a
	 * job.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(NOTIFY_ID);
	}

	/**
	 * Re-applies the locale default whenever CSV is selected, so a manual encoding choice does not
	 * survive leaving and returning.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mRadioGroupFileType.getCheckedRadioButtonId() == R.id.event_filetype_csv) {
			Locale locale = getResources().getConfiguration().locale;
			if (locale.getCountry().equals("CN")
					&& locale.getLanguage().equals("zh")) {
				mRadioGroupEncoding.check(R.id.event_encoding_gbk);
			} else {
				mRadioGroupEncoding.check(R.id.event_encoding_utf8);
			}
		}

	}

	/**
	 * Restores only a part-finished job, the same range onSaveInstanceState writes; the -1
	 * defaults fail the test when nothing was saved.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int max = savedInstanceState.getInt(KEY_PROGRESS_MAX, -1);
		int cur = savedInstanceState.getInt(KEY_PROGRESS_COUNT, -1);
		if ((max > 0) && (cur > 0) && (cur < max)) {
			mParserLength = max;
			mProgressCount = cur;
			if (mLinearLayoutProgress != null) {
				mLinearLayoutProgress.setVisibility(View.VISIBLE);
				mProgressBar.setMax(mParserLength);
				mProgressBar.setProgress(0);
				mProgressBar.setIndeterminate(false);
				mProgressBar.setProgress(mProgressCount); // 实时更新进度条进度
				mProgressPercent.setText(" "
						+ percent(mProgressCount, mParserLength)); // 计算百分比
			}
		}
	}

	/**
	 * For example, 5 of 20 is saved, while 0 of 20 or 20 of 20 saves nothing.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ((mParserLength > 0) && (mProgressCount > 0)
				&& (mProgressCount < mParserLength)) {
			outState.putInt(KEY_PROGRESS_MAX, mParserLength);
			outState.putInt(KEY_PROGRESS_COUNT, mProgressCount);
		}
	}

	/**
	 * Posts a background-progress notification only for a part-finished job, choosing the import
	 * or export text from mIsImport.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ((mProgressCount != 0) && (mProgressCount != mParserLength)
				&& (mIsImport)) {
			showNotification(
					NOTIFY_ID,
					getString(R.string.importing_contacts_ticker),
					String.format(
							getString(R.string.importing_contacts_backstage),
							mFileName));
		} else if ((mProgressCount != 0) && (mProgressCount != mParserLength)
				&& (!mIsImport)) {
			showNotification(
					NOTIFY_ID,
					getString(R.string.exporting_contacts_ticker),
					String.format(
							getString(R.string.exporting_contacts_backstage),
							mFileName));
		}

	}

	/**
	 * Undoes both registrations made in onCreate, so the receiver and the listener do not outlive
	 * the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(UdiskStateReceiver);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * While a job is part way, Back sends the task to the background instead of finishing, so the
	 * running thread keeps its activity.
	 */
	@Override
	public void onBackPressed() {
		if ((mParserLength > 0) && (mProgressCount > 0)
				&& (mProgressCount < mParserLength)) {
			moveTaskToBack(false);
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The path and type are read fresh so the dialog opens in the selected root and filters on
		// the selected extension.
		case R.id.button_browse_file:
			String path = getImportExportManage().getFilePath();
			String fileType = getImportExportManage().getFileType();
			Log.i(TAG, "filetype=" + fileType);
			Bundle bundle = new Bundle();
			bundle.putString(KEY_FILE_PATH, path);
			bundle.putString(KEY_FILE_TYPE, fileType);
			removeDialog(DIALOG_FILE_SELECT); // 随时刻根据选择的导入或者导出类型能添加不同后缀名的文件
			showDialog(DIALOG_FILE_SELECT, bundle);

			break;
		case R.id.okButton:
			// While a job runs, OK cancels it: each running processor gets STATE_IDLE and is dropped,
			// so pause and resume can no longer reach it.
			if (mIsCancel) {
				if (mCsvImportPro != null) {
					mCsvImportPro.setState(ImportExportConstant.STATE_IDLE);
					mCsvImportPro = null;
				}
				if (mCsvExportPro != null) {
					mCsvExportPro.setState(ImportExportConstant.STATE_IDLE);
					mCsvExportPro = null;
				}
				if (mVCardImportPro != null) {
					mVCardImportPro.setState(ImportExportConstant.STATE_IDLE);
					mVCardImportPro = null;
				}
				if (mVCardExportPro != null) {
					mVCardExportPro.setState(ImportExportConstant.STATE_IDLE);
					mVCardExportPro = null;
				}
				if (mXmlImportPro != null) {
					mXmlImportPro.setState(ImportExportConstant.STATE_IDLE);
					mXmlImportPro = null;
				}
				if (mXmlExportPro != null) {
					mXmlExportPro.setState(ImportExportConstant.STATE_IDLE);
					mXmlExportPro = null;
				}
				if (mCsvCallsExportPro != null) {
					mCsvCallsExportPro.setState(ImportExportConstant.STATE_IDLE);
					mCsvCallsExportPro = null;
				}
				if (mXmlCallsExportPro != null) {
					mXmlCallsExportPro.setState(ImportExportConstant.STATE_IDLE);
					mXmlCallsExportPro = null;
				}
				Message msg = new Message();
				msg.what = MESSAGE_WHAT_CANCEL;
				mHandler.sendMessage(msg);

			} else {
				startImportExport();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Only a confirmed CSV import continues; every other outcome shows OK again, because
	 * startImportExport hid it before launching the map activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CSV_MAP) {
			if (RESULT_OK == resultCode) {
				// EXTRA_SELECTED holds the column indexes picked in CSVMapActivity and is handed on to
				// CsvImportProcessor.
				int[] selectedIndex = data.getIntArrayExtra(CSVMapUtils.EXTRA_SELECTED);
				ManageProperty property = getImportExportManage();
				if (property.getEventType() == MANAGE_EVENT_TYPE_IMPORT) {
					if (property.getFileType() == MANAGE_EVENT_FILETYPE_CSV) {
						importCsv(property.getEncoding(), mAccount,
								selectedIndex);
					} else {
						Log.w(TAG, "onActivityResult file type wrong!");
					}
				} else {
					Log.w(TAG, "onActivityResult not import!");
					mOKBtn.setVisibility(View.VISIBLE);
				}
			} else {
				Log.i(TAG, "onActivityResult RESULT_CANCELED!");
				mOKBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Import first asks for an account when any exist; the dialog sets isStartIExport and calls
	 * back in, which skips the question. vCard and XML then start directly, while CSV first checks
	 * the header. Export needs only a non-empty path.
	 */
	private void startImportExport() {
		ManageProperty property = getImportExportManage();
		if (property.getEventType() == MANAGE_EVENT_TYPE_IMPORT) {
			mAccountList = mAccountManager.getAccounts();
			// For example, two device accounts open a dialog of three rows; with no accounts, the
			// import goes ahead with mAccount unchanged.
			if (mAccountList.length > 0 && !isStartIExport) {
				showSelectDialog();
			} else {
				// Cleared before any early return below, so the next OK asks for the account again.
				isStartIExport = false;
				String filepath = mFilePathTv.getText().toString();
				// Accepts the path if it contains any of the three extensions anywhere, not only
				// at the end, so an empty path is refused here.
				if (!filepath.contains(".csv") && !filepath.contains(".vcf")
						&& !filepath.contains(".xml")) {
					Toast.makeText(getApplicationContext(),
							R.string.import_file_error, Toast.LENGTH_LONG)
							.show();
					return;
				}

				// OK is hidden from here on; each later failure branch shows it again before
				// returning.
				mOKBtn.setVisibility(View.GONE);
				if (property.getFileType() == MANAGE_EVENT_FILETYPE_VCARD) {
					importVCard(property.getEncoding(), mAccount);

				} else if (property.getFileType() == MANAGE_EVENT_FILETYPE_CSV) {
					Log.i(TAG, "mAccount:" + mAccount);
					// Csv Map Activity
					int csvSeparatorType = mCsvSeparatorSpinner
							.getSelectedItemPosition();

					filepath = mFilePathTv.getText().toString();

					// parse the header of source csv
					String[] headers = CSVMapUtils.parseHeaders(filepath,
							property.getEncoding(), csvSeparatorType);

					int csvType = getCsvTypeFromSpinner();

					// type 0 expects 94 or 92 columns, type 1 the Telvivik headers
					if ((csvType == 0
							&& headers != null && (headers.length == 94 || headers.length == 92))
							|| (csvType == 1
									&& headers != null && headers.length == CSVTelvivikUtils.HEADERS.length)) {
						importCsv(property.getEncoding(), mAccount, null);
					} else if ((csvType == 0
							&& headers != null
							&& headers.length != 94 && headers.length != 92)
							|| (csvType == 1
									&& headers != null && headers.length != CSVTelvivikUtils.HEADERS.length)) {
						Toast.makeText(MainActivity.this,
								getString(R.string.import_file_error),
								Toast.LENGTH_SHORT).show();
						mOKBtn.setVisibility(View.VISIBLE);
						Log.w(TAG,
								"start map activity error, CSV Type do not match CSV Separator!");
						return;
					} else {

						Intent intent = new Intent(MainActivity.this,
								CSVMapActivity.class);
						// A single column cannot be mapped, so a null or one-item header is
						// refused like a mismatch.
						if (headers != null && headers.length > 1) {
							intent.putExtra(CSVMapUtils.EXTRA_CANDIDATE, headers);
						} else {
							Toast.makeText(MainActivity.this,
									getString(R.string.import_file_error),
									Toast.LENGTH_SHORT).show();
							mOKBtn.setVisibility(View.VISIBLE);
							Log.w(TAG, "start map activity error, header is null!");
							return;
						}

						startActivityForResult(intent, REQUEST_CSV_MAP);
					}
				} else if (property.getFileType() == MANAGE_EVENT_FILETYPE_XML) {
					importXml(property.getEncoding(), mAccount);
				}
			}
		} else if (property.getEventType() == MANAGE_EVENT_TYPE_EXPORT) {
			if (mFilePathTv.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(),
						R.string.emport_file_error, Toast.LENGTH_LONG).show();

				return;
			}

			mOKBtn.setVisibility(View.GONE);
			if (property.getFileType() == MANAGE_EVENT_FILETYPE_VCARD) {
				exportVCard(property.getEncoding());
			} else if (property.getFileType() == MANAGE_EVENT_FILETYPE_CSV) {
				exportCsv(property.getEncoding());
			} else if (property.getFileType() == MANAGE_EVENT_FILETYPE_XML) {
				exportXml(property.getEncoding());
			}
		}
		// Cleared on the export path too, so an account pick never carries over to a later run.
		isStartIExport = false;
	}

	/**
	 * Lists each account name, plus a final row "local account". For example, with two accounts,
	 * row index 2 sets mAccount to null and rows 0 and 1 pick those accounts.
	 */
	private void showSelectDialog() {
		final String[] sMails = new String[mAccountList.length + 1];
		for (int i = 0; i < sMails.length - 1; i++) {
			sMails[i] = mAccountList[i].name;
		}
		sMails[sMails.length - 1] = "local account";
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(getResources().getString(R.string.select_account));
		builder.setItems(sMails, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == sMails.length - 1) {
					mAccount = null;
				} else {
					mAccount = mAccountList[which];
				}
				isStartIExport = true;
				builder.create().dismiss();
				startImportExport();
			}
		});
		builder.create().show();

	}

	/**
	 * Builds a snapshot of the four radio groups; a group with no checked button leaves the
	 * matching field unset.
	 */
	private ManageProperty getImportExportManage() {
		ManageProperty property = new ManageProperty();

		switch (mRadioGroupEventType.getCheckedRadioButtonId()) {
		case R.id.event_import:
			property.setEventType(MANAGE_EVENT_TYPE_IMPORT);
			break;
		case R.id.event_export:
			property.setEventType(MANAGE_EVENT_TYPE_EXPORT);
			break;
		default:
			break;
		}

		switch (mRadioGroupFilePath.getCheckedRadioButtonId()) {
		case R.id.event_filepath_sdcard: // 指定文件夹
			property.setFilePath(MANAGE_EVENT_FILEPATH_SDCARD);
			break;
		case R.id.event_filepath_usb:
			property.setFilePath(MANAGE_EVENT_FILEPATH_UDISK);
			break;
		case R.id.event_filepath_external_sdcard:
			property.setFilePath(MANAGE_EVENT_FILEPATH_EXTSDCARD);
			break;
		default:
			break;
		}

		switch (mRadioGroupFileType.getCheckedRadioButtonId()) {
		case R.id.event_filetype_vcf:
			property.setFileType(MANAGE_EVENT_FILETYPE_VCARD);
			break;
		case R.id.event_filetype_csv:
			property.setFileType(MANAGE_EVENT_FILETYPE_CSV);
			break;
		case R.id.event_filetype_xml:
			property.setFileType(MANAGE_EVENT_FILETYPE_XML);
			break;
		default:
			break;
		}

		switch (mRadioGroupEncoding.getCheckedRadioButtonId()) {
		case R.id.event_encoding_gbk:
			property.setEncoding(MANAGE_EVENT_ENCODING_GBK);
			break;
		case R.id.event_encoding_utf8:
			property.setEncoding(MANAGE_EVENT_ENCODING_UTF8);
			break;
		default:
			break;
		}

		return property;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	/**
	 * Every menu item opens SettingsActivity, whichever item was chosen.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Clears the shown path, because a path picked under another root or file type no longer fits
	 * the new choice.
	 */
	public class OnCheckedChange implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			mFilePathTv.setText(""); // 清空显示
		}
	}

	private void pauseImportExport() {
		// Pause moves only active processors to paused, and resume moves only paused ones back to
		// active, so a processor cancelled to STATE_IDLE stays stopped.
		if (mCsvImportPro != null
				&& ImportExportConstant.STATE_ACTIVE == mCsvImportPro.getState()) {
			mCsvImportPro.setState(ImportExportConstant.STATE_PAUSED);
		}

		if (mCsvExportPro != null
				&& ImportExportConstant.STATE_ACTIVE == mCsvExportPro.getState()) {
			mCsvExportPro.setState(ImportExportConstant.STATE_PAUSED);
		}

		if (mVCardImportPro != null
				&& ImportExportConstant.STATE_ACTIVE == mVCardImportPro
						.getState()) {
			mVCardImportPro.setState(ImportExportConstant.STATE_PAUSED);
		}

		if (mVCardExportPro != null
				&& ImportExportConstant.STATE_ACTIVE == mVCardExportPro
						.getState()) {
			mVCardExportPro.setState(ImportExportConstant.STATE_PAUSED);
		}

		if (mXmlImportPro != null
				&& ImportExportConstant.STATE_ACTIVE == mXmlImportPro.getState()) {
			mXmlImportPro.setState(ImportExportConstant.STATE_PAUSED);
		}

		if (mXmlExportPro != null
				&& ImportExportConstant.STATE_ACTIVE == mXmlExportPro.getState()) {
			mXmlExportPro.setState(ImportExportConstant.STATE_PAUSED);
		}

		if (mCsvCallsExportPro != null
				&& ImportExportConstant.STATE_ACTIVE == mCsvCallsExportPro.getState()) {
			mCsvCallsExportPro.setState(ImportExportConstant.STATE_PAUSED);
		}

		if (mXmlCallsExportPro != null
				&& ImportExportConstant.STATE_ACTIVE == mXmlCallsExportPro.getState()) {
			mXmlCallsExportPro.setState(ImportExportConstant.STATE_PAUSED);
		}
	}

	/**
	 * Runs when the call state returns to CALL_STATE_IDLE and undoes pauseImportExport for each
	 * processor still held.
	 */
	private void resumeImportExport() {

		if (mCsvImportPro != null
				&& ImportExportConstant.STATE_PAUSED == mCsvImportPro.getState()) {
			mCsvImportPro.setState(ImportExportConstant.STATE_ACTIVE);
		}

		if (mCsvExportPro != null
				&& ImportExportConstant.STATE_PAUSED == mCsvExportPro.getState()) {
			mCsvExportPro.setState(ImportExportConstant.STATE_ACTIVE);
		}

		if (mVCardImportPro != null
				&& ImportExportConstant.STATE_PAUSED == mVCardImportPro
						.getState()) {
			mVCardImportPro.setState(ImportExportConstant.STATE_ACTIVE);
		}

		if (mVCardExportPro != null
				&& ImportExportConstant.STATE_PAUSED == mVCardExportPro
						.getState()) {
			mVCardExportPro.setState(ImportExportConstant.STATE_ACTIVE);
		}

		if (mXmlImportPro != null
				&& ImportExportConstant.STATE_PAUSED == mXmlImportPro.getState()) {
			mXmlImportPro.setState(ImportExportConstant.STATE_ACTIVE);
		}

		if (mXmlExportPro != null
				&& ImportExportConstant.STATE_PAUSED == mXmlExportPro.getState()) {
			mXmlExportPro.setState(ImportExportConstant.STATE_ACTIVE);
		}

		if (mCsvCallsExportPro != null
				&& ImportExportConstant.STATE_PAUSED == mCsvCallsExportPro.getState()) {
			mCsvCallsExportPro.setState(ImportExportConstant.STATE_ACTIVE);
		}

		if (mXmlCallsExportPro != null
				&& ImportExportConstant.STATE_PAUSED == mXmlCallsExportPro.getState()) {
			mXmlCallsExportPro.setState(ImportExportConstant.STATE_ACTIVE);
		}
	}
}
