/*
 * A static helper that makes one blocking HTTP request to register a network player name.
 */
package org.fb.foobillarddemo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

class GlobalFuncs {

	/**
	 * For a name ending in '#', asks the registration server for a unique network name
	 * ("name#..."). Null for other names, and when the server can't be reached or refuses.
	 */
	public static String tryRegisterUser(String name, String server) {
		if (name == null || !name.endsWith("#"))
			return null;
		try {
			// The name is URL-encoded because '#' would otherwise start the URL's fragment.
			URL url = new URL(server + "/register.php?username=" + URLEncoder.encode(name, "UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String line = in.readLine();
			in.close();
			// Only the first line counts, and only if it begins with the name and is longer. For
			// player#, a reply player#12 is returned, and player# alone gives null.
			return (line != null && line.startsWith(name) && line.trim().length() > name.length()) ? line.trim() : null;
		} catch (IOException e) {
			FBLog.e("tryRegisterUser", e.toString());
			return null;
		}
	}
}
