/*
 * A scrolling message banner with two text buttons, buy at y=+4 and skip at y=-4. The message
 * starts at x=40 and moves left 0.03*speed per update; update marks the banner finished once the
 * text is past its left limit, or on the update after a button click.
 */
package org.fb.foobillarddemo;

class BannerText extends FBObject {

    private Text  text;
    private Text  buyButton;
    private Text  skipButton;
    private float speed = 1.0f;
    private boolean finished = false;
    
    private boolean buyButtonClick = false;
    private boolean skipButtonClick = false;

    public BannerText(String msg, float s) {
        this.speed = s;
        text=new Text(msg);
        buyButton = new Text(">>> get full version here <<<");
        buyButton.setJustify(2);
        skipButton = new Text(">>> not now <<<");
        skipButton.setJustify(2);
        addChild(new FBShader(R.raw.replace));
        addChild(text); 
        addChild(buyButton);  
        getLastChild().transform[13] = 4.0f;
        addChild(skipButton);
        getLastChild().transform[13] = -4.0f;     
        text.transform[12] = 40.0f;
    }
    
    @Override
	public void update(){
        text.transform[12]-=0.03f*speed;
        // E.g. at speed 1 with width 60 the text must travel from 40 to below -100, about 4667
        // updates.
        if (text.transform[12] < -text.getWidth()-40.0){
            finished=true;
        }
        
        if (buyButtonClick) {
            finished = true;
            buyButtonClick = false;
            ((FBGame)getMain().getObjByName("game")).startGooglePlayFooBillardFullVersion();
        }
        
        if (skipButtonClick) {
            finished = true;
            skipButtonClick = false;
        }
        
        super.update();
    }

    boolean isFinished() {
        return finished;
    }
    
    @Override
	public boolean click(float x, float y) {
        // Hits are only stored here and acted on in the next update; returning false leaves the
        // click unconsumed.
        buyButtonClick = buyButton.click(x, y);
        skipButtonClick = skipButton.click(x, y);
        return false;
    }
}
