/*
 * A base for one frame that holds the two players and whose turn it is. It leaves shot evaluation
 * to subclasses and gives defaults for cue-ball placement, AI shots and camera views. Drawing is
 * forwarded with FBMain's screen aspect.
 */
package org.fb.foobillarddemo;

/**
 * One frame (game) between p1 and p2 (p2 null for a single player). pAct is up, pOther waits;
 * winner stays null until the frame is decided. The subclasses hold the rules.
 */
abstract class Frame extends FBObject {
	protected Player p1, p2, pAct, pOther, winner;
	protected FBObject netObj, aiObj;
	protected boolean showPlayers = false;
	protected double startTime = 0, frameTime = 0;

	public Frame(Player p1, Player p2) {
		this.p1 = p1;
		this.p2 = p2;
		pAct = p1;
		pOther = p2;
	}

	/**
	 * Restores the start of a frame: player 1 to shoot, no winner, times zeroed.
	 */
	public void reset() {
		pAct = p1;
		pOther = p2;
		winner = null;
		startTime = 0;
		frameTime = 0;
	}

	public void showPlayers(boolean show) {
		showPlayers = show;
	}

	public Player getPlayer1() {
		return p1;
	}

	public Player getPlayer2() {
		return p2;
	}

	public Player getWinner() {
		return winner;
	}

	/** Evaluates a finished shot: fouls, scores, whose turn it is next, the winner. */
	public abstract void evaluateTurn(Turn turn);

	public boolean getPlaceCueBall() {
		return false;
	}

	public boolean inCueBallBoundaries(float[] pos) {
		return false;
	}

	public void getAIShot(float[] power, float[] offs, FBObject[] hitBall, float[] hole) {
	}

	public void getBestView(FBObject viewer, FBObject hitBall, float[] hole) {
	}

	/** True when a ball still on the table lies within a ball diameter of pos. */
	public boolean checkOccupied(float[] pos) {
		FBObject balls = getMain().getObjByName("balls");
		// Needs a node named balls whose children are all Ball; getChild's null ends the loop.
		for (int i = 0; balls.getChild(i) != null; i++) {
			Ball b = (Ball) balls.getChild(i);
			float dx = b.transform[12] - pos[0], dy = b.transform[13] - pos[1], dz = b.transform[14] - pos[2];
			// Compares squared distances. With diameter 0.05 and centres 0.04 apart, 0.0016 <
			// 0.0025, so the place is occupied. Fallen balls are ignored.
			if (!b.getFallen() && dx * dx + dy * dy + dz * dz < b.getDiameter() * b.getDiameter())
				return true;
		}
		return false;
	}

	@Override
	public void draw() {
		draw(getMain().getScreenAspect());
	}

	public void draw(float screenAspect) {
	}
}
