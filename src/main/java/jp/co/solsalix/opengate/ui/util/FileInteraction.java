/*
 * Picks how a downloaded file is opened, based on its content type. MimeTypes resolves the type
 * string, and a static table holds one handler for each of three supported kinds. Callers use the
 * static start, available and getMessageWhenNotAvailable methods, which return nothing, false or
 * null for an unknown or unmapped type. Each subclass launches its own way: Citrix uses an
 * implicit VIEW intent with a file URI, PDF uses the in-app PDFActivity, and Docuworks uses
 * DocuWorksIntent with a FileProvider URI.
 */
package jp.co.solsalix.opengate.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.norsatix.log.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.activity.PDFActivity;
import jp.co.solsalix.opengate.ui.webview.MimeTypes;

public abstract class FileInteraction {

	/**
	 * The kind this handler is registered for; Citrix reads its first MIME type string to type the
	 * intent.
	 */
	protected MimeTypes mimeTypes;

	private FileInteraction(MimeTypes mimeTypes) {
		this.mimeTypes = mimeTypes;
	}

	/**
	 * Filled once when the class loads; any other MimeTypes value gets null from get.
	 */
	private static Map<MimeTypes, FileInteraction> fileInteractions = new HashMap<MimeTypes, FileInteraction>();
	static {
		fileInteractions.put(MimeTypes.CITRIX, new Citrix());
		fileInteractions.put(MimeTypes.PDF, new PDF());
		fileInteractions.put(MimeTypes.DOCUWORKS, new Docuworks());
	}

	public static void start(Activity activity, String contentType, String path) {
		FileInteraction fileInteraction = get(contentType);
		// Unknown types are ignored without any message, so callers that need feedback check
		// available first.
		if (fileInteraction == null) {
			return;
		}
		fileInteraction.start(activity, path);
	}

	private static FileInteraction get(String contentType) {
		MimeTypes mimeTypes = MimeTypes.get(contentType);
		if (mimeTypes == null) {
			return null;
		}
		return fileInteractions.get(mimeTypes);
	}

	public static boolean available(String contentType) {
		FileInteraction fileInteraction = get(contentType);
		if (fileInteraction == null) {
			return false;
		}
		return fileInteraction.available();
	}

	public static String getMessageWhenNotAvailable(String contentType) {
		FileInteraction fileInteraction = get(contentType);
		if (fileInteraction == null) {
			return null;
		}
		return fileInteraction.getMessageWhenNotAvailable();
	}

	/**
	 * Default for handlers that have no message; Citrix and Docuworks override it.
	 */
	protected String getMessageWhenNotAvailable() {
		return null;
	}
	protected abstract void start(Activity activity, String path);
	protected abstract boolean available();


	private static class Citrix extends FileInteraction {
		private Citrix() {
			super(MimeTypes.CITRIX);
		}

		@Override
		protected void start(Activity activity, String path) {
			Uri uri = Uri.parse("file://" + path);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeTypes.firstMimeTypeString());
			// Unlike in the other handlers, an ActivityNotFoundException from this launch reaches
			// the caller.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}

		@Override
		protected String getMessageWhenNotAvailable() {
			return OpenGateApplication.getContext().getString(R.string.msgCitrixNotInstalled);
		}

		@Override
		protected boolean available() {
			return true;
		}
	}

	private static class PDF extends FileInteraction {
		private PDF() {
			super(MimeTypes.PDF);
		}

		@Override
		protected void start(Activity activity, String path) {
			Uri uri = Uri.parse("file://" + path);
			Intent intent = new Intent(activity, PDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			// Sets the shared TimeoutManager flag before launching, as UIUtils.doPaging does.
			TimeoutManager.isChangingActivity = true;
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException nfe) {
				Log.e("EXGATE_LIB", nfe.getMessage(), nfe);
			}
		}

		@Override
		protected boolean available() {
			return true;
		}
	}

	private static class Docuworks extends FileInteraction {
		private Docuworks() {
			super(MimeTypes.DOCUWORKS);
		}

		@Override
		protected void start(Activity activity, String path) {
			// The authority must match a FileProvider declared for the app, and the path must lie
			// under one of its configured roots, or getUriForFile throws IllegalArgumentException.
			Uri contentUri = FileProvider.getUriForFile(activity, "jp.co.solsalix.opengate.kccs.provider", new File(path));
			Intent intent = new DocuWorksIntent(contentUri);
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException nfe) {
				Log.e("EXGATE_LIB", nfe.getMessage(), nfe);
			}
		}

		@Override
		protected boolean available() {
			return DocuWorksIntent.available();
		}

		@Override
		protected String getMessageWhenNotAvailable() {
			return OpenGateApplication.getContext().getString(R.string.msgDocuWorksViewerNotInstalled);
		}
	}
}
