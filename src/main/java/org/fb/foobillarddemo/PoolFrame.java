/*
 * Applies eight-ball pool rules on top of Frame. After each shot, evaluateTurn forwards the turn
 * to a network opponent, runs checkFoul and checkPotSuccess, respots a potted or fallen cue ball,
 * sets the ball-in-hand flags, decides the winner and whose turn is next, and queues messages on
 * the "Message" view. Only p1Color is stored; the other player's group is always derived as its
 * opposite. The draw methods overlay names, AI/Net markers and the active player's group. Scene
 * objects are looked up by name through getMain().
 */
package org.fb.foobillarddemo;

import android.util.FloatMath;

import com.appbrain.AppBrain;

class PoolFrame extends Frame {

	private boolean placeCueBall;
	private boolean placeCueBallBehindLine;
	private boolean gameOver;
	private String p1Color;
	private FBTexture[] pSymbols;
	private Text pColorText;
	private Text statusText;
	private FBTexture fbNeon;

	public PoolFrame(String p1text, String p2text) {
		// The one-argument Player constructor makes both players local humans.
		this(new Player(p1text), new Player(p2text));
	}
	
	public PoolFrame(Player p1obj, Player p2obj) {
		super(p1obj, p2obj);
		// Textures and markers are only created when getMain() exists; otherwise pSymbols stays
		// null and drawPlayers falls back to text.
		if (getMain() != null) {
			// Load images
			pSymbols = new FBTexture[3];
			pSymbols[0] = new FBTexture(getMain().context.getResources().openRawResource(R.drawable.fullhalf));
			pSymbols[1] = new FBTexture(getMain().context.getResources().openRawResource(R.drawable.full));
			pSymbols[2] = new FBTexture(getMain().context.getResources().openRawResource(R.drawable.half));
			fbNeon = new FBTexture(R.drawable.fbneon);
			placeCueBallBehindLine = true;
			Text txt = new Text("Net");
			txt.setJustify(2);
			// The Net marker is wrapped in a BlinkObject, while the AI marker is a plain Text.
			netObj = new BlinkObject();
			netObj.addChild(txt);
			Text txt1 = new Text("AI");
			txt1.setJustify(2);
			aiObj = txt1;
			
		}
	}
	
	@Override
	public void reset() {
		super.reset();
		gameOver = false;
		p1Color = null;
		// as a new frame: the break is placed behind the line
		placeCueBall = false;
		placeCueBallBehindLine = true;
	}
	
	@Override
	public boolean getPlaceCueBall() {
		// Either flag lets the active player position the cue ball; the behind-line case is
		// further restricted in inCueBallBoundaries.
		return placeCueBall || placeCueBallBehindLine;
	}
	
	boolean getPlaceCueBallBehindLine() {
		return placeCueBallBehindLine;
	}
	
	public void sendNet(String text) {
		FBGame game = (FBGame)getMain().getObjByName("game");
		game.sendNet(text + '\n');
	}

