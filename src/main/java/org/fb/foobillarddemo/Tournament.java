/*
 * Runs a single-elimination tournament as a flat array of players-1 matches, ordered round by
 * round. Round 0 pairs neighbouring players, and nextMatch builds each later match from the
 * winners of two earlier ones. matchID points at the match in play, while actRoundStartIdx and
 * actRoundSize track where the current round starts and how many matches it holds. update drives
 * the current match and, once the last match (the final) is current, copies its winner into the
 * tournament winner. A tree of Text nodes, built lazily by getBracket, mirrors the array for
 * display and is refreshed as names and winners become known.
 */
package org.fb.foobillarddemo;

class Tournament extends FBObject
{
	private Match[] matches;
	int matchNum = 0;
	int matchID = 0;
	int actRoundStartIdx = 0;
	int actRoundSize = 0;
	
	private Player winner = null;
	String gameType = "None";

	private FBObject bracket = null;
	int bestOf;
	int bestOfFinal;
	
	Tournament( Player[] players, int bestof, int bestofFinal, String game)
	{
		gameType = game;
		
		bestOf = bestof;
		bestOfFinal = bestofFinal;
		createMatches( players );
	}

	/**
	 * players.length must be at least 1, and only round 0 is filled here. With one player, the
	 * single match pits that player against null. The final uses bestOfFinal: with two players
	 * matchNum is 1, so match 0 is the final. With 8 players, 7 matches are allocated and matches
	 * 0..3 are created.
	 */
	private void createMatches( Player[] players ) 
	{
		matchNum = players.length - 1;
		if (matchNum<1) matchNum=1;
		matches = new Match[matchNum];
		actRoundSize = (int)(players.length / 2.0);
		if (actRoundSize<1) actRoundSize=1;
		for (int i=0; i<actRoundSize; i++)
		{
			matches[i] = new Match(players[i*2], (i*2+1)<players.length?players[i*2+1]:null, i==matchNum-1 ? bestOfFinal : bestOf, gameType );
		}
	}

	public void setGameType( String type )
	{
		gameType = type;
		for (int i=0; i<matches.length; i++)
		  if (matches[i]!=null)
		    matches[i].setGameType( gameType );
	}
	
	public void setPlayers( Player[] players )
	{
		bracket = null;
		createMatches( players );
	}

	/**
	 * Resets the first (matchNum+1)/2 matches and drops all later ones, so play restarts at match
	 * 0. With 8 players, matches 0..3 are reset, 4..6 are set to null, and the round size goes
	 * back to 4.
	 */
	public void reset()
	{
		int i;
		for (i=0; i<(matchNum+1)/2; i++)
		{
			if (matches[i]!=null)
				matches[i].reset();
		}
		for (; i<matchNum; i++)
					matches[i] = null;
		winner = null;
		matchID = 0;
		actRoundSize = (int)((matchNum+1) / 2.0);
		actRoundStartIdx = 0;
		bracket = null;
	}

	/**
	 * Counts rounds by peeling off round sizes from the end of the array. With 7 matches, sizes 4
	 * then 2 bring the index down to 0: two steps, so 3 rounds.
	 */
	public int getRoundNum()
	{
        int i, rnd = 0, rndsize = (int)((matches.length+1) / 2.0);
        for(i=matches.length-1; i>=rndsize && rndsize>0; )
        {
            i -= rndsize;
            rndsize /= 2;
            rnd++;
        }
		return rnd+1;
	}
	
	/**
	 * Finds the zero-based round of matchID by walking down the round sizes. With 7 matches and
	 * matchID 5, subtracting 4 leaves 1, which is below the next size of 2, so the result is round
	 * 1.
	 */
	public int getRound()
	{
        // get round matchID is in
        int i, rndsize = (int)((matches.length+1) / 2.0), rnd = 0;
        for(i=matchID; i>=rndsize && rndsize>0; )
        {
         	i -= rndsize;
            rndsize /= 2;
            rnd++;
        }
		return rnd;
	}	
	
