package com.telvivik.vcard;

import com.github.mangstadt.vinnie.SyntaxStyle;

/** Reads vCard 3.0. A card with another VERSION raises VCardVersionException. */
public class VCardParser_V30 extends VCardParser {

    public VCardParser_V30() {
        super("3.0", SyntaxStyle.NEW);
    }
}