	@Override
	public void evaluateTurn(Turn turn) {
		if (pOther.getNet()) {
			sendNet("turn " + turn.toString());
		}
		// checkFoul must run before placeCueBallBehindLine is reset below, because it reads the
		// previous turn's value. It also runs before checkPotSuccess can assign groups, so on the
		// turn groups are first decided the player still has color "" and potting the 8 counts as
		// too early.
		boolean foul = checkFoul(turn);
		boolean potSuccess = checkPotSuccess(turn);
		boolean whitePotted = turn.checkPotted("white");
		boolean whiteFallen = turn.checkFallen("white");
		boolean blackPotted = turn.checkPotted("8");
		// This is cleared every turn and set again only when the white was potted or fell.
		placeCueBallBehindLine = false;
		if (whitePotted || whiteFallen) {
			// White fallen/potted -> set on table again;
			placeCueBallBehindLine = true;				// no ball behind border line allowed as first hit in next turn
			respotBall("white");
			if (whitePotted) {
				addMessage("white potted");
			}
		}
		placeCueBall = false;
		if (foul) {
			// Foul -> player places the cue ball
			placeCueBall = true;
		}
		if (blackPotted) {
			gameOver = true;
			// A clean 8 wins for the shooter, while a foul or a potted white gives the win to the
			// opponent. For example, 8 and white potted together make pOther the winner.
			if (!foul && !whitePotted) winner = pAct; else winner = pOther;
		}
			
		// The turn passes when nothing of the player's own group was potted, on any foul, or when
		// the white was potted; otherwise pAct shoots again.
		if (!potSuccess || foul || whitePotted) {
			// Without success or with foul -> toggle player
			pAct = (pAct == p1) ? p2 : p1;
			// pOther is recomputed from the new pAct so the two always stay opposite.
			pOther = (pAct == p1) ? p2 : p1;
			if (!gameOver) {
				addMessage(pAct.getName() + "'s turn");
			} else {
				FBGame game = (FBGame)getMain().getObjByName("game");
				if (winner.isLocalHuman() && game.getDummyMode()) {
					addMessage("..." + winner.getName() + " wins...");
					addMessage("... not!!! ...");
					addMessage("if you want accolade...");
					addMessage("...switch to expert mode ;)");
				} else {
					addMessage("..." + winner.getName() + " wins...");
				}
				// Game over -> show an advertisement or the expert mode reminder every now and then
				int rand100 = getMain().getRand(100);
				// Advertisement 15%
				if (rand100 < 15) {
					// The ad is shown from update() exactly once, guarded by init. Queuing it on
					// the message view places it in sequence after the win messages.
					FBObject interstitial = new FBObject() {
						boolean init = false;
						@Override
						public void update() {
							if (!init) {
								AppBrain.getAds().showInterstitial(getMain().context);
								init = true;
							}
						}
					};
					MessageView msgview = (MessageView)getMain().getObjByName("Message");
					msgview.queueObject(interstitial, 1.0f);
				}
				// Expert mode reminder 15%
				else if (rand100 < 30) {
					game.startDemoReminder();
				}
			}
		}
		// These prompts go only to a non-AI player. Ball-in-hand after a foul takes precedence
		// over the behind-line prompt.
		if (!pAct.getAI() && !gameOver) {
			if (placeCueBall) {	
				addMessage("place the cue ball");
			} else {
				if (placeCueBallBehindLine) {
					addMessage("place the cue ball\nbehind line");
				}
			}
		}
	}
	
	private void respotBall(String name) {
		// Elements 12–14 are the translation part of the 4x4 column-major transform. Velocity and
		// spin are zeroed so the respotted ball does not keep moving.
		float[] pos = findUnblockedPos(name);
		FBObject balls = getMain().getObjByName("balls");
		Ball b = (Ball)balls.getObjByName(name);
		b.transform[12] = pos[0];
		b.transform[13] = pos[1];
		b.transform[14] = pos[2];
		b.v[0] = 0.0f;
		b.v[1] = 0.0f;
		b.v[2] = 0.0f;
		b.v[3] = 0.0f;
		b.omega[0] = 0.0f;
		b.omega[1] = 0.0f;
		b.omega[2] = 0.0f;
		b.omega[3] = 0.0f;
		b.setFallen(false);
		b.setVisible(true);
		b.v[0] = 0.0f;
		b.v[1] = 0.0f;
		b.v[2] = 0.0f;
		b.v[3] = 0.0f;
		b.omega[0] = 0.0f;
		b.omega[1] = 0.0f;
		b.omega[2] = 0.0f;
		b.omega[3] = 0.0f;
	}
	
