/*
 * Runs a billiards game on a scene graph. The constructor builds the viewer, camera, table,
 * cushions, balls, cue and UI children. Each update() either advances a running shot in fixed 1 ms
 * physics steps, or lets a pending network result, a finished frame or the Android player act, and
 * then places the HUD, cue and viewer. A shot gives the white a velocity and spin. step() moves
 * the balls with cloth friction, ball and cushion impulses and pocket tracking, recording events
 * into a Turn that the Frame evaluates once every ball rests. The fields moving, remoteShot,
 * pendingTurn and netStarted decide which branch update() takes, so they must change together as
 * the methods below do.
 */
package org.fb.foobillarddemo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * The game ("game"): builds the scene that the other classes look up by name (viewer, camera,
 * table, walls, balls, cue, tournament, BallHUD, MainMenu, Message), runs the shots and their ball
 * physics, hands finished turns to the frame, plays the Android player, and carries network and
 * Jabber games and the tutorial.
 */
class FBGame extends FBObject {

	// physics, in metres, seconds and radians
	static final float DT = 0.001f;
	/**
	 * GRAVITY times MU_SLIDE or MU_ROLL is the speed lost per second while a ball slides or rolls
	 * on the cloth; step() multiplies it by DT for one step.
	 */
	static final float GRAVITY = 9.81f;
	static final float MU_SLIDE = 0.2f;
	static final float MU_ROLL = 0.02f;
	/**
	 * Spin about the vertical axis drops by this many rad/s each second, so 0.02 rad/s per 1 ms
	 * step.
	 */
	static final float SPIN_DECEL = 20f;
	static final float BALL_RESTITUTION = 0.93f;
	/**
	 * A power of 1 starts the white at MAX_SPEED m/s. A shot is ended after MAX_SHOT_TIME
	 * simulated seconds even if some ball still moves.
	 */
	static final float MAX_SPEED = 7f;
	static final float MAX_SHOT_TIME = 60f;
	/**
	 * CUE_LENGTH and CUE_RADIUS are used by the blocking test in cueBlocked; the drawn mesh uses
	 * its own radii.
	 */
	static final float CUE_LENGTH = 1.45f, CUE_RADIUS = 0.008f;
	/**
	 * Radians the cue tilts down by default, about 2 degrees.
	 */
	static final float DEFAULT_CUE_ANGLE = 0.035f;

	/**
	 * The index is the rack position counted row by row from the apex (0; 1,2; 3,4,5; ...), so the
	 * "8" at index 4 sits in the middle of the third row.
	 */
	private static final String[] POOL_RACK = { "1", "9", "2", "10", "8", "3", "11", "4", "12", "5", "13", "6", "14", "7", "15" };
	/**
	 * This order also indexes the spot table in getBallInitPos and, shifted by one, SNOOKER_TEX.
	 */
	private static final String[] SNOOKER_COLORS = { "yellow", "green", "brown", "blue", "pink", "black" };
	private static final int[] POOL_TEX = { R.drawable.billball1, R.drawable.billball2, R.drawable.billball3,
			R.drawable.billball4, R.drawable.billball5, R.drawable.billball6, R.drawable.billball7, R.drawable.billball8,
			R.drawable.billball9, R.drawable.billball10, R.drawable.billball11, R.drawable.billball12,
			R.drawable.billball13, R.drawable.billball14, R.drawable.billball15 };
	// red, then the colours in the order of SNOOKER_COLORS
	private static final int[] SNOOKER_TEX = { R.drawable.billball01ss, R.drawable.billball02ss, R.drawable.billball03ss,
			R.drawable.billball04ss, R.drawable.billball05ss, R.drawable.billball06ss, R.drawable.billball07ss };

	/**
	 * viewer is the aimed eye that updateViewer places each frame; placeMarker shows where the
	 * white may be put by hand.
	 */
	private final FBObject viewer, scene, walls, cue, placeMarker;
	private final Follower camera;
	private final Table table;
	private final ZSorter balls;
	private final BallHUD hud;
	private final MainMenu menu;
	private final MessageView msg;
	private final Tournament tournament;
	private final FBShader ballShader, cueShader;
	/**
	 * Three sphere meshes of rising detail, shared by every ball.
	 */
	private final FBObject ballLODs = new FBObject();
	/**
	 * Keyed by drawable id, so the fifteen snooker reds share one Texture.
	 */
	private final HashMap<Integer, Texture> ballTextures = new HashMap<Integer, Texture>();
	private final Texture reflectTex, shadowTex, scratchTex;
	private final Random rand = new Random();

	private final Player human = new Player("Human"), human2 = new Player("Human2");
	private final Player android = new Player("android", 1.0f);
	/**
	 * Built on the first tournament request and kept, so the same seven players return in later
	 * tournaments.
	 */
	private Player[] tournamentAIs = null;
	private String gameType = "Pool";
	private boolean dummyMode = false;

	// the running shot
	private Turn turn = new Turn();
	/**
	 * moving is true from startShot until endTurn. physTime holds simulation time not yet used up
	 * in whole DT steps, and shotTime is the simulated length of the current shot.
	 */
	private boolean moving = false;
	private float physTime = 0, shotTime = 0;
	/**
	 * 0 means no frame has run yet, so the first update simulates nothing.
	 */
	private double lastUpdateTime = 0;
	/**
	 * Per ball, in child order, the index of the pocket circle the ball lies over, or -1;
	 * createBalls sizes it to the ball count.
	 */
	private int[] inHole = new int[0];

	// the aim: azimuth from +y towards +x, elevation and distance of the viewer
	private float viewPhi = 0, viewElev = 0.35f, viewDist = 0.9f;
	/**
	 * The point the viewer looks at; it follows the white only while the balls rest.
	 */
	private final float[] viewTarget = { 0, -0.9f, 0.03f };
	/**
	 * The angle and offsets that checkCue last found usable; shoot and placeCue take these rather
	 * than the raw HUD values.
	 */
	private float validAngle = DEFAULT_CUE_ANGLE, validOffsX = 0, validOffsY = 0;

	// the Android player
	private double aiTime = 0;
	/**
	 * aiTime of 0 means the Android player has not started its delay; aiPrepared means its aim is
	 * chosen and its cue is shown.
	 */
	private boolean aiPrepared = false;
	private float aiPower = 0.5f, aiOffsX = 0, aiOffsY = 0, aiPhi = 0;
	/**
	 * Balls findAIShot last considered; prepareAIShot aims at the nearest of them when no pot was
	 * found.
	 */
	private ArrayList<Ball> aiCandidates = new ArrayList<Ball>();

	// network and Jabber games
	private NetworkConnection net = null;
	private Player remote = null;
	/**
	 * netServer fixes the player order and who announces the game type. netReady means the link
	 * can carry lines, and netStarted means the names have been exchanged. remoteShot is true
	 * while the opponent's shot runs here; it stops this device from evaluating that turn.
	 */
	private boolean netServer, netReady, netStarted, remoteShot;
	private double lastHello = 0;
	/**
	 * Lines from the opponent kept until the balls rest; netRequest carries a request from the UI
	 * thread to the next update.
	 */
	private String pendingTurn = null, pendingBalls = null, netRequest = null;

	// tutorial and demo reminder
	private boolean viewTurned, viewZoomed, shotFired;
	private BannerText banner = null;

	/**
	 * The order matters: createWalls reads the table's size, createBalls needs ballLODs and the
	 * textures, and resetViewer needs the white.
	 */
	public FBGame() {
		viewer = new FBObject();
		addChild("viewer", viewer);
		camera = new Follower(viewer, 10, 20, 10, 20);
		addChild("camera", camera);
		scene = new FBObject();
		addChild("scene", scene);
		table = new Table();
		scene.addChild("table", table);
		walls = new FBObject();
		scene.addChild("walls", walls);
		createWalls();
		reflectTex = new Texture(R.drawable.spheremap);
		shadowTex = new Texture(R.drawable.shadow);
		scratchTex = new Texture(R.drawable.scratches512);
		ballShader = new FBShader(R.raw.ball);
		// Slices by stacks for each level of detail, from 8×5 up to 24×12.
		int[][] lods = { { 8, 5 }, { 14, 8 }, { 24, 12 } };
		for (int[] lod : lods) {
			FBObject o = new FBObject();
			o.addChild(ballShader);
			createSphere(o, 0.03f, lod[0], lod[1]);
			ballLODs.addChild(o);
		}
		balls = new ZSorter();
		scene.addChild("balls", balls);
		cue = new FBObject();
		cueShader = new FBShader(R.raw.cue);
		cue.addChild("cueShader", cueShader);
		cue.addChild(new FBTexture(R.drawable.queue_standard));
		createCue();
		scene.addChild("cue", cue);
		placeMarker = new FBObject();
		placeMarker.createRect(-0.05f, -0.05f, 0.05f, 0.05f);
		placeMarker.addChild(new FBShader(R.raw.replace));
		placeMarker.addChild(new FBTexture(R.drawable.placeball));
		// Lifts the marker 2 mm above the cloth plane at z = 0.
		placeMarker.transform[14] = 0.002f;
		scene.addChild("placeMarker", placeMarker);
		// Human against the Android player at Pool until the menu picks other players.
		tournament = new Tournament(new Player[] { human, android }, 1, 1, gameType);
		addChild("tournament", tournament);
		hud = new BallHUD();
		hud.setEnable(false);
		addChild("BallHUD", hud);
		menu = new MainMenu();
		addChild("MainMenu", menu);
		msg = new MessageView();
		addChild("Message", msg);
		createBalls();
		rack();
		resetViewer();
		// Starts the camera on the viewer's pose.
		System.arraycopy(viewer.transform, 0, camera.transform, 0, 16);
	}

