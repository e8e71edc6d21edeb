/*
 * Shows the tournament bracket tree as a clickable overlay that scales itself to fit the screen.
 * render measures the whole tree, then draws it with the replace shader after resetting the
 * matrices. click hides the overlay and has the current match's frame show its players.
 */
package org.fb.foobillarddemo;

class TournamentBracket extends Text
{
	
	public TournamentBracket(String str)
	{
		super(str);
	}
	
	private float myMax( float a, float b)
	{
	  return (a>b)?a:b;	
	}

	private float myMin( float a, float b)
	{
	  return (a<b)?a:b;	
	}

	/**
	 * Returns {minX, minY, maxX, maxY} for ob and its subtree in the frame of ob's parent, reading
	 * transform[12] and [13] as the translation and treating each text as 2 units tall. Child
	 * boxes are shifted by ob's translation. A null child yields a zero box, which after the shift
	 * equals ob's own origin and so never widens the result.
	 */
	private float[] calcBracketBoundaries( FBObject ob )
	{
		float[] mybound, bound1, bound2;
		float[] bound = new float[4];
		if (ob==null)
		{
			bound[0] = 0.0f;
			bound[1] = 0.0f;
			bound[2] = 0.0f;
			bound[3] = 0.0f;
		}
		else
		{
		  mybound = new float[4];
		  mybound[0] = ob.transform[12];    // x1
	      mybound[1] = ob.transform[13];    // y1
	      mybound[2] = ob.transform[12] + ((Text)ob).getWidth();  // x2
	      mybound[3] = ob.transform[13] + 2.0f;  // y2        
		  bound1 = calcBracketBoundaries( ob.getChild(0) );
	      bound2 = calcBracketBoundaries( ob.getChild(1) );
          bound[0] = myMin(myMin(bound1[0] + ob.transform[12],bound2[0] + ob.transform[12]),mybound[0]);
          bound[1] = myMin(myMin(bound1[1] + ob.transform[13],bound2[1] + ob.transform[13]),mybound[1]);
          bound[2] = myMax(myMax(bound1[2] + ob.transform[12],bound2[2] + ob.transform[12]),mybound[2]);
          bound[3] = myMax(myMax(bound1[3] + ob.transform[13],bound2[3] + ob.transform[13]),mybound[3]);
		}			
		return bound;
	}
		
	@Override
	public boolean click( float x, float y )
	{
		setVisible(false);
		Tournament t = (Tournament)getMain().getObjByName( "tournament" );
		if (t!=null)
		{
			Frame f = t.getMatch().getFrame(); 
			if (f!=null)
				f.showPlayers(true);
		}
		return true;
	}
	
	@Override
	public void render()
	{
	  if (getVisible())
	  {
		float[] b = calcBracketBoundaries( this );
	    getMain().replaceShader.apply();
	    getMain().pushMatricesAndLoadIdentity();
	    // Sizes the box to span -1..1, with the square root of the aspect ratio correcting x
	    // against y. Taking the smaller factor keeps both axes on screen, and 0.9 leaves a margin.
	    // The translate comes after the scale, so it centres the box in unscaled units.
	    float sx = 2.0f / (b[2]-b[0]) * getMain().getScreenAspectSqrt();
	    float sy = 2.0f / (b[3]-b[1]) / getMain().getScreenAspectSqrt();
	    getMain().scaleModelView( myMin(sx,sy)*0.9f/getMain().getScreenAspectSqrt(), myMin(sx,sy)*0.9f*getMain().getScreenAspectSqrt(), 1.0f);
	    getMain().translateModelView( (b[2]+b[0])*-0.5f, (b[3]+b[1])*-0.5f, 1.0f );
	    super.render();
        getMain().popMatrices();
        getMain().replaceShader.remove();
      }
	}
}