	private float[] findUnblockedPos(String name) {
		FBGame game = (FBGame)getMain().getObjByName("game");
		// Starts from the ball's initial position and, while that point is occupied, steps y down
		// by 0.001 until y reaches -1.0. For example, 30 blocked steps move the ball 0.03 lower.
		float[] pos = game.getBallInitPos(name);
		// Find unblocked position. First try lower spots, then positions behind border
		float[] spots = new float[0];
		float[] rpos = new float[] {pos[0], pos[1], pos[2]};
		float lowBorder = -1.0f;
		for (int i = 0; checkOccupied(rpos) && i*3 < spots.length; i++) {
			rpos[0] = spots[i*3 + 0];
			rpos[1] = spots[i*3 + 1];
			rpos[2] = spots[i*3 + 2];
		}
		while (checkOccupied(rpos) && rpos[1] > lowBorder) {
			rpos[1] -= 0.001;
		}
		return rpos;
	}
	
	private void drawStatus(float screenAspect) {
		float sqScreenAspect = FloatMath.sqrt(screenAspect);
		if (placeCueBall) {
			FBLog.i("drawStatus", "placeCueBall");
		}
		if (placeCueBallBehindLine) {
			FBLog.i("drawStatus", "placeCueBallBehindLine");
		}
		if (gameOver && getMessagesEmpty()) {
			// Draw neon backlight
			if (getMain().replaceShader != null) {
				getMain().replaceShader.apply();
			}
			if (statusText == null) {
				statusText = new Text("");
			}
			getMain().pushMatricesAndLoadIdentity();	
			getMain().pushModelView();
			getMain().enableAdditiveBlend();
			getMain().scaleModelView((0.5f / sqScreenAspect), -0.5f * sqScreenAspect, 1.0f);
			fbNeon.drawQuad();
			getMain().disableBlend();
			getMain().popModelView();
			getMain().translateModelView(0.0f, 0.0f, -0.99f);
			getMain().scaleModelView((0.08f / (sqScreenAspect)), 0.08f * sqScreenAspect, 1.0f);
			getMain().popMatrices();
			if (getMain().replaceShader != null) {
				getMain().replaceShader.remove();
			}
		}
	}

