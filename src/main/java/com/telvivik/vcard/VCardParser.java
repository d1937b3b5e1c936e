/*
 * Turns a character stream into calls on every added VCardInterpreter, using vinnie's
 * VObjectReader with the inner Listener as its callback. parse sends onVCardStarted, then lets the
 * reader drive Listener, which accepts only top-level VCARD components, checks each VERSION
 * against the subclass's version and forwards entry starts, entry ends and properties. A failure
 * is stored in mException and stops the reader, and parse rethrows it once the reader returns.
 * cancel is the one method meant for another thread; it only sets a flag the listener reads at the
 * end of each top-level card.
 */
package com.telvivik.vcard;

import android.util.Log;

import com.github.mangstadt.vinnie.SyntaxStyle;
import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataListener;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectReader;
import com.github.mangstadt.vinnie.io.Warning;
import com.telvivik.vcard.exception.VCardException;
import com.telvivik.vcard.exception.VCardNestedException;
import com.telvivik.vcard.exception.VCardVersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the vCards of a stream and reports them to the added interpreters. Line unfolding,
 * parameters, quoted-printable values and their CHARSET are handled by vinnie's VObjectReader.
 * Anything outside a card other than blank lines raises VCardException. The stream is not
 * closed here.
 */
public abstract class VCardParser {
    private static final String TAG = "VCardParser";

    /**
     * Values of these property names are split at semicolons into components; every other value is
     * unescaped and passed as a single element.
     */
    private static final List<String> STRUCTURED = Arrays.asList("N", "ADR", "ORG");

    private final String mVersion;
    private final SyntaxStyle mStyle;
    private final List<VCardInterpreter> mInterpreterList = new ArrayList<VCardInterpreter>();
    /**
     * Volatile because cancel may run on a thread other than the parsing one; it is read only when
     * a top-level card closes.
     */
    private volatile boolean mCanceled = false;
    /**
     * The listener methods declare no checked exceptions, so a failure is parked here and thrown
     * by parse after the reader has returned.
     */
    private VCardException mException;

    /**
     * version must match each VERSION value exactly as a string; style is the reader's default
     * syntax style, OLD for the 2.1 subclass and NEW for the 3.0 one.
     */
    protected VCardParser(String version, SyntaxStyle style) {
        mVersion = version;
        mStyle = style;
    }

    /**
     * Interpreters are called in the order added; add them before parse, because parse iterates
     * this list on every event.
     */
    public void addInterpreter(VCardInterpreter interpreter) {
        mInterpreterList.add(interpreter);
    }

    /** Parses is decoded as UTF-8. */
    public void parse(InputStream is) throws IOException, VCardException {
        parse(is, "UTF-8");
    }

    /**
     * Parses is decoded with charset, which is also the charset of quoted-printable values
     * without a CHARSET parameter. onVCardEnded is not sent when a VCardException is raised.
     */
    public void parse(InputStream is, String charset) throws IOException, VCardException {
        // An unknown charset name throws here, before any interpreter hears onVCardStarted.
        Charset cs = Charset.forName(charset);
        SyntaxRules rules = SyntaxRules.vcard();
        rules.setDefaultSyntaxStyle(mStyle);
        VObjectReader reader = new VObjectReader(new InputStreamReader(is, cs), rules);
        reader.setDefaultQuotedPrintableCharset(cs);

        for (VCardInterpreter interpreter : mInterpreterList) {
            interpreter.onVCardStarted();
        }
        // Returns at the end of the stream or as soon as a listener callback calls context.stop().
        reader.parse(new Listener());
        // On failure onVCardStarted has already gone out, but onVCardEnded is skipped.
        if (mException != null) {
            throw mException;
        }
        for (VCardInterpreter interpreter : mInterpreterList) {
            interpreter.onVCardEnded();
        }
    }

    /** Stops the parse after the current entry; onVCardEnded is still sent. */
    public void cancel() {
        mCanceled = true;
    }

    private class Listener implements VObjectDataListener {

        /**
         * Recording first and then stopping lets parse throw the exception once the reader
         * returns.
         */
        private void fail(VCardException e, Context context) {
            mException = e;
            context.stop();
        }

