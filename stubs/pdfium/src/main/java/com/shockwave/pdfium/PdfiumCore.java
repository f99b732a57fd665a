// Stand-in for pdfium's com.shockwave.pdfium.PdfiumCore. The real renderer is native code built for Android
// only and cannot run here; this one hands the file to Apache PDFBox for the page count, page sizes, outline,
// links and the password check. It renders nothing: renderPageBitmap leaves the bitmap blank.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PdfiumCore {
    private final int densityDpi;

    public PdfiumCore(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return new PdfDocument(PDDocument.load(in, password == null ? "" : password));
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        try {
            return new PdfDocument(PDDocument.load(data, password == null ? "" : password));
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /** The page size in pixels at the screen's density, as the renderer gives it. */
    public Size getPageSize(PdfDocument doc, int index) {
        PDRectangle box = pageBox(doc.document.getPage(index));
        return new Size(Math.round(box.getWidth() * densityDpi / 72f), Math.round(box.getHeight() * densityDpi / 72f));
    }

    private static PDRectangle pageBox(PDPage page) {
        PDRectangle box = page.getCropBox();
        if (page.getRotation() % 180 != 0) {
            return new PDRectangle(box.getLowerLeftX(), box.getLowerLeftY(), box.getHeight(), box.getWidth());
        }
        return box;
    }

    /**
     * Opens nothing and returns the page index itself, whereas pdfium loads the page natively and
     * returns a pointer to it. Every other method here works from the index alone, so none of them
     * needs this call first.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        // nothing is drawn: the bitmap stays blank
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        PDDocumentInformation info = doc.document.getDocumentInformation();
        PdfDocument.Meta meta = new PdfDocument.Meta();
        meta.title = info.getTitle();
        meta.author = info.getAuthor();
        meta.subject = info.getSubject();
        meta.keywords = info.getKeywords();
        meta.creator = info.getCreator();
        meta.producer = info.getProducer();
        // Dates come out as Calendar.getTime().toString() text in the local time zone, not as the
        // raw PDF date string that pdfium's metadata lookup returns.
        meta.creationDate = toString(info.getCreationDate());
        meta.modDate = toString(info.getModificationDate());
        return meta;
    }

    private static String toString(Calendar calendar) {
        return calendar == null ? null : calendar.getTime().toString();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) throws IOException {
        List<PdfDocument.Bookmark> result = new ArrayList<>();
        if (doc.document.getDocumentCatalog().getDocumentOutline() != null) {
            addBookmarks(doc, doc.document.getDocumentCatalog().getDocumentOutline(), result);
        }
        return result;
    }

    private void addBookmarks(PdfDocument doc, PDOutlineNode node, List<PdfDocument.Bookmark> list) throws IOException {
        for (PDOutlineItem item : node.children()) {
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            bookmark.title = item.getTitle();
            PDPage page = item.findDestinationPage(doc.document);
            bookmark.pageIdx = page == null ? 0 : doc.document.getPages().indexOf(page);
            addBookmarks(doc, item, bookmark.children);
            list.add(bookmark);
        }
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) throws IOException {
        List<PdfDocument.Link> links = new ArrayList<>();
        for (PDAnnotation annotation : doc.document.getPage(pageIndex).getAnnotations()) {
            if (!(annotation instanceof PDAnnotationLink)) {
                continue;
            }
            PDAnnotationLink link = (PDAnnotationLink) annotation;
            PDRectangle rect = link.getRectangle();
            RectF bounds = new RectF(rect.getLowerLeftX(), rect.getUpperRightY(), rect.getUpperRightX(), rect.getLowerLeftY());
            PDDestination destination = link.getDestination();
            PDAction action = link.getAction();
            if (destination == null && action instanceof PDActionGoTo) {
                destination = ((PDActionGoTo) action).getDestination();
            }
            Integer destPageIdx = null;
            if (destination instanceof PDPageDestination) {
                int pageNumber = ((PDPageDestination) destination).retrievePageNumber();
                destPageIdx = pageNumber < 0 ? null : pageNumber;
            }
            String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
            links.add(new PdfDocument.Link(bounds, destPageIdx, uri));
        }
        return links;
    }

    /** Maps a rectangle in page points (origin bottom left) onto the page as drawn on the device. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        // The rotate argument is ignored here, while pdfium applies it, so a page drawn rotated
        // gets unrotated bounds. Without rotation, a box 612 points wide from x 0, drawn 1224 px
        // wide, gives scaleX 2, and a left edge at 100 points maps to startX + 200.
        PDRectangle box = pageBox(doc.document.getPage(pageIndex));
        float scaleX = sizeX / box.getWidth();
        float scaleY = sizeY / box.getHeight();
        float left = startX + (coords.left - box.getLowerLeftX()) * scaleX;
        float right = startX + (coords.right - box.getLowerLeftX()) * scaleX;
        float top = startY + (box.getUpperRightY() - coords.top) * scaleY;
        float bottom = startY + (box.getUpperRightY() - coords.bottom) * scaleY;
        return new RectF(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
    }

    /**
     * Closes only the PDFBox document and drops any IOException. pdfium's closeDocument also
     * closes the ParcelFileDescriptor the document was opened from, and this stub never holds one.
     */
    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException e) {
            // the document is dropped either way
        }
    }
}
