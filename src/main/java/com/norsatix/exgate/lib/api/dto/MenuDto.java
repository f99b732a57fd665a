/*
 * Carries one menu entry's site, login, logout and proxy settings as public fields; it is
 * Serializable, and contentsHooks starts as an empty map rather than null.
 */
package com.norsatix.exgate.lib.api.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MenuDto implements Serializable {
	public int idContents;
	public String title;
	public String contentsKey;
	public String comment;
	public String siteUrl;
	public String loginUrl;
	public String loginName;
	public String loginPassword;
	public String logoutUrl;
	public int applicationType;
	public String postDataFormat;
	public String redirectHtml;
	public boolean shouldLogoutBeforeLoad;
	public boolean useProxy;
	/**
	 * Boxed, so unlike the int fields it can hold null.
	 */
	public Integer proxyType;

	/**
	 * contentsのカスタマイズのためのHooks
	 */
	public Map<String, String> contentsHooks = new HashMap<>();
}
