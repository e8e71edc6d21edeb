/*
 * Runs a timed single-player pool frame in which the clock stops once the white ball is the only
 * ball left on the table, then the finishing time is ranked in a high-score list. The draw method
 * starts and advances the clock, and evaluateTurn respots a fallen white ball, detects the finish
 * and triggers ranking exactly once, guarded by gameOver. Player names containing '#' are first
 * ranked against a remote server, whose reply fills hiScoresNW, and fall back to the local list.
 * The local list hiScores is persisted in a private app file in hundredths of a second and rebuilt
 * on construction.
 */
package org.fb.foobillarddemo;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class SpeedPoolFrame extends Frame {

 
	/**
	 * Loads the saved local high scores at construction, so hiScores is already sorted and capped
	 * before the first ranking.
	 */
	public SpeedPoolFrame(Player p) {
		super(p, null);
		loadHiScore();
	}

	public SpeedPoolFrame(String playerName) {
		this(new Player(playerName));
	}

	public void reset() {
		super.reset();
		// Clears the finished flag so the next completed frame is timed and ranked again.
		gameOver = false;
	}

	public void evaluateTurn(Turn turn) {

		// The white ball is respotted before the end check so that a potted white still counts as
		// being on the table.
		if (turn.checkFallen("white"))
			respotBall("white");

		// The frame ends when no second unfallen ball exists and the first unfallen ball is the
		// white one.
		if ((getAnyBallInGame(1) == null)
				&& (getAnyBallInGame(0) != null)
				&& getAnyBallInGame(0).getName().equals("white")) {

			// Ranking and messages happen only on the first turn that meets the end condition;
			// later turns merely keep gameOver and winner set.
			if (!gameOver) {

				addMessage("Your Time:\n" + getTimeString((float) frameTime), 3);
				boolean ranked = rankInHiScoreList(p1.getNetName(),(float) frameTime);
				if (ranked) {
					saveHiScore();
					FBTableObject hsc = new FBTableObject("-=* hall of foo *=-", getHighScoreString()) {
						@Override
						public boolean click(float x, float y) {
							setVisible(false);
							return true;
						}
					};
					hsc.setJustify(FBTableObject.JUSTIFY_CENTER_CENTER);
					hsc.setSpacing(0.5f, 1 / 5f);
					((MessageView) getMain().getObjByName("Message"))
							.queueObject(hsc, -1);
				} else {
					addMessage("Sorry No High Score :(", 3);
				}
			}
			gameOver = true;
			winner = p1;
		}
	}

	private void respotBall(String name) {

		// find respot position
		float[] pos = findUnblockedPos(name);

		// respot it
		FBObject balls = getMain().getObjByName("balls");
		Ball ball = (Ball) balls.getObjByName(name);

		// Elements 12 to 14 of the 4x4 transform hold its translation, so only the position
		// changes and the orientation is kept.
		ball.transform[12] = pos[0];
		ball.transform[13] = pos[1];
		ball.transform[14] = pos[2];

		ball.v[0] = 0;
		ball.v[1] = 0;
		ball.v[2] = 0;
		ball.v[3] = 0;
		ball.omega[0] = 0;
		ball.omega[1] = 0;
		ball.omega[2] = 0;
		ball.omega[3] = 0;

		ball.setFallen(false);
		ball.setVisible(true);

		ball.v[0] = 0;
		ball.v[1] = 0;
		ball.v[2] = 0;
		ball.v[3] = 0;
		ball.omega[0] = 0;
		ball.omega[1] = 0;
		ball.omega[2] = 0;
		ball.omega[3] = 0;
	}
	
	/**
	 * Starting at the ball's initial position, lowers the y coordinate in steps of 0.001 until
	 * checkOccupied reports the spot free or y is no longer above -1, then returns that position
	 * even if still occupied.
	 */
	private float[] findUnblockedPos(String name) {
		// initial position of the ball in the game
		FBGame fbg = (FBGame)getMain().getObjByName("game");
		float[] pos = fbg.getBallInitPos(name);
		
		// TODO: liste befuellen times3
		float[] spots = new float[] { };
		int spotpos = 0;

		float[] pos2 = new float[] {pos[0],pos[1],pos[2] };
		boolean occ = true;
		float miny = -1;
		while (occ) {
		  occ = checkOccupied(pos2);
		  if(occ && (spotpos*3 < spots.length)){
			pos2[0] = spots[spotpos*3];
			pos2[1] = spots[spotpos*3+1];
			pos2[2] = spots[spotpos*3+2];
			spotpos++;
			continue;
		  }
		  if(occ && (pos2[1]>miny)) pos2[1] -= 0.001;
		  else break;	
		}
		
		return pos2;
	}

	/**
	 * Network names show hiScoresNW, others the local list; both alternate a name and a Float
	 * time, so each pair yields one line such as "1. name 00:01:05.20".
	 */
	private String getHighScoreString() {
		List<Object> hisc = hiScores;

		if (isNetworkName(p1.getNetName())) {
			hisc = hiScoresNW;
		}
		String scoreString = "";
		for (int i = 0; i < hisc.size(); i++) {
			int pos = i / 2 + 1;
			scoreString += pos + ". " + hisc.get(i) + " "
					+ getTimeString((Float) hisc.get(i + 1)) + "\n";
			i++;
		}
		return scoreString;
	}

	/**
	 * Swaps the two halves of every group of 2^(level+1) bits over the low 24 bits; level 0 swaps
	 * adjacent bits, level 1 bit pairs, level 2 nibbles, so with level 2 the value 0x12 becomes
	 * 0x21.
	 */
	private int swapBitLevel(int score, int level) {

		FBLog.i("swapBitLevel","level=" + level);
		int bitnum   = 1 << (level + 1);
		FBLog.i("swapBitLevel","bitnum=" + bitnum);
		int base     = 1 << bitnum;
		FBLog.i("swapBitLevel","base=" + base);
		int halfbase = 1 << (bitnum / 2);
		
		int rscore = score;
		int c = 1;
		while (c < (1 << 24)) {
			int actval = (rscore / c) % base;
			
			int hi = actval / halfbase;
			int lo = actval % halfbase;
			
			int actval2 = lo * halfbase + hi;
			
			rscore = rscore - actval * c;
			rscore = rscore + actval2 * c; 
			
			c *= base;
		}
		
		return rscore;
	}

	// entscheidet mit den unteren 4 Bit wie im bitfeld die bits mit der Kodierung vertauscht werden
	// codeRaw kann zwischen 1 und 15 liegen
	private String encScore(int score_, int codeRaw) {
		
		int score = score_;
		
		score *= 16;
		score += codeRaw;

		// The derived code is masked to 24 bits, matching the range that swapBitLevel rearranges.
		int code = (8336427 * codeRaw + 3);
		code = code & 0xFFFFFF;
		
		for(int bitlevel = 2; bitlevel >= 0; bitlevel--){
			
			if (((code >> bitlevel) & 1) == 1) {

				score = swapBitLevel(score, bitlevel);
			}
		}
		
		// After the optional swaps chosen by bits 2 to 0 of code, the score is XORed with code and
		// codeRaw is appended once more in the low nibble, giving eight hex digits.
		score = score ^ code;
		
		score *= 16;
		score += codeRaw;
		
		return String.format(Locale.US,"%08x", score);
	}
	
	// kodiert score n mal wobei das Kodiermuster rotiert 
	private String encScoreN(int score, int codeRaw, int num) {
		
		String _score = ""; 
		for(int i = 0; i<num; i++) {
			// The code cycles by 3 and stays within 1 to 15; with codeRaw 5 the three codes are 6,
			// 9 and 12.
			_score += encScore(score, (i*3+codeRaw) % 15 + 1);  
		}
		return _score;
	}
	

	private boolean rankInNetworkHiScoreList(String server, String username,
			float score) {
		boolean ranked = false;
		try {
			String username_ = URLEncoder.encode(username, "UTF-8");
			String urlStr = server + "/hsc.php?username=" + username_ + "&cmd=";
			
			// The score is sent in hundredths of a second, and the current time in seconds modulo
			// 16 picks the starting code.
			String _score = encScoreN((int) (100 * score), (int) FBUtils.time_s() % 16, 3);
			URL url = new URL(urlStr+_score);
			
			BufferedReader in;
			in = new BufferedReader(new InputStreamReader(url.openStream()));

			String inputLine;
			hiScoresNW.clear();
			while ((inputLine = in.readLine()) != null) {

				FBLog.i("rankInNetworkHiScoreList","from serrver: " + inputLine);
				
				// A "Your rank " line is shown as a message, trimmed at " <br>", and not parsed as
				// a list entry.
				if ((inputLine.length() > 10) && (inputLine.substring(0, 10).equals("Your rank "))) {
					inputLine = inputLine.substring(10);
					inputLine = inputLine.substring(0, inputLine.indexOf(" <br>"));
					addMessage("Your rank: " + inputLine);
					continue;
				}
				String[] strSplit = inputLine.split(" ");
				// Lines of four space-separated fields whose first field is at most 10 are
				// inserted as name and hundredths into hiScoresNW; the returned flag reflects only
				// the last line read.
				if ((strSplit.length == 4) && (Integer.parseInt(strSplit[0]) <= 10)) {
					ranked = rankInNetworkHiScoreList(strSplit[1],Integer.parseInt(strSplit[2]) / 100f);
				} else {
					ranked = false;
				}
			}
			in.close();
		} catch (MalformedURLException e) {
			addMessage("Malformed URL");
			ranked = false;
		} catch (IOException e) {
			addMessage("Error:\nCan't connect to\nHigh-Score server");
			ranked = false;
		}
		return ranked;
	}

	/**
	 * Keeps hiScores sorted by ascending time; the scan stops at the first stored time greater
	 * than score, so a tie is placed after existing equal times. With times 10 and 20 stored, 15
	 * is inserted at index 2. It fails only when the new time would go past the end of an already
	 * full list of 20 items.
	 */
	private boolean rankInLocalHiScoreList(String player, float score) {
		boolean ranked = false;

		// find pos in hiScores List
		int i = 0;
		while (i < hiScores.size()) {
			if (!((Float) hiScores.get(i + 1) > score))
				i++;
			else
				break;
			i++;
		}

		// set if ranked
		if ((i >= hiScores.size()) && hiScores.size() >= 20)
			ranked = false;
		else {
			// Both inserts use index i, so the name ends up before its time, keeping the name/time
			// pair order.
			hiScores.add(i, new Float(score));
			hiScores.add(i, player);
			ranked = true;
		}

		// canonicalize list to 10 entries
		while (hiScores.size() > 20) {
			hiScores.remove(20);
		}

		return ranked;
	}

	/**
	 * Same insertion and capping as the local version, applied to the list filled from the server
	 * reply.
	 */
	private boolean rankInNetworkHiScoreList(String player, float score) {
		boolean ranked = false;

		// find pos in hiScores List
		int i = 0;
		while (i < hiScoresNW.size()) {
			if (!((Float) hiScoresNW.get(i + 1) > score))
				i++;
			else
				break;
			i++;
		}

		// set if ranked
		if ((i >= hiScoresNW.size()) && hiScoresNW.size() >= 20)
			ranked = false;
		else {
			hiScoresNW.add(i, new Float(score));
			hiScoresNW.add(i, player);
			ranked = true;
		}

		// canonicalize list to 10 entries
		while (hiScoresNW.size() > 20) {
			hiScoresNW.remove(20);
		}

		return ranked;
	}

	private boolean isNetworkName(String name) {
		if (name.indexOf("#") != -1)
			return true;
		return false;
	}

	/**
	 * Dummy mode never ranks; a network name uses the server result when that succeeds, otherwise
	 * the local list decides.
	 */
	private boolean rankInHiScoreList(String player, float score) {

		boolean ranked = false;

		// get gameMode
		FBGame game = (FBGame) getMain().getObjByName("game");

		// if(gameMode == dummie) return false
		if (game.getDummyMode()) {
			addMessage("your rank:");
			addMessage("sorry,\nno ranking for dummies.\nswitch to expert mode.");
			return false;
		} else if (isNetworkName(player)) {
			// if(playerName contains #) ranked = try_rank_nw
			String server = "http://highscores.example";
			ranked = rankInNetworkHiScoreList(server, player, score);
			if (ranked)
				return true;
		}
		// else ranked = try_rank_local
		ranked = rankInLocalHiScoreList(player, score);

		return ranked;
	}

	void saveHiScore() {
		FBLog.e("Frame", "saving SpeedPool hiscore to <speedpool.hsc>");

		try {
			FileOutputStream fOut = this.getMain().context.openFileOutput(
					"speedpool.hsc", Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			for (int i = 0; i < hiScores.size(); i++) {
				// Each pair is written as "name hundredths"; the cast truncates, so 65.239 seconds
				// is stored as 6523.
				osw.write(hiScores.get(i) + " " + (int)(((Float) hiScores.get(i + 1)) * 100) + "\n");
				i++;
			}
			osw.flush();
			osw.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	void loadHiScore() {

		try {
			FileInputStream fIn = this.getMain().context
					.openFileInput("speedpool.hsc");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fIn));
			String line = null;
			while ((line = reader.readLine()) != null) {
				
				// The last space separates the time, so names containing spaces survive the round
				// trip.
				int itime = Integer.parseInt(line.substring(line
						.lastIndexOf(" ") + 1));
				String name = line.substring(0, line.lastIndexOf(" "));
				float time   = itime / 100f;
				
				// Re-inserting each entry restores the sort order and the 20-item cap regardless
				// of the file's order.
				rankInLocalHiScoreList(name, time);
				
			}
			reader.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	String getTimeString(float time) {

		// Splits seconds into hours, minutes, seconds and hundredths; 3725.5 gives "01:02:05.50".
		return String.format(Locale.US, "%02d:%02d:%02d.%02d", (int) time / 3600,
				((int) time % 3600) / 60, (int) time % 60,
				(int) Math.floor(time * 100) % 100);
	}

	public void draw() {
		super.draw();

		// The clock starts on the first draw and stops advancing once gameOver is set, so the
		// final time stays displayed.
		if (startTime == 0.0)
			this.startTime = FBUtils.time_s();
		if (!gameOver)
			frameTime = FBUtils.time_s() - startTime;
		timeText.setText(getTimeString((float) frameTime));

		if (!gameOver && showPlayers) {
			if (getMain().replaceShader != null)
				getMain().replaceShader.apply();

			getMain().enableColorBlend();
			getMain().disableDepthWrite();
			getMain().pushMatricesAndLoadIdentity();
			// Draws the clock near the lower-left corner with the scale corrected by the screen
			// aspect so the text keeps its proportions.
			getMain().translateModelView(-0.9f, -0.9f, -.99f);
			float scale = .05f;
			float sqScreenAspect = getMain().getScreenAspectSqrt();
			getMain().scaleModelView(scale / sqScreenAspect,
					scale * sqScreenAspect, 1f);
			timeText.draw();
			getMain().popMatrices();
			getMain().enableDepthWrite();
			getMain().disableBlend();

			if (getMain().replaceShader != null)
				getMain().replaceShader.remove();
		}
	}

	/**
	 * Returns the index-th ball, counting from 0 in child order, that has not fallen, or null when
	 * fewer unfallen balls exist.
	 */
	private FBObject getAnyBallInGame(int index) {

		FBObject ball = null;
		FBObject balls = getMain().getObjByName("balls");

		Ball b;
		int cnt = -1;
		int i = 0;
		while (true) {
			b = (Ball) balls.getChild(i);
			if (b == null)
				break;
			if (!b.getFallen()) {
				cnt++;
			}
			if (cnt == index) {
				ball = b;
				break;
			}
			i++;
		}
		return ball;
	}

	private void addMessage(String message) {
		addMessage(message, 3f);
	}

	private void addMessage(String message, float time) {
		FBLog.i("", message);
		((MessageView) getMain().getObjByName("Message"))
				.queueMessage(message, time);
	}

	private boolean getMessagesEmpty() {
		return ((MessageView) getMain().getObjByName("Message")).isEmpty();
	}

	private boolean gameOver;
	/**
	 * Alternating player name and Float time in seconds, at most 20 items; hiScoresNW has the same
	 * layout.
	 */
	List<Object> hiScores = new ArrayList<Object>();
	List<Object> hiScoresNW = new ArrayList<Object>();
	private Text timeText = new Text("00:00:00.00");

}