	private void drawPlayers(float screenAspect) {
		float sqScreenAspect = FloatMath.sqrt(screenAspect);
		if (getMain().replaceShader != null) {
			getMain().replaceShader.apply();
		}
		if (pColorText == null) {
			pColorText = new Text("");
		}
		getMain().pushMatricesAndLoadIdentity();
		// The active player's group is drawn on their side, at x = -0.8 for p1 and 0.8 for p2.
		// Symbol 1 means full, 2 means half and 0 means no group yet.
		if (pAct == p1) {
			if (pSymbols != null) {
				getMain().enableColorBlend();
				getMain().pushModelView();
				getMain().translateModelView(-0.8f, -0.7f, -0.9f);
				getMain().scaleModelView((0.1f / (sqScreenAspect)), -0.1f * sqScreenAspect, 1.0f);
				if (getActPlayerColor().equals("full")) { 
					pSymbols[1].drawQuad();
				} else {
					if (getActPlayerColor().equals("half")) {
						pSymbols[2].drawQuad();
					} else {
						pSymbols[0].drawQuad();
					}
				}
				getMain().popModelView();
				getMain().disableBlend();
			} else {
				getMain().pushModelView();
				getMain().translateModelView(-0.5f, -0.9f, -0.9f);
				getMain().scaleModelView((0.1f / (sqScreenAspect)), 0.1f * sqScreenAspect, 1.0f);
				
				if (pColorText != null) {
					pColorText.setJustify(0);
					pColorText.setText("<" + getActPlayerColor());
					pColorText.draw();
				}
				getMain().popModelView();
			}
		}
		if (pAct == p2) {
			if (pSymbols != null) {
				getMain().enableColorBlend();
				getMain().pushModelView();
				getMain().translateModelView(0.8f, -0.7f, -0.9f);
				getMain().scaleModelView((0.1f / (sqScreenAspect)), -0.1f * sqScreenAspect, 1.0f);
				if (getActPlayerColor().equals("full")) { 
					pSymbols[1].drawQuad();
				} else {
					if (getActPlayerColor().equals("half")) {
						pSymbols[2].drawQuad();
					} else {
						pSymbols[0].drawQuad();
					}
				}
				getMain().popModelView();
				getMain().disableBlend();
			} else { 
				getMain().pushModelView();
				getMain().translateModelView(0.5f, -0.9f, -0.9f);
				getMain().scaleModelView((0.1f / (sqScreenAspect)), 0.1f * sqScreenAspect, 1.0f);
				if (pColorText != null) {
					pColorText.setJustify(1);
					pColorText.setText(getActPlayerColor() + ">");
					pColorText.draw();
				}
				getMain().popModelView();
			}
		}
		getMain().pushModelView();
		getMain().translateModelView(-0.9f, -0.9f, -0.99f);
		// Player name/status
		float scale = 0.05f;
		if (p2 != null) {
			// Scales names so the longer one fits: min((√aspect/1.5)/maxLen, 0.05). For aspect
			// 2.25, √ is 1.5, so with maxLen 40 the scale is 0.025. X is divided and y multiplied
			// by √aspect to keep text proportions.
			scale = Math.min((sqScreenAspect / 1.5f) / (Math.max(p1.getNameLength(), p2.getNameLength())), 0.05f);
		}
		getMain().scaleModelView(scale / (sqScreenAspect), scale * sqScreenAspect, 1.0f);
		p1.drawName(getMain().gl, false, p1 == pAct);
		// The AI/Net marker sits two units above the name at 60% size.
		getMain().translateModelView(0.0f, 2.0f, 0.0f);
		getMain().scaleModelView(0.6f, 0.6f, 1.0f);
		if (p1.getNet()) {
			netObj.draw();
		} else if (p1.getAI()) {
			aiObj.draw();
		}
		getMain().popModelView();
		if (p2 != null) {
			getMain().pushModelView();
			getMain().translateModelView(0.9f, -0.9f, -0.99f);
			getMain().scaleModelView(scale / (sqScreenAspect), scale * sqScreenAspect, 1.0f);
			p2.drawName(getMain().gl, true, p2 == pAct);
			getMain().translateModelView(0.0f, 2.0f, 0.0f);
			getMain().scaleModelView(0.6f, 0.6f, 1.0f);
			if (p2.getNet()) {
				netObj.draw();
			} else if (p2.getAI()) {
				aiObj.draw();
			}
			getMain().popModelView();
		}
		getMain().popMatrices();
		if (getMain().replaceShader != null) {
			getMain().replaceShader.remove();
		}
	}
	
	@Override
	public void draw(float screenAspect) {
		super.draw(screenAspect);
		if (showPlayers) {
			drawPlayers(screenAspect);
		}
	}
	
	private void addMessage(String msg) {
		FBLog.i("", msg);
		MessageView msgview = (MessageView)getMain().getObjByName("Message");
		msgview.queueMessage(msg);
	}
	
	private boolean getMessagesEmpty() {
		MessageView msgview = (MessageView)getMain().getObjByName("Message");
		return msgview.isEmpty();
	}

