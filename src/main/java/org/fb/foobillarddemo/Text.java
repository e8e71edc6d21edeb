/*
 * Lays out a string as textured glyph quads plus a padded background rectangle, and rebuilds both
 * only when needed. Setters that affect the layout just set dirty. draw and click call layout
 * first when dirty, which rebuilds the glyphs and frameObj element arrays from FBFont's metrics
 * and records the bounding box. drawElemArrays draws them with FBFont's textures, and click tests
 * a pixel against the box.
 */
package org.fb.foobillarddemo;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * A text drawn with FBFont's glyph texture. Units are those of the font metrics: a line is 2 units
 * high, '\n' starts a new line below. Justify: 0 left, 1 right, 2 centred, 3 centred both ways.
 */
class Text extends FBObject {
	private String text = "";
	private int justify = 0;
	private float slant = 0, slantY = 0;
	private boolean underline = false, frame = false;
	private FBObject glyphs = null, frameObj = null;
	// bounding box of the glyphs as laid out: minX, minY, maxX, maxY
	private final float[] box = new float[4];
	/**
	 * Starts true, so the first draw or click builds the geometry.
	 */
	private boolean dirty = true;

	public Text() {
	}

	public Text(String str) {
		setText(str);
	}

	/**
	 * Writes the scale into diagonal entries 0 and 5 and the offset into entries 12 and 13 of the
	 * column-major transform.
	 */
	public Text(String str, float x, float y, float sx, float sy) {
		setText(str);
		transform[0] = sx;
		transform[5] = sy;
		transform[12] = x;
		transform[13] = y;
	}

	public String getText() {
		return text;
	}

	public void setText(String str) {
		// Only a changed string marks the layout dirty, so setting the same text every frame costs
		// no rebuild.
		if (!str.equals(text)) {
			text = str;
			dirty = true;
		}
	}

	public void setJustify(int j) {
		if (j != justify) {
			justify = j;
			dirty = true;
		}
	}

	public void setSlant(float s) {
		slant = s;
		dirty = true;
	}

	public void setSlantY(float s) {
		slantY = s;
		dirty = true;
	}

	public void setUnderline(boolean u) {
		if (u != underline) {
			underline = u;
			dirty = true;
		}
	}

	/**
	 * No rebuild is needed here: frameObj is always built, and only drawElemArrays checks the
	 * flag.
	 */
	public void setFrame(boolean f) {
		frame = f;
	}

