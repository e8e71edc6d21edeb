/*
 * Moves a float linearly from its current value to a target over fadeTime seconds of
 * FBUtils.time_s. update must be called for getVal to advance.
 */
package org.fb.foobillarddemo;

class FloatFader {
  float fadeTime = 1.0f;
  
  float endVal;
  float actVal;
  float startVal;

  double startTime;
  double endTime;

  public FloatFader(float val) {
    endVal = val;
    actVal = val;
    startVal = val;
    
    startTime = 0;
    endTime = startTime + fadeTime;
  }

  public void update() {
    double t = FBUtils.time_s();
    if (t > endTime) {
      actVal = endVal;
      startVal = endVal;
    } else 
    if (t < startTime) actVal = startVal;
    else actVal = startVal + (endVal-startVal) * (float)(t-startTime) / (float)(endTime-startTime);
  }

  public void setTarget(float val) {
    // A repeated identical target does not restart the fade; a new one starts from the current
    // value, and setFadeTime affects only later targets.
    if (endVal != val) {
      endVal = val;
      startVal = actVal;
      startTime = FBUtils.time_s();
      endTime = startTime + fadeTime;
    }    
  }
  
  public void setFadeTime(float ft) {
    fadeTime = ft;
  }
  
  public float getVal() {
    return actVal;
  }
  

}
