/*
 * Reads CSV text from a stream with opencsv and hands each row to every registered interpreter.
 * parse reports the start, keeps the first row as column names, and wraps each later row with
 * those names in a CSVField that goes to the interpreters in the order they were added. It then
 * reports the end. Another thread can pause the row loop with setState or stop it with cancel or
 * STATE_IDLE. Each of these locks this object, which the loop also locks while it checks them.
 */
package com.telvivik.csvcard;

import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.telvivik.exportmanager.ImportExportConstant;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CSVParser {
    private static final String LOG_TAG = "csv";
    
    /**
     * Walked on every notification, so each interpreter gets every event in the order of
     * registration.
     */
    private List<CSVInterpreter> mInterpreters = new ArrayList<CSVInterpreter>();
    private boolean mCanceled = false;
    private int mState = ImportExportConstant.STATE_ACTIVE;
    
    private char mSeparator;
    
    public CSVParser(char separator) {
        mSeparator = separator;
    }
    
    public void addInterpreter(CSVInterpreter interpreter) {
        mInterpreters.add(interpreter);
    }
    
    public void parse(InputStream is) {
        parse(is, "utf-8");
    }
    
    /**
     * The reader, and with it the stream, is closed in finally. An unsupported charset or read
     * error prints its trace, and onCSVEnded still follows, so an empty or failing stream still
     * gives interpreters a start and an end.
     */
    public void parse(InputStream is, String charset) {
        notifyParseStarted();
        
        CSVReader reader = null;
        
        try {
            String[] columnNames = null;
            
            reader = new CSVReader(new InputStreamReader(is, charset), mSeparator);
            String [] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                // The checks run after a row is read, so after a cancel that row is never
                // delivered. An interrupt while paused only ends the wait, so if the state is
                // still paused the row is delivered anyway.
                synchronized(this) {
                    while (mState == ImportExportConstant.STATE_PAUSED) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (mCanceled) {
                        Log.i(LOG_TAG, "Cancel request has come. exitting parse operation.");
                        break;
                    }
                }

                // the first line holds the column names
                if (columnNames == null) {
                    // Example: rows "a,b" and "1,2" give names {a,b} and one field whose datas are
                    // {1,2}. A header-only stream gives no fields. Row lengths are not compared
                    // with the header.
                    columnNames = nextLine;
                } else {
                    final CSVField field = new CSVField(columnNames, nextLine);
                    notifyCSVFieldCreated(field);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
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
        
        // Reached after a cancel too, since break only leaves the loop.
        notifyParseEnded();
    }

    private void notifyParseStarted() {
        for (CSVInterpreter intepreter : mInterpreters) {
            intepreter.onCSVStarted();
        }
    }

    private void notifyParseEnded() {
        for (CSVInterpreter intepreter : mInterpreters) {
            intepreter.onCSVEnded();
        }
    }

    private void notifyCSVFieldCreated(CSVField field) {
        for (CSVInterpreter intepreter : mInterpreters) {
            intepreter.onCSVFieldCreated(field);
        }
    }

    /**
     * 取消操作
     */
    public final synchronized void cancel() {
        Log.i(LOG_TAG, "ParserImpl received cancel operation.");
         // Only sets the flag, so a loop waiting in pause notices it only when setState wakes it.
         mCanceled = true;
    }

    /**
     * STATE_ACTIVE runs, STATE_PAUSED pauses the row loop until the next change, STATE_IDLE
     * cancels.
     */
    public final synchronized void setState(int state) {
        // Assigned before notifyAll so the woken loop rereads the new state. IDLE also sets the
        // cancel flag, so the loop leaves at its next check.
        mState = state;
        if (state == ImportExportConstant.STATE_IDLE) {
            cancel();
        }
        notifyAll();
    }
}
