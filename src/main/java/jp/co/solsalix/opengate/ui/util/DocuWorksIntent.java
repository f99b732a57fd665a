/*
 * Builds an explicit VIEW intent for one fixed viewer activity, with an extra and a read-URI grant
 * for the given URI. available() asks the package manager whether any activity resolves for such
 * an intent, so callers can check for the viewer before launching it.
 */
package jp.co.solsalix.opengate.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import jp.co.solsalix.opengate.OpenGateApplication;

public class DocuWorksIntent extends Intent {

	public DocuWorksIntent(Uri uri) {
		super(Intent.ACTION_VIEW, uri);
		super.setClassName("jp.co.fujixerox.docuworks.android.viewer", "jp.co.fujixerox.docuworks.android.viewer.activity.MainActivity");
		super.putExtra("ADDITIONAL_PROHIBIT", 1);
		super.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/**
	 * Intent without data, used only by available() to test resolution of the explicit component.
	 */
	private DocuWorksIntent() {
		this(null);
	}

	public static boolean available() {
		Context context = OpenGateApplication.getContext();
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(new DocuWorksIntent(), PackageManager.MATCH_DEFAULT_ONLY);
		// An empty list means the viewer activity is not installed or not exported for default
		// resolution.
		return (resolveInfoList.size() > 0);
	}
}