	private float lineWidth(String line, float[] metrics, float unitX) {
		float w = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// Each ASCII character owns six metrics: texture u and v, texture width and height,
			// and x and y offsets. Width times unitX is its advance; characters from 128 on add
			// nothing.
			if (c < 128)
				w += metrics[c * 6 + 2] * unitX;
		}
		return w;
	}

	public float getWidth() {
		FBFont font = FBFont.getInstance();
		float w = 0;
		// The limit -1 keeps trailing empty lines, so "a\n" counts as two lines and getHeight
		// returns 4.
		for (String line : text.split("\n", -1))
			w = Math.max(w, lineWidth(line, font.getMetrics(), font.getUnitScaleX()));
		return w;
	}

	public float getHeight() {
		return 2.0f * text.split("\n", -1).length;
	}

	/**
	 * v2 goes with the lower edge y1 and v1 with the upper edge y2, so the texture rows are
	 * flipped relative to y.
	 */
	private void quad(FBObject o, float x1, float y1, float x2, float y2, float u1, float v1, float u2, float v2) {
		o.glBegin(GLES20.GL_TRIANGLE_STRIP);
		o.glTexCoord2f(u1, v2);
		vertex(o, x1, y1);
		o.glTexCoord2f(u2, v2);
		vertex(o, x2, y1);
		o.glTexCoord2f(u1, v1);
		vertex(o, x1, y2);
		o.glTexCoord2f(u2, v1);
		vertex(o, x2, y2);
		o.glEnd();
	}

	private void vertex(FBObject o, float x, float y) {
		// Shears the quad: a point at y = 2 with slant 0.2 moves 0.4 to the right.
		o.glVertex3f(x + slant * y, y + slantY * x, 0);
	}

	private void layout() {
		FBFont font = FBFont.getInstance();
		float[] m = font.getMetrics();
		float ux = font.getUnitScaleX(), uy = font.getUnitScaleY();
		if (glyphs != null)
			glyphs.deleteElemArrays();
		glyphs = new FBObject();
		String[] lines = text.split("\n", -1);
		// With justify 3 the block is centred vertically: three lines give top 3, line bottoms at
		// 1, -1 and -3, and a box from -3 to 3. Otherwise the first line spans 0 to 2.
		float top = (justify == 3) ? lines.length : 2;
		// The box starts inverted so that the first line sets it; empty text still yields one
		// line, with a box of zero width.
		box[0] = box[1] = Float.MAX_VALUE;
		box[2] = box[3] = -Float.MAX_VALUE;
		for (int l = 0; l < lines.length; l++) {
			float w = lineWidth(lines[l], m, ux);
			float x = (justify == 1) ? -w : (justify >= 2) ? -0.5f * w : 0;
			float y = top - 2 - 2 * l;
			box[0] = Math.min(box[0], x);
			box[2] = Math.max(box[2], x + w);
			box[1] = Math.min(box[1], y);
			box[3] = Math.max(box[3], y + 2);
			// The underline stretches the '_' glyph's texture rectangle across the whole line, at
			// that glyph's height.
			if (underline && w > 0)
				quad(glyphs, x, y, x + w, y + m['_' * 6 + 3] * uy, m['_' * 6], m['_' * 6 + 1],
						m['_' * 6] + m['_' * 6 + 2], m['_' * 6 + 1] + m['_' * 6 + 3]);
			for (int i = 0; i < lines[l].length(); i++) {
				char c = lines[l].charAt(i);
				if (c >= 128)
					continue;
				int k = c * 6;
				float gw = m[k + 2] * ux, gh = m[k + 3] * uy;
				// Spaces and zero-width glyphs advance x but add no quad.
				if (c != ' ' && gw > 0)
					quad(glyphs, x + m[k + 4], y + m[k + 5], x + m[k + 4] + gw, y + m[k + 5] + gh,
							m[k], m[k + 1], m[k] + m[k + 2], m[k + 1] + m[k + 3]);
				x += gw;
			}
		}
		glyphs.compileElemArrays();
		// The old arrays are released before they are replaced, so rebuilding on every text change
		// does not accumulate them.
		if (frameObj != null)
			frameObj.deleteElemArrays();
		frameObj = new FBObject();
		// The frame extends 0.6 units beyond the glyph box at left and right and 0.3 units at top
		// and bottom.
		frameObj.createRect(box[0] - 0.6f, box[1] - 0.3f, box[2] + 0.6f, box[3] + 0.3f);
		dirty = false;
	}

	@Override
	public void draw() {
		if (dirty)
			layout();
		super.draw();
	}

	/**
	 * The text's own geometry, drawn by FBObject.draw under its shader children: the frame and the
	 * glyphs with FBFont's textures, under the replace shader where no program is in use.
	 */
	@Override
	void drawElemArrays() {
		FBFont font = FBFont.getInstance();
		// The replace shader is applied only when getMain().gl is null and no program is current,
		// and it is removed afterwards, so the caller's program state is unchanged.
		boolean ownProgram = getMain().gl == null && currentProgram() == 0;
		if (ownProgram)
			getMain().replaceShader.apply();
		// The frame goes first, so the glyphs cover it.
		if (frame) {
			font.getFrameTex().bind();
			frameObj.drawElemArrays();
		}
		font.getFontTex().bind();
		glyphs.drawElemArrays();
		if (ownProgram)
			getMain().replaceShader.remove();
	}

	/** True where the pixel falls on the text as drawn under the current click matrix. */
	@Override
	public boolean click(float x, float y) {
		if (!getVisible() || text.length() == 0)
			return false;
		if (dirty)
			layout();
		float[] m = new float[16], inv = new float[16];
		Matrix.multiplyMM(m, 0, getMain().getClickMatrix(), 0, transform, 0);
		// A singular matrix, such as one with zero scale, cannot be hit.
		if (!Matrix.invertM(inv, 0, m, 0))
			return false;
		// Converts the pixel to normalised device coordinates, with y flipped; on an 800-wide
		// surface, x = 400 gives 0. Only the x and y rows of the inverse are used, with z taken as
		// 0.
		float xu = 2.0f * x / getMain().getWidth() - 1;
		float yu = -2.0f * y / getMain().getHeight() + 1;
		float lx = inv[0] * xu + inv[4] * yu + inv[12];
		float ly = inv[1] * xu + inv[5] * yu + inv[13];
		return lx >= box[0] && lx <= box[2] && ly >= box[1] && ly <= box[3];
	}
}
