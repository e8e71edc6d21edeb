/*
 * A menu entry whose visibility follows its enabler and disabler lists, and whose children are
 * alternative options. In normal mode, the first visible child is the current option. Render shows
 * only that child, and click advances it cyclically. In uber mode, every visible child is drawn,
 * stacked downward, and clicks do not change which one is chosen.
 */
package org.fb.foobillarddemo;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu entry whose children are the selectable options
 */
class Setting extends Text {
	private List<FBObject> enablers = new ArrayList<FBObject>();
	private List<FBObject> disablers = new ArrayList<FBObject>();
	private boolean ubersetting = false;
	
	public Setting(String str) {
		super(str);
		ubersetting = false;
	}
	
	public Setting(String str, boolean amUberSetting)
	{
		super(str);
		ubersetting = amUberSetting;
		
	}
	
	public void addEnabler(FBObject enabler)
	{
		if(enabler != null)
		{
			enablers.add(enabler);
		}
	}
	
	public void addDisabler(FBObject disabler)
	{
		if(disabler != null)
		{
			disablers.add(disabler);
		}
	}
	
	/**
	 * Get the currently active setting
	 * @return FBObject of active setting or null
	 */
	public FBObject getSetting()
	{
		FBObject activeSetting = null;

			// Returns the first visible child, or null when there are no children or none is
			// visible.
			for (int i = 0;getChild(i) != null ;i++)
			{
				if(getChild(i).getVisible())
				{
					activeSetting = getChild(i);
					return activeSetting;
				}
			}
		
		return activeSetting;
	}

	@Override
    public void render() {
		// Visibility is updated before it is tested, so enabler and disabler changes take effect
		// in the same frame.
		update();
		if (getVisible()) {
        	getMain().pushMatrices();

        	getMain().multModelView(transform);

        	super.draw();

        	float offset = 0;
        	for(int i=0;;i++)
        	{
            	FBObject p=getChild(i);
            	if (p==null) break;
            	if (p.getVisibleRec())
	            	{
	            	if(ubersetting)
	            	{

	            		// Each visible child goes 6 units lower: the first sits at -6, the second
	            		// at -12. Index 13 is the y translation of the column-major matrix.
	            		offset = offset-6;
	            		p.transform[13] = offset;
	            	}
	            	else
	            	{
	            		// Places the chosen option at x translation 20 and doubles its x and y
	            		// scale.
	            		p.transform[12] = 20;
	            		p.transform[0] =	2;
	            		p.transform[5] =	2;
	            		
	            		// Hides every later child, so only the first visible one stays selected.
	            		for(int j = i + 1; getChild(j) != null;j++)
	            		{
	            			getChild(j).setVisible(false);
	            		}
	            	}
	            	p.render();
	            	}
        	}
	        	
        
        	
        	getMain().popMatrices();
    	}
	}
	
	@Override
	public void update() {
		
		super.update();
		
		// With any enablers, the entry stays hidden unless one of them is visible. Disablers are
		// checked last, so they override enablers.
		if(enablers.size()>0)
		{
			setVisible(false);
		}
		
		for(int i = 0; i < enablers.size(); i++)
		{
			if(enablers.get(i).getVisibleRec())
			{
				setVisible(true);
			}
		}
		
		for(int i = 0; i < disablers.size(); i++)
		{
			if(disablers.get(i).getVisibleRec())
			{
				setVisible(false);
			}
			
		}
	}
	
    @Override
    public boolean click(float x,float y) {
		boolean hit = false;
		if (getVisible()) {
			  hit = super.click(x, y);

			  getMain().pushClickMatrix();

			  getMain().multClickMatrix(transform);

	        // Once one child reports a hit, the remaining children are not clicked.
	        for (int i=0;getChild(i)!=null;i++)
	        {
	        	if(!hit)
	        	{
	        		hit = getChild(i).click(x, y);
	        	}
	        }
	        getMain().popClickMatrix();
			if (hit && !ubersetting) {
				// Example: with three children and child 2 visible, next becomes 3, which does not
				// exist, so it wraps to 0. Only child 0 is then left visible.
				for (int i=0;getChild(i)!=null;i++) {
					if (getChild(i).getVisible()) {
						int next=i+1;
						if (getChild(next)==null) next=0;
						for (int j=0;getChild(j)!=null;j++) getChild(j).setVisible(j==next);
						break;
					}
				}
			}
		}
		return hit;
	}
}
