/*
 * Pairs a MIME type with a file extension, to match response types and to name downloaded files.
 */
package jp.co.solsalix.opengate.ui.webview;

import com.norsatix.http_client.headers.ContentType;

public class MimeType {

    private String mimeType;
    private String extension;

    public MimeType(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }

    /**
     * パラメータを除いたタイプ部分が大文字小文字を区別せずに一致すれば true。
     */
    public boolean match(String mimeType) {
        // Parsing through ContentType drops parameters, so "application/pdf; charset=x" matches
        // "APPLICATION/PDF"; a null argument never matches.
        return this.mimeType.equalsIgnoreCase(new ContentType(mimeType).getMimeType());
    }

    public String addExtension(String fileName) {
        String suffix = "." + extension;
        // The check ignores case, so with extension pdf, "report.PDF" stays as it is while
        // "report" becomes "report.pdf".
        if (fileName.toLowerCase().endsWith(suffix)) {
            return fileName;
        }
        return fileName + suffix;
    }

    public String asString() {
        return mimeType;
    }
}
