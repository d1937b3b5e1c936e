/*
 * Runs contact import and export jobs as an Android IntentService, so every incoming intent is
 * handled one at a time on the service's worker thread. onHandleIntent picks the CSV encoding from
 * the locale, then dispatches by action and file type to a vCard, XML or CSV processor stored in
 * one of six fields and run directly. Import processors get this class as their listener, whose
 * callbacks drive a progress notification and delete the source file at the end. A phone-state
 * listener registered in onCreate pauses active processors during a call and reactivates them when
 * the line is idle; requests arriving during a call are dropped.
 */
package com.telvivik.exportmanager;

import android.accounts.Account;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.telvivik.config.ConfigManager;
import com.telvivik.config.GlobalConfig;
import com.telvivik.csvcard.CSVTelvivikUtils;
import com.telvivik.csvcard.CsvExportProcessor;
import com.telvivik.csvcard.CsvImportProcessor;
import com.telvivik.csvcard.map.CSVMapUtils;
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
import com.telvivik.xmlcard.XmlExportProcessor;
import com.telvivik.xmlcard.XmlImportProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

public class ImportExportService extends IntentService implements ImportListener {

    private static final String TAG = ImportExportService.class.getSimpleName();

    /**
     * Keys for reading the auto-provision setting from ConfigManager; a stored value of "0" turns
     * auto-provision off, while any other value, null included, leaves it on.
     */
    public static final String MODULE = "AUTOUPDATE CONFIG MODULE";
    public static final String SUBMODULE = null;
    public static final String AUTO_PROVISION_ITEM = "Contact Account";
    /**
     * Used both as the name of the Account built for auto-provision imports and in the query that
     * deletes that account's raw contacts, so the two stay matched.
     */
    private static final String DEFAULT_ACCOUNT_NAME = "Contacts Default Account";

    // parse file type
    private static final int TYPE_INVALID = -1;
    /**
     * Codes returned by parseImportType and parseExportType; TYPE_INVALID reaches only the default
     * branches, which log and do nothing else.
     */
    private static final int TYPE_VCF = 0;
    private static final int TYPE_XML = 1;
    private static final int TYPE_CSV = 2;

    /**
     * The file extra is a filesystem path handed straight to new File, and its last four
     * characters pick the parser.
     */
    private static final String ACTION_IMPORT_CONTACT = "com.telvivik.exportmanager.IMPORT_CONTACT";
    private static final String EXTRA_IMPORT_FILE = "file";
    // auto provision mode
    private static final String EXTRA_IMPORT_MODE = "mode";
    private static final String EXTRA_IMPORT_MODE_AUTO_PROVISION = "AP";

    private static final String ACTION_EXPORT_CONTACT = "com.telvivik.exportmanager.EXPORT_CONTACT";
    private static final String EXTRA_EXPORT_FORMAT = "format";

    /**
     * Broadcast by sendExportedCompleteEvent with the file name and a "start" or "stop" result.
     */
    private static final String ACTION_EXPORT_COMPELETE = "com.telvivik.exportmanager.EXPORT_COMPELETE";
    private static final String EXTRA_EXPORT_FILE = "filename";
    private static final String EXTRA_EXPORT_RESULT = "result";

    // notification
    private static final int NOTIFICATION_ID = 0x00;
    /**
     * The notification is refreshed only when the integer percent is a multiple of this step, such
     * as 0, 5 or 10, which keeps notify calls far fewer than entries.
     */
    private static final int NOTIFICATION_UPDATE_STEP = 5;

    /**
     * Built when the service object is created, so posted work runs on that thread rather than on
     * the worker thread that handles intents.
     */
    private Handler mHandler = new Handler();
    /**
     * Each field holds the latest processor of its kind so the call-state listener can reach it;
     * they are assigned just before run and never reset to null here.
     */
    private CsvImportProcessor mCsvImportPro;
    private CsvExportProcessor mCsvExportPro;
    private VCardImportProcessor mVCardImportPro;
    private VCardExportProcessor mVCardExportPro;
    private XmlImportProcessor mXmlImportPro;
    private XmlExportProcessor mXmlExportPro;