	/**
	 * Checks every foul rule without stopping at the first. Each foul found queues its own
	 * message, and the result is true if any rule fired.
	 */
	private boolean checkFoul(Turn turn) {
		Interaction firstHit = turn.getFirstHit();
		FBObject firstball = turn.getFirstHitBall();
		Table table = (Table)getMain().getObjByName("table");
		// The table spans ±width/2 in x and ±width in y, so the break line lies at y = -width/2.
		float whiteLineY = -0.5f * table.getWidth();
		boolean rval = false;
		
		if (firstball == null) {
			// No ball hit
			addMessage("Foul\nno ball hit");
			rval = true;
		}
		if (getActPlayerColor().equals("half")) {
			// Full ball first hit
			if (firstball != null && isFull(firstball.getName())) {
				addMessage("Foul\nfull ball (" + firstball.getName() + ") hit first");
				rval = true;
			}
		}
		if (getActPlayerColor().equals("full")) {
			// Half ball first hit
			if (firstball != null && isHalf(firstball.getName())) {
				addMessage("Foul\nhalf ball (" + firstball.getName() + ") hit first");
				rval = true;
			}
		}
		// First hit ball is 8 but that is not allowed (all partial color balls in game)
		if (firstball != null && firstball.getName().equals("8") && actPlayerColorBallsPottedOrInGame(turn)) {
			addMessage("Foul\n8 hit first");
			rval = true;
		}
		// 8 was potted but only if actual player has no partial color balls in game and all others balls potted or ball is random (in next turn, it is known)
		if (turn.checkPotted("8") && (actPlayerColorBallsPottedOrInGame(turn) || getActPlayerColor().equals(""))) { 
			addMessage("Foul\n8 potted too early");
			rval = true;
		}
		// Ball behind line (in next turn) is not allowed as first hit
		if (placeCueBallBehindLine && firstHit != null) {
			float hitY = firstHit.p[1];
			float normalY = firstHit.n[1];
			// Moves from the contact point back along the normal by half of o1's diameter and
			// compares the resulting y with the break line.
			if (hitY - normalY * ((Ball)firstHit.o1).getDiameter() * 0.5f < whiteLineY) {
				addMessage("Foul\nball behind line hit first");
				rval = true;
			}
		}
		
		// Partial color balls fallen (i.e. not potted) in this turn (would still be usable in next turn in pos)
		if (turn.checkFallenOnly("")) {
			addMessage("Foul\nball fallen\noff table");
			rval = true;
		}
		return rval;
	}
	
	private boolean actPlayerColorBallsPottedOrInGame(Turn turn) {
		// Returns true while the player's group is still in play, either with a ball on the table
		// or one potted this turn. Without an assigned group it returns false.
		return ((getActPlayerColor().equals("full") && (getFullBallInGame(0) != null || checkFullPotted(turn)) ||
				((getActPlayerColor().equals("half") && (getHalfBallInGame(0) != null || checkHalfPotted(turn))))));
	}
	
	// Return the index-th ball of full 1-7 which is not fallen (i.e. potted or not visible)
	private FBObject getFullBallInGame(int index) {
		int cnt = -1;
		FBObject balls = getMain().getObjByName("balls");
		for (int i = 0; ; i++) {
			Ball b = (Ball)balls.getChild(i);
			if (b == null) break;
			if (b.getName().equals("1") || b.getName().equals("2") || b.getName().equals("3") ||
				b.getName().equals("4") || b.getName().equals("5") || b.getName().equals("6") ||
				b.getName().equals("7")) {
				if (!b.getFallen()) {
					cnt++;
				}
			}
			if (cnt == index) return b;
		}
		return null;
	}	
	
	// Return the index-th ball of half 9-15 which is not fallen (i.e. potted or not visible)
	private FBObject getHalfBallInGame(int index) {
		int cnt = -1;
		FBObject balls = getMain().getObjByName("balls");
		for (int i = 0; ; i++) {
			Ball b = (Ball)balls.getChild(i);
			if (b == null) break;
			if (b.getName().equals("9") || b.getName().equals("10") || b.getName().equals("11") ||
				b.getName().equals("12") || b.getName().equals("13") || b.getName().equals("14") ||
				b.getName().equals("15")) {
				if (!b.getFallen()) {
					cnt++;
				}
			}
			if (cnt == index) return b;
		}
		return null;
	}	
	
