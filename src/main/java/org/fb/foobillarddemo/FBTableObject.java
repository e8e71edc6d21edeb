/*
 * Lays out FBTableEntry cells in a grid of FBTableRow children and draws them with the model-view
 * stack of getMain(). Every size query (counts, column width, row height) is recomputed from the
 * entries on each call, with no caching. render shifts the grid by the justify mode, then draws
 * rows from the last one upward, stepping across each row by column width plus spacing.
 */
package org.fb.foobillarddemo;

class FBTableObject extends FBObject {
	
	public static final int JUSTIFY_LEFT_BOTTOM = 0;
	public static final int JUSTIFY_LEFT_TOP = 1;
	public static final int JUSTIFY_LEFT_CENTER = 2;
	
	public static final int JUSTIFY_RIGHT_BOTTOM = 3;
	public static final int JUSTIFY_RIGHT_TOP = 4;
	public static final int JUSTIFY_RIGHT_CENTER = 5;

	public static final int JUSTIFY_CENTER_BOTTOM = 6;
	public static final int JUSTIFY_CENTER_TOP = 7;
	public static final int JUSTIFY_CENTER_CENTER = 8;
	private float spacingX;
	private float spacingY;
	private int justify;

	public FBTableObject() {
		justify = JUSTIFY_LEFT_BOTTOM;
		spacingX = 0.0f;
		spacingY = 0.0f;
	}

	/**
	 * Splits rows at newlines and entries at single spaces, so "A B\nC" gives row 0 with A and B,
	 * row 1 with C, and two columns; repeated spaces yield empty entries.
	 */
	public FBTableObject(String title, String col_space_row_newline_sep) {
		justify = JUSTIFY_LEFT_BOTTOM;
		if (col_space_row_newline_sep == null) return;
		String[] rows = col_space_row_newline_sep.split("\\n");
		for(int i=0; i<rows.length; i++) {
			FBTableRow row = new FBTableRow();
			addRow(row);
			String[] cols = rows[i].split(" ");
			for (int j=0; j<cols.length; j++) {
				row.addEntry(new FBTableEntry(cols[j]));
			}
		}
	}
	private float myMax(float f1, float f2) {
		return (f1>f2) ? f1 : f2;
	}
	private float myMin(float f1, float f2) {
		return (f1<f2) ? f1 : f2;
	}
	private int myMax(int f1, int f2) {
		return (f1>f2) ? f1 : f2;
	}
	private int myMin(int f1, int f2) {
		return (f1<f2) ? f1 : f2;
	}
	
	public void addRow(FBTableRow row) {
		addChild(row);
	}
	
	/**
	 * Pads with empty rows until index row exists, then the row pads its own entries, so
	 * setEntry(2, 3, e) on an empty table creates rows 0 to 3.
	 */
	public void setEntry(int col, int row, FBTableEntry entry) {
		while(getNumRows() <= row) addRow(new FBTableRow());
		getRow(row).setEntry(col, entry);
	}
	public void setSpacing(float x, float y) {
		spacingX = x;
		spacingY = y;
	}
	public void setJustify(int justify) {
		this.justify = justify;
	}
	/**
	 * Sums column widths without spacingX, so the justify offsets leave the gaps out.
	 */
	public float getWidth() {
		float w = 0;
		for(int i=0; i<getNumColumns(); i++) w += getColumnWidth(i);
		return w;
	}
	public float getHeight() {
		float h = 0;
		for(int i=0; i<getNumRows(); i++) h += getRowHeight(i);
		return h;
	}
	/**
	 * Rows too short to reach col return null and are skipped, so an empty column is 0 wide.
	 */
	public float getColumnWidth(int col) {
		float wmax = 0;
		for(int i=0; i<getNumRows(); i++) {
			if (getEntry(col, i) == null) continue;
			float w = getEntry(col, i).getWidth();
			if (w > wmax) wmax = w;
		}
		return wmax;
	}
	public float getRowHeight(int row) {
		float hmax = 0;
		for(int i=0; i<getNumColumns(); i++) {
			if (getEntry(i, row) == null) continue;
			float h = getEntry(i, row).getHeight();
			if (h > hmax) hmax = h;
		}
		return hmax;
	}
	public int getNumColumns() {
		int cnum = 0;
		for(int i=0; getRow(i)!=null; i++) {
			int cnum_row = getRow(i).getNumEntries();
			cnum = myMax(cnum, cnum_row);
		}
		return cnum;
	}
	/**
	 * Probes getRow until it returns null, so rows must be stored without gaps.
	 */
	public int getNumRows() {
		int i;
		for(i=0; getRow(i)!=null; i++) {}
		return i;
	}
	
	private void applyJustifyTransform() {
		// Example: width 4 and height 2 with JUSTIFY_CENTER_CENTER translate by (-2, -1), putting
		// the table's middle at the current origin.
		if (justify == JUSTIFY_CENTER_CENTER) getMain().translateModelView(-0.5f * getWidth(), -0.5f * getHeight(), 0);
		if (justify == JUSTIFY_CENTER_BOTTOM) getMain().translateModelView(-0.5f * getWidth(), 0, 0);
		if (justify == JUSTIFY_CENTER_TOP) getMain().translateModelView(-0.5f * getWidth(), -getHeight(), 0);
		
		if (justify == JUSTIFY_LEFT_CENTER) getMain().translateModelView(0, -0.5f * getHeight(), 0);
		if (justify == JUSTIFY_LEFT_BOTTOM) getMain().translateModelView(0, 0, 0);
		if (justify == JUSTIFY_LEFT_TOP) getMain().translateModelView(0, -getHeight(), 0);
		
		if (justify == JUSTIFY_RIGHT_CENTER) getMain().translateModelView(-getWidth(), -0.5f * getHeight(), 0);
		if (justify == JUSTIFY_RIGHT_BOTTOM) getMain().translateModelView(-getWidth(), 0, 0);
		if (justify == JUSTIFY_RIGHT_TOP) getMain().translateModelView(-getWidth(), -getHeight(), 0);
	}
	public FBTableRow getRow(int r) {
		return (FBTableRow)getChild(r);
	}
	public FBTableEntry getEntry(int c, int r) {
		FBTableRow row = getRow(r);
		return (row==null) ? null : row.getEntry(c);
	}
	

	public void render() {

		getMain().pushModelView();

		applyJustifyTransform();
		
		// Starting from the last row and moving up by row height plus spacingY leaves row 0 on
		// top; the inner push/pop puts x back at the left edge for the next row.
		for(int r=getNumRows()-1; r>=0; r--) {
			getMain().pushModelView();
			for(int c=0; c<getNumColumns(); c++) {
				if (getEntry(c, r) != null) getEntry(c, r).render();
				getMain().translateModelView(getColumnWidth(c)+spacingX, 0, 0);
			}
			getMain().popModelView();
			getMain().translateModelView(0, getRowHeight(r)+spacingY, 0);
		}

		
		getMain().popModelView();
		
	}
}