        /**
         * For example a 2.1 parser given VERSION:3.0 stores "Incompatible version: 3.0 (expected
         * 2.1)" and stops the parse.
         */
        private void checkVersion(String version, Context context) {
            if (!mVersion.equals(version)) {
                fail(new VCardVersionException("Incompatible version: " + version
                        + " (expected " + mVersion + ")"), context);
            }
        }

        /** Anything but a card at the top level means the stream is no vCard file. */
        private void failOutsideCard(Context context) {
            fail(new VCardException("Expected BEGIN:VCARD, line " + context.getLineNumber()),
                    context);
        }

        @Override
        public void onComponentBegin(String name, Context context) {
            // A component other than VCARD fails only at the top level; inside a card it is
            // ignored, and its properties still reach onProperty because the parent list is then
            // not empty.
            if (!"VCARD".equalsIgnoreCase(name)) {
                if (context.getParentComponents().isEmpty()) {
                    failOutsideCard(context);
                }
                return;
            }
            // Any parent at all means this VCARD sits inside another component, such as an
            // enclosing card.
            if (!context.getParentComponents().isEmpty()) {
                fail(new VCardNestedException("Nested vCard is not supported, line "
                        + context.getLineNumber()), context);
                return;
            }
            for (VCardInterpreter interpreter : mInterpreterList) {
                interpreter.onEntryStarted();
            }
        }

        @Override
        public void onComponentEnd(String name, Context context) {
            // Ends of nested or non-VCARD components are dropped, so each onEntryEnded pairs with
            // the onEntryStarted of a top-level card.
            if (!"VCARD".equalsIgnoreCase(name) || !context.getParentComponents().isEmpty()) {
                return;
            }
            for (VCardInterpreter interpreter : mInterpreterList) {
                interpreter.onEntryEnded();
            }
            // Checked only after onEntryEnded, so a cancelled parse still ends on a whole entry
            // and parse goes on to send onVCardEnded.
            if (mCanceled) {
                context.stop();
            }
        }

        @Override
        public void onVersion(String value, Context context) {
            // Routing VERSION through onProperty keeps the version check in one place, and
            // interpreters receive VERSION as an ordinary property.
            onProperty(new VObjectProperty("VERSION", value), context);
        }

        @Override
        public void onProperty(VObjectProperty property, Context context) {
            // Events that arrive after a failure has been recorded are dropped.
            if (mException != null) {
                return;
            }
            if (context.getParentComponents().isEmpty()) {
                failOutsideCard(context);
                return;
            }
            String name = property.getName().toUpperCase(Locale.US);
            // A null value becomes "", so interpreters never see null; a VERSION without a value
            // therefore fails the check.
            String value = property.getValue() == null ? "" : property.getValue();
            if ("VERSION".equals(name)) {
                // Known versions come through onVersion, others straight here.
                checkVersion(value, context);
                if (mException != null) {
                    return;
                }
            }

            Map<String, List<String>> params = new HashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> entry : property.getParameters()) {
                // A parameter without a name, such as HOME in "TEL;HOME:", is filed under TYPE;
                // keys are upper-cased so "type" and "TYPE" merge, e.g. "TEL;HOME;type=work" gives
                // TYPE -> [HOME, work].
                String key = entry.getKey() == null ? "TYPE"
                        : entry.getKey().toUpperCase(Locale.US);
                List<String> list = params.get(key);
                if (list == null) {
                    list = new ArrayList<String>();
                    params.put(key, list);
                }
                // Values keep their case and the order in which they appear.
                list.addAll(entry.getValue());
            }

            // An ADR value gives one list element per semicolon-separated field, while "NOTE:a\,b"
            // gives the single element "a,b".
            List<String> values = STRUCTURED.contains(name)
                    ? VObjectPropertyValues.parseSemiStructured(value)
                    : Collections.singletonList(VObjectPropertyValues.unescape(value));
            // Every interpreter receives the same params map and values list instances.
            for (VCardInterpreter interpreter : mInterpreterList) {
                interpreter.onPropertyCreated(name, params, values);
            }
        }

        @Override
        public void onWarning(Warning warning, VObjectProperty property, Exception thrown,
                Context context) {
            // Every warning is logged; only a malformed line outside any card aborts the parse.
            Log.w(TAG, "line " + context.getLineNumber() + ": " + warning.getMessage());
            if (warning == Warning.MALFORMED_LINE && context.getParentComponents().isEmpty()) {
                failOutsideCard(context);
            }
        }
    }
}