	/**
	 * Succeeds when the player's own group was potted. Without a group, the first potted group
	 * assigns one, with full checked first, so potting both groups gives full. Potting only the 8
	 * or opposing balls fails.
	 */
	private boolean checkPotSuccess(Turn turn) {
		boolean result = true;
		// Balls were potted depending on color
		if ((getActPlayerColor().equals("full") && checkFullPotted(turn)) ||
			(getActPlayerColor().equals("half") && checkHalfPotted(turn))) {
			
		} else {
			// If player has no color, next balls define colors. Calculate the correct color from ball if any fallen.
			if (getActPlayerColor().equals("")) {
				if (checkFullPotted(turn)) {
					setActPlayerColor("full");
					addMessage(pAct.getName() + " has full balls");
				} else if (checkHalfPotted(turn)) {
					setActPlayerColor("half");
					addMessage(pAct.getName() + " has half balls");
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		}
		return result;
	}
	
	private boolean isHalf(String name) {
		return (name.equals("9") || name.equals("10") || name.equals("11") ||
				name.equals("12") || name.equals("13") || name.equals("14") ||
				name.equals("15"));
	}
	
	private boolean isFull(String name) {
		return (name.equals("1") || name.equals("2") || name.equals("3") ||
				name.equals("4") || name.equals("5") || name.equals("6") ||
				name.equals("7"));
	}

	public String getActPlayerColor() {
		// A null p1Color gives "" for both players. Otherwise p2 gets the opposite: with p1Color
		// "half", p2's group is "full".
		return (pAct == p1) ? ((p1Color == null) ? "" : p1Color) : ((p1Color == null) ? "" : (p1Color.equals("half") ? "full" : "half"));
	}
	
	private void setActPlayerColor(String color) {
		if (pAct == p1) {
			p1Color = color;
		} else {
			// Assigning a group to p2 stores its opposite for p1, so p2 taking "full" sets p1Color
			// to "half".
			p1Color = (color.equals("full")) ? "half" : "full";
		}
	}
	
	private boolean checkFullPotted(Turn turn) {
		return (turn.checkPotted("1") || turn.checkPotted("2") || turn.checkPotted("3") || 
				turn.checkPotted("4") || turn.checkPotted("5") || turn.checkPotted("6") ||
				turn.checkPotted("7"));
	}
	
	private boolean checkHalfPotted(Turn turn) {
		return (turn.checkPotted("9") || turn.checkPotted("10") || turn.checkPotted("11") || 
				turn.checkPotted("12") || turn.checkPotted("13") || turn.checkPotted("14") ||
				turn.checkPotted("15"));
	}

	@Override
	public void getAIShot(float[] power, float[] offs, FBObject[] hitBall, float[] hole) {
		FBGame game = (FBGame)getMain().getObjByName("game");
		// The game method expects the arguments in a different order: hitBall, hole, power, offs.
		game.getAIShot(hitBall, hole, power, offs);
	}
	
	@Override
	public void getBestView(FBObject viewer, FBObject hitball, float[] hole) {
		FBObject white = getMain().getObjByName("balls").getObjByName("white");
		FBGame game = (FBGame)getMain().getObjByName("game");
		game.setBestViewForWhiteHitHole(viewer, white, hitball, hole);
	}
	
	@Override
	public boolean inCueBallBoundaries(float[] pos) {
		float tablewh = 0.5f * ((Table)getMain().getObjByName("table")).getWidth();
		float tablehh = 2.0f * tablewh;
		float ballr = 0.5f * ((Ball)getMain().getObjByName("balls").getObjByName("white")).getDiameter();
		boolean rval;
		// The ball's center must stay one radius inside the cloth. For width 1.0 and radius r, x
		// lies in (-0.5+r, 0.5-r) and y in (-1+r, 1-r).
		if (pos[0] > -tablewh + ballr && pos[0] < tablewh - ballr && pos[1] > -tablehh + ballr && pos[1] < tablehh - ballr) {
			rval = true;
		} else {
			rval = false;
		}
		if (getPlaceCueBallBehindLine()) {
			// -tablehh*0.5 equals -width/2, which is the same break line checkFoul uses.
			if (rval && pos[1] < -tablehh * 0.5f) {
				rval = true;
			} else {
				rval = false;
			}
		}
		return rval;
	}
}
