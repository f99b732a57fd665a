/*
 * Reads setup and login settings from the query string of the intent's data URI. When a non-empty
 * "p" parameter is present, it is Base64-decoded, decrypted with AES128, prefixed with the exgate
 * scheme and parsed, and every getter then reads from that URI instead of the raw one; otherwise
 * the raw data URI is used. Each getter repeats this lookup, so nothing is cached between calls.
 */
package jp.co.solsalix.opengate.intent;

import android.content.Intent;
import android.net.Uri;

import com.norsatix.exgate.lib.api.crypt.AES128;
import com.norsatix.exgate.lib.api.crypt.Base64;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.log.Log;

public class ViewIntent {
  private Intent intent;

  public ViewIntent(Intent intent) {
    this.intent = intent;
  }

  public String getAutoAcceptPeriod() {
    return getQueryParameter("autoAcceptPeriod");
  }

  private String getQueryParameter(String name) {
    return getUri() == null ? null : getUri().getQueryParameter(name);
  }

  public String getAutoAcceptPassword() {
    return getQueryParameter("autoAcceptPassword");
  }

  private String getEncryptParameters() {
    Uri uri = intent.getData();
    return uri == null ? null : uri.getQueryParameter("p");
  }

  private Uri getUri() {
    String encryptParameters = getEncryptParameters();
    if (!StringUtils.isEmpty(encryptParameters)) {
      byte[] raw = Base64.decode(encryptParameters);
      String uriString = "exgate://" + AES128.decrypt(raw, "solsalix.OpenGate");
      // the decrypted url carries login credentials, so it is not written to the log
      Log.d("EXGATE_LIB", "Decrypted url parameters.");
      return Uri.parse(uriString);
    }

    return intent.getData();
  }

  public String getTenantCode() {
    return getQueryParameter("tenantCode");
  }

  public String getLoginPassword() {
    return getQueryParameter("loginPassword");
  }

  public String getLoginName() {
    return getQueryParameter("loginName");
  }

  private String getActionParameter() {
    return getQueryParameter("action");
  }

  public String createServerUrl() {
    Uri uri = getUri();

    String url = getSchemeFromParam();
    url += uri.getHost();

    if (uri.getPort() > 0) {
      url += ":" + uri.getPort();
    }

    url += uri.getPath();
    return url;
  }

  private String getSchemeFromParam() {
    return shouldUseSSL() ? "https://" : "http://";
  }

  /**
   * Only the exact strings "1" and "true" select https; "TRUE" or "yes" fall back to http.
   */
  private boolean shouldUseSSL() {
    return "1".equals(getUseSSL()) || "true".equals(getUseSSL());
  }

  private String getUseSSL() {
    return getQueryParameter("useSSL");
  }

  /**
   * A missing action means SETUP. The value is upper-cased, so "activate" maps to ACTIVATE, and an
   * unknown name such as "foo" also yields SETUP.
   */
  public Action getAction() {
    try {
      return getActionParameter() == null ? Action.SETUP : Action.valueOf(getActionParameter().toUpperCase());
    } catch (IllegalArgumentException e) {
      return Action.SETUP;
    }
  }

  /**
   * Checks the raw intent data, not the decrypted URI.
   */
  public boolean hasData() {
    return intent.getData() != null;
  }
}
