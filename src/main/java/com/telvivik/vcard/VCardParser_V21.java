package com.telvivik.vcard;

import com.github.mangstadt.vinnie.SyntaxStyle;

/** Reads vCard 2.1. A card with another VERSION raises VCardVersionException. */
public class VCardParser_V21 extends VCardParser {

    public VCardParser_V21() {
        super("2.1", SyntaxStyle.OLD);
    }
}
