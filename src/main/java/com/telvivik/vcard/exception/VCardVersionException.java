package com.telvivik.vcard.exception;

/**
 * Raised when a card's VERSION differs from the one the parser reads, so that the caller can
 * retry with the parser of the other version.
 */
public class VCardVersionException extends VCardException {

    public VCardVersionException(String message) {
        super(message);
    }
}
