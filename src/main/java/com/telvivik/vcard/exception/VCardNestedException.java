package com.telvivik.vcard.exception;

/**
 * Raised when a vCard contains another vCard (for example inside AGENT), which is not supported.
 */
public class VCardNestedException extends VCardException {

    public VCardNestedException(String message) {
        super(message);
    }
}