    /**
     * Set for each import request and read again in onImportCompleted to delete the imported file.
     */
    private String mFilename;
    /**
     * Stays null unless the request is an auto-provision import, in which case processors receive
     * the default account.
     */
    private Account mAccount;// saved contact account

    private NotificationManager mNotifyMgr;
    private NotificationCompat.Builder mBuilder;
    /**
     * Total reported by onImportStart and the entries counted since, the two inputs of the percent
     * in updateProgressNotification.
     */
    private int mParserLength;
    private int mProgressCount;

    /**
     * Written by the listener callback and checked at the start of every onHandleIntent, so new
     * work is refused while a call is ringing or off-hook.
     */
    private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(TAG, "onCallStateChanged: " + state);
            // Stored before the switch so the refusal check sees the new state even for values the
            // switch ignores.
            mPhoneState = state;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE :
                    resumeImportExport();
                    break;
                case TelephonyManager.CALL_STATE_RINGING :
                case TelephonyManager.CALL_STATE_OFFHOOK :
                    pauseImportExport();
                    break;
            }
        }
    };

    // CSV encoding, chosen by locale
    public String mCsvEncoding = "utf-8";
    /**
     * Both parts must match: only language zh with country CN selects gbk, so zh_TW or en_CN keep
     * utf-8.
     */
    static private final String LOCALE_CN = "CN";
    static private final String LOCALE_ZH = "zh";

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public ImportExportService(String name) {
        super(name);
    }

    /**
     * The system creates services through a no-argument constructor; this one names the worker
     * thread after the class.
     */
    public ImportExportService() {
        this(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called only for its side effect; the returned instance is not kept.
        ConfigMonitor.getInstance();
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Registered for the whole service lifetime so mPhoneState tracks calls from creation on.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Unregistered before super.onDestroy so no call-state callback reaches a destroyed
        // service.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        // Read for each intent, so a locale change between requests affects the next CSV job.
        Locale locale = getResources().getConfiguration().locale;
        if (locale.getCountry().equals(LOCALE_CN)
                && locale.getLanguage().equals(LOCALE_ZH)) {
            mCsvEncoding = "gbk";
        } else {
            mCsvEncoding = "utf-8";
        }
        // Any request, import or export, that arrives while not idle is only logged, not queued
        // for later.
        if (mPhoneState != TelephonyManager.CALL_STATE_IDLE) {
            Log.d(TAG, "Call State(" + mPhoneState + ") is no IDLE");
        } else if (ACTION_IMPORT_CONTACT.equals(action)) {
            // import contacts
            mFilename = intent.getStringExtra(EXTRA_IMPORT_FILE);
            String mode = intent.getStringExtra(EXTRA_IMPORT_MODE);
            // The file extra must be present, since a null path makes the File constructor throw.
            File file = new File(mFilename);
            if (!file.exists()) {
                Log.w(TAG, "Import contact error, file can't read or is not exist: " + mFilename);
            } else {
                String retConfig = ConfigManager.getInstance().getStringConfig(MODULE, SUBMODULE, AUTO_PROVISION_ITEM);
                boolean isAutoProvision = !("0".equals(retConfig));
                // Auto-provision needs both the config switch and the "AP" mode; the default
                // account's existing contacts are deleted first, so the import replaces them.
                if (isAutoProvision && EXTRA_IMPORT_MODE_AUTO_PROVISION.equals(mode)) {
                    mAccount = new Account(DEFAULT_ACCOUNT_NAME, getString(R.string.account_type_default));
                    deleteAutoProvisionAccountContacts();
                } else {
                    mAccount = null;
                }

                // Each job runs on this worker thread, so the next request waits until it ends.
                int importType = parseImportType(mFilename);
                switch (importType) {
                    case TYPE_VCF :
                        importVcf(file);
                        break;
                    case TYPE_XML :
                        importXml(mFilename);
                        break;
                    case TYPE_CSV :
                        importCsv(mFilename);
                        break;
                    default :
                        Log.w(TAG, "Import contact error, invalid type: " + mFilename);
                        break;
                }
            }
        } else if (ACTION_EXPORT_CONTACT.equals(action)) {
            // export contacts
            String type = intent.getStringExtra(EXTRA_EXPORT_FORMAT);
            // An unrecognised format still yields a file name, with no suffix, which is used only
            // in the log.
            int exportType = parseExportType(type);
            String filename = getExportedFilename(exportType);

            Log.i(TAG, "Export contact file type is " + type + ":" + exportType);
            switch (exportType) {
                case TYPE_VCF :
                    exportVcf(filename);
                    break;
                case TYPE_XML :
                    exportXml(filename);
                    break;
                case TYPE_CSV :
                    exportCsv(filename);
                    break;
                default :
                    Log.w(TAG, "Import contact error, invalid type: " + filename);
                    break;
            }
        }
    }

    /**
     * Restricts the RawContacts URI to one account by name and type query parameters; with no
     * selection, the delete removes every raw contact of that account.
     */
    public void deleteAutoProvisionAccountContacts() {
        // delete contact
        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME,
                        DEFAULT_ACCOUNT_NAME)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
                        this.getString(R.string.account_type_default))
                .build();
        getContentResolver().delete(rawContactUri, null, null);
    }

    @Override
    public void onImportStart(int length) {
        // Display notification progress
        mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Ongoing while importing, so the user cannot swipe the progress away until
        // onImportCompleted clears the flag.
        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.progress_notification_title))
                .setContentText("0%").setWhen(System.currentTimeMillis());
        mBuilder.setOngoing(true);
        // Reset per job, since these fields outlive a single request.
        mParserLength = length;
        mProgressCount = 0;
        showProgressNotification();
        // Applied only after the first notify, so later progress updates are built with no default
        // sound, vibration or lights.
        mBuilder.setDefaults(0);
        ImportUtils.sendImportStartEvent(this, true);
    }

    @Override
    public void onImportOneEntry() {
        mProgressCount++;
        updateProgressNotification();
    }

    @Override
    public void onImportCompleted() {
        // if update Contacts completed,update the progress
        mBuilder.setContentTitle(getString(R.string.progress_notification_title))
                .setContentText(getString(R.string.update_contackts_completed))
                .setProgress(0, 0, false);
        // The empty progress call removes the bar, and dropping the ongoing flag makes the final
        // notice dismissible.
        mBuilder.setOngoing(false);
        showProgressNotification();
        // onImportStart fetches the manager again for the next job.
        mNotifyMgr = null;
        ImportUtils.sendImportCompleteEvent(this, true);

        // Removes the source file once it is imported; isFile excludes directories, and mFilename
        // still names this job's file because jobs run one after another.
        File file = new File(mFilename);
        if (file.isFile()) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void showProgressNotification() {
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void updateProgressNotification() {
        // Integer math: with 200 entries, counts 10 and 11 both give 5 percent and both refresh,
        // while count 12 gives 6 and is skipped.
        int currentPercent = (mProgressCount * 100) / mParserLength;
        if (currentPercent % NOTIFICATION_UPDATE_STEP == 0) {
            mBuilder.setProgress(mParserLength, mProgressCount, false).setContentText(
                    currentPercent + "%");
            showProgressNotification();
        }
    }

    /**
     * Only processors in STATE_ACTIVE become STATE_PAUSED; paused ones or those in any other state
     * keep their state, and fields still null are skipped.
     */
    private void pauseImportExport() {
        if (mCsvImportPro != null) {
            if (ImportExportConstant.STATE_ACTIVE == mCsvImportPro.getState()) {
                mCsvImportPro.setState(ImportExportConstant.STATE_PAUSED);
            }
        }

        if (mCsvExportPro != null) {
            if (ImportExportConstant.STATE_ACTIVE == mCsvExportPro.getState()) {
                mCsvExportPro.setState(ImportExportConstant.STATE_PAUSED);
            }
        }

        if (mVCardImportPro != null) {
            if (ImportExportConstant.STATE_ACTIVE == mVCardImportPro.getState()) {
                mVCardImportPro.setState(ImportExportConstant.STATE_PAUSED);
            }
        }

        if (mVCardExportPro != null) {
            if (ImportExportConstant.STATE_ACTIVE == mVCardExportPro.getState()) {
                mVCardExportPro.setState(ImportExportConstant.STATE_PAUSED);
            }
        }

        if (mXmlImportPro != null) {
            if (ImportExportConstant.STATE_ACTIVE == mXmlImportPro.getState()) {
                mXmlImportPro.setState(ImportExportConstant.STATE_PAUSED);
            }
        }

        if (mXmlExportPro != null) {
            if (ImportExportConstant.STATE_ACTIVE == mXmlExportPro.getState()) {
                mXmlExportPro.setState(ImportExportConstant.STATE_PAUSED);
            }
        }
    }

    /**
     * Mirror of pauseImportExport: only STATE_PAUSED processors go back to STATE_ACTIVE, so a job
     * never started or in another state is untouched.
     */
    private void resumeImportExport() {
        if (mCsvImportPro != null) {
            if (ImportExportConstant.STATE_PAUSED == mCsvImportPro.getState()) {
                mCsvImportPro.setState(ImportExportConstant.STATE_ACTIVE);
            }
        }

        if (mCsvExportPro != null) {
            if (ImportExportConstant.STATE_PAUSED == mCsvExportPro.getState()) {
                mCsvExportPro.setState(ImportExportConstant.STATE_ACTIVE);
            }
        }

        if (mVCardImportPro != null) {
            if (ImportExportConstant.STATE_PAUSED == mVCardImportPro.getState()) {
                mVCardImportPro.setState(ImportExportConstant.STATE_ACTIVE);
            }
        }

        if (mVCardExportPro != null) {
            if (ImportExportConstant.STATE_PAUSED == mVCardExportPro.getState()) {
                mVCardExportPro.setState(ImportExportConstant.STATE_ACTIVE);
            }
        }

        if (mXmlImportPro != null) {
            if (ImportExportConstant.STATE_PAUSED == mXmlImportPro.getState()) {
                mXmlImportPro.setState(ImportExportConstant.STATE_ACTIVE);
            }
        }

        if (mXmlExportPro != null) {
            if (ImportExportConstant.STATE_PAUSED == mXmlExportPro.getState()) {
                mXmlExportPro.setState(ImportExportConstant.STATE_ACTIVE);
            }
        }
    }

    /**
     * Opens two streams on the file: the content-resolver stream goes to the processor, while a
     * separate FileInputStream is read to the end by constructVCardImportRequest and closed there.
     */
    private void importVcf(File file) {
        Uri fileUri = Uri.fromFile(file);
        InputStream input = null;
        ImportRequest request = null;
        try {
            input = getContentResolver().openInputStream(fileUri);

            FileInputStream is = new FileInputStream(file);
            request = constructVCardImportRequest(is, file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (VCardException e) {
            e.printStackTrace();
        }
        // A null request means an IOException or VCardException while probing, so the user gets a
        // toast and the unused input stream is closed.
        if (request == null) {
            showToast(getString(R.string.import_file_error));
            try {
                input.close();
            } catch (IOException e) {
            }
        } else {
            Log.i(TAG, "importVcf file = " + file);

            // The stream is decoded as utf-8 here, while the request carries the detected charset,
            // version and entry count.
            mVCardImportPro = new VCardImportProcessor(this, input, "utf-8",
                    request, mAccount);
            mVCardImportPro.setImportListener(this);
            mVCardImportPro.setState(ImportExportConstant.STATE_ACTIVE);
            // Called directly, so the whole import runs on this worker thread and the next queued
            // intent waits for it.
            mVCardImportPro.run();
        }
    }

    private void exportVcf(String filename) {
        Log.i(TAG, "exportVcf filename=" + filename);

        File file = new File(filename);
        Uri fileUri = Uri.fromFile(file);
        OutputStream output = null;
        try {
            // Any IOException while opening or creating the file ends the export before a
            // processor exists.
            output = getContentResolver().openOutputStream(fileUri);
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mVCardExportPro = new VCardExportProcessor(this, filename, output,
                "utf-8");
        mVCardExportPro.setState(ImportExportConstant.STATE_ACTIVE);
        mVCardExportPro.run();
    }

    private void importXml(String filename) {
        Log.i(TAG, "importXml file = " + filename);

        mXmlImportPro = new XmlImportProcessor(this, filename, "utf-8",
                mAccount);
        mXmlImportPro.setImportListener(this);
        mXmlImportPro.setState(ImportExportConstant.STATE_ACTIVE);
        mXmlImportPro.run();
    }

    private void exportXml(String filename) {
        Log.i(TAG, " exportXml filename = " + filename);
        File file = new File(filename);
        // A failed create is only logged; the processor is still built and run with this name.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mXmlExportPro = new XmlExportProcessor(this, filename, "utf-8");
        mXmlExportPro.setState(ImportExportConstant.STATE_ACTIVE);
        mXmlExportPro.run();
    }

    private void importCsv(String filename) {
        Log.i(TAG, "importCsv file = " + filename);
        // 判断是否是正确的文件
        int csvType = 0;
        String[] headers = CSVMapUtils.parseHeaders(filename, mCsvEncoding,
                csvType);
        // A count of 94 or 92 selects type 0, any other count selects type 1; for example, 30
        // headers gives type 1, which the later check then requires to match
        // CSVTelvivikUtils.HEADERS.length.
        if (headers.length == 94 || headers.length == 92) {
            csvType = 0;
        } else {
            csvType = 1;
        }

        // A single header is rejected before the type check, whichever type was picked.
        if (headers.length == 1) {
            showToast(getString(R.string.import_file_error));
            return;
        }

        // 如果是自己的格式要验证是不是修改了文件格式
        if (csvType == 1) {
            if (headers.length != CSVTelvivikUtils.HEADERS.length) {
                showToast(getString(R.string.import_file_error));
                Log.w(TAG, "Warning imported csv file is illegal!");
                return;
            }
        }

        mCsvImportPro = new CsvImportProcessor(this, filename, mCsvEncoding,
                csvType, 0, mAccount);
        mCsvImportPro.setImportListener(this);
        mCsvImportPro.setState(ImportExportConstant.STATE_ACTIVE);
        mCsvImportPro.run();
    }

    private void exportCsv(String filename) {
        Log.i(TAG, "exportCsv filename=" + filename);
        File file = new File(filename);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Type 1 is written only when GlobalConfig reports support for it; otherwise type 0.
        int type = 0;
        if (GlobalConfig.supportTelvivikCSV()) {
            type = 1;
        }
        mCsvExportPro = new CsvExportProcessor(this, filename, mCsvEncoding,
                type, 0);
        mCsvExportPro.setState(ImportExportConstant.STATE_ACTIVE);
        mCsvExportPro.run();
    }

    private int parseImportType(String filename) {
        int type;
        // Needs more than four characters so at least one precedes the suffix: "/sdcard/a.VCF"
        // gives ".VCF" and TYPE_VCF, ".vcf" alone is invalid, and "a.vcard" yields "card" and is
        // invalid.
        if (filename.length() > 4) {
            String suffix = filename.substring(filename.length() - 4, filename.length());
            type = TYPE_INVALID;
            Log.i(TAG, "parseImportType suffix = " + suffix);
            if (".vcf".equalsIgnoreCase(suffix)) {
                type = TYPE_VCF;
            } else if (".xml".equalsIgnoreCase(suffix)) {
                type = TYPE_XML;
            } else if (".csv".equalsIgnoreCase(suffix)) {
                type = TYPE_CSV;
            }
        } else {
            type = TYPE_INVALID;
        }
        return type;
    }

    private int parseExportType(String type) {
        int fileType = TYPE_INVALID;
        // Null or anything not three characters is rejected without logging; matching ignores
        // case, so "VCF" is accepted.
        if (type == null || type.length() != 3) {
            return fileType;
        }
        Log.i(TAG, "parseExportType type = " + type);
        if ("vcf".equalsIgnoreCase(type)) {
            fileType = TYPE_VCF;
        } else if ("xml".equalsIgnoreCase(type)) {
            fileType = TYPE_XML;
        } else if ("csv".equalsIgnoreCase(type)) {
            fileType = TYPE_CSV;
        }
        return fileType;
    }

    /**
     * Version codes stored in the ImportRequest.
     */
    private static final int VCARD_VERSION_AUTO_DETECT = 0;
    private static final int VCARD_VERSION_V21 = 1;
    private static final int VCARD_VERSION_V30 = 2;

    /**
     * Reads the whole file once with the 2.1 parser, counting entries and detecting the source; a
     * version error closes that stream, reopens the file and reparses with the 3.0 parser and
     * fresh counter and detector. A version error from 3.0 becomes a VCardException, and the
     * finally block closes whichever stream is current.
     */
    private ImportRequest constructVCardImportRequest(InputStream is, File file) throws IOException,
            VCardException {
        int vcardVersion = VCARD_VERSION_V21;
        boolean shouldUseV30 = false;
        VCardSourceDetector detector = null;
        VCardEntryCounter counter = null;

        try {
            try {
                // First trial with vCard 2.1
                final VCardParser vparser = new VCardParser_V21();
                counter = new VCardEntryCounter();
                detector = new VCardSourceDetector();
                vparser.addInterpreter(counter);
                vparser.addInterpreter(detector);
                vparser.parse(is);
            } catch (VCardVersionException e1) {
                // Fall back to vCard 3.0
                try {
                    // Closed before is is reassigned, because the finally block only sees the
                    // newer stream.
                    is.close();
                } catch (IOException e) {
                }

                is = new FileInputStream(file);
                shouldUseV30 = true;
                final VCardParser vparser = new VCardParser_V30();
                counter = new VCardEntryCounter();
                detector = new VCardSourceDetector();
                vparser.addInterpreter(counter);
                vparser.addInterpreter(detector);
                try {
                    vparser.parse(is);
                } catch (final VCardVersionException e2) {
                    throw new VCardException("vCard with unspported version.");
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Reached only when parsing ends without a nested-vCard error, so that case keeps 2.1
            // even if the 3.0 parser was the one running.
            vcardVersion = shouldUseV30 ? VCARD_VERSION_V30 : VCARD_VERSION_V21;
        } catch (VCardNestedException e) {
            // Nested vCard: keep what was detected so far, version stays 2.1
        }

        // Counter and detector are assigned before every parse call, so they are non-null here and
        // hold what the last parser saw.
        return new ImportRequest(detector.getEstimatedType(),
                detector.getEstimatedCharset(), vcardVersion, counter.getCount());
    }

    /**
     * Month gets one added because Calendar months start at 0, and no field is zero-padded: at
     * 9:05 on day 3 of month index 2, a CSV export is named Contact plus the year, then
     * "-3-3-9-5.csv", under /tmp; two exports of one type in the same minute share a name.
     */
    private String getExportedFilename(int type) {
        Calendar cal = Calendar.getInstance();
        int nYear = cal.get(Calendar.YEAR);
        int nMonth = cal.get(Calendar.MONTH) + 1;
        int nDay = cal.get(Calendar.DATE);
        int nHour = cal.get(Calendar.HOUR_OF_DAY);
        int nMinute = cal.get(Calendar.MINUTE);
        String suffix = "";
        switch (type) {
            case TYPE_VCF :
                suffix = ".vcf";
                break;
            case TYPE_XML :
                suffix = ".xml";
                break;
            case TYPE_CSV :
                suffix = ".csv";
                break;
            default :
                break;
        }
        return "/tmp/" + "Contact" + nYear + "-" + nMonth + "-" + nDay + "-" + nHour + "-" + nMinute
                + suffix;
    }

    /**
     * The start flag picks the result extra, "start" when true and "stop" when false, sent along
     * with the file name.
     */
    public static void sendExportedCompleteEvent(Context context, String filename, boolean start) {
        Intent intent = new Intent(ACTION_EXPORT_COMPELETE);
        intent.putExtra(EXTRA_EXPORT_FILE, filename);
        if (start) {
            intent.putExtra(EXTRA_EXPORT_RESULT, "start");
        } else {
            intent.putExtra(EXTRA_EXPORT_RESULT, "stop");
        }
        context.sendBroadcast(intent);
    }

    private void showToast(final String msg) {
        // Posted to mHandler so the toast is created on that handler's thread, not on the worker
        // thread calling this; the application context is used.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ImportExportService.this.getApplication(), msg, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }
}