	/**
	 * Same walk as getRound, but returns the remainder, which is the position within the round:
	 * matchID 5 of 7 gives 1.
	 */
	public int getMatchOfRound()
	{
		int i, rndsize = (int)((matches.length+1) / 2.0), rnd = 0;		        
        for(i=matchID; i>=rndsize && rndsize>0; )
        {
        	i -= rndsize;
            rndsize /= 2;
            rnd++;
        }
		return i;
	}
		
	public Match getMatch()
	{
		return matches[matchID];
	}
	
	public Match getActMatch()
	{
		return matches[matchID];
	}
	
	/**
	 * Advances only when the current match has a winner and is not the last one, and returns
	 * whether it moved.
	 */
	public boolean nextMatch()
	{
		if (matches[matchID].getWinner()!=null)
			if (matchID<(matchNum-1))
		    {
				matchID++; 
				
				// Crossing a round boundary halves the round size. With 8 players, reaching 6 sets
				// the round start to 6 and the size to 1.
				if ( (matchID - actRoundStartIdx) >= actRoundSize )
				{
				  actRoundStartIdx = matchID;
				  actRoundSize /= 2;
				}
				
				// The j-th match after round 0 pairs the winners of matches 2j and 2j+1. With 8
				// players, match 5 pairs the winners of 2 and 3; with 6, match 4 pairs the winner
				// of 2, left over from round 0, with that of 3.
				if (actRoundStartIdx!=0)
					matches[matchID] = new Match( matches[(matchID-(matchNum+1)/2)*2  ].getWinner(),
						                          matches[(matchID-(matchNum+1)/2)*2+1].getWinner(), matchID==matchNum-1 ? bestOfFinal : bestOf, gameType);	
				return true;
			}
		return false;
	}
	
	Player getWinner()
	{
		return winner;
	}
	
	/**
	 * Draws the current match's frame while the tournament is undecided, and also whenever the
	 * current match has a winner, so the won final stays visible.
	 */
	@Override
	public void draw()
	{
		if (winner==null)
		  if (getMatch()!=null)
		    if (getMatch().getFrame()!=null)
	          {
				getMatch().getFrame().draw();
	          }
		if (getMatch()!=null)
		  if (getMatch().getFrame()!=null)
			if (getMatch().getWinner()!=null)
				getMatch().getFrame().draw();
	}

	/**
	 * Adds two Text children to parent for the players of one match, then recurses into each, with
	 * round counting down to 0 at the leaves. num numbers nodes heap-style from the final: matchid
	 * = matches.length - num, and a node's player 1 and player 2 children get 2*num+1 and 2*num.
	 * With 7 matches, the root num 1 is match 6; its player 1 comes from match 4 (num 3) and its
	 * player 2 from match 5 (num 2). Node names such as p1r2m6 encode player, round and match.
	 */
	private void createBracket(FBObject parent, int round, int num ) 
	{
		if (round>=0)
		{
			FBLog.i("createBracket","creating bracket of round "+String.valueOf(round));
			int matchid = matches.length - num;
			
			String name =  "---";
			if ((matchid<matches.length) && (matchid>=0) )
				if (matches[matchid] != null)
					if (matches[matchid].getPlayer1()!=null)
						if (matches[matchid].getPlayer1().getName()!=null)
							name = matches[matchid].getPlayer1().getName();
			parent.addChild( new Text(name) );
			parent.getLastChild().setName("p1r"+String.valueOf(round)+"m"+String.valueOf(matchid) );
			
			name =  "---";
			if ((matchid<matches.length) && (matchid>=0) )
				if (matches[matchid] != null)
					if (matches[matchid].getPlayer2()!=null)
						if (matches[matchid].getPlayer2().getName()!=null)
							name = matches[matchid].getPlayer2().getName();
			parent.addChild( new Text( name ) );
			parent.getLastChild().setName("p2r"+String.valueOf(round)+"m"+String.valueOf(matchid) );
			
			// Each child sits left of its parent by its own width plus 2, and 1.5*2^round above or
			// below it, so the vertical spread halves for each earlier round: ±6 in round 2, ±1.5
			// in round 0.
			parent.getChild(0).transform[12] = -((Text)parent.getChild(0)).getWidth()-2.0f; 
			parent.getChild(0).transform[13] = (float)(1.5f * Math.pow(2.0, round)); 
			parent.getChild(1).transform[12] = -((Text)parent.getChild(1)).getWidth()-2.0f; 
			parent.getChild(1).transform[13] =  (float)(-1.5f * Math.pow(2.0, round));
			
			createBracket(parent.getChild(0), round-1, (num+0)*2+1);
			createBracket(parent.getChild(1), round-1, (num+0)*2+0);
		}
	}
	
