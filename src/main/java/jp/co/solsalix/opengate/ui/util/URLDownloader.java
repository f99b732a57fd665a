/*
 * Gives the library's AbstractURLDownloader the app's texts, its message display and the file to
 * write to. The library calls these methods while a download runs. Messages are posted to a
 * handler so the toast shows on the handler's thread. The target file is placed under a temp
 * folder in the app's private files directory.
 */
package jp.co.solsalix.opengate.ui.util;

import android.content.Context;
import android.os.Handler;

import com.norsatix.exgate.lib.api.download.AbstractURLDownloader;

import java.io.File;

import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.activity.AbstractBaseActivity;
import jp.co.solsalix.opengate.ui.webview.MimeTypes;

import org.apache.http.HttpResponse;

public class URLDownloader extends AbstractURLDownloader {

	/**
	 * Bound to the looper of the thread that constructs the downloader.
	 */
	private Handler handler = new Handler();

	public URLDownloader(Context context, String url, String mimeType, long contentLength, String userAgent) {
		super(context, url, mimeType, contentLength, userAgent);
	}

	@Override
	protected void showMessage(final String string) {
		// The context must be an AbstractBaseActivity, or the cast fails when the posted task
		// runs.
		handler.post(new Runnable() {
			public void run() {
				((AbstractBaseActivity)context).showToast(string);
			}
		});
	}

	@Override
	protected String getProgressDialogTitle() {
		return context.getString(R.string.msgFileDownloaderTitle);
	}

	@Override
	protected String getProgressDialogMessage() {
		return context.getString(R.string.msgFileDownloaderMessage);
	}

	@Override
	protected String getMessageWhenInvalidResponse(HttpResponse response) {
		return context.getString(R.string.msgFileDownloadStatusInvalid, response.getStatusLine().getStatusCode());
	}

	@Override
	protected String getFileDownloadErrorMessage() {
		return context.getString(R.string.msgFileDownloadFailure);
	}

	@Override
	protected File prepareDownloadFile(String mimeType) {
		// getName keeps only the last path part of the name MimeTypes builds from "downloadFile",
		// so separators cannot put the file outside temp.
		String destFileName = new File(MimeTypes.addExtension(mimeType, "downloadFile")).getName();
		// These names would point at the temp folder or its parent instead of a file.
		if (destFileName.length() == 0 || destFileName.equals(".") || destFileName.equals("..")) {
			throw new IllegalArgumentException("Invalid download file name: " + mimeType);
		}
		File root = context.getFilesDir();
		String path = "temp/" + destFileName;
		File file = new File(root, path);
		// A file already there under the same name is deleted, so each name holds only the latest
		// download.
		if (file.exists()) {
			file.delete();
		}
		// Creates the temp folder the first time it is needed.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file;
	}
}
