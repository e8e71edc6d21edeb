/*
 * Holds one player's display name, kind (local human, AI or network), AI strength and network URL,
 * plus a Text for the name that is created on first draw. A player counts as a local human only
 * when both the AI and network flags are false.
 */
package org.fb.foobillarddemo;

import javax.microedition.khronos.opengles.GL10;

class Player {

	private String name;
	private String netName;
	private boolean isAI;
	private boolean isNet;
	private float strengthAI;
	private Text text;
	private float textLength;
	private String netURL;
	
	public Player(String _name) {
		// Player2 = human
		isAI = false;
		text = null;
		isNet = false;
		netURL = "192.168.1.100:1024";
		name = _name;
	}
	
	/**
	 * Only a strength of 0 or more marks the player as AI. For example, -1.0f leaves isAI false
	 * while still storing the value.
	 */
	public Player(String _name, float strength) {
		// Player2 = AI
		isAI = false;
		text = null;
		isNet = false;
		netURL = "192.168.1.100:1024";
		name = _name;
		strengthAI = strength;
		if (strengthAI >= 0.0f) {
			isAI = true;
		}
	}
	
	public Player(String _name, int port) {
		// Player2 = net
		isAI = false;
		text = null;
		isNet = true;
		netURL = "192.168.1.100:1024";
		name = _name;
	}
	
	public Player(String _name, boolean _isNet) {
		// Player2 = human or net
		isAI = false;
		text = null;
		isNet = _isNet;
		netURL = "192.168.1.100:1024";
		name = _name;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNetName() {
		return netName;
	}
	
	/**
	 * Only the part before the first '#' is shown, while netName keeps the whole string: "a#b"
	 * gives name "a" and netName "a#b". The Text is only refreshed if drawName has already created
	 * it.
	 */
	public String setName(String n) {
		if (n.indexOf("#") >= 0) {
			name = n.substring(0, n.indexOf("#"));
		} else {
			name = n;
		}
		netName = n;
		if (text != null) {
			text.setText(name);
			textLength = text.getWidth();
		}
		return name;
	}
	
	public void drawName(GL10 gl, boolean rbound, boolean underline) {
		// The Text is built lazily, so a name set before the first draw is picked up here.
		// getNameLength returns 0 until this has run.
		if (text == null) {
			text = new Text(name);
			textLength = text.getWidth();
		}
		// Justify 1 is used for right-bound names and 0 for left-bound ones.
		if (rbound) {
			text.setJustify(1);
		} else {
			text.setJustify(0);
		}
		text.setUnderline(underline);
		text.draw();
	}
	
	float getNameLength() {
		return textLength;
	}

	public void drawName(GL10 gl) {
		drawName(gl, false, false);
	}
	
	public boolean getAI() {
		return isAI;
	}

	public boolean getNet() {
		return isNet;
	}

	public boolean isLocalHuman() {
		return (!isAI && !isNet);
	}

	public void setLocalHuman() {
		isAI = false;
		isNet = false;
	}
	
	public void setNet() {
		isAI = false;
		isNet = true;
	}
	
	/**
	 * Unlike setNet(), this leaves isAI untouched, so both flags can be true at once.
	 */
	public void setNet(boolean val) {
		isNet = val;
	}
	
	public String getNetURL() {
		return netURL;
	}

	public void setNetURL(String url) {
		netURL = url;
	}

	public void setAI(float strength) {
		isAI = true;
		isNet = false;
		strengthAI = strength;
	}
	
	public void setStrengthAI(float st) {
		strengthAI = st;
		// A negative strength clears the AI flag, but a non-negative one does not set it.
		if (strengthAI < 0.0f) isAI = false;
	}

	public float getStrengthAI() {
		return strengthAI;
	}
}
