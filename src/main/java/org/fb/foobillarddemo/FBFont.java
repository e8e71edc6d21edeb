/*
 * Loads a font texture, a text-frame texture and per-character metrics from app resources. It
 * exposes them with a horizontal unit scale of 16 and a vertical scale that keeps the font
 * texture's aspect ratio. The metrics table holds six floats for each character code from 0 to
 * 127, filled from one text line per character. One static instance is kept and handed out by
 * getInstance.
 */
package org.fb.foobillarddemo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class FBFont {
	/**
	 * Six floats per character code, stored at code * 6; codes the metrics resource never lists
	 * stay zero.
	 */
	private float uv_wh_xy[] = new float [128 * 6];
	private Texture fontTex = null;
	private Texture frameTex = null;
	private float unitScaleX = 1;
	private float unitScaleY = 1;
	private static FBFont instance = null;

	public FBFont() {
		// Registers itself as the shared instance before loading, so getInstance returns it
		// afterwards.
		instance = this;
		initFBFont(R.drawable.dragonpee_font, R.raw.dragonpee_font_geom, R.drawable.txtframe);
	}

	void initFBFont(int fontTexRes, int metricsRes, int frameTexRes) {
		FBLog.i("initFontTex", "initializing fontTex - this should only happen once !!!!!!!!!!!!!!!!!");

		fontTex = new Texture(fontTexRes);
		frameTex = new Texture(frameTexRes);
		loadMetrics(metricsRes);

		// adjust scale to have unit x = 16 px
		unitScaleX = 16.0f;
		// For a 256 by 512 font texture, unitScaleY = 16 / 256 * 512 = 32.
		unitScaleY = unitScaleX / (float)fontTex.getWidth() * (float) fontTex.getHeight();
	}

	static FBFont getInstance() {
		if(instance == null) {
			instance = new FBFont();
			instance.initFBFont(R.drawable.dragonpee_font, R.raw.dragonpee_font_geom, R.drawable.txtframe);
		}
		return instance;
	}

	float[] getMetrics() {
		return uv_wh_xy;
	}

	Texture getFontTex() {
		return fontTex;
	}
	
	Texture getFrameTex() {
		return frameTex;
	}

	float getUnitScaleX() {
		return unitScaleX;
	}

	float getUnitScaleY() {
		return unitScaleY;
	}

	void loadMetrics(int id) {
		InputStream is = FBMain.getInstance().context.getResources().openRawResource(id);
		String line = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		// Each line holds the character first, one separator, then six space-separated numbers; a
		// line for 'A' (code 65) fills slots 390 to 395.
		do {
			try {
				line = reader.readLine();
			} catch (IOException e) {
				// read errors are ignored
			}
			if(line != null) {
				byte b[] = line.substring(0, 1).getBytes();
				// The byte value of the first character, which is its ASCII code for plain ASCII
				// text, selects the table row.
				int c = b[0]; // no char casting...
				String uv_wh_xy_str[] = line.substring(2).split(" ");
				uv_wh_xy[c * 6 + 0] = Float.parseFloat(uv_wh_xy_str[0]);
				uv_wh_xy[c * 6 + 1] = Float.parseFloat(uv_wh_xy_str[1]);
				uv_wh_xy[c * 6 + 2] = Float.parseFloat(uv_wh_xy_str[2]);
				uv_wh_xy[c * 6 + 3] = Float.parseFloat(uv_wh_xy_str[3]);
				uv_wh_xy[c * 6 + 4] = Float.parseFloat(uv_wh_xy_str[4]);
				uv_wh_xy[c * 6 + 5] = Float.parseFloat(uv_wh_xy_str[5]);
			}
		} while (line != null);
		try { reader.close(); } catch (IOException e) { }
	}
};
