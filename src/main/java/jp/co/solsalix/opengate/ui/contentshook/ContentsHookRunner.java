/*
 * Finds the hook definition a menu holds for a page event, turns it into a ContentsHook by
 * reflection and runs it. A definition names a class, optionally followed by comma-separated
 * arguments in parentheses. The arguments are split CSV-style and passed to init before run. A new
 * hook instance is built on every call, so hooks keep no state between events.
 */
package jp.co.solsalix.opengate.ui.contentshook;

import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentsHookRunner {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ContentsHookRunner instance = null;

	public static ContentsHookRunner getInstance() {
		if (instance == null) {
			instance = new ContentsHookRunner();
		}
		return instance;
	}

	private ContentsHookRunner() {}

	public void run(String onStartedOrFinished, String url, MenuDto menu) {
		String hookDefinitionDescription = menu.contentsHooks.get(onStartedOrFinished);
		// A definition that StringUtils.isEmpty treats as empty means no hook is set for this
		// event, and nothing runs.
		if (StringUtils.isEmpty(hookDefinitionDescription)) {
			return;
		}
		Log.i("EXGATE_LIB", "Contents hook(" + onStartedOrFinished + ") is defined. run it.(definition: " + hookDefinitionDescription + ")");
		ContentsHook hook = createContentsHook(hookDefinitionDescription);
		hook.run(url, menu);
	}

	// Definition is either "ClassName" or "ClassName(arg1,arg2,...)" with CSV arguments.
	private ContentsHook createContentsHook(String hookDefinitionDescription) {
		// Given "pkg.Hook(a,b)", group 1 is "pkg.Hook" and group 2 is "a,b". "Hook()" does not
		// match because (.+) needs at least one character, so the whole string becomes the class
		// name. Without parentheses hookArgs stays null.
		Pattern p = Pattern.compile("(.+)\\((.+)\\)");
		String hookClassName = hookDefinitionDescription;
		String[] hookArgs = null;
		Matcher m = p.matcher(hookDefinitionDescription);
		if (m.matches()) {
			hookClassName = m.group(1);
			hookArgs = csvToStringArray(m.group(2));
		}

		Class<?> klass = null;
		try {
			// The name must be fully qualified. A failed lookup or instantiation is rethrown
			// unchecked, so a misconfigured menu fails the page event.
			klass = Class.forName(hookClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}

		ContentsHook hook = null;
		try {
			// newInstance needs an accessible no-argument constructor on the hook class.
			hook = (ContentsHook)klass.newInstance();
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
		hook.init(hookArgs);
		return hook;
	}

	// Splits a CSV line; quoted fields are unquoted and doubled quotes become single quotes.
	private String[] csvToStringArray(String csv) {
		List<String> list = new ArrayList<String>();
		// The extra comma lets the pattern's required trailing comma also take the last field. For
		// a,"b,c","d""e" the result is [a, b,c, d"e]. Spaces around fields are kept.
		csv += ",";
		Pattern p = Pattern.compile("(\"[^\"]*(?:\"\"[^\"]*)*\"|[^,]*),");
		Matcher m = p.matcher(csv);
		while (m.find()) {
			list.add(m.group(1).replaceAll("^\"(.*)\"$", "$1").replaceAll("\"\"","\""));
		}
		return list.toArray(new String[0]);
	}
}
