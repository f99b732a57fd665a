// Stand-in for pdfium's com.shockwave.pdfium.PdfPasswordException (the PDF renderer is native code for Android only).
package com.shockwave.pdfium;

import java.io.IOException;

public class PdfPasswordException extends IOException {
    public PdfPasswordException(String message) {
        super(message);
    }
}