	// ------------------------------------------------------------------ scene

	private static void createSphere(FBObject o, float r, int slices, int stacks) {
		// One triangle strip per stack. The inner k loop alternates between latitudes j and j+1,
		// with theta running from 0 at the +z pole to pi. i runs up to slices inclusive, so the
		// seam is duplicated with u = 1; for 8×5 that gives 5 strips of 18 vertices each.
		for (int j = 0; j < stacks; j++) {
			o.glBegin(GLES20.GL_TRIANGLE_STRIP);
			for (int i = 0; i <= slices; i++)
				for (int k = 0; k < 2; k++) {
					double th = Math.PI * (j + k) / stacks, ph = 2 * Math.PI * i / slices;
					float x = (float) (Math.sin(th) * Math.cos(ph)), y = (float) (Math.sin(th) * Math.sin(ph));
					float z = (float) Math.cos(th);
					o.glNormal3f(x, y, z);
					o.glTexCoord2f((float) i / slices, (float) (j + k) / stacks);
					o.glVertex3f(r * x, r * y, r * z);
				}
			o.glEnd();
		}
		o.compileElemArrays();
	}

	/** A tapered cue along +y, tip at the origin. */
	private void createCue() {
		// Nine ring points at steps of pi/4, the last repeating the first, with a radius of 6 mm
		// at the tip (y = 0) and 14 mm at y = CUE_LENGTH.
		cue.glBegin(GLES20.GL_TRIANGLE_STRIP);
		for (int i = 0; i <= 8; i++) {
			float c = (float) Math.cos(Math.PI * i / 4), s = (float) Math.sin(Math.PI * i / 4);
			cue.glNormal3f(c, 0, s);
			cue.glTexCoord2f(i / 8f, 0);
			cue.glVertex3f(0.006f * c, 0, 0.006f * s);
			cue.glTexCoord2f(i / 8f, 1);
			cue.glVertex3f(0.014f * c, CUE_LENGTH, 0.014f * s);
		}
		cue.glEnd();
		cue.compileElemArrays();
	}

	private void addWall(String name, float x1, float y1, float x2, float y2, float mu, float loss) {
		walls.addChild(name, new Wall(x1, y1, 0.03f, x2, y2, 0.03f, 0.001f, mu, loss));
	}

	/**
	 * Cushions along the cushion noses, the pocket jaws from the nose ends out to the rim, the
	 * nose ends themselves, and a soft back behind every pocket, all at ball-centre height.
	 */
	private void createWalls() {
		// Half sizes x and y put the cushion noses on the table edges. d is how far the cushions
		// stop short of the corners, j is the jaw length, and side and rimSide bound the middle
		// pockets at y = 0. The counter n makes every child name unique.
		float x = 0.5f * table._w, y = 0.5f * table._h, d = 0.07f, j = 0.02f, side = 0.07f, rimSide = 0.05f;
		int n = 0;
		// The two end cushions along y = ±y, between the corner gaps.
		addWall("cushion" + ++n, -x + d, -y, x - d, -y, 0.2f, 0.25f);
		addWall("cushion" + ++n, -x + d, y, x - d, y, 0.2f, 0.25f);
		for (int sx = -1; sx <= 1; sx += 2) {
			// Each long side is split into two cushions by the middle-pocket gap from -side to
			// side.
			addWall("cushion" + ++n, sx * x, -y + d, sx * x, -side, 0.2f, 0.25f);
			addWall("cushion" + ++n, sx * x, side, sx * x, y - d, 0.2f, 0.25f);
			for (int sy = -1; sy <= 1; sy += 2) {
				addWall("jaw" + ++n, sx * (x - d), sy * y, sx * (x - d + j), sy * (y + j), 0.2f, 0.35f);
				addWall("jaw" + ++n, sx * x, sy * (y - d), sx * (x + j), sy * (y - d + j), 0.2f, 0.35f);
				addWall("jaw" + ++n, sx * x, sy * side, sx * (x + j), sy * rimSide, 0.2f, 0.35f);
				walls.addChild("nose" + ++n, new Wall(sx * (x - d), sy * y, 0.03f, 0.001f, 0.2f, 0.35f));
				walls.addChild("nose" + ++n, new Wall(sx * x, sy * (y - d), 0.03f, 0.001f, 0.2f, 0.35f));
				walls.addChild("nose" + ++n, new Wall(sx * x, sy * side, 0.03f, 0.001f, 0.2f, 0.35f));
			}
		}
		// Each hole point is a triple (x, y, radius). The back wall sits 4.2 cm out from the hole
		// along its diagonal, or straight out for a middle pocket, since signum(0) is 0. It is 12
		// cm long across that direction, has no friction and a loss of 0.9, and removes all spin.
		float[] hp = table.getHolePoints();
		for (int k = 0; k < hp.length / 3; k++) {
			float ox = Math.signum(hp[3 * k]), oy = Math.signum(hp[3 * k + 1]);
			float l = (float) Math.sqrt(ox * ox + oy * oy);
			ox /= l;
			oy /= l;
			float cx = hp[3 * k] + ox * 0.042f, cy = hp[3 * k + 1] + oy * 0.042f;
			addWall("pocketback" + ++n, cx + oy * 0.06f, cy - ox * 0.06f, cx - oy * 0.06f, cy + ox * 0.06f, 0, 0.9f);
			((Wall) walls.getLastChild()).setKillAngularMom(true);
		}
	}

	private Texture ballTexture(int res) {
		// Loads each drawable once and reuses it.
		Texture t = ballTextures.get(res);
		if (t == null) {
			t = new Texture(res);
			ballTextures.put(res, t);
		}
		return t;
	}

	/** The ball set of the game type: white first, then the rack, snooker colours by value. */
	private void createBalls() {
		// Removes every ball first, because the Pool set has 16 balls and the Snooker set 22.
		while (balls.getChild(0) != null)
			balls.removeChild(0);
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Integer> tex = new ArrayList<Integer>();
		names.add("white");
		tex.add(R.drawable.billball00ss);
		if (gameType.equals("Snooker")) {
			for (int i = 1; i <= 15; i++) {
				names.add("r" + i);
				tex.add(SNOOKER_TEX[0]);
			}
			for (int i = 0; i < SNOOKER_COLORS.length; i++) {
				names.add(SNOOKER_COLORS[i]);
				tex.add(SNOOKER_TEX[i + 1]);
			}
		} else {
			for (int i = 1; i <= 15; i++) {
				names.add(String.valueOf(i));
				tex.add(POOL_TEX[i - 1]);
			}
		}
		// The white is child 0; step() and pocket() index inHole by this same child order.
		for (int i = 0; i < names.size(); i++) {
			float[] p = getBallInitPos(names.get(i));
			balls.addChild(new Ball(names.get(i), p[0], p[1], p[2], ballTexture(tex.get(i)), reflectTex, shadowTex,
					scratchTex, ballLODs));
		}
		// A fresh array matching the new ball count.
		inHole = new int[names.size()];
	}

	/** Every ball back on its initial place, at rest. */
	private void rack() {
		for (int i = 0; balls.getChild(i) != null; i++) {
			Ball b = (Ball) balls.getChild(i);
			float[] p = getBallInitPos(b.getName());
			// The identity drops the orientation gathered by spinBalls before the position is set.
			FBUtils.loadIdentity(b.transform, 0);
			System.arraycopy(p, 0, b.transform, 12, 3);
			stop(b);
			b.setFallen(false);
			b.setVisible(true);
		}
		// Also clears the turn, so no events from an earlier frame carry over.
		moving = false;
		turn.clear();
	}

