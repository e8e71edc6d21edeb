/*
 * Records what happened during one shot as an ordered list of TurnEvents: ball contacts, balls
 * falling, and balls entering or leaving pockets. Queries then ask whether a named ball fell or
 * was potted (an empty name means any ball), which ball the cue ball touched first, or which ball
 * belongs to the n-th event of a kind. toString and fromString convert the list to ';'-separated
 * text and back, resolving names through FBMain's object lookup. clear must run between shots,
 * since each add appends.
 */
package org.fb.foobillarddemo;

import java.util.ArrayList;

class Turn 
{
    ArrayList<TurnEvent> events = new ArrayList<TurnEvent>();

    public void addInteraction( FBObject o1, FBObject o2 )
    {
        events.add( new TurnEvent( new Interaction(o1,o2, 0.0f) ) );
    }

    public void addFallen( Ball b )
    {
        events.add( new TurnEvent( b ));
    }
    
    /**
     * Stores pocket+1, so pocket 0 becomes 1. This keeps every pocket event distinct from the 0
     * that checkFallen reads as a plain fall.
     */
    public void addEnterPocket( Ball b, int pocket)
    {
        events.add( new TurnEvent( b, pocket+1 ) );
    }
    
    /**
     * Adds a further 16, so leaving pocket 0 stores 17. Enter and leave values stay apart as long
     * as pocket is below 16, but checkPocket counts both kinds alike.
     */
    public void addLeavePocket( Ball b, int pocket)
    {
        events.add( new TurnEvent( b, pocket+1+16 ));
    }
    
    public void clear()
    {
        events.clear();
    }
    
    /**
     * True for a ball that fell with no pocket event of its own. For an empty or null name the
     * check is made ball by ball, because checkFallen("") and checkPocket("") could each be
     * satisfied by a different ball.
     */
    public boolean checkFallenOnly( String name )
    {
    	if (name==null)
          name = "";
    	if (name.equals(""))
        {
        	  for (int i=0; i<events.size(); i++)
		      {
		    		 if (events.get(i).ball!=null)
		    		  if (checkFallenOnly(events.get(i).ball.getName()))
		    			  return true;
		      }  		  
		    	return false;
    	}  	
    	else
    		return (checkFallen(name) && !checkPocket(name));
    }

    
    /**
     * Potting needs both a fall and a pocket event for the same ball. The empty name again loops
     * per ball for the same reason.
     */
    public boolean checkPotted( String name )
    {
    	if (name==null)
          name = "";
    	
        if (name.equals(""))
        {
        	  for (int i=0; i<events.size(); i++)
		      {
		    		 if (events.get(i).ball!=null)
		    		  if (checkPotted(events.get(i).ball.getName()))
		    			  return true;
		      }  		  
		    	return false;
        }  	
    	else
    		return (checkPocket(name) && checkFallen(name));
    }
    
    /**
     * name must not be null, and an empty name matches any ball.
     */
    public boolean checkPocket( String name )
    {
        for (int i=0; i<events.size(); i++)
        {
  
          if (events.get(i).ball!=null)
            if (name.equals("") || events.get(i).ball.getName().equals(name))
              if (events.get(i).pocket !=0) 
                return true; 
        }  
        return false;
    }
    
    public boolean checkFallen( String name )
    {
        for (int i=0; i<events.size(); i++)
        {
            if (events.get(i).ball!=null)
              if (name.equals("") || events.get(i).ball.getName().equals(name))
                if (events.get(i).pocket ==0) 
                  return true; 
        }  
        return false;
    }
    
    public Interaction getFirstHit()
    {
        for (int i=0; i<events.size(); i++)
        {
          if (events.get(i).ia!=null)
              return events.get(i).ia;  
        }  
        return null;
    }
    
    /**
     * Only the first contact between two balls counts; contacts with non-ball objects are skipped.
     * Returns the ball not named "white", or o1 when neither ball has that name.
     */
    public FBObject getFirstHitBall()
    {
    	for (int i=0; i<events.size(); i++)
        {
          if (events.get(i).ia!=null)
          {
        	FBObject o1 = events.get(i).ia.o1;
        	FBObject o2 = events.get(i).ia.o2;
        	if ( (o1 instanceof Ball) && (o2 instanceof Ball))
        	{
        		if (o1.getName().equals("white"))
        			return o2;
        		else
        			return o1;
        	}
          }  
        }  
        return null;
    }
    
    /**
     * Counts ball events of any kind, starting from 0, and returns null past the end. cnt starts
     * at -1 so that the pre-increment gives the first event index 0. For example, after a fall and
     * then a pocket entry, index 1 returns the ball of the pocket event.
     */
    public FBObject getFallen( int index )
    {
        int cnt = -1;
        for (int i=0; i<events.size(); i++)
        {
            if (events.get(i).ball!=null)
                if ( ++cnt == index )
                    return events.get(i).ball;
        }  
        return null;
    }
    
    public FBObject getPotted( int index )
    {
        int cnt = -1;
        for (int i=0; i<events.size(); i++)
        {
            if (events.get(i).ball!=null)
                if (events.get(i).pocket!=0)
                    if ( ++cnt == index )
                        return events.get(i).ball;
        }  
        return null;
    }
    
    public FBObject getFallenOnly( int index )
    {
        int cnt = -1;
        for (int i=0; i<events.size(); i++)
        {
            if (events.get(i).ball!=null)
              if (events.get(i).pocket==0)
                if ( ++cnt == index )
                  return events.get(i).ball;
        }  
        return null;
    }
	
    /**
     * Each event is followed by ';', so the result ends with one, and an empty turn gives an empty
     * string.
     */
    @Override
    public String toString()
    {
        String str = "";
        for (int i=0; i<events.size(); i++)
        {
            str += events.get(i).toString() + ";";
        }
        return str;
    }
    
    /**
     * Rebuilds events from toString-style text, with fields split on single spaces. Only the tags
     * ia, f and ep are recognised; any other tag is skipped. An empty string splits into one empty
     * token, so the turn stays empty. Names are looked up through FBMain, and the f and ep results
     * are cast to Ball.
     */
    public void fromString( String str )
    {
        clear();
        String[] strs = str.split( ";" );
        for (int i=0; i<strs.length; i++)
          if (strs[i] != null)
          {
            String[] event = strs[i].split( " " );
            if (event[0]!=null)
            {
                if (event[0].equals("ia"))
                    if ((event[1]!=null) && (event[2]!=null))
                    {
                        addInteraction(
                                FBMain.getInstance().getObjByName( event[1] ),
                                FBMain.getInstance().getObjByName( event[2] ) );
                    }
                if (event[0].equals("f"))
                    if (event[1]!=null)
                        addFallen( (Ball)FBMain.getInstance().getObjByName(event[1]) );
                if (event[0].equals("ep"))
                    if (event[1]!=null)
                    	addEnterPocket( (Ball)FBMain.getInstance().getObjByName(event[1]), Integer.parseInt(event[2]) );
            }
        }
    }    
}
