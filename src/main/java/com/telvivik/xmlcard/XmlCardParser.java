/*
 * Turns an XML file of DirectoryEntry elements into events for the registered XmlCardInterpreter
 * objects: onXMLStarted, then for each entry onEntryStarted, property callbacks and onEntryEnded,
 * then onXMLEnded. parseInfo walks every event with its own pull parser and also fills the static
 * ring map from phone number to ring tone URI string. parse and parseOne instead share mXmlParser
 * and the helpers below, reading one entry at a time. parseInfo and parse obey mState, which
 * setState changes under mLock to pause, resume or stop them. getParserLength consumes its stream,
 * so parsing needs a fresh one.
 */
package com.telvivik.xmlcard;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.telvivik.exportmanager.ExportUtils;
import com.telvivik.exportmanager.ImportExportConstant;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlCardParser {
    public final static String DEFAULT_XML_CHARSET = "UTF-8";
    private static final String LOG_TAG = "xmlCard";
    @SuppressWarnings("unused")
	private int mCount;
    /**
     * Every interpreter receives every event, in the order the interpreters were added.
     */
    private List<XmlCardInterpreter> mInterpreterList = new ArrayList<XmlCardInterpreter>();
    public static final String INDENT = "\r\n";
    /**
     * Static, so it is shared by every parser instance. parseInfo replaces it with a new map at
     * the start of each document, so a map fetched earlier keeps only the older entries.
     */
    private static HashMap<String, String> mRingMap = new HashMap<String, String>();
    /**
     * Passed to the ring tone lookup in parseInfo; the no-argument constructor leaves it null.
     */
    private Context mContext;

    public XmlCardParser() {

    }

    public XmlCardParser(Context context) {
        mContext = context;
    }

    public void addInterpreter(XmlCardInterpreter xmlCardInterpreter) {
        mInterpreterList.add(xmlCardInterpreter);
    }

    public int getParserLength(InputStream is, String charset) {
        return getXmlLength(is, charset);
    }

    /**
     * Counts the literal text <DirectoryEntry> in the decoded file, not parsed elements. A start
     * tag with attributes, or with a space before the >, is not counted, while one inside an XML
     * comment is. Example: a file with two plain entry tags gives 2.
     */
    private int getXmlLength(InputStream is, String charset) {
        // Reads the whole stream into memory. The reader is closed afterwards, which also closes
        // the stream, so it cannot be parsed again.
        String s = file2String(is, charset);
        int count = 0;
        Pattern p = Pattern.compile("<DirectoryEntry>");
        // Text that could not be read counts no entries.
        Matcher m = p.matcher(s == null ? "" : s);
        while (m.find()) {
            count++;
        }
        return count;
    }

    /**
     * Decodes the stream with the named charset, or with the platform default when the name is
     * null or blank. Returns null if any exception occurs, such as an unknown charset name or a
     * read error.
     */
    private String file2String(InputStream is, String charsetName) {
        String s = null;
        InputStreamReader reader = null;
        StringWriter writer = new StringWriter();
        try {
            if (charsetName == null || "".equals(charsetName.trim())) {
                reader = new InputStreamReader(is);
            } else {
                reader = new InputStreamReader(is, charsetName);
            }

            // Copies the text in chunks of up to 100 characters until read returns -1 at the end
            // of the stream.
            char[] buf = new char[100];
            int count = 0;
            while (true) {
                count = reader.read(buf);
                if (-1 == count) {
                    break;
                }
                writer.write(buf, 0, count);
            }
            s = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return s;
    }

    /**
     * Returns the shared map itself, not a copy; parseInfo fills it as entries end.
     */
    public static HashMap<String, String> getRingMap() {
        return mRingMap;
    }

    /**
     * Sets the shared map to null rather than emptying it, so getRingMap returns null until
     * parseInfo starts another document.
     */
    public static void clearRingMap() {
        mRingMap = null;
    }

    /**
     * Parses the whole InputStream, reporting the properties of every
     * DirectoryEntry to the interpreters and collecting the ring tone of each
     * entry under its first phone number.
     * 
     * @param is Parse this InputStream when parsing
     */
    public void parseInfo(InputStream is) throws XmlPullParserException {
        if (is == null) {
            throw new NullPointerException("InputStream must not be null");
        }

        for (XmlCardInterpreter interpreter : mInterpreterList) {
            interpreter.onXMLStarted();
        }

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xmlPullParser = factory.newPullParser();
        // Null lets the parser take the encoding from the XML declaration (UTF-8 without one).
        xmlPullParser.setInput(is, null);
        int eventType = xmlPullParser.getEventType();
        String name = null;
        String value = null;
        String phone = null;
        String ring = null;
        // Only IOException is caught here. An XmlPullParserException from next or nextText
        // propagates to the caller, and onXMLEnded is then not sent.
        try {
            // STATE_IDLE stops the loop before the next event. The map and property state are left
            // as they were, but onXMLEnded is still sent.
            while (XmlPullParser.END_DOCUMENT != eventType
                    && mState != ImportExportConstant.STATE_IDLE) {

                // STATE_PAUSED holds the parse here until setState changes the state. An interrupt
                // resumes parsing as if the thread had been woken.
                synchronized (mLock) {
                    if (ImportExportConstant.STATE_PAUSED == mState) {
                        try {
                            Log.i(LOG_TAG, "wait State=" + mState);
                            mLock.wait();
                            Log.i(LOG_TAG, "wakeup State=" + mState);
                        } catch (InterruptedException ie) {
                        }
                    }
                }

                // getName is read before the switch so END_TAG can match DirectoryEntry; for text
                // and document events it is null.
                name = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT :
                        // START_DOCUMENT is the first event after setInput, so each parse that is
                        // not already idle starts a new ring map.
                        mRingMap = new HashMap<String, String>();
                        break;
                    case XmlPullParser.START_TAG :
                        if ("DirectoryEntry".equals(name)) {
                            for (XmlCardInterpreter interpreter : mInterpreterList) {
                                interpreter.onEntryStarted();
                                if (XmlCardConstant.debugParsing()) {
                                    Log.i(LOG_TAG, "onEntryStarted");
                                }
                            }

                            // Fresh per-entry state, so setProperty builds this entry's properties
                            // from an empty list.
                            mPropertyMap = new HashMap<String, XmlCardProperty>();
                            mPropertyList = new ArrayList<XmlCardProperty>();
                            mProperty = null;
                            mCount = 0;
                        } else if ("Name".equals(name)) {
                            // nextText returns the element's text and leaves the parser on the
                            // element's END_TAG, so the next call to next moves past the field. It
                            // throws if the element contains child tags.
                            value = xmlPullParser.nextText();
                            setProperty(name, value);
                        } else if ("Mobile".equals(name)) {
                            value = xmlPullParser.nextText();
                            setProperty(name, value);
                            // phone keeps the first non-empty number found in the entry among
                            // Mobile, Telephone, Home and Other, in document order. For example,
                            // Home 123 followed by Mobile 456 keeps 123.
                            phone = (TextUtils.isEmpty(phone)) ? value : phone;
                        } else if ("Telephone".equals(name)) {
                            value = xmlPullParser.nextText();
                            setProperty(name, value);
                            phone = (TextUtils.isEmpty(phone)) ? value : phone;
                        } else if ("Home".equals(name)) {
                            value = xmlPullParser.nextText();
                            setProperty(name, value);
                            phone = (TextUtils.isEmpty(phone)) ? value : phone;
                        } else if ("Other".equals(name)) {
                            value = xmlPullParser.nextText();
                            setProperty(name, value);
                            phone = (TextUtils.isEmpty(phone)) ? value : phone;
                        } else if ("EmailHome".equals(name)) {
                            value = xmlPullParser.nextText();
                            setProperty(name, value);
                        } else if ("EmailWork".equals(name)) {
                            value = xmlPullParser.nextText();
                            setProperty(name, value);
                        } else if ("EmailMobile".equals(name)) {
                            value = xmlPullParser.nextText();
                            setProperty(name, value);
                        } else if ("EmailOther".equals(name)) {
                            value = xmlPullParser.nextText();
                            setProperty(name, value);
                        } else if ("Group".equals(name)) {
                            value = xmlPullParser.nextText();
                            setProperty(name, value);
                        } else if ("Ring".equals(name)) {
                            // When an entry has several Ring elements, only the last one is kept,
                            // with surrounding whitespace trimmed.
                            ring = xmlPullParser.nextText().trim();
                        }
                        break;
                    case XmlPullParser.END_TAG :
                        if ("DirectoryEntry".equals(name)) {

                            // An entry is added only when it has both a phone and a ring tone name
                            // that resolves to a URI. A later entry with the same phone replaces
                            // the earlier value.
                            if ((!TextUtils.isEmpty(phone))
                                    && (!TextUtils.isEmpty(ring))) {
                                Uri ringUri = ExportUtils.getRingtoneUriByName(
                                        mContext, ring);

                                if (ringUri != null) {
                                    mRingMap.put(phone, ringUri.toString());
                                }
                            }
                            // Cleared after each entry so one entry's phone or ring is never
                            // paired with the next entry's.
                            ring = null;
                            phone = null;
                            for (XmlCardInterpreter interpreter : mInterpreterList) {
                                interpreter.onEntryEnded();
                                if (XmlCardConstant.debugParsing()) {
                                    Log.i(LOG_TAG, "onEntryEnded");
                                }
                            }
                        }
                        break;

                }
                eventType = xmlPullParser.next();
            }
        } catch (IOException e) {
            // A read error ends the loop, and onXMLEnded is still sent below.
            e.printStackTrace();
        }

        for (XmlCardInterpreter interpreter : mInterpreterList) {
            interpreter.onXMLEnded();
        }

    }

    /**
     * STATE_IDLE ends parsing, STATE_PAUSED pauses it, and any other value lets it run. Starting
     * at STATE_ACTIVE, a new parser runs without setState being called.
     */
    private int mState = ImportExportConstant.STATE_ACTIVE;

    /**
     * Monitor that guards changes to mState and the pause wait in both parseInfo and parse.
     */
    private final Object mLock = new Object();

    /**
     * Per-entry state used by setProperty during parseInfo; it is replaced at each DirectoryEntry
     * start tag.
     */
    private Map<String, XmlCardProperty> mPropertyMap = null;
    private List<XmlCardProperty> mPropertyList = null;
    private XmlCardProperty mReportProperty = null;
    private XmlCardProperty mProperty = null;

    /**
     * Reports one property per call: the field named name, with value added only when non-empty,
     * is passed to onPropretyCreated of each interpreter. mPropertyMap is only read, so each call
     * makes a new property and appends it to mPropertyList. Example: <Mobile>555</Mobile> reports
     * a Mobile property holding 555, and an empty <Mobile/> reports a Mobile property with no
     * values.
     */
    private void setProperty(String name, String value) {
        mReportProperty = null;

        if (!TextUtils.isEmpty(name)) {
            mProperty = mPropertyMap.get(name);
            if (mProperty == null) {
                mProperty = new XmlCardProperty();
                mProperty.setName(name);

                mCount = mPropertyList.size();
                if (mCount > 0) {
                    mReportProperty = mPropertyList.get(mCount - 1);
                }
                mPropertyList.add(mProperty);
            }
        }
        if (!TextUtils.isEmpty(value)) {
            mProperty.addValues(value);
        }
        mReportProperty = mProperty;

        if (mReportProperty != null) {
            for (XmlCardInterpreter interpreter : mInterpreterList) {
                if (XmlCardConstant.debugParsing()) {
                    Log.i(LOG_TAG, "onPropertyCreated property = "
                            + mReportProperty);
                }
                interpreter.onPropretyCreated(mReportProperty);
            }
        }
    }

    /**
     * <p>
     * The method which actually parses InputStream.
     * </P>
     * 
     * @param is Parse this InputStream.
     */
    public void parse(InputStream is) throws XmlPullParserException {
        if (is == null) {
            throw new NullPointerException("InputStream must not be null");
        }

        for (XmlCardInterpreter interpreter : mInterpreterList) {
            interpreter.onXMLStarted();
        }

        // The input is always read as UTF-8 here, and no ring map is built.
        int eventType = xmlInitParser(is);

        if (mXmlParser == null) {
            throw new XmlPullParserException("");
        }
        Log.i(LOG_TAG, "parse: state =" + mState);
        // eventType is read only once, so the loop ends when parseOneXmlCard finds no further
        // entry or the state becomes STATE_IDLE. The state is checked between entries, not between
        // events as in parseInfo.
        while (XmlPullParser.END_DOCUMENT != eventType
                && mState != ImportExportConstant.STATE_IDLE) {
            if (!parseOneXmlCard()) {
                break;
            }
            // A pause takes effect only after a whole entry has been reported.
            synchronized (mLock) {
                if (ImportExportConstant.STATE_PAUSED == mState) {
                    try {
                        Log.i(LOG_TAG, "wait State=" + mState);
                        mLock.wait();
                        Log.i(LOG_TAG, "wakeup State=" + mState);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        for (XmlCardInterpreter interpreter : mInterpreterList) {
            interpreter.onXMLEnded();
        }
    }

    /**
     * Reports only the first DirectoryEntry in the stream and ignores mState. If the stream has no
     * entry, only onXMLStarted and onXMLEnded are sent.
     */
    public void parseOne(InputStream is) throws XmlPullParserException {
        if (is == null) {
            throw new NullPointerException("InputStream must not be null");
        }

        for (XmlCardInterpreter interpreter : mInterpreterList) {
            interpreter.onXMLStarted();
        }

        xmlInitParser(is);

        if (mXmlParser == null) {
            throw new XmlPullParserException("");
        }

        parseOneXmlCard();
        for (XmlCardInterpreter interpreter : mInterpreterList) {
            interpreter.onXMLEnded();
        }
    }

    /**
     * notifyAll wakes a parse that is waiting in STATE_PAUSED. Setting the same state again has no
     * effect.
     */
    public void setState(int newState) {
        synchronized (mLock) {
            if (mState != newState) {
                mState = newState;
                Log.i(LOG_TAG, "setState() mState=" + mState);
                mLock.notifyAll();
            }
        }
    }

    /**
     * Set by xmlInitParser and read by the helpers below; parseInfo uses its own local parser
     * instead.
     */
    private XmlPullParser mXmlParser;

    private int xmlInitParser(InputStream is) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        mXmlParser = factory.newPullParser();
        mXmlParser.setInput(is, "UTF-8");
        return mXmlParser.getEventType();
    }

    /**
     * Any parse or read error is logged and returned as END_DOCUMENT, so callers stop as if the
     * file had ended.
     */
    private int xmlParseNext() {
        if (null != mXmlParser) {
            try {
                return mXmlParser.next();
            } catch (XmlPullParserException e) {
                Log.i(LOG_TAG, "parse next note:", e);
            } catch (IOException e) {
                Log.i(LOG_TAG, "parse next note:", e);
            }
        }
        return XmlPullParser.END_DOCUMENT;
    }

    /**
     * Returns END_DOCUMENT if the parser cannot give its event type, so readBeginXmlEntry and
     * readEndXmlEntry then return false.
     */
    private int xmlGetEventType() {
        int evt = XmlPullParser.END_DOCUMENT;
        try {
            evt = mXmlParser.getEventType();
        } catch (XmlPullParserException e) {
            Log.i(LOG_TAG, "", e);
        }
        return evt;
    }

    /**
     * Advances event by event until the parser stands on a DirectoryEntry start tag, then reports
     * that entry and returns true. Returns false if the document ends first. After an entry the
     * parser stands on its end tag, so the next call begins by moving past it.
     */
    private boolean parseOneXmlCard() {
        boolean ret = false;
        while (true) {
            if (readBeginXmlEntry()) {
                for (XmlCardInterpreter interpreter : mInterpreterList) {
                    interpreter.onEntryStarted();
                    if (XmlCardConstant.debugParsing()) {
                        Log.i(LOG_TAG, "onEntryStarted");
                    }
                }

                parseItems();
                for (XmlCardInterpreter interpreter : mInterpreterList) {
                    interpreter.onEntryEnded();
                    if (XmlCardConstant.debugParsing()) {
                        Log.i(LOG_TAG, "onEntryEnded");
                    }
                }

                ret = true;
                break;
            } else {
                // A read error also ends the document, though the parser's own event stays.
                if (XmlPullParser.END_DOCUMENT == xmlParseNext()) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Walks the events of one entry, from just after its start tag until its end tag or the end of
     * the document. Each child start tag opens a property, and the first text after it becomes a
     * value. A property is reported when the next one opens or when the entry ends. Example:
     * <DirectoryEntry><Name>Ann</Name><Mobile>5</Mobile></DirectoryEntry> reports Name holding Ann
     * when Mobile starts, then Mobile holding 5 at the end tag.
     */
    private boolean parseItems() {
        int eventType;
        Map<String, XmlCardProperty> propertyMap = new HashMap<String, XmlCardProperty>();
        List<XmlCardProperty> propertyList = new ArrayList<XmlCardProperty>();
        XmlCardProperty property = null;
        // inName is true right after a start tag, and inValue after the first text that follows.
        // An end tag clears both, so whitespace text between fields is never added as a value.
        boolean inName = false;
        boolean inValue = false;
        boolean end = false;
        while (!end) {
            eventType = xmlParseNext();
            String name = null;
            String value = null;
            if (XmlPullParser.START_TAG == eventType) {
                inName = true;
                name = mXmlParser.getName();
            } else if (XmlPullParser.TEXT == eventType) {
                if (inName) {
                    inName = false;
                    inValue = true;
                }
                if (inValue) {
                    value = mXmlParser.getText();
                    if (null != value) {
                        value = value.trim();
                    }
                }
            } else if (XmlPullParser.END_TAG == eventType) {
                inName = false;
                inValue = false;
            }

            XmlCardProperty reportProperty = null;
            if (inName && (!TextUtils.isEmpty(name))) {
                // propertyMap is only read, so every start tag, including one with a repeated
                // name, creates a new property.
                property = propertyMap.get(name);
                if (property == null) {
                    property = new XmlCardProperty();
                    property.setName(name);

                    int count = propertyList.size();
                    if (count > 0) {
                        reportProperty = propertyList.get(count - 1);
                    }

                    propertyList.add(property);
                }
            } else if (XmlPullParser.TEXT == eventType) {
                // Trimmed, non-empty text is added to the most recently opened property.
                if ((!TextUtils.isEmpty(value)) && property != null)
                    property.addValues(value);
            }

            // If the entry has no child elements, property stays null and nothing is reported. A
            // document that ends, or fails, inside the entry ends it too.
            if (readEndXmlEntry() || XmlPullParser.END_DOCUMENT == eventType) {
                reportProperty = property;
                end = true;
            }

            if (reportProperty != null) {
                for (XmlCardInterpreter interpreter : mInterpreterList) {
                    if (XmlCardConstant.debugParsing()) {
                        Log.i(LOG_TAG, "onPropertyCreated property = "
                                + reportProperty);
                    }
                    interpreter.onPropretyCreated(reportProperty);
                }
            }
        }

        // Always returns true; parseOneXmlCard ignores the result.
        return true;
    }

    /**
     * Looks at the current event without advancing the parser; readEndXmlEntry below does the
     * same.
     */
    private boolean readBeginXmlEntry() {
        int evt = xmlGetEventType();
        if (XmlPullParser.START_TAG == evt
                && "DirectoryEntry".equals(mXmlParser.getName())) {
            return true;
        }
        return false;
    }

    private boolean readEndXmlEntry() {
        int evt = xmlGetEventType();
        if (XmlPullParser.END_TAG == evt
                && "DirectoryEntry".equals(mXmlParser.getName())) {
            return true;
        }
        return false;
    }
}
