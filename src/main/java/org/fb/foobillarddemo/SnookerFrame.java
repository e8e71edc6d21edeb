package org.fb.foobillarddemo;

import android.opengl.Matrix;
import android.util.FloatMath;

class SnookerFrame extends Frame {
    
    /** game status: is game over ? */
	private boolean gameOver = false;
	/** ball the player is on */
	private String onBall = "red";
	/** last ball the player was on */
	private String lastOnBall = "red";
	/** actual player break score */
	private int breakScore = 0;
	/** first player break score */
	private int p1Break = 0;
	/** second player break score */
	private int p2Break = 0;
	/** first player total score */
	private int p1Score = 0;
	/** second player total score */
	private int p2Score = 0;
	/** is cue ball to be placed */
	private boolean placeCueBall = true;
	/** red ball names */
	private String[] redBalls = { "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15" };
	private String[] colorBalls = { "yellow", "green", "brown", "blue", "pink", "black" };
	private Text p1ScoreText = null;
	private Text p2ScoreText = null;
	
	/** 
	 * constructor
	 **/
    public SnookerFrame(Player player1, Player player2) {
        super(player1, player2);

        p1ScoreText = new Text("0");
        p1ScoreText.setJustify(1);
        p2ScoreText = new Text("0");
        p2ScoreText.setJustify(0);

        // network player mark
        Text netText = new Text("Net");
        netText.setJustify(2);
        netObj = new BlinkObject();
        netObj.addChild(netText);
        // computer player mark
        Text aiText = new Text("AI");
        aiText.setJustify(2);
        aiObj = aiText;
    }
    
    /** 
	 * constructor with player names
	 **/
    public SnookerFrame(String player1, String player2) {
        this(new Player(player1), new Player(player2));
    }

	@Override
	/** reset frame */
	public void reset() {
		super.reset();
        gameOver = false;
        breakScore = 0;
        p1Break = 0;
        p2Break = 0;
        p1Score = 0;
        p2Score = 0;
        onBall = "red";
        lastOnBall = "red";
        // have cue ball for first turn placed
        placeCueBall = true;
	}
	
	@Override
    /** getPlaceCueBall
     *  return if the player has to place the cue ball
     */
    public boolean getPlaceCueBall() {
        return placeCueBall;
    }
    
    @Override
    /** check if cue ball is in the legal boundaries
     * @param pos the position to test
     * @return return true if the position is in the legal game boundaries, false if not
     */
    public boolean inCueBallBoundaries(float[] pos) {
        // Placing the cue ball is only legal inside the D.
        return inD(pos);
    }
    
    /** check if position is in D, like used after cue ball fall
     * @param pos the position vector
     * @return return true if the position is in D, false if not
     */
    private boolean inD(float[] pos) {
        // The D is the half circle on the lower-y side of the green spot, centred at x = 0 on the
        // green spot's y, with green's distance from the centreline as radius, so green's x must
        // be negative. Example: green at (-0.29, -1.0) and pos (0.1, -1.1) give dist 0.141 < 0.29,
        // which is in D. Points exactly on green's y are rejected.
        float[] greenpos = ((FBGame)this.getMain().getObjByName("game")).getBallInitPos("green");
        // first check if its in the half table region
        if (pos[1] - greenpos[1] < 0) {
            float dist = Matrix.length(pos[0], pos[1] - greenpos[1], 0);
            // check if pos is in D
            if (dist < -greenpos[0]) return true; 
        } 
        return false;
    }

    /** 
     *  send a status line to the network player
     *  @param message the message without line end
	 **/
    public void sendNet(String message) {
        ((FBGame)this.getMain().getObjByName("game")).sendNet(message + "\n");
    }
	