	/**
	 * Initial place of a ball of the current game type. Pool: the white behind the line, the rack
	 * with its apex on the foot spot and the 8 in its centre. Snooker: the white in the D, the
	 * colours on their spots (green's x negative), the reds in a triangle behind the pink.
	 */
	public float[] getBallInitPos(String name) {
		// Rows are 2r·sin 60° apart and columns 2r apart, each plus 1 mm, so racked balls have a
		// small gap between them.
		float r = 0.03f, row = 2 * r * 0.866f + 0.001f, col = 2 * r + 0.001f;
		float footY = 0.25f * table._h;
		int n = -1;
		float apex = footY;
		if (gameType.equals("Snooker")) {
			// dy is the y of the D's line and dr the x of its ends, where yellow and green sit.
			float dy = -0.7455f, dr = 0.208f;
			if (name.equals("white"))
				return new float[] { 0.1f, dy - 0.06f, r };
			float[][] spots = { { dr, dy }, { -dr, dy }, { 0, dy }, { 0, 0 }, { 0, footY }, { 0, 1.04f } };
			for (int i = 0; i < SNOOKER_COLORS.length; i++)
				if (name.equals(SNOOKER_COLORS[i]))
					return new float[] { spots[i][0], spots[i][1], r };
			if (name.startsWith("r"))
				n = Integer.parseInt(name.substring(1)) - 1;
			// The reds start one diameter plus 2 mm beyond the pink on footY.
			apex = footY + 2 * r + 0.002f;
		} else {
			if (name.equals("white"))
				return new float[] { 0, -0.9f, r };
			for (int i = 0; i < POOL_RACK.length; i++)
				if (POOL_RACK[i].equals(name))
					n = i;
		}
		// A name outside the set is placed at the table centre.
		if (n < 0)
			return new float[] { 0, 0, r };
		// k is the row, with k(k+1)/2 ≤ n < (k+1)(k+2)/2, and i is the place in that row, centred
		// by subtracting k/2. For example, n = 4 gives k = 2 and i = 1, so x = 0 at apex + 2 rows;
		// n = 14 gives k = 4 and i = 4, so x = 2 columns.
		int k = 0;
		while ((k + 1) * (k + 2) / 2 <= n)
			k++;
		int i = n - k * (k + 1) / 2;
		return new float[] { (i - 0.5f * k) * col, apex + k * row, r };
	}

	/**
	 * Looked up by name on every call, so it always finds the white of the current ball set.
	 */
	Ball getWhite() {
		return (Ball) balls.getObjByName("white");
	}

	Frame getFrame() {
		return tournament.getMatch().getFrame();
	}

	public boolean getDummyMode() {
		return dummyMode;
	}

	// ------------------------------------------------------------------ input

	public void rotateViewer(float azim, float elev, float roll) {
		// Input is in degrees. Elevation is clamped to 0.05–1.5 rad, which keeps the viewer above
		// the cloth and short of straight down.
		viewPhi -= azim * (float) Math.PI / 180;
		viewElev = Math.max(0.05f, Math.min(1.5f, viewElev + elev * (float) Math.PI / 180));
		viewTurned = true;
	}

	public void zoomViewer(float delta) {
		// Multiplicative: a delta of 0.1 moves the viewer 10 % farther, clamped to 0.25–4 m.
		viewDist = Math.max(0.25f, Math.min(4f, viewDist * (1 + delta)));
		viewZoomed = true;
	}

	/** The viewer behind the white, looking up the table. */
	public void resetViewer() {
		viewPhi = 0;
		viewElev = 0.35f;
		viewDist = 0.9f;
		updateViewer();
	}

	private void updateViewer() {
		Ball white = getWhite();
		// During a shot the target stays put, so the view does not chase the white.
		if (!moving && white != null && !white.getFallen())
			System.arraycopy(white.transform, 12, viewTarget, 0, 3);
		// A spherical offset behind the target along the azimuth. With phi = 0, elevation 0.35 and
		// distance 0.9, the viewer sits about 0.845 m towards −y and 0.309 m above the target.
		float ce = (float) Math.cos(viewElev);
		viewer.transform[12] = viewTarget[0] - viewDist * ce * (float) Math.sin(viewPhi);
		viewer.transform[13] = viewTarget[1] - viewDist * ce * (float) Math.cos(viewPhi);
		viewer.transform[14] = viewTarget[2] + viewDist * (float) Math.sin(viewElev);
		viewer.lookAt(viewTarget);
	}

	/** A tap: first to a shown message object, then to the menu while it shows. */
	@Override
	public boolean click(float x, float y) {
		// A shown message takes the tap before the menu does.
		if (msg.click(x, y))
			return true;
		if (menu.getVisible())
			return menu.click(x, y);
		return false;
	}

	/** A touch: to the ball HUD, else it places the white while the frame allows it. */
	public void press(float x, float y) {
		if (menu.getVisible() || hud.press(x, y))
			return;
		Frame f = getFrame();
		// Ball in hand works only for a human on this device, with the balls at rest and no winner
		// yet.
		if (!moving && f.getWinner() == null && f.pAct.isLocalHuman() && f.getPlaceCueBall()) {
			float[] p = screenToTable(x, y);
			if (p != null)
				placeWhite(p);
		}
	}

	public void release(float x, float y) {
		hud.release(x, y);
	}

	/** BACK: from a game back to the main menu. */
	public void back() {
		// Ends any network game before the menu returns, so no opponent lines arrive in the menu.
		if (!menu.getVisible()) {
			endNetwork();
			msg.flushMessages();
			menu.setVisible(true);
		}
	}

