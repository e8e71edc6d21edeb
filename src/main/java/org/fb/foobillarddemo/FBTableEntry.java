/*
 * Defines a Text subtype whose only constructor passes its string to Text.
 */
package org.fb.foobillarddemo;

class FBTableEntry extends Text {
	public FBTableEntry(String text) {
		super(text);
	}
}