	@Override
	/** evaluate turn and update game status  */
	public void evaluateTurn(Turn turn) {
        if (pOther.getNet()) {
            // Sent before any frame state changes, only when the opponent is a network player.
            this.sendNet("turn " + turn.toString());
        }
        
        // lastOnBall must be set before checkFoul and checkPotSuccess run, since both judge the
        // shot against the ball that was on when it was played, while onBall is rewritten below.
        lastOnBall = onBall;
        placeCueBall = false;
        
        // analyse
        int foul = this.checkFoul(turn);
        boolean potSuccess = this.checkPotSuccess(turn);
        FBObject firstPotted = turn.getPotted(0);
        boolean redPotted = this.checkRedPotted(turn);
        boolean cuePotted = turn.checkPotted("white");
        boolean cueFallen = turn.checkFallen("white");
        
        // respot color balls, if needed
        if (!isColor(lastOnBall) || foul != 0) {
            // With red or "color" on, every fallen color is respotted, because getBallValue gives
            // 0 for "red" and "color". During a clearance without a foul nothing is respotted, so
            // legally potted colors stay down.
            this.respotColorBalls();
        }
        
        // set the onball according to the new situation
        onBall = "red";
        // Respotting ran first so respotted colors count here. With no reds left, the first color
        // still in play in the balls container's child order becomes the ball on.
        if (this.getRedBallInGame(0) == null && this.getColorBallInGame(0) != null) {
            onBall = this.getColorBallInGame(0).getName();
        }
        
        // check if it was a good shot (no foul)
        if (foul != 0) {
            // apply foul to other player
            this.incOtherPlayerScore(foul);
        } else if (potSuccess) {
            // update score: a color its value, each red potted one point
            int value = this.getBallValue(firstPotted.getName());
            for (int i = 1; redPotted && this.getRedPotted(turn, i) != null; i++) value++;
            this.incActPlayerScore(value);
            // switch on ball
            onBall = (lastOnBall.equals("red")) ? "color" : "red";
            //if after turn there is no red ball left change to the actual color
            if (this.getRedBallInGame(0) == null && !redPotted) { 
                // Reached only when no red is left and none was potted this turn; if the last red
                // was just potted, the player stays on "color" for one more shot.
                if (this.getColorBallInGame(0) != null) {
                    onBall = this.getColorBallInGame(0).getName();
                }
            } 
        }
        
        //
        // check game over
        //
        if (this.noBallLeft()) {
            gameOver = true;
            // On equal scores winner is not assigned here, which leads to the draw message below.
            if (this.getPlayerScore(pOther) > this.getPlayerScore(pAct)) winner = pOther;
            if (this.getPlayerScore(pOther) < this.getPlayerScore(pAct)) winner = pAct;           
        }
        
        
        //
        // if player not on a ball, he has a failed shot and the other player is up
        //
        if (!potSuccess || foul != 0 || cuePotted) {
            //update the player information
    		pAct = (pAct == p1) ? p2 : p1;
    		// The score calls above ran before this swap and so credited the shooter. pOther is
    		// derived from the new pAct so the two always differ.
    		pOther = (pAct == p1) ? p2 : p1;
    		// the next player's break starts at 0
    		breakScore = 0;
            
            // switch on ball
            if (onBall.equals("color")) // after a failed shot with color on switch to red ball
                onBall = "red";
            
            // print player changed message
            if (!gameOver) addMessage(pAct.getName() + "'s turn"); 
        }
        
        //
        // place white ball, if necessary
        //
        if (cuePotted || cueFallen) { // after a fowl the cue ball must be placed for next player
            // Set after the player switch, so ball in hand goes to whoever shoots next.
            placeCueBall = true;
            this.respotBall("white");
        }
        
        
        //
        // message stuff
        //
        
        if (!gameOver) {
            // add message about ball on
            if (potSuccess && foul == 0 && !cuePotted) {
                addMessage(onBall + " is on");
            }
        } else {
            if (winner != null) {
            	FBGame game = (FBGame)this.getMain().getObjByName("game");
                if (winner.isLocalHuman() && game.getDummyMode()) {
                    addMessage("..." + winner.getName() + " wins...");
                    addMessage("... not!!! ...");
                    addMessage("if you want accolade...");
                    addMessage("...switch to expert mode ;)");
                } else  {
                    // report game over
                    addMessage("..." + winner.getName() + " wins...");
                }
            } else  {
                // report draw
                addMessage("...draw game...");
            }
        }

        // The D prompt is shown only to a player who is not AI.
        if (!pAct.getAI() && !gameOver && placeCueBall ) {
            addMessage("place the cue ball\nin D-region");
        }
        
        //update score
        p1ScoreText.setText(String.valueOf(p1Score));
        p2ScoreText.setText(String.valueOf(p2Score));
	}
	
	
	/** respot all color balls that are potted */
	private void respotColorBalls() {
		FBObject balls = getMain().getObjByName("balls");
		// Values 2 to 7 map through getValueBall to the six colors, yellow to black.
		for(int i = 2; i <= 7; i++) {
			String ballColorName = getValueBall(i);
			Ball ball = (Ball) balls.getObjByName(ballColorName);
			// respot if color is the one the player was on or higher
			if (ball.getFallen() && getBallValue(lastOnBall) <= getBallValue(ballColorName)) {	
				// Only the ball that was on and colors worth more come back. Example: on blue (5),
				// a fallen blue or pink (6) is respotted and a fallen brown (4) is not.
				this.respotBall(ballColorName);
			}
		}
	}
	
