/*
 * Holds a table row's entries as ordered children, padding with empty entries when a column beyond
 * the end is set.
 */
package org.fb.foobillarddemo;

class FBTableRow extends Text {

	public FBTableRow() {
		super();
	}
	public void addEntry(FBTableEntry entry) {
		addChild(entry);
	}
	public FBTableEntry getEntry(int c) {
		return (FBTableEntry)getChild(c);
	}
	public void setEntry(int col, FBTableEntry entry) {
		while(getNumEntries() <= col) addEntry(new FBTableEntry(""));
		setChild(col, entry);
	}
	public int getNumEntries() {
		int i;
		// Counts entries until getEntry returns null.
		for(i=0; getEntry(i) != null; i++) {}
		return i;
	}
}
