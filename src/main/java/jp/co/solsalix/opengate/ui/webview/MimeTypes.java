/*
 * Groups MIME type entries into three fixed, named sets (CITRIX, PDF, DOCUWORKS). For a MIME
 * string from a download, it answers which set the string falls in, whether it may be downloaded,
 * and what file name it should get. The static methods test the sets in a fixed order, CITRIX then
 * PDF then DOCUWORKS, and the first set with a matching entry wins. Matching itself is delegated
 * to each MimeType entry.
 */
package jp.co.solsalix.opengate.ui.webview;

public class MimeTypes {

    public static MimeTypes CITRIX = new MimeTypes(new MimeType("application/x-ica", "ica"));

    public static MimeTypes PDF = new MimeTypes(new MimeType("application/pdf", "pdf"));

    public static MimeTypes DOCUWORKS = new MimeTypes(new MimeType[] {
            new MimeType("application/vnd.fujixerox.docuworks", "xdw"),
            new MimeType("application/vnd.fujixerox.docuworks.binder", "xbd"),
            new MimeType("application/vnd.fujixerox.docuworks.container", "xct")
    });

    private MimeType[] mimeTypes;

    private MimeTypes(MimeType[] mimeTypes) {
        this.mimeTypes = mimeTypes;
    }

    private MimeTypes(MimeType mimeType) {
        this(new MimeType[] {mimeType});
    }

    /**
     * Scans the entries in order and returns the first one whose match accepts the string, or null
     * when none does. If two entries could match, the earlier one decides the extension.
     */
    private MimeType matchedMimeType(String mimeType) {
        for (MimeType listItem : mimeTypes) {
            if (listItem.match(mimeType)) {
                return listItem;
            }
        }
        return null;
    }

    private boolean match(String mimeType) {
        return matchedMimeType(mimeType) != null;
    }

    private String _addExtension(String mimeType, String fileName) {
        MimeType matched = matchedMimeType(mimeType);
        if (matched == null) {
            return fileName;
        }
        return matched.addExtension(fileName);
    }

    /**
     * Reads index 0, so a set built from an empty array would throw here; each of the three
     * built-in sets holds at least one entry.
     */
    public String firstMimeTypeString() {
        return mimeTypes[0].asString();
    }

    public static MimeTypes get(String mimeType) {
        if (CITRIX.match(mimeType)) {
            return CITRIX;
        }
        if (PDF.match(mimeType)) {
            return PDF;
        }
        if (DOCUWORKS.match(mimeType)) {
            return DOCUWORKS;
        }
        return null;
    }

    public static boolean isDownloadAllowed(String mimeType) {
        return CITRIX.match(mimeType)
                || PDF.match(mimeType)
                || DOCUWORKS.match(mimeType);
    }

    /**
     * Finds the set through get, then scans it again in _addExtension to find the exact entry. A
     * MIME string that none of the sets accepts returns the file name unchanged.
     */
    public static String addExtension(String mimeType, String fileName) {
        final MimeTypes mimeTypes = get(mimeType);
        if (mimeTypes == null) {
            return fileName;
        }
        return mimeTypes._addExtension(mimeType, fileName);
    }
}