	/** respot a ball on a free position */ 
	private void respotBall(String ballName) {
		float[] pos = findUnblockedPos(ballName);
		
		FBObject balls = getMain().getObjByName("balls");
		Ball ball = (Ball) balls.getObjByName(ballName);

		// set position
		ball.transform[12] = pos[0];
		ball.transform[13] = pos[1];
		ball.transform[14] = pos[2];
		
		// stop movement
		ball.v[0] = 0.0f;
		ball.v[1] = 0.0f;
		ball.v[2] = 0.0f;
		ball.v[3] = 0.0f;
		ball.omega[0] = 0.0f;
		ball.omega[1] = 0.0f;
		ball.omega[2] = 0.0f;
		ball.omega[3] = 0.0f;
		ball.setFallen(false);
		ball.setVisible(true);
		// is needed to avoid the ball was rolling away
		ball.v[0] = 0.0f;
		ball.v[1] = 0.0f;
		ball.v[2] = 0.0f;
		ball.v[3] = 0.0f;
		ball.omega[0] = 0.0f;
		ball.omega[1] = 0.0f;
		ball.omega[2] = 0.0f;
		ball.omega[3] = 0.0f;
		
	}
	
	/** returns first initial pos for color ball without collision with other ball
	*   otherwise initial ball position with collision removed
	*   assumes valid inputs
	*/
	private float[] findUnblockedPos(String ballName) {
		float[] pos = ((FBGame)this.getMain().getObjByName("game")).getBallInitPos(ballName);
		// Reds and the white get an empty list and go straight to the slide search below.
		float[] pos2 = new float[0];
		if (isColor(ballName)) pos2 = new float[18];
		if (isColor(ballName)) {
			// Alternative spots in the order black, pink, blue, brown, green, yellow, three floats
			// each.
			System.arraycopy(((FBGame)this.getMain().getObjByName("game")).getBallInitPos("black"), 0, pos2, 0, 3);
			System.arraycopy(((FBGame)this.getMain().getObjByName("game")).getBallInitPos("pink"), 0, pos2, 3, 3);
			System.arraycopy(((FBGame)this.getMain().getObjByName("game")).getBallInitPos("blue"), 0, pos2, 6, 3);
			System.arraycopy(((FBGame)this.getMain().getObjByName("game")).getBallInitPos("brown"), 0, pos2, 9, 3);
			System.arraycopy(((FBGame)this.getMain().getObjByName("game")).getBallInitPos("green"), 0, pos2, 12, 3);
			System.arraycopy(((FBGame)this.getMain().getObjByName("game")).getBallInitPos("yellow"), 0, pos2, 15, 3);
		}
		
		float[] respot = { pos[0], pos[1], pos[2]};
		float lower = -1;
		// depending on color find alternative pos
		for (int indBall = 0; checkOccupied(respot) && indBall*3 < pos2.length; indBall++) {
			// If every spot is taken, the loop leaves respot on yellow's spot, and the slide
			// starts from there.
			respot[0] = pos2[indBall*3+0];
			respot[1] = pos2[indBall*3+1];
			respot[2] = pos2[indBall*3+2];	 	
		}
		// move down the table until the position is free
		while (checkOccupied(respot) && respot[1] > lower) {
			// Steps of 0.001 toward lower y. From y = 0.5 that is up to 1500 checks; at -1 the
			// search stops and that position is returned as it is.
			respot[1] -= 0.001;
		}
		return respot;
	}
	
	
	/** no ball left on table */
	private boolean noBallLeft() {
		// Only non-white balls that have not fallen count, so this is true once just the white
		// remains.
		return (getBallInGame(0) == null);
	}
	
