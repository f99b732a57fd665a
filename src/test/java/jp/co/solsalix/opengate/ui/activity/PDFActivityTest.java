/*
 * Tests the PDF screen, opening files from the app's temp folder as a downloaded file would be. It
 * covers the page count in the title, the bookmark dialog and its jumps, a bookmarks item hidden
 * for a file without an outline, the password dialog that returns after a wrong password and
 * closes the screen when cancelled, and the close item. Dialogs are told apart by comparing each
 * one with the latest dialog seen before it.
 */
package jp.co.solsalix.opengate.ui.activity;

import static jp.co.solsalix.opengate.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import jp.co.solsalix.opengate.AppDriver;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import jp.co.solsalix.opengate.kccs.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Job 10: read a PDF, through the real PDF viewer and the pdfium stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {

  /** Opens the stand-in's file as the app does after a download: a file Uri under files/temp. */
  private static PDFActivity open(String name) throws IOException {
    // The file must sit under files/temp of the app; the source is the gateway server's files
    // folder, resolved from the working directory.
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp/" + name);
    file.getParentFile().mkdirs();
    // REPLACE_EXISTING lets the same file be opened twice in one test, as the password test does.
    Files.copy(Paths.get("stubs/gateway-server/files", name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return AppDriver.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), RuntimeEnvironment.getApplication(),
        PDFActivity.class));
  }

  private static void waitForTitle(PDFActivity pdf, String title) {
    // The title reads "page / count"; String.valueOf turns a null title into "null" so the check
    // doesn't throw before loading.
    waitFor(() -> title.equals(String.valueOf(pdf.getTitle())));
  }

  /** Waits for a new dialog to show. */
  private static AlertDialog nextDialog(Dialog before) {
    // before is the dialog to skip, or null for the first one; the wait ends only when a different
    // dialog is showing.
    waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void showsPagesJumpsToBookmarksAndCloses() throws Exception {
    PDFActivity pdf = open("outline.pdf");
    // "1 / 3" is the first of three pages, so the file has loaded.
    waitForTitle(pdf, "1 / 3");

    assertTrue(shadowOf(pdf).clickMenuItem(R.id.Pdf_Menu_bookmarks));
    ListView bookmarks = nextDialog(null).getListView();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < bookmarks.getAdapter().getCount(); i++) {
      titles.add(bookmarks.getAdapter().getItem(i).toString());
    }
    // Each bookmark shows its page in parentheses, and the nested section is indented by a leading
    // space.
    assertEquals(List.of("Chapter 1 (1)", " Section 1.1 (2)", "Chapter 2 (3)"), titles);
    // Index 2 is "Chapter 2 (3)", so the title moves to page 3 of 3.
    shadowOf(bookmarks).performItemClick(2);
    waitForTitle(pdf, "3 / 3");

    shadowOf(pdf).clickMenuItem(R.id.Pdf_Menu_close);
    assertTrue(pdf.isFinishing());
  }

  @Test
  public void hidesTheBookmarksOfAPdfWithoutAny() throws Exception {
    // A one-page PDF made with PDFBox, with no outline.
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp/plain.pdf");
    file.getParentFile().mkdirs();
    try (PDDocument document = new PDDocument()) {
      document.addPage(new PDPage());
      document.save(file);
    }
    PDFActivity pdf = AppDriver.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), RuntimeEnvironment.getApplication(),
        PDFActivity.class));
    waitForTitle(pdf, "1 / 1");
    MenuItem bookmarks = shadowOf(pdf).getOptionsMenu().findItem(R.id.Pdf_Menu_bookmarks);
    assertFalse(bookmarks.isVisible());
    // the options menu made anew after the file has loaded
    pdf.invalidateOptionsMenu();
    // Waits until the rebuilt menu has a new item object, so the visibility check below reads the
    // menu made after loading.
    waitFor(() -> shadowOf(pdf).getOptionsMenu().findItem(R.id.Pdf_Menu_bookmarks) != bookmarks);
    assertFalse(shadowOf(pdf).getOptionsMenu().findItem(R.id.Pdf_Menu_bookmarks).isVisible());
  }

  @Test
  public void asksForThePasswordUntilItIsRightOrCancelled() throws Exception {
    PDFActivity pdf = open("protected.pdf");
    AlertDialog ask = nextDialog(null);
    // "wrong" makes the dialog come back, so the next round uses the new dialog; "secret" opens
    // the two-page file.
    for (String password : new String[] {"wrong", "secret"}) {
      ((EditText) ask.findViewById(R.id.Pdf_Password_Dialog_tPassword)).setText(password);
      ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      if (password.equals("wrong")) {
        ask = nextDialog(ask);
      }
    }
    waitForTitle(pdf, "1 / 2");

    // Remembered so that the second open's password dialog can be told apart from the last one
    // shown.
    Dialog shown = ShadowDialog.getLatestDialog();
    PDFActivity cancelled = open("protected.pdf");
    // Cancelling the password dialog finishes the screen instead of showing the file.
    nextDialog(shown).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    waitFor(cancelled::isFinishing);
  }
}
