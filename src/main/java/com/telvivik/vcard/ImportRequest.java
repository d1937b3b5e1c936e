package com.telvivik.vcard;

/** What the counting pass learned about a vCard file, handed to VCardImportProcessor. */
public class ImportRequest {
    /** See VCardSourceDetector.getEstimatedType. */
    public final int estimatedType;
    /** First CHARSET parameter of the file, or null. */
    public final String estimatedCharset;
    /** 1 = vCard 2.1, 2 = vCard 3.0 (MainActivity's VCARD_VERSION_* values). */
    public final int vcardVersion;
    public final int entryCount;

    public ImportRequest(int estimatedType, String estimatedCharset, int vcardVersion,
            int entryCount) {
        this.estimatedType = estimatedType;
        this.estimatedCharset = estimatedCharset;
        this.vcardVersion = vcardVersion;
        this.entryCount = entryCount;
    }
}