	/** return snooker value of the different balls <br>
	 * ball with value 0 are the cue ball (and other non balls)
	 * @param ball, ball name
	 * @return returns the value
	 */
	public int getBallValue(String ball) {
		// Reds are named r1 to r15, so "red" and "color" match nothing and are worth 0. Colors are
		// worth their array index plus 2: yellow 2, green 3, brown 4, blue 5, pink 6, black 7.
		// ball must not be null.
		for(int i = 0; i < redBalls.length; i++) {
			if (ball.equals(redBalls[i])) return 1;
		}
		for(int i = 0; i < colorBalls.length; i++) {
			if (ball.equals(colorBalls[i])) return i + 2;
		}
		return 0;
	}	
	/** return ball name for a value
	 * @param value color value
	 * @return color name
	 */
	public String getValueBall(int value) {
		// Inverse of getBallValue for 1 to 7; any other value gives null.
		if (value == 1) return "red";
		for(int i = 0; i < colorBalls.length; i++) {
			if (value - 2 == i) return colorBalls[i]; 
		}
		return null;
		
	}
	
	private boolean checkRedPotted(Turn turn) {
		for(int i = 0; i < redBalls.length; i++) {
			if (turn.checkPotted(redBalls[i])) return true;
		}
		return false;
	}
	private boolean isColor(String ball) {
		for(int i = 0; i < colorBalls.length; i++) {
			if (ball.equals(colorBalls[i])) return true;
		}
		return false;
	}
	private boolean isRed(String ball) {
		for(int i = 0; i < redBalls.length; i++) {
			if (ball.equals(redBalls[i])) return true;
		}
		return false;
	}
	private boolean checkColorPotted(Turn turn) {
		for(int i = 0; i < colorBalls.length; i++) {
			if (turn.checkPotted(colorBalls[i])) return true;
		}
		return false;
	}
	private String checkHighestOtherPotted(String lastball, Turn turn) {
		String rBall = null;
		for(int i = 0; i < colorBalls.length; i++) {
			// colorBalls ascends in value, so the last match is the highest potted color other
			// than lastball.
			if (!lastball.equals(colorBalls[i]) && turn.checkPotted(colorBalls[i])) rBall = colorBalls[i];
		}
		return rBall;
	}
	
	
	
	/** increase actual player score
	 * @param value increase by
	 */
	void incActPlayerScore(int value) {
		if (pAct == p1) {
			p1Score += value;
		} else {
			p2Score += value;
		}
		incBreak(value);
	}
	
	/** increase other player score
	 * @param value increase by
	 */
    void incOtherPlayerScore(int value) {
		if (pAct == p1) {
			p2Score += value;
		} else {
			p1Score += value;
		}
	}
    
    /** increase break score
	 * @param value increase by
	 */
	void incBreak(int value) {
		breakScore += value;
		if (pAct == p1) {
			p1Break = breakScore;
		} else {
			p2Break = breakScore;
		}
	}
    
    /** returns a player score 
     * @param p player that shoot
     * @return player score */
    int getPlayerScore(Player p) {
		return (p == p1) ? p1Score : p2Score;
	}

    
    
