/*
 * Both logging methods have empty bodies, so every message is discarded.
 */
package org.fb.foobillarddemo;

class FBLog implements GlobalFinals {
	
	static void i(String tag, String msg) {
	}

	static void e(String tag, String msg) {
	}

}
