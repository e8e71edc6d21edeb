/*
 * Draws its first child always, or, while blinking is enabled, only in the first half of each
 * second of FBUtils.time_s.
 */
package org.fb.foobillarddemo;

class BlinkObject extends FBObject {
    
    private boolean blinkEnable = true;
    
    @Override
	public void draw() {
        double time = FBUtils.time_s();
            if (!blinkEnable || (time - Math.floor(time)) < 0.5) {
            getChild(0).draw();
        }
    }
    
    public void enableBlink(boolean b) {
        blinkEnable = b;
    }
}