    /** 
     * returns the value for the fowl happened
     * @param turn
     * @return value of fowl
     */
	public int checkFoul(Turn turn) {
		// Only the first matching rule in the chain sets rval; a potted white or a ball off the
		// table then sets it to 4.
		FBObject firstHitBall = turn.getFirstHitBall();
		int rval = 0;
		
		// color potted while red on
		if (lastOnBall.equals("red") && checkColorPotted(turn)) {
			addMessage("Foul\ncolor ball fallen");
			// checkColorPotted has just confirmed a potted color, which getHighestColorPotted
			// needs.
			String color = getHighestColorPotted(turn);
			rval = getBallValue(color);
		} else if (lastOnBall.equals("color") && this.checkRedPotted(turn)) {
			// red potted while color on
			addMessage("Foul\nred ball fallen");
			rval = 4;
		} else if (isColor(lastOnBall) && checkHighestOtherPotted(lastOnBall, turn) != null) {
			// potted a wrong color
			addMessage("Foul\nother color fallen");
			String color = checkHighestOtherPotted(lastOnBall, turn);
			// Example: on yellow (2) with pink potted, the foul is max(2, 6) = 6.
			rval = FBUtils.max(getBallValue(lastOnBall), getBallValue(color));
		} else if (lastOnBall.equals("red") && firstHitBall != null && isColor(firstHitBall.getName())) {
			// hit a color while red on
			addMessage("Foul\ncolor ball hit first\nwhile red was on");
			rval = getBallValue(firstHitBall.getName());
		} else if (lastOnBall.equals("color") && firstHitBall != null && isRed(firstHitBall.getName())) {
			// hit a red while color on
			addMessage("Foul\nred ball hit first\nwhile color was on");
			rval = 4;
	    } else if (!lastOnBall.equals("red") && !lastOnBall.equals("color") && turn.checkPotted("") 
	    		&& !turn.checkPotted(lastOnBall) && !turn.getPotted(0).getName().equals("white")) {
			// pot a wrong ball while a single color is on
			String name = turn.getPotted(0).getName();
			addMessage("Foul\n" + name + " potted\nwhile " + lastOnBall + " was on");
			rval = FBUtils.max(getBallValue(lastOnBall), getBallValue(name));
		} else if (!lastOnBall.equals("red") && !lastOnBall.equals("color") && 
				firstHitBall != null && !firstHitBall.getName().equals(lastOnBall)) {
			// hit a wrong ball while a single color is on
			addMessage("Foul\n" + firstHitBall.getName() + " hit first\nwhile " + lastOnBall + " was on");
			rval = FBUtils.max(getBallValue(lastOnBall), getBallValue(firstHitBall.getName()));
        } else if (firstHitBall == null) {
            // hit no ball
			addMessage("Foul\nno ball hit");
            rval = 4;
		}
		// white pot
		if (turn.checkPotted("white")) {
			addMessage("Foul\nwhite ball potted");
			rval = 4;
		}
		// any ball fallen off the table
		if (turn.checkFallenOnly("")) {
			addMessage("Foul\nball fallen\noff table");
			rval = 4;
		}
		return rval;
	}

	public boolean checkPotSuccess(Turn turn) {
		// With no first hit, name stays empty and matches no red or color name.
		FBObject firstHitBall = turn.getFirstHitBall();
		String name = "";
		if (firstHitBall != null) name = firstHitBall.getName();
		boolean rval = false;
		// Red on: a red hit first and only reds potted. Color on: a color hit first, a color
		// potted and no red. A single color on: that ball hit first and potted.
		if (lastOnBall.equals("red") && checkRedPotted(turn) && !checkColorPotted(turn)
				&& isRed(name)) {
			rval = true;
		}	
		if (lastOnBall.equals("color") && checkColorPotted(turn) && !checkRedPotted(turn)
				&& isColor(name)) {
			rval = true;
		}	
		if (turn.checkPotted(lastOnBall) && (name.equals(lastOnBall))) {  
			rval = true;
		}	
		return rval;
	}
	
	/** get a ball in game
	 * @param index from 0
	 * @return ball from arena, null if there is none left
	 */
	private FBObject getBallInGame(int index) {
		FBObject balls = getMain().getObjByName("balls");
		/** this index is not pointing to the real arena index cause all potted balls have an index too !!! */
		int cnt = -1;

		// i walks all children, fallen ones included, while cnt counts only balls still in play,
		// so index 0 means the first such ball. A null child ends the scan.
		for(int i = 0;; i++) {
			Ball b = (Ball) balls.getChild(i);
			if (b == null) break;
			if (!b.getName().equals("white") && !b.getFallen()) cnt++;
			if (cnt == index) return b;
		}
		return null;
	}
	
	/** get a red ball in game
	 * @param index from 0
	 * @return red ball from arena
	 */
	private FBObject getRedBallInGame(int index) {
		FBObject balls = getMain().getObjByName("balls");
		int cnt = -1;

		for(int i = 0;; i++) {
			Ball b = (Ball) balls.getChild(i);
			if (b == null) break;
			if (isRed(b.getName()) && !b.getFallen()) cnt++;
			if (cnt == index) return b;
		}
		return null;
	}

