package com.telvivik.vcard.exception;

/** Raised when a vCard stream cannot be parsed. */
public class VCardException extends Exception {

    public VCardException(String message) {
        super(message);
    }
}