	/** The point on the cloth (at ball-centre height) under a screen pixel, null if none. */
	float[] screenToTable(float x, float y) {
		float[] pv = new float[16], inv = new float[16];
		// Inverts projection × view to carry a screen point back into world space.
		Matrix.multiplyMM(pv, 0, getMain().projectionMatrix, 0, getMain().worldViewMatrix, 0);
		if (!Matrix.invertM(inv, 0, pv, 0))
			return null;
		// Pixel to normalised device coordinates, with y flipped because screen y grows downwards.
		float xu = 2.0f * x / getMain().getWidth() - 1, yu = -2.0f * y / getMain().getHeight() + 1;
		float[] a = new float[4], b = new float[4];
		// Unprojects the pixel at the near (−1) and far (+1) depth to get a ray.
		Matrix.multiplyMV(a, 0, inv, 0, new float[] { xu, yu, -1, 1 }, 0);
		Matrix.multiplyMV(b, 0, inv, 0, new float[] { xu, yu, 1, 1 }, 0);
		for (int i = 0; i < 3; i++) {
			a[i] /= a[3];
			b[i] /= b[3];
		}
		// A ray parallel to the ball-centre plane never meets it.
		if (Math.abs(b[2] - a[2]) < 1e-6f)
			return null;
		// t is where the ray crosses z = 0.03; a negative t lies behind the near point.
		float t = (0.03f - a[2]) / (b[2] - a[2]);
		if (t < 0)
			return null;
		return new float[] { a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]), 0.03f };
	}

	/** True where the frame allows the white and no other ball lies. */
	private boolean whiteFits(float[] p) {
		Ball white = getWhite();
		Frame f = getFrame();
		// Marks the white fallen while the frame checks, so its own current place does not count
		// as occupied, then restores the flag.
		boolean fallen = white.getFallen();
		white.setFallen(true);
		boolean ok = f.inCueBallBoundaries(p) && !f.checkOccupied(p);
		white.setFallen(fallen);
		return ok;
	}

	/** Moves the white to p where the frame allows it and no other ball lies; false else. */
	boolean placeWhite(float[] p) {
		Ball white = getWhite();
		boolean ok = whiteFits(p);
		if (ok) {
			System.arraycopy(p, 0, white.transform, 12, 3);
			white.setFallen(false);
			white.setVisible(true);
		}
		return ok;
	}

	// ------------------------------------------------------------------ shots

	/** Shot direction d (tilted down by angle a), right vector and unit hit point q on the white. */
	private void shotGeometry(float phi, float a, float ox, float oy, float[] d, float[] rgt, float[] q) {
		// phi is measured from +y towards +x, so the level direction is (sin phi, cos phi) and
		// tilting down by a makes d[2] = −sin a. rgt is the level right vector and up = rgt × d.
		float sp = (float) Math.sin(phi), cp = (float) Math.cos(phi);
		float sa = (float) Math.sin(a), ca = (float) Math.cos(a);
		d[0] = sp * ca;
		d[1] = cp * ca;
		d[2] = -sa;
		rgt[0] = cp;
		rgt[1] = -sp;
		rgt[2] = 0;
		float[] up = new float[3];
		Vec3.cross(up, rgt, d);
		// q is the unit point the cue meets: ox to the right, oy up, and the rest towards the
		// shooter. A centre hit (0, 0) gives q = −d. The max(0, …) keeps offsets outside the unit
		// disc from producing NaN.
		float back = (float) Math.sqrt(Math.max(0, 1 - ox * ox - oy * oy));
		for (int i = 0; i < 3; i++)
			q[i] = ox * rgt[i] + oy * up[i] - back * d[i];
	}

	/** SHOOT: a human of this device is up and the balls rest. */
	public void fire() {
		Frame f = getFrame();
		// No shot while the menu shows, balls move, the frame has a winner, the player is not a
		// human of this device, or a network game has not started.
		if (menu.getVisible() || moving || f.getWinner() != null || f.pAct == null || !f.pAct.isLocalHuman()
				|| (net != null && !netStarted))
			return;
		// Refreshes validAngle and the offsets from the HUD, so the shot never uses a blocked cue
		// position.
		checkCue(hud.getCueAngle(), hud.getCueOffsX(), hud.getCueOffsY());
		shoot(hud.getCuePower(), validAngle, validOffsX, validOffsY);
	}

	private void shoot(float power, float angle, float ox, float oy) {
		Ball white = getWhite();
		float[] d = new float[3], rgt = new float[3], q = new float[3], w = new float[3];
		shotGeometry(viewPhi, angle, ox, oy, d, rgt, q);
		// Speed s = MAX_SPEED · power, e.g. 3.5 m/s at power 0.5. A solid sphere (I = 2/5 m r²)
		// struck at r·q along d gets ω = 2.5 · s · (q × d) / r, hence k; a centre hit gives no
		// spin.
		float s = MAX_SPEED * power, k = 2.5f * s / 0.03f;
		Vec3.cross(w, q, d);
		for (int i = 0; i < 3; i++) {
			white.v[i] = s * d[i];
			white.omega[i] = k * w[i];
		}
		startShot();
		// Sends the white's start state, which the other device replays in handleNet. Locale.US
		// keeps '.' as the decimal sign for parseFloat.
		if (net != null)
			sendNet(String.format(Locale.US, "shot %f %f %f %f %f %f %f %f %f\n", white.transform[12],
					white.transform[13], white.transform[14], white.v[0], white.v[1], white.v[2], white.omega[0],
					white.omega[1], white.omega[2]));
	}

	private void startShot() {
		// A new Turn gathers this shot's events for the frame.
		turn = new Turn();
		// All balls count as outside the pockets at the start, so a ball already over a hole logs
		// a fresh enter event.
		for (int i = 0; i < inHole.length; i++)
			inHole[i] = -1;
		moving = true;
		physTime = 0;
		shotTime = 0;
		shotFired = true;
		hud.disable();
	}

	/**
	 * Checks the cue at the white against the other balls and the table and tells the HUD; keeps
	 * the angle and offset that a shot uses: the given ones, or the nearest free ones.
	 */
	void checkCue(float angle, float ox, float oy) {
		// The HUD is told whether a ball, rather than the table, caused the first block; only the
		// first test fills ballBlocking.
		boolean[] ballBlocking = { false };
		validAngle = angle;
		validOffsX = ox;
		validOffsY = oy;
		if (!cueBlocked(angle, ox, oy, ballBlocking)) {
			hud.setCueAngleInvalid(false, angle, false);
			hud.setCueOffsetInvalid(false, ox, oy, false);
			return;
		}
		// Raises the angle in steps of about 1° (0.0175 rad) up to 1.55 rad. From 0.035 with a
		// ball just behind, it tries 0.0525, 0.07, … until the cue is clear.
		for (float a = angle; a < 1.55f; a += 0.0175f)
			if (!cueBlocked(a, ox, oy, null)) {
				validAngle = a;
				hud.setCueAngleInvalid(true, a, ballBlocking[0]);
				hud.setCueOffsetInvalid(false, ox, oy, false);
				return;
			}
		// If no angle is clear, the angle stays and the vertical offset is raised in steps of 0.05
		// up to 0.95.
		hud.setCueAngleInvalid(true, angle, ballBlocking[0]);
		for (float y = oy; y < 0.95f; y += 0.05f)
			if (!cueBlocked(angle, ox, y, null)) {
				validOffsY = y;
				hud.setCueOffsetInvalid(true, ox, y, ballBlocking[0]);
				return;
			}
		hud.setCueOffsetInvalid(true, ox, oy, ballBlocking[0]);
	}

	/** True when the cue would touch another ball (ballBlocking[0] set) or the table. */
	private boolean cueBlocked(float angle, float ox, float oy, boolean[] ballBlocking) {
		Ball white = getWhite();
		float[] d = new float[3], rgt = new float[3], q = new float[3], tip = new float[3];
		shotGeometry(viewPhi, angle, ox, oy, d, rgt, q);
		// The tip is at the contact point on the white, moved 5 mm towards the shooter; the cue
		// runs from there along −d.
		for (int i = 0; i < 3; i++)
			tip[i] = white.transform[12 + i] + 0.03f * q[i] - 0.005f * d[i];
		boolean blocked = false;
		for (int i = 0; balls.getChild(i) != null; i++) {
			Ball b = (Ball) balls.getChild(i);
			if (b == white || b.getFallen())
				continue;
			float[] c = { b.transform[12] - tip[0], b.transform[13] - tip[1], b.transform[14] - tip[2] };
			// s is how far along the cue, measured from the tip, the ball's centre projects. A
			// centre within the cue's length and closer to its axis than a ball radius plus the
			// cue radius blocks.
			float s = -Vec3.dot(c, d);
			if (s > 0 && s < CUE_LENGTH) {
				float dist2 = Vec3.dot(c, c) - s * s;
				if (dist2 < (0.03f + CUE_RADIUS) * (0.03f + CUE_RADIUS)) {
					if (ballBlocking != null)
						ballBlocking[0] = true;
					blocked = true;
				}
			}
		}
		// nx, ny are the cushion noses; fx, fy are the outer edge of the frame.
		float nx = 0.5f * table._w, ny = 0.5f * table._h;
		float fx = nx + 0.02f + TableFrame.WIDTH, fy = ny + 0.02f + TableFrame.WIDTH;
		// Samples the cue every 1 cm. It is blocked below CUE_RADIUS above the cloth, or over the
		// rail band between noses and frame edge lower than the rail top plus the radius. Once a
		// ball blocks, the loop does not run.
		for (float s = 0; s < CUE_LENGTH && !blocked; s += 0.01f) {
			float x = tip[0] - s * d[0], y = tip[1] - s * d[1], z = tip[2] - s * d[2];
			boolean overRail = (Math.abs(x) > nx || Math.abs(y) > ny) && Math.abs(x) < fx && Math.abs(y) < fy;
			if (z < CUE_RADIUS || (overRail && z < TableFrame.TOP + CUE_RADIUS))
				blocked = true;
		}
		return blocked;
	}

	/** Places the cue at the white, along the aim, pulled back by the power. */
	private void placeCue(float power, float angle, float ox, float oy) {
		// The cue's local y points back from the tip towards the shooter, its x is rgt, and its z
		// is rgt × y. These become the matrix columns, with the translation in entries 12–14.
		Ball white = getWhite();
		float[] d = new float[3], rgt = new float[3], q = new float[3], z = new float[3];
		shotGeometry(viewPhi, angle, ox, oy, d, rgt, q);
		float[] y = { -d[0], -d[1], -d[2] };
		Vec3.cross(z, rgt, y);
		// Pull-back from the contact point: 1 cm at power 0, 26 cm at power 1.
		float back = 0.01f + 0.25f * power;
		for (int i = 0; i < 3; i++) {
			cue.transform[i] = rgt[i];
			cue.transform[4 + i] = y[i];
			cue.transform[8 + i] = z[i];
			cue.transform[12 + i] = white.transform[12 + i] + 0.03f * q[i] - back * d[i];
		}
	}

	// ------------------------------------------------------------------ physics

	private static boolean inCircle(float x, float y, float[] hp, int k) {
		// hp holds (x, y, radius) triples; this tests strict inside on the table plane.
		float dx = x - hp[3 * k], dy = y - hp[3 * k + 1];
		return dx * dx + dy * dy < hp[3 * k + 2] * hp[3 * k + 2];
	}

	/** Runs the shot for the given time in fixed steps; the turn ends when every ball rests. */
	void simulate(float seconds) {
		// Leftover time is carried to the next call. For example, 0.0165 s runs 16 steps and keeps
		// 0.0005 s. update() caps the time at 0.1 s, so one call runs at most 100 steps.
		physTime += seconds;
		while (moving && physTime >= DT) {
			step();
			physTime -= DT;
			shotTime += DT;
			// endTurn clears moving, which ends the loop.
			if (allAtRest() || shotTime > MAX_SHOT_TIME)
				endTurn();
		}
	}

	private void step() {
		float[] hp = table.getHolePoints();
		// A ball is held by the cloth only within 2 cm beyond the cushion line and outside every
		// pocket circle.
		float rimX = 0.5f * table._w + 0.02f, rimY = 0.5f * table._h + 0.02f;
		for (int i = 0; balls.getChild(i) != null; i++) {
			Ball b = (Ball) balls.getChild(i);
			if (b.getFallen())
				continue;
			float r = 0.5f * b.getDiameter();
			float[] t = b.transform, v = b.v, w = b.omega;
			boolean supported = Math.abs(t[12]) <= rimX && Math.abs(t[13]) <= rimY;
			for (int k = 0; k < hp.length / 3; k++)
				if (inCircle(t[12], t[13], hp, k))
					supported = false;
			// On the cloth means a centre within 0.1 mm of its resting height. Sinking is clamped,
			// and a fall faster than 0.3 m/s bounces at half speed, while slower ones stop.
			if (supported && t[14] <= r + 1e-4f) {
				if (t[14] < r)
					t[14] = r;
				if (v[2] < 0)
					v[2] = (v[2] < -0.3f) ? -0.5f * v[2] : 0;
				// Velocity of the contact point at the cloth: v + ω × (−r z).
				float ux = v[0] - r * w[1], uy = v[1] + r * w[0];
				// dv is the slide friction per step, 0.2 · 9.81 · 0.001 ≈ 0.00196 m/s. One sliding
				// step changes the slip by 3.5 dv (dv from the speed plus 2.5 dv from the spin),
				// so below that it would overshoot.
				float u = (float) Math.sqrt(ux * ux + uy * uy), dv = MU_SLIDE * GRAVITY * DT;
				if (u > 3.5f * dv) {
					v[0] -= dv * ux / u;
					v[1] -= dv * uy / u;
					w[0] -= 2.5f / r * dv * uy / u;
					w[1] += 2.5f / r * dv * ux / u;
				} else {
					// Ends the slide exactly: removing 2/7 of the slip leaves v at its rolling
					// value. Rolling resistance then takes about 0.000196 m/s per step, and ω is
					// set to roll without slip.
					v[0] -= ux * 2 / 7;
					v[1] -= uy * 2 / 7;
					float s = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]), dr = MU_ROLL * GRAVITY * DT;
					float f = (s <= dr) ? 0 : (s - dr) / s;
					v[0] *= f;
					v[1] *= f;
					w[0] = -v[1] / r;
					w[1] = v[0] / r;
				}
				float ds = SPIN_DECEL * DT;
				w[2] = (Math.abs(w[2]) <= ds) ? 0 : w[2] - Math.signum(w[2]) * ds;
			} else {
				// Off the cloth only gravity acts, with no friction.
				v[2] -= GRAVITY * DT;
			}
			// Explicit Euler, after the velocity update.
			for (int k = 0; k < 3; k++)
				t[12 + k] += v[k] * DT;
		}
		// Pairs are resolved after every ball has moved, so overlaps from this step are handled in
		// the same step.
		for (int i = 0; balls.getChild(i) != null; i++)
			for (int j = i + 1; balls.getChild(j) != null; j++)
				collide((Ball) balls.getChild(i), (Ball) balls.getChild(j));
		float[] force = new float[3], tpos = new float[3];
		// Balls more than 7 cm inside the cushion lines are skipped, since no wall can reach them.
		float nearX = 0.5f * table._w - 0.07f, nearY = 0.5f * table._h - 0.07f;
		for (int i = 0; balls.getChild(i) != null; i++) {
			Ball b = (Ball) balls.getChild(i);
			if (b.getFallen() || (Math.abs(b.transform[12]) < nearX && Math.abs(b.transform[13]) < nearY))
				continue;
			for (int k = 0; walls.getChild(k) != null; k++)
				wallContact(b, (Wall) walls.getChild(k), force, tpos);
		}
		// Pockets come last, on the positions corrected by balls and walls.
		for (int i = 0; balls.getChild(i) != null; i++)
			pocket((Ball) balls.getChild(i), i, hp);
	}

	private void collide(Ball a, Ball b) {
		if (a.getFallen() || b.getFallen())
			return;
		float rr = 0.5f * (a.getDiameter() + b.getDiameter());
		float[] n = { b.transform[12] - a.transform[12], b.transform[13] - a.transform[13], b.transform[14] - a.transform[14] };
		float dist2 = Vec3.dot(n, n);
		// Coincident centres are skipped to avoid dividing by zero.
		if (dist2 >= rr * rr || dist2 < 1e-12f)
			return;
		float dist = (float) Math.sqrt(dist2);
		Vec3.mul(n, n, 1 / dist);
		// n points from a to b, so a positive vrel means the balls approach.
		float vrel = (a.v[0] - b.v[0]) * n[0] + (a.v[1] - b.v[1]) * n[1] + (a.v[2] - b.v[2]) * n[2];
		if (vrel > 0) {
			// Only contacts above 2 cm/s are recorded, with the faster ball listed first.
			if (vrel > 0.02f) {
				boolean aFirst = Vec3.dot(a.v, a.v) >= Vec3.dot(b.v, b.v);
				turn.addInteraction(aFirst ? a : b, aFirst ? b : a);
			}
			// Equal masses split the impulse. Head-on at 2 m/s against a resting ball: jn = 0.5 ·
			// 1.93 · 2 = 1.93, leaving 0.07 and 1.93 m/s.
			float jn = 0.5f * (1 + BALL_RESTITUTION) * vrel;
			for (int k = 0; k < 3; k++) {
				a.v[k] -= jn * n[k];
				b.v[k] += jn * n[k];
			}
		}
		// The overlap is split evenly, even when the balls already separate.
		float corr = 0.5f * (rr - dist);
		for (int k = 0; k < 3; k++) {
			a.transform[12 + k] -= corr * n[k];
			b.transform[12 + k] += corr * n[k];
		}
	}

	private void wallContact(Ball b, Wall wall, float[] force, float[] tpos) {
		float r = 0.5f * b.getDiameter();
		float[] t = b.transform, v = b.v, w = b.omega;
		// On contact, tpos is taken as the touching point, and n runs from it to the centre.
		if (!wall.calcForceSphere(t[12], t[13], t[14], r, force, tpos))
			return;
		float[] n = { t[12] - tpos[0], t[13] - tpos[1], t[14] - tpos[2] };
		float dist = Vec3.length(n);
		if (dist < 1e-6f)
			return;
		Vec3.mul(n, n, 1 / dist);
		float vn = Vec3.dot(v, n);
		if (vn < 0) {
			// The normal speed leaves scaled by (1 − loss). With vn = −1 and loss 0.25, jn = 1.75
			// and 0.75 m/s remains.
			float jn = -(2 - wall.getLoss()) * vn;
			for (int k = 0; k < 3; k++)
				v[k] += jn * n[k];
			// friction at the contact point changes speed and spin alike
			float[] rc = { -r * n[0], -r * n[1], -r * n[2] }, u = new float[3];
			Vec3.cross(u, w, rc);
			Vec3.add(u, u, v);
			float un = Vec3.dot(u, n);
			float[] ut = { u[0] - un * n[0], u[1] - un * n[1], u[2] - un * n[2] };
			float utl = Vec3.length(ut);
			if (utl > 1e-6f) {
				// The tangential impulse stops the slip at most (2/7 of it) and is capped by
				// Coulomb friction μ·jn. Its torque about the centre changes ω by 2.5 / r² · (rc ×
				// p).
				float jt = Math.min(utl * 2 / 7, wall.getFrictionCoefficient() * jn);
				float[] p = { -jt * ut[0] / utl, -jt * ut[1] / utl, -jt * ut[2] / utl }, dw = new float[3];
				Vec3.add(v, v, p);
				Vec3.cross(dw, rc, p);
				for (int k = 0; k < 3; k++)
					w[k] += 2.5f / (r * r) * dw[k];
			}
			if (wall.getKillAngularMom())
				w[0] = w[1] = w[2] = 0;
			// Glancing touches below 0.03 m/s are not recorded.
			if (jn > 0.03f)
				turn.addInteraction(b, wall);
		}
		// Pushes the ball out to exactly one radius from the contact point.
		for (int k = 0; k < 3; k++)
			t[12 + k] += n[k] * (r - dist);
	}

	/** Pocket edges crossed, a ball sunk into a pocket kept in it, a ball below the table fallen. */
	private void pocket(Ball b, int i, float[] hp) {
		if (b.getFallen())
			return;
		float r = 0.5f * b.getDiameter();
		float[] t = b.transform;
		int was = inHole[i];
		// A ball more than 1 cm below its resting height in pocket `was` is kept within 90 % of
		// that pocket's radius, and its horizontal speed is halved, so it drops into the hole
		// rather than out of it.
		if (was >= 0 && t[14] < r - 0.01f) {
			float dx = t[12] - hp[3 * was], dy = t[13] - hp[3 * was + 1];
			float d = (float) Math.sqrt(dx * dx + dy * dy), max = 0.9f * hp[3 * was + 2];
			if (d > max) {
				t[12] = hp[3 * was] + dx * max / d;
				t[13] = hp[3 * was + 1] + dy * max / d;
				b.v[0] *= 0.5f;
				b.v[1] *= 0.5f;
			}
		}
		int now = -1;
		// The last matching pocket wins if circles overlap.
		for (int k = 0; k < hp.length / 3; k++)
			if (inCircle(t[12], t[13], hp, k))
				now = k;
		if (now != was) {
			if (was >= 0)
				turn.addLeavePocket(b, was);
			if (now >= 0)
				turn.addEnterPocket(b, now);
			inHole[i] = now;
		}
		// 5 cm below the cloth the ball is out of play: hidden, stopped and recorded as fallen.
		if (t[14] < -0.05f) {
			turn.addFallen(b);
			b.setFallen(true);
			b.setVisible(false);
			stop(b);
			inHole[i] = -1;
		}
	}

	private static void stop(Ball b) {
		Arrays.fill(b.v, 0);
		Arrays.fill(b.omega, 0);
	}

	private boolean allAtRest() {
		for (int i = 0; balls.getChild(i) != null; i++) {
			Ball b = (Ball) balls.getChild(i);
			// Rest means a speed under 1e-4 m/s and a spin under 1e-3 rad/s.
			if (!b.getFallen() && (Vec3.dot(b.v, b.v) > 1e-8f || Vec3.dot(b.omega, b.omega) > 1e-6f))
				return false;
		}
		return true;
	}

	/** Turns each ball by its spin over dt, for the look of rolling. */
	private void spinBalls(float dt) {
		float[] rot = new float[16], m = new float[16];
		for (int i = 0; balls.getChild(i) != null; i++) {
			Ball b = (Ball) balls.getChild(i);
			float w = Vec3.length(b.omega);
			if (w < 1e-4f)
				continue;
			// Rotates by |ω|·dt about ω's axis; setRotateM takes degrees. Only entries 0–11 are
			// copied back, because the product would also rotate the position in entries 12–14.
			Matrix.setRotateM(rot, 0, w * dt * 180 / (float) Math.PI, b.omega[0] / w, b.omega[1] / w, b.omega[2] / w);
			Matrix.multiplyMM(m, 0, rot, 0, b.transform, 0);
			System.arraycopy(m, 0, b.transform, 0, 12);
		}
	}

	/** All balls rest: the frame evaluates the turn, unless the opponent's device sends it. */
	private void endTurn() {
		moving = false;
		// Zeroes the small motion left under the rest thresholds or after the time cap.
		for (int i = 0; balls.getChild(i) != null; i++)
			stop((Ball) balls.getChild(i));
		// On a remote shot the opponent's device evaluates the turn; its result arrives as
		// pendingTurn and pendingBalls.
		if (remoteShot)
			return;
		getFrame().evaluateTurn(turn);
		if (net != null)
			sendNet("balls " + ballsToString() + "\n");
	}

	/**
	 * One "name x y z fallen," entry per ball, in US locale so the decimal sign is '.'.
	 */
	private String ballsToString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; balls.getChild(i) != null; i++) {
			Ball b = (Ball) balls.getChild(i);
			sb.append(String.format(Locale.US, "%s %f %f %f %d,", b.getName(), b.transform[12], b.transform[13],
					b.transform[14], b.getFallen() ? 1 : 0));
		}
		return sb.toString();
	}

	private void ballsFromString(String str) {
		for (String s : str.split(",")) {
			String[] f = s.trim().split(" ");
			// Skips malformed entries and names not in the current set; velocities are left as
			// they are.
			if (f.length < 5 || !(balls.getObjByName(f[0]) instanceof Ball))
				continue;
			Ball b = (Ball) balls.getObjByName(f[0]);
			for (int k = 0; k < 3; k++)
				b.transform[12 + k] = Float.parseFloat(f[1 + k]);
			b.setFallen(f[4].equals("1"));
			b.setVisible(!b.getFallen());
		}
	}

	// ------------------------------------------------------------------ game flow

	@Override
	public void update() {
		double now = FBUtils.time_s();
		// The first call gets 0. Any gap over 0.1 s is cut, so a stall does not run thousands of
		// physics steps.
		float elapsed = (lastUpdateTime == 0) ? 0 : (float) Math.min(now - lastUpdateTime, 0.1);
		lastUpdateTime = now;
		updateNet(now);
		Frame f = getFrame();
		if (moving) {
			simulate(elapsed);
			spinBalls(elapsed);
		} else if (!menu.getVisible() && (net == null || netStarted)) {
			// Order of precedence at rest: a received turn result first, then a finished frame
			// once messages are gone, then the Android player.
			if (pendingTurn != null) {
				Turn t = new Turn();
				t.fromString(pendingTurn);
				pendingTurn = null;
				remoteShot = false;
				f.evaluateTurn(t);
				if (pendingBalls != null)
					ballsFromString(pendingBalls);
				pendingBalls = null;
			} else if (f.getWinner() != null && !remoteShot) {
				if (msg.isEmpty())
					frameOver();
			} else if (f.pAct != null && f.pAct.getAI() && msg.isEmpty() && !remoteShot) {
				playAI(now);
			}
		}
		if (banner != null && banner.isFinished()) {
			banner.setVisible(false);
			banner = null;
		}
		// Fetched again because the branches above may have moved on to another frame.
		f = getFrame();
		boolean playing = !menu.getVisible() && !moving && f.getWinner() == null && f.pAct != null
				&& (net == null || netStarted) && !remoteShot && pendingTurn == null;
		// Only the human of this device at rest gets the HUD; the cue also shows for the Android
		// player once its aim is chosen.
		boolean humanUp = playing && f.pAct.isLocalHuman();
		hud.setEnable(humanUp);
		if (!humanUp)
			hud.disable();
		Ball white = getWhite();
		cue.setVisible(playing && !white.getFallen() && (humanUp || aiPrepared));
		placeMarker.setVisible(humanUp && f.getPlaceCueBall());
		// The marker follows the white's x and y and keeps its own lift.
		System.arraycopy(white.transform, 12, placeMarker.transform, 12, 2);
		if (humanUp) {
			checkCue(hud.getCueAngle(), hud.getCueOffsX(), hud.getCueOffsY());
			placeCue(hud.getCuePower(), validAngle, validOffsX, validOffsY);
		} else if (aiPrepared) {
			placeCue(aiPower, validAngle, validOffsX, validOffsY);
		}
		updateViewer();
		super.update();
	}

	/** A frame has a winner: the match's next frame, the tournament's next match, or the end. */
	private void frameOver() {
		Match m = tournament.getMatch();
		// The next frame if the match is still open, else the next match after showing the
		// bracket, else back to the menu.
		m.update();
		if (m.getWinner() == null && m.nextFrame()) {
			startFrame();
		} else if (tournament.nextMatch()) {
			msg.queueObject(tournament.getBracket(), -1);
			startFrame();
		} else {
			endNetwork();
			menu.setVisible(true);
		}
	}

	/** Racks the balls for a new frame and shows its players. */
	private void startFrame() {
		Frame f = getFrame();
		rack();
		// Clears any remote or Android-player state left from the previous frame.
		remoteShot = false;
		pendingTurn = pendingBalls = null;
		aiTime = 0;
		aiPrepared = false;
		f.showPlayers(true);
		resetViewer();
		if (f.pAct != null)
			msg.queueMessage(f.pAct.getName() + "'s turn");
	}

	/** Play: reads the settings tree the way MainMenu's evaluation does and starts the game. */
	public void requestGameStart() {
		endNetwork();
		msg.flushMessages();
		Setting settings = (Setting) menu.getObjByName("SettingsMenu");
		// Shows and updates the settings tree before the menu evaluates it, then hides it again
		// below.
		settings.setVisible(true);
		settings.update();
		menu.evaluateSettingsMenuDeprecatedNowInFBGame();
		String skill = settingOf(settings, "Human Skill");
		// The skill text is saved to humanskill.txt, and "dummy" turns on dummyMode.
		dummyMode = skill.equals("dummy");
		FBUtils.saveString2File(skill, "humanskill.txt");
		setGfxDetail(settingOf(settings, "GFX detail"));
		// Jabber counts only when that setting is shown and set to Jabber; the dialog's answer
		// opens the game on a later update.
		boolean jabber = settings.getObjByName("Opponent Type").getVisible()
				&& settingOf(settings, "Opponent Type").equals("Jabber");
		settings.setVisible(false);
		tournament.reset();
		startFrame();
		if (jabber)
			jabberDialog();
	}

	private static String settingOf(Setting settings, String name) {
		return ((Text) ((Setting) settings.getObjByName(name)).getSetting()).getText();
	}

	/** "high" uses the detailed shaders and the full screen filter, "low" the simple shaders. */
	void setGfxDetail(String detail) {
		// Any value other than "high" gives the simple shaders. The screen filter is added once
		// and removed for low detail.
		boolean high = detail.equals("high");
		((FBShader) table.getObjByName("clothShader")).load(high ? R.raw.cloth : R.raw.clothsimple);
		((FBShader) table.getObjByName("edgeShader")).load(high ? R.raw.edge : R.raw.edgesimple);
		((FBShader) table.getObjByName("edgeCoverShader")).load(high ? R.raw.edgecover : R.raw.edgecoversimple);
		((FBShader) table.getObjByName("frameShader")).load(high ? R.raw.frame : R.raw.framesimple);
		ballShader.load(high ? R.raw.ball : R.raw.ballsimple);
		cueShader.load(high ? R.raw.cue : R.raw.cuesimple);
		boolean hasFilter = scene.getObjByName("FullScreenFilter") != null;
		if (high && !hasFilter && getMain().gl == null)
			scene.addChild(new FullScreenFilter());
		if (!high && hasFilter)
			scene.removeChild("FullScreenFilter");
	}

	public void requestGameType(String type) {
		// Balls are rebuilt only when the type changes, since the two sets differ; they are always
		// re-racked.
		if (!type.equals(gameType)) {
			gameType = type;
			createBalls();
		}
		tournament.setGameType(type);
		rack();
	}

	private void setPlayers(Player... players) {
		tournament.setPlayers(players);
		tournament.reset();
	}

	public void requestSingleAndroidPlayers() {
		setPlayers(human, android);
	}

	public void requestTwoHumanPlayers() {
		setPlayers(human, human2);
	}

	/** Eight players: the human and seven Android players of rising strength. */
	public void requestTournamentPlayers() {
		// Strengths run from 0.3 to 0.9 in steps of 0.1.
		if (tournamentAIs == null) {
			tournamentAIs = new Player[7];
			for (int i = 0; i < 7; i++)
				tournamentAIs[i] = new Player("Android " + (i + 1), 0.3f + 0.1f * i);
		}
		Player[] players = new Player[8];
		players[0] = human;
		System.arraycopy(tournamentAIs, 0, players, 1, 7);
		setPlayers(players);
	}

	public void setHuman1Name(String name) {
		human.setName(name);
	}

	public void setHuman2Name(String name) {
		human2.setName(name);
	}

	// ------------------------------------------------------------------ the Android player

	/** Thinks, shows its aim, then shoots through the same path as a human's shot. */
	private void playAI(double now) {
		Frame f = getFrame();
		// The first call stamps the time. After 0.5 s the aim is chosen and the cue shows; 2 s
		// after the stamp the shot is fired.
		if (aiTime == 0) {
			aiTime = now;
		} else if (!aiPrepared && now - aiTime > 0.5) {
			prepareAIShot(f);
			aiPrepared = true;
		} else if (aiPrepared && now - aiTime > 2.0) {
			aiTime = 0;
			aiPrepared = false;
			// Restores the chosen aim, since dragging the view changes viewPhi.
			viewPhi = aiPhi;
			shoot(aiPower, validAngle, validOffsX, validOffsY);
		}
	}

	void prepareAIShot(Frame f) {
		if (f.getPlaceCueBall())
			placeWhiteAI();
		float[] power = { 0.5f }, offs = { 0, 0 }, hole = new float[3];
		FBObject[] hit = { null };
		aiCandidates = new ArrayList<Ball>();
		f.getAIShot(power, offs, hit, hole);
		// With a pot found, the frame sets the view. Otherwise the player aims at the nearest
		// candidate, or at any ball on the table, with power 0.4.
		if (hit[0] != null) {
			f.getBestView(viewer, hit[0], hole);
		} else {
			Ball white = getWhite(), nearest = null;
			float best = Float.MAX_VALUE;
			if (aiCandidates.isEmpty())
				aiCandidates = ballsOnTable(null);
			for (Ball b : aiCandidates) {
				float dx = b.transform[12] - white.transform[12], dy = b.transform[13] - white.transform[13];
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					nearest = b;
				}
			}
			if (nearest != null)
				viewPhi = (float) Math.atan2(nearest.transform[12] - white.transform[12],
						nearest.transform[13] - white.transform[13]);
			power[0] = 0.4f;
		}
		// Aim noise with a standard deviation of 0.03 · (1 − strength) rad, with strength clamped
		// to 0–1. Strength 0.3 gives about 0.021 rad, and strength 1 gives none.
		viewPhi += (float) rand.nextGaussian() * (1 - Math.max(0, Math.min(1, f.pAct.getStrengthAI()))) * 0.03f;
		aiPhi = viewPhi;
		aiPower = power[0];
		aiOffsX = offs[0];
		aiOffsY = offs[1];
		// Checks from the default angle, so validAngle and the offsets hold a clear cue position
		// for the shot.
		checkCue(DEFAULT_CUE_ANGLE, aiOffsX, aiOffsY);
	}

	/** Ball in hand: the free spot nearest the white's own that the frame allows. */
	private void placeWhiteAI() {
		float[] init = getBallInitPos("white"), best = null;
		float bestD = Float.MAX_VALUE;
		// Searches a 5 cm grid over x ±0.6 and y ±1.23 for the allowed spot closest to the white's
		// start place.
		for (float x = -0.6f; x <= 0.6f; x += 0.05f)
			for (float y = -1.23f; y <= 1.23f; y += 0.05f) {
				float d = (x - init[0]) * (x - init[0]) + (y - init[1]) * (y - init[1]);
				float[] p = { x, y, init[2] };
				if (d < bestD && whiteFits(p)) {
					best = p;
					bestD = d;
				}
			}
		if (best != null)
			placeWhite(best);
	}

	private ArrayList<Ball> ballsOnTable(String[] names) {
		ArrayList<Ball> list = new ArrayList<Ball>();
		for (int i = 0; balls.getChild(i) != null; i++) {
			Ball b = (Ball) balls.getChild(i);
			// The white and fallen balls are never targets; a null filter takes every other ball.
			if (b.getFallen() || b.getName().equals("white"))
				continue;
			if (names == null)
				list.add(b);
			else
				for (String n : names)
					if (n.equals(b.getName()))
						list.add(b);
		}
		return list;
	}

	/** Pool: the best pot with a ball of the active player's group (the 8 once it is cleared). */
	public boolean getAIShot(FBObject[] hitBall, float[] hole, float[] power, float[] offs) {
		String color = ((PoolFrame) getFrame()).getActPlayerColor();
		ArrayList<Ball> all = ballsOnTable(null), group = new ArrayList<Ball>();
		boolean groupLeft = false;
		for (Ball b : all) {
			int n = Integer.parseInt(b.getName());
			// An empty colour means an open table (all but the 8), "full" means 1–7, and anything
			// else 9–15.
			boolean mine = color.equals("") ? n != 8 : color.equals("full") ? n < 8 : n > 8;
			if (mine) {
				group.add(b);
				groupLeft |= !color.equals("");
			}
		}
		// Once the player's group is gone, the 8 becomes the target.
		if (!color.equals("") && !groupLeft)
			for (Ball b : all)
				if (b.getName().equals("8"))
					group.add(b);
		return findAIShot(group, hitBall, hole, power, offs);
	}

	/** Snooker: the best pot with one of the named balls. */
	public boolean getAIShot(FBObject[] hitBall, float[] hole, float[] power, float[] offs, String[] names) {
		return findAIShot(ballsOnTable(names), hitBall, hole, power, offs);
	}

	/** True when the segment keeps a ball diameter from every ball on the table but skip1, skip2. */
	private boolean pathFree(float x1, float y1, float x2, float y2, Ball skip1, Ball skip2) {
		float dx = x2 - x1, dy = y2 - y1, l2 = dx * dx + dy * dy;
		for (int i = 0; balls.getChild(i) != null; i++) {
			Ball b = (Ball) balls.getChild(i);
			if (b == skip1 || b == skip2 || b.getFallen())
				continue;
			// s is the clamped projection of the ball onto the segment. The path is blocked when
			// the nearest point is closer than one diameter, i.e. two radii.
			float s = ((b.transform[12] - x1) * dx + (b.transform[13] - y1) * dy) / l2;
			s = Math.max(0, Math.min(1, s));
			float px = x1 + s * dx - b.transform[12], py = y1 + s * dy - b.transform[13];
			if (px * px + py * py < b.getDiameter() * b.getDiameter())
				return false;
		}
		return true;
	}

	/**
	 * The ghost-ball aim for every candidate and pocket: keeps those whose paths white to ghost and
	 * ball to pocket are free and whose cut is not too thin, and picks the easiest.
	 */
	private boolean findAIShot(ArrayList<Ball> cands, FBObject[] hitBall, float[] hole, float[] power, float[] offs) {
		aiCandidates = cands;
		Ball white = getWhite();
		float[] hp = table.getHolePoints();
		float wx = white.transform[12], wy = white.transform[13], best = Float.MAX_VALUE;
		float lim = 0.5f * table._w - 0.03f, limY = 0.5f * table._h - 0.03f;
		for (Ball b : cands) {
			float bx = b.transform[12], by = b.transform[13];
			for (int k = 0; k < hp.length / 3; k++) {
				float hx = hp[3 * k], hy = hp[3 * k + 1];
				float ux = hx - bx, uy = hy - by, d2 = (float) Math.sqrt(ux * ux + uy * uy);
				ux /= d2;
				uy /= d2;
				// The ghost ball sits one diameter behind the object ball on the line from the
				// pocket. d1 is the white's path to it and d2 the object ball's path to the
				// pocket.
				float gx = bx - ux * b.getDiameter(), gy = by - uy * b.getDiameter();
				float ax = gx - wx, ay = gy - wy, d1 = (float) Math.sqrt(ax * ax + ay * ay);
				// Rejects a ghost on the white or past the cushion minus a radius, and, for
				// pockets at y = 0, object-ball paths steeper than |uy| = 0.8.
				if (d1 < 1e-3f || Math.abs(gx) > lim || Math.abs(gy) > limY || (hy == 0 && Math.abs(uy) > 0.8f))
					continue;
				// cos is the cut, between the white's path and the line to the pocket; below 0.35,
				// roughly a 69° cut, the shot is dropped.
				float cos = (ax * ux + ay * uy) / d1;
				if (cos < 0.35f || !pathFree(wx, wy, gx, gy, white, b) || !pathFree(bx, by, hx, hy, b, null))
					continue;
				// Shorter and straighter shots score lower.
				float score = (d1 + d2) / cos;
				if (score < best) {
					best = score;
					hitBall[0] = b;
					hole[0] = hx;
					hole[1] = hy;
					hole[2] = hp[3 * k + 2];
					float a = MU_ROLL * GRAVITY;
					// From v² = 2as with rolling deceleration over d1 + d2/cos², plus 0.4 m/s and
					// a 1.4 margin, divided by cos for the speed lost in the cut. With d1 = d2 =
					// 0.5 and cos = 1: sqrt(0.392) ≈ 0.626, giving (0.626 + 0.4) · 1.4 ≈ 1.44 m/s
					// and a power of about 0.21.
					float speed = 1.4f * ((float) Math.sqrt(2 * a * (d1 + d2 / (cos * cos))) + 0.4f) / cos;
					power[0] = Math.max(0.05f, Math.min(1, speed / MAX_SPEED));
					offs[0] = 0;
					offs[1] = 0;
				}
			}
		}
		return best < Float.MAX_VALUE;
	}

	/** Puts the viewer behind the white on the line to the ghost ball of hitBall for the hole. */
	public void setBestViewForWhiteHitHole(FBObject viewer, FBObject white, FBObject hitBall, float[] hole) {
		float ux = hole[0] - hitBall.transform[12], uy = hole[1] - hitBall.transform[13];
		float l = (float) Math.sqrt(ux * ux + uy * uy);
		// Uses 6 cm when hitBall is not a Ball.
		float d = (hitBall instanceof Ball) ? ((Ball) hitBall).getDiameter() : 0.06f;
		float gx = hitBall.transform[12] - ux / l * d, gy = hitBall.transform[13] - uy / l * d;
		// atan2(dx, dy) matches shotGeometry's azimuth from +y towards +x.
		viewPhi = (float) Math.atan2(gx - white.transform[12], gy - white.transform[13]);
		if (viewer == this.viewer)
			updateViewer();
	}

	// ------------------------------------------------------------------ network

	public void sendNet(String text) {
		if (net != null)
			net.queueWrite(text.replaceAll(";+\n", "\n"));
	}

	private void sendHello() {
		sendNet("name " + human.getName() + "\n");
		// Repeated every second until the opponent's name arrives; only the server announces the
		// game type.
		if (netServer)
			sendNet("game " + gameType + "\n");
	}

	/**
	 * A TCP game ("port": server, "ip:port": client) or a Jabber game ("a#pw vs b"); the dialogs ask
	 * for it on the UI thread, the next update opens it on the game's thread.
	 */
	public void requestNetworkGame(String text) {
		// Only stored here; updateNet opens it.
		netRequest = text;
	}

	private void openNetworkGame(String text) {
		endNetwork();
		netReady = netStarted = remoteShot = false;
		pendingTurn = pendingBalls = null;
		remote = new Player("Opponent", true);
		if (text.contains(" vs ")) {
			String[] parts = text.split(" vs ");
			NetworkConnectionSmack1 jabber = new NetworkConnectionSmack1(text) {
				@Override
				public void onReadyListener() {
					netReady = true;
				}
			};
			if (jabber.isClosed()) {
				msg.queueMessage("Jabber:\ncan't log in");
				return;
			}
			jabber.setUser2(parts[1].trim());
			// Each side compares its own name (before '#') with the opponent's, so the two devices
			// pick opposite roles.
			netServer = parts[0].split("#")[0].trim().compareToIgnoreCase(parts[1].trim()) < 0;
			net = jabber;
		} else {
			// Text without ':' is a port to listen on. A client that cannot connect stops here.
			netServer = !text.contains(":");
			net = new NetworkConnection(text);
			if (!netServer && net.isClosed()) {
				msg.queueMessage("can't connect to\n" + text);
				net = null;
				return;
			}
		}
		menu.setVisible(false);
		// The message stays until the names are exchanged or the connection is dropped.
		msg.queueMessage("waiting for opponent", -1, new FBCondition() {
			@Override
			public boolean isTrue() {
				return netStarted || net == null;
			}
		});
	}

	private void endNetwork() {
		if (net != null) {
			// A Jabber link is closed at once and a TCP link asked to close; one update follows.
			if (net instanceof NetworkConnectionSmack1)
				net.close();
			else
				net.requestClose();
			net.update();
		}
		net = null;
		netStarted = false;
		remoteShot = false;
	}

	private void updateNet(double now) {
		if (netRequest != null) {
			openNetworkGame(netRequest);
			netRequest = null;
		}
		if (net == null)
			return;
		net.update();
		// TCP is ready once connected; Jabber signals readiness through onReadyListener.
		if (!netReady && !(net instanceof NetworkConnectionSmack1) && net.isConnected())
			netReady = true;
		if (!netReady)
			return;
		if (!netStarted && now - lastHello > 1) {
			lastHello = now;
			sendHello();
		}
		String line;
		// net is checked again because a "close" line clears it inside handleNet.
		while (net != null && (line = net.readMessage()) != null)
			handleNet(line);
		if (net != null && netStarted && (net instanceof NetworkConnectionSmack1 ? net.isClosed() : !net.isConnected())) {
			msg.queueMessage("connection lost");
			endNetwork();
			menu.setVisible(true);
		}
	}

	private void handleNet(String line) {
		// The command is the text before the first space, and the rest is its argument.
		String cmd = line.indexOf(' ') < 0 ? line : line.substring(0, line.indexOf(' '));
		String arg = line.substring(cmd.length()).trim();
		if (cmd.equals("name")) {
			remote.setName(arg);
			if (!netStarted) {
				// The first name starts the game. This side answers with its own hello so the
				// opponent also learns its name, and the server's human is player one.
				netStarted = true;
				sendHello();
				setPlayers(netServer ? new Player[] { human, remote } : new Player[] { remote, human });
				startFrame();
			}
		} else if (cmd.equals("game") && !netServer) {
			requestGameType(arg);
			tournament.reset();
			startFrame();
		} else if (cmd.equals("shot") && netStarted) {
			// Nine floats: the white's position, velocity and spin, as sent by shoot(). startShot
			// runs first because it would otherwise reset the Turn after the state is set.
			String[] f = arg.split(" ");
			Ball white = getWhite();
			startShot();
			for (int k = 0; k < 3; k++) {
				white.transform[12 + k] = Float.parseFloat(f[k]);
				white.v[k] = Float.parseFloat(f[3 + k]);
				white.omega[k] = Float.parseFloat(f[6 + k]);
			}
			white.setFallen(false);
			white.setVisible(true);
			remoteShot = true;
		} else if (cmd.equals("turn")) {
			// Applied by update() once the replayed shot has come to rest.
			pendingTurn = arg;
		} else if (cmd.equals("balls")) {
			pendingBalls = arg;
		} else if (cmd.equals("close")) {
			msg.queueMessage("opponent left the game");
			net.close();
			net = null;
			netStarted = false;
			menu.setVisible(true);
		}
	}

	private void jabberDialog() {
		final EditText txt = new EditText(getMain().context);
		txt.setText("you@server#password vs opponent@server");
		String saved = FBUtils.loadFile2String("jabber.txt");
		// A saved entry replaces the example text.
		if (saved != null)
			txt.setText(saved);
		new AlertDialog.Builder(getMain().context).setTitle("Jabber")
				.setMessage("Enter <you>@<server>#<password> vs <opponent>@<server>").setView(txt)
				.setPositiveButton("Start", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						FBUtils.saveString2File(txt.getText().toString(), "jabber.txt");
						// The click runs on the UI thread, so it only hands the text on.
						requestNetworkGame(txt.getText().toString());
					}
				}).show().setCanceledOnTouchOutside(false);
	}

	// ------------------------------------------------------------------ tutorial, demo reminder

	/** Guiding messages, each held until the player has done what it asks. */
	public void requestTutorial() {
		endNetwork();
		msg.flushAll();
		viewTurned = viewZoomed = shotFired = false;
		// The power is kept, so any change to it satisfies that step.
		final float power = hud.getCuePower();
		hud.getAngleChanged();
		hud.getOffsetChanged();
		// Each message waits, with no time limit, until its condition holds; then the next one
		// shows.
		msg.queueMessage("Tutorial\ndrag to turn the view", -1, new FBCondition() {
			public boolean isTrue() {
				return viewTurned;
			}
		});
		msg.queueMessage("pinch or press the volume keys\nto zoom", -1, new FBCondition() {
			public boolean isTrue() {
				return viewZoomed;
			}
		});
		msg.queueMessage("tap the ball at the top left\nto enlarge it", -1, new FBCondition() {
			public boolean isTrue() {
				return hud.getScaled();
			}
		});
		msg.queueMessage("set the power\non the red ring", -1, new FBCondition() {
			public boolean isTrue() {
				return hud.getCuePower() != power;
			}
		});
		msg.queueMessage("set the cue angle\non the green quarter ring", -1, new FBCondition() {
			public boolean isTrue() {
				return hud.getAngleChanged();
			}
		});
		msg.queueMessage("set the spin\non the ball in the middle", -1, new FBCondition() {
			public boolean isTrue() {
				return hud.getOffsetChanged();
			}
		});
		msg.queueMessage("now SHOOT!", -1, new FBCondition() {
			public boolean isTrue() {
				return shotFired;
			}
		});
	}

	/** A banner on the demo edition, with a button to the full edition's store page. */
	public void startDemoReminder() {
		// update() hides the banner and drops it once it reports finished.
		banner = new BannerText("This is the demo edition. The full edition has no ads and no time limit on online names.", 8.0f);
		msg.queueObject(banner, -1);
	}

	public void startGooglePlayFooBillardFullVersion() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.fb.foobillard"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getMain().context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			msg.queueMessage("no store app found");
		}
	}
}