	private void updateBracket()
	{
		if (matchNum==1) return;
		if (bracket==null)
		{
			bracket = new TournamentBracket("---");
			createBracket(bracket, getRoundNum()-1, 1);
		}
		
		float[] roundsizes = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
		// Runs two passes. The first records the widest name per depth in roundsizes while already
		// shifting nodes, so nodes visited before a wider one at their depth end up shifted too
		// little. The second pass sees the final maxima and aligns every depth. Depth reaches the
		// round count, so the seven entries cover at most six rounds.
		updateBracket( bracket, roundsizes, 0 );
		updateBracket( bracket, roundsizes, 0 );
		
	}
	
	public FBObject getBracket() 
	{
		if (bracket==null)		
			updateBracket();
		return bracket;
	}

	private void updateBracket(FBObject o, float[] roundSizes, int offs) 
	{
		int matchid, player;
		
		if (o!=null)
		{
			if (o == bracket)
				if (winner!=null)
				{
					String name = winner.getName();
					((Text)o).setText(name);
				}	
			FBLog.i("updateBracket", "hallo"+o.getName() + o.getName().indexOf( "m" ));
			
			if (o.getName().indexOf( "m" )>=0)
			{
				// The digits after "m" give the match, and the character at index 1 gives the
				// player, 1 or 2, which getPlayer takes as player-1.
				matchid = Integer.parseInt(o.getName().substring(o.getName().indexOf( "m" )+1));
				player = Integer.parseInt(o.getName().substring(1,2));
				
				if (matches[matchid]!=null
						&& matches[matchid].getPlayer(player-1)!=null
						&& matches[matchid].getPlayer(player-1).getName()!=null)
				{
				  String name = matches[matchid].getPlayer(player-1).getName();
				  ((Text)o).setText(name);
				  
				  float rs = ((Text)o).getWidth();
				  if (roundSizes[offs]<rs)
				     roundSizes[offs]=rs;
				}
				else
				{
				  // While this player is unknown, the slot is fed by child 0's match, so that
				  // match's winner is shown instead. For p1r2m6, that is the winner of match 4.
				  if (o.getChild(0) != null)
				  {
					int chmatchid  = Integer.parseInt(o.getChild(0).getName().substring(o.getChild(0).getName().indexOf( "m" )+1));
					if (matches[ chmatchid ]!=null)
					  if (matches[chmatchid].getWinner()!=null)
					  {
			            String name = matches[chmatchid].getWinner().getName();
				        ((Text)o).setText(name);
				        if (roundSizes[offs]<((Text)o).getWidth())
				          roundSizes[offs]=((Text)o).getWidth();
					  }
				  }	
				}
			}
			// Only ever moves a node left, never right, so each name ends up at least 2 units
			// clear of the widest name at its depth.
			if (o.transform[12]>(-roundSizes[offs]-2.0f))
				o.transform[12]=-roundSizes[offs]-2.0f;
			updateBracket( o.getChild(0), roundSizes, offs+1 );
			updateBracket( o.getChild(1), roundSizes, offs+1  );
		}
	}

	/**
	 * The bracket is refreshed only once the current frame has a second player. When the current
	 * match is the last one, the tournament winner follows its getWinner().
	 */
	@Override
	public void update()
	{
		matches[matchID].update();

		if (matches[matchID].getFrame().getPlayer2()!=null)
		    updateBracket();
		if ( matchID==(matchNum-1) )
		{
			winner = matches[matchID].getWinner();
		}
	}
}