	/** get a color ball in game
	 * @param index from 0
	 * @return color ball from arena
	 */
	private FBObject getColorBallInGame(int index) {
		FBObject balls = getMain().getObjByName("balls");
		int cnt = -1;

		for(int i = 0;; i++) {
			Ball b = (Ball) balls.getChild(i);
			if (b == null) break;
			if (isColor(b.getName()) && !b.getFallen()) cnt++;
			if (cnt == index) return b;
		}
		return null;
	}

	
	/** get a red ball potted
	 * @param index from 0
	 * @return red ball potted
	 */
	private String getRedPotted(Turn turn, int index) {
		/** this index is not pointing to the real arena index ! */
		int cnt = -1;
		for(int i = 0;; i++) {
			FBObject p = turn.getPotted(i);
			if (p == null) break;
			if (isRed(p.getName())) {
				cnt++;
				if (cnt == index) return p.getName();
			}
		}
		return null;
	}
	
	/** get a color ball potted
	 * @param index from 0
	 * @return color ball potted
	 */
	private String getColorPotted(Turn turn, int index) {
		/** this index is not pointing to the real arena index ! */
		int cnt = -1;
		for(int i = 0;; i++) {
			FBObject p = turn.getPotted(i);
			if (p == null) break;
			if (isColor(p.getName())) {
				cnt++;
				if (cnt == index) return p.getName();
			}
		}
		return null;
	}

	/** return the color ball with the highest color value potted
     * @param turn turn to be checked
     * @return the highest color potted
     */
    private String getHighestColorPotted(Turn turn) {
		FBObject colorHighest = null;
		for(int i = 0;; i++) {
			FBObject potted = turn.getPotted(i);
			if (potted == null) break;
			if (isColor(potted.getName()) 
					&& (colorHighest == null 
							|| getBallValue(potted.getName()) > getBallValue(colorHighest.getName()))) {
				colorHighest = potted;
			}
		}
        // Needs at least one potted color; with none, colorHighest stays null and getName throws
        // NullPointerException.
        return colorHighest.getName();
	}
	
	@Override
	/** get the shot for the AI player on the frame <br>
	 *  falls back to a safe shot if no shot on the ball on was found
	 *  @param the outgoing shot power values  
	 *  @param the outgoing shot offset values
	 */
	public void getAIShot(float[] AIFramePower, float[] AIFrameOffs, FBObject[] AIFrameHitBall, float[] hole) {
		boolean found;
		// The candidate list follows onBall: all reds, all six colors, or only the one named
		// color.
		if (onBall.equals("red")) {
			found = getAIShot(AIFramePower, AIFrameOffs, AIFrameHitBall, hole, redBalls);
		} else if (onBall.equals("color")) {
			found = getAIShot(AIFramePower, AIFrameOffs, AIFrameHitBall, hole, colorBalls);
		} else {
			String[] balls = { onBall };
			found = getAIShot(AIFramePower, AIFrameOffs, AIFrameHitBall, hole, balls);
		}
		if (!found) {
			// AI play maybe also a save shot
			getAIShotSafe(AIFramePower, AIFrameOffs, AIFrameHitBall);
		}
	}
	public void getAIShotSafe(float[] AIFramePower, float[] AIFrameOffs, FBObject[] AIFrameHitBall) {
	// no safe shot implemented
	}

