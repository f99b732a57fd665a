/*
 * Contract for page hooks: init takes the arguments parsed from the hook definition, then run gets
 * the page URL and its menu.
 */
package jp.co.solsalix.opengate.ui.contentshook;

import com.norsatix.exgate.lib.api.dto.MenuDto;

public interface ContentsHook {

	/**
	 * Keys into the menu's contentsHooks map that select the hook for the page-start or
	 * page-finish event.
	 */
	public static final String ON_PAGE_STARTED = "onPageStarted";
	public static final String ON_PAGE_FINISHED = "onPageFinished";

	public void init(String[] args);

	public void run(String url, MenuDto menu);

}
