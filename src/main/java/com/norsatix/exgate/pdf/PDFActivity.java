/*
 * Shows a PDF whose location comes from the launching intent's data URI, in a PDFView that loadPdf
 * sets up and loads. The page index and password live in fields that onSaveInstanceState writes to
 * the bundle and onCreate reads back, so a recreated activity reopens on the same page without
 * asking for the password again. When loading fails with a password error, a dialog collects a
 * password, stores it in the field and calls loadPdf again, while cancelling closes the activity.
 * Once loading completes, the table of contents is flattened into the bookmarks list, which the
 * options menu shows as a picklist that jumps to the chosen page.
 */
package com.norsatix.exgate.pdf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;
import com.norsatix.log.Log;
import com.norsatix.pdf.R;

import java.util.ArrayList;
import java.util.List;

public class PDFActivity extends AppCompatActivity {

    private static final String LOG_TAG = "EXGATE_PDF_VIEWER";

    private static final String STATE_KEY_CURRENT_PAGE_INDEX = "exgate.pdf.activity.current.page.index";
    private static final String STATE_KEY_PASSWORD = "exgate.pdf.activity.password";

    /**
     * Kept so the load callback can hide the bookmark item after the menu exists; it is null until
     * onCreateOptionsMenu runs.
     */
    private MenuItem bookmarkMenu;
    /**
     * Depth-first flattening of the document's outline; it is replaced with a new list on each
     * completed load.
     */
    private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
    private Uri pdfUri = null;
    /**
     * Zero-based page opened by the next load; it is restored from saved state and is not updated
     * as the user pages.
     */
    private int defaultPageIndex = 0;
    /**
     * Null means no password is passed; it is set from the password dialog or from restored state
     * and reused on every reload.
     */
    private String password = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf);

        pdfUri = getIntent().getData();
        defaultPageIndex = 0;
        if (savedInstanceState != null) {
            // Falls back to the first page when the key is absent from the bundle.
            defaultPageIndex = savedInstanceState.getInt(STATE_KEY_CURRENT_PAGE_INDEX, 0);
        }

        password = null;
        if (savedInstanceState != null) {
            // Restoring the password lets a recreated activity open an encrypted file without
            // prompting again.
            password = savedInstanceState.getString(STATE_KEY_PASSWORD, null);
        }

        loadPdf();
    }

    /**
     * Starts an asynchronous load with the current defaultPageIndex and password. It runs again
     * after each password entry, so every call sets up the view again from the fields.
     */
    private void loadPdf() {
        final PDFView pdfView = getPDFView();
        DefaultLinkHandler defaultLinkHandler = new DefaultLinkHandler(pdfView);
        pdfView
                .fromUri(pdfUri)
                .enableAnnotationRendering(true)
                .scrollHandle(new DefaultScrollHandle(this))
                .linkHandler(defaultLinkHandler)
                .spacing(10) // in dp
                .pageFitPolicy(FitPolicy.BOTH)
                .defaultPage(defaultPageIndex)
                .password(password)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        // The page index is zero-based, so page 0 of 12 is shown as "1 / 12" in
                        // the title.
                        setTitle(String.format("%s / %s", page + 1, pageCount));
                    }
                })
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        // Each completed load rebuilds bookmarks from scratch, so a reload after a
                        // password entry does not leave duplicate entries.
                        List<PdfDocument.Bookmark> pdfBookmarks = pdfView.getTableOfContents();
                        // add all bookmarks recursively
                        bookmarks = new ArrayList<Bookmark>();
                        for (PdfDocument.Bookmark b : pdfBookmarks) {
                            addBookmark(b, 0);
                        }

                        // If the menu is not created yet this does nothing, and
                        // onCreateOptionsMenu checks the list itself instead.
                        if (bookmarks.size() == 0) {
                            hideBookMarkMenu();
                        }
                    }


                    // Adds the entry before its children, so the list follows the outline's
                    // reading order. Each level adds one leading space: a level-2 entry titled
                    // Intro at page index 4 becomes "  Intro (5)".
                    private void addBookmark(PdfDocument.Bookmark bookmark, int level) {
                        String levelTxt = "";
                        for (int i = 0; i < level; i++) {
                            levelTxt += " ";
                        }

                        String displayTitle = String.format("%s%s (%S)", levelTxt, bookmark.getTitle(), bookmark.getPageIdx() + 1);

                        bookmarks.add(new Bookmark(displayTitle, bookmark));

                        if (bookmark.hasChildren()) {
                            for (PdfDocument.Bookmark b : bookmark.getChildren()) {
                                addBookmark(b, level + 1);
                            }
                        }
                    }
                })
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {
                        // Only logged, so the other pages keep rendering.
                        Log.e(LOG_TAG, "Cannot load page " + page, t);
                    }
                })
                .onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        Log.e(LOG_TAG, "Cannot load pdf. ", t);
                        // Only a password failure gets a recovery path; other load errors are just
                        // logged and the view stays empty.
                        if (t instanceof PdfPasswordException) {
                            showPdfPasswordDialog(new PdfPasswordDialogCallback() {
                                @Override
                                public void proceed(String pdfPassword) {
                                    // Stored before reloading so the new attempt and any saved
                                    // state use the entered text; a wrong password fails again and
                                    // reopens this dialog.
                                    password = pdfPassword;
                                    loadPdf();
                                }

                                @Override
                                public void cancel() {
                                    // Without a password the document cannot be shown, so the
                                    // activity closes.
                                    finish();
                                }
                            });
                        }
                    }
                })
                .load();
    }

    /**
     * Does nothing when the menu has not been inflated yet.
     */
    private void hideBookMarkMenu() {
        if (bookmarkMenu != null) {
            bookmarkMenu.setVisible(false);
        }
    }


    private PDFView getPDFView() {
        return findViewById(R.id.Pdf_vPdf);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.pdf_menu, menu);
        bookmarkMenu = menu.findItem(R.id.Pdf_Menu_bookmarks);
        // Visible while the page count is 0, as before loading finishes, so the item is not hidden
        // before the outline is known; after that it stays visible only when at least one bookmark
        // exists.
        bookmarkMenu.setVisible(getPDFView().getPageCount() == 0 || bookmarks.size() > 0);
        return true;
    }

    /**
     * Close finishes the activity, the bookmark item opens the picklist, and any other item is
     * reported as not handled.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.Pdf_Menu_close) {
            finish();
            return true;
        }

        if (menuItem.getItemId() == R.id.Pdf_Menu_bookmarks) {
            showBookmarks();
            return true;
        }

        return false;
    }

    private void showBookmarks() {
        // Titles are copied in list order so a dialog index maps straight back to
        // bookmarks.get(which).
        String[] bookmarkTitles = new String[bookmarks.size()];

        int index = 0;
        for (Bookmark bookmark : bookmarks) {
            bookmarkTitles[index] = bookmark.displayTitle;
            index++;
        }


        new AlertDialog.Builder(this)
                .setTitle(R.string.Pdf_Menu_bookmarks)
                .setItems(bookmarkTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list may have been replaced by a later load while the dialog was
                        // open, so the index is checked again.
                        if (which >= bookmarks.size()) {
                            Log.w(LOG_TAG, String.format("Selected item index on bookmark dialog is over bookmarks size. Selected: %d, bookmarks size: %d", which, bookmarks.size()));
                            return;
                        }

                        Bookmark bookmark = bookmarks.get(which);
                        Log.d(LOG_TAG, String.format("Bookmark clicked. Title: %s, pafeIndex: %s", bookmark.displayTitle, bookmark.bookmark.getPageIdx()));

                        // getPageIdx is a long while jumpTo takes an int, so indices beyond the
                        // int range are rejected before the cast.
                        if (bookmark.bookmark.getPageIdx() > Integer.MAX_VALUE) {
                            Log.w(LOG_TAG, String.format("Bookmark's page index is over Integer.MAX. Pge index: %d", bookmark.bookmark.getPageIdx()));
                            return;
                        }

                        int pageIndex = (int) bookmark.bookmark.getPageIdx();
                        getPDFView().jumpTo(pageIndex);
                    }
                })
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, getClass().getSimpleName() + "/onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // The current page becomes defaultPageIndex when onCreate runs after recreation.
        outState.putInt(STATE_KEY_CURRENT_PAGE_INDEX, getPDFView().getCurrentPage());
        // May store null, which restores as no password.
        outState.putString(STATE_KEY_PASSWORD, password);
    }

    /**
     * Because the dialog is not cancelable, back presses and outside touches do not close it; the
     * user leaves it through one of the two buttons, each mapped to one callback method.
     */
    private void showPdfPasswordDialog(final PdfPasswordDialogCallback callback) {
        final View dialogView = getLayoutInflater().inflate(R.layout.pdf_password_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Pdf_Password_Dialog_title)
                .setView(dialogView)
                .setCancelable(false);

        builder.setPositiveButton(R.string.bOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Passes the text as entered; an empty field yields an empty string, not null.
                String pdfPassword = ((EditText) dialogView.findViewById(R.id.Pdf_Password_Dialog_tPassword)).getText().toString();
                callback.proceed(pdfPassword);
            }
        });

        builder.setNegativeButton(R.string.bCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                callback.cancel();
            }
        });

        AlertDialog passwordDialog = builder.create();
        passwordDialog.show();
    }

    /**
     * Lets the load error handler decide what the dialog's outcome does, so the dialog itself
     * knows nothing about loading.
     */
    private interface PdfPasswordDialogCallback {
        void proceed(String password);

        void cancel();
    }

    /**
     * Pairs the indented label shown in the dialog with the library bookmark that holds the target
     * page index.
     */
    private class Bookmark {

        private String displayTitle;
        private PdfDocument.Bookmark bookmark;

        private Bookmark(String displayTitle, PdfDocument.Bookmark bookmark) {
            this.displayTitle = displayTitle;
            this.bookmark = bookmark;
        }
    }

}