	public boolean getAIShot(float[] AIFramePower, float[] AIFrameOffs, FBObject[] AIFrameHitBall, float[] hole, String[] balls) {
		return ((FBGame)this.getMain().getObjByName("game")).getAIShot(AIFrameHitBall, hole, AIFramePower, AIFrameOffs, balls); 
	}
	
	
	@Override
    /** draw the frame
     * @param screenAspect the screen dimensions aspect ration
     */
    public void draw(float screenAspect) {
		super.draw(screenAspect);

		// screen dimensions
		float screenAspectSqr = FloatMath.sqrt(screenAspect);

		// draw players with name, score etc.
		if (showPlayers) {
			drawPlayers(screenAspectSqr);
            drawPlayerScore(screenAspectSqr);
		}
	}
    
    
    /** draw the players and player status */
    void drawPlayers(float sqScreenAspect) {

        // Paired with the remove at the end under the same test; the pushes and pops between must
        // stay balanced.
        if (getMain().replaceShader != null) getMain().replaceShader.apply();

        // reset matrices
        getMain().pushMatricesAndLoadIdentity();

        // update model view matrix
        getMain().pushModelView();
        // move to my bottom left
        getMain().translateModelView(-0.9f, -0.9f, -0.99f);
        // scale letters

        float scale = Math.min(sqScreenAspect / 1.5f / Math.max(p1.getNameLength(), p2.getNameLength()), 0.05f);
        // Example: screenAspect 2.25 gives sq 1.5; a longest name of 10 gives 1.5 / 1.5 / 10 =
        // 0.1, capped to 0.05. x is scaled down and y up by sq, so the two scales differ by a
        // factor of screenAspect.
        getMain().scaleModelView(scale / sqScreenAspect, scale * sqScreenAspect, 1);
        p1.drawName(getMain().gl, false, p1 == pAct);
        // draw first player network signal
        getMain().translateModelView(0, 2, 0);
        getMain().scaleModelView(0.6f, 0.6f, 1f);
        // The Net mark takes precedence over the AI mark when both flags are set.
        if (p1.getNet()) netObj.draw(); else {
            if (p1.getAI()) aiObj.draw();
        }
        getMain().popModelView();

        // update model view matrix
        getMain().pushModelView();
        // move to my bottom right
        getMain().translateModelView(0.9f, -0.9f, -0.99f);
        // scale letters
        getMain().scaleModelView(scale / sqScreenAspect, scale * sqScreenAspect, 1);
        p2.drawName(getMain().gl, true, p2 == pAct);
        // draw second player network signal
        getMain().translateModelView(0, 2, 0);
        getMain().scaleModelView(0.6f, 0.6f, 1f);
        if (p2.getNet()) netObj.draw();
        else {
            if (p2.getAI()) aiObj.draw();
        }
        getMain().popModelView();

        getMain().popMatrices();
        
        if (getMain().replaceShader != null) getMain().replaceShader.remove();
    }

    
    void drawPlayerScore(float sqScreenAspect) {

        if (getMain().replaceShader != null) getMain().replaceShader.apply();

        // reset matrices
        getMain().pushMatricesAndLoadIdentity();
        
        // update model view matrix
        getMain().pushModelView();
        
        // move left of the middle
        // scale letters
        getMain().translateModelView(-0.1f, -0.9f, -0.99f);
        // Same formula as the names, so the scores match the name size.
        float scale = Math.min(sqScreenAspect / 1.5f / Math.max(p1.getNameLength(), p2.getNameLength()), 0.05f);
        getMain().scaleModelView(scale/sqScreenAspect, scale*sqScreenAspect, 1);
        p1ScoreText.draw();
        
        getMain().popModelView();

        // update model view matrix
        getMain().pushModelView();

        // move right of the middle
        getMain().translateModelView(0.1f, -0.9f, -0.99f);
        
        // scale letters
        getMain().scaleModelView(scale/sqScreenAspect, scale*sqScreenAspect, 1);

        p2ScoreText.draw();
        
        getMain().popModelView();
        
        getMain().popMatrices();
        if (getMain().replaceShader != null) getMain().replaceShader.remove();
    }


	private void addMessage(String msg) {
		// add long default message
		addMessage(msg, 3f);
	}
	
	/** add next message to the message que
	 * @param msg to add
	 * @param time to display the message
	 */
	private void addMessage(String msg, float time) {
		FBLog.i("", msg);
		MessageView messages = (MessageView)getMain().getObjByName("Message");
		messages.queueMessage(msg, time);
	}


	private boolean getMessagesEmpty() {
		MessageView messageView = (MessageView)getMain().getObjByName("Message");
		return messageView.isEmpty();
	}



    @Override
    public void getBestView(FBObject viewer, FBObject hitBall, float[] hole) {
        FBObject balls = getMain().getObjByName("balls");
        FBObject white = balls.getObjByName("white");

        ((FBGame) getMain().getObjByName("game")).setBestViewForWhiteHitHole(viewer, white, hitBall, hole);
    }

}
