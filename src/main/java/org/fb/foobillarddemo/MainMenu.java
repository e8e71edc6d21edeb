/*
 * Builds and drives the start menu as a scene-graph node: the constructor adds a background
 * shader, a logo quad, three Text buttons and a hidden settings panel whose rows start from names
 * and skill saved in files. click maps a touch through a click matrix scaled by the screen aspect
 * and hands the first hit button's action to the FBGame object, or passes the touch to the panel.
 * render repositions the buttons each frame from the same aspect factor and tints the logo gold
 * when player 1 won the active match. The network dialogs collect an address or port, save it to a
 * file and request a network game.
 */
package org.fb.foobillarddemo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import java.util.Random;

class MainMenu extends FBObject implements GlobalFinals {

	public MainMenu() {
		super();
		// render draws children by index, so this shader, added first, runs before the logo and
		// buttons.
		addChild(new FBShader(R.raw.replace));
		screenQuad = new FBObject();
		screenQuad.createRect(-1, -1, 1, 1);
		screenQuad.addChild(new FBShader(R.raw.menubg));
		addChild(new FBObject());
		getLastChild().createRect(-0.5f, 0.5f, 0.5f, -0.5f);
		// The name "fbshader" is what setGold looks up to reach this shader.
		getLastChild().addChild("fbshader", new FBShader(R.raw.gold));
		getLastChild().addChild(new FBTexture(R.drawable.fbneon));
		addChild("PlayButton", new Text("Play", +0.7f, 0.8f, 0.06f, 0.06f));
		// The three buttons are kept in fields because click hit-tests them and render moves them
		// directly.
		playButton = getLastChild();
		((Text) playButton).setJustify(1);
		addChild("SettingsButton", new Text("Settings", -0.7f, 0.8f, 0.06f, 0.06f));
		settingsButton = getLastChild();
		((Text) settingsButton).setJustify(0);
		addChild("TutorialButton", new Text("Tutorial", -0.7f, -0.8f, 0.06f, 0.06f));
		tutorialButton = getLastChild();

		// Indices 0, 5 and 10 are the diagonal scale of the 4x4 transform and 12 to 14 its
		// translation, the slots render uses to place objects, so the panel is scaled to 0.03 and
		// placed at (-0.5, 0.5); render overwrites this translation every frame.
		settingsMenu = new Setting("", true);
		settingsMenu.transform[0] = 0.03f;
		settingsMenu.transform[5] = 0.03f;
		settingsMenu.transform[10] = 0.03f;
		settingsMenu.transform[12] = -0.5f;
		settingsMenu.transform[13] = 0.5f;
		settingsMenu.transform[14] = 0;
		// The panel stays hidden until the Settings button toggles it.
		settingsMenu.setVisible(false);
		addChild("SettingsMenu", settingsMenu);
		// A Setting's children are its selectable options.
		settingsMenu.addChild("Game Type", new Setting("Game Type"));
		settingsMenu.getLastChild().addChild("Pool", new Text("Pool"));
		settingsMenu.getLastChild().addChild("Speed Pool", new Text("Speed Pool"));
		settingsMenu.getLastChild().addChild("Snooker", new Text("Snooker"));

		settingsMenu.addChild("Your Name", new Setting("Your Name"));
		String humanName = loadHumanName();
		String nameText = "Enter Name\n";
		nameText += "End it with a '#' to request your unique network name for registering your scores online (for now only Speed-Pool scores).";
		nameText += " This is the demo version. your registration will only be valid for 2 weeks";
		// Falls back to "Human" when humanname.txt cannot be loaded.
		settingsMenu.getLastChild().addChild(new MyEditable(humanName==null?"Human":humanName, nameText) {
			// tries to register the entered name online once it is confirmed
			public void postOK() {
				// The registration call runs off the UI thread in doInBackground; onPostExecute
				// runs on the UI thread and replaces the entered text only when a non-null name
				// comes back.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... arg0) {
						return GlobalFuncs.tryRegisterUser(getText(), "http://scores.example");
					}
					@Override
					protected void onPostExecute(String result) {
						if (result != null)
							setText(result);
					}
				}.execute();
			}
		});

		settingsMenu.addChild("Opponent Type", new Setting("Opponent Type"));
		settingsMenu.getLastChild().addChild("Android", new Text("Android"));
		settingsMenu.getLastChild().addChild("2nd Human", new Text("2nd Human"));
		settingsMenu.getLastChild().addChild("Network", new Text("Network"));
		settingsMenu.getLastChild().addChild("Jabber", new Text("Jabber"));
		settingsMenu.getLastChild().addChild("Tournament", new Text("Tournament"));
		((Setting) settingsMenu.getLastChild()).addEnabler(settingsMenu.getObjByName("Snooker"));
		((Setting) settingsMenu.getLastChild()).addEnabler(settingsMenu.getObjByName("Pool"));

		settingsMenu.addChild("Opponent Name", new Setting("Opponent Name"));
		String human2Name = loadHuman2Name();
		settingsMenu.getLastChild().addChild(new MyEditable(human2Name==null?"Human2":human2Name));
		((Setting) settingsMenu.getLastChild()).addEnabler(settingsMenu.getObjByName("2nd Human"));
		((Setting) settingsMenu.getLastChild()).addDisabler(settingsMenu.getObjByName("Speed Pool"));
		((Setting) settingsMenu.getLastChild()).addDisabler(settingsMenu.getObjByName("Android"));
		((Setting) settingsMenu.getLastChild()).addDisabler(settingsMenu.getObjByName("Network"));
		((Setting) settingsMenu.getLastChild()).addDisabler(settingsMenu.getObjByName("Tournament"));

		settingsMenu.addChild("Human Skill", new Setting("Human Skill"));
		settingsMenu.getLastChild().addChild("dummy", new Text("dummy"));
		settingsMenu.getLastChild().addChild("expert", new Text("expert"));
		String hs = loadHumanSkill();
		// Exactly one of the two skill options stays visible: a saved "dummy" hides "expert", and
		// anything else, including no file, hides "dummy".
		if(hs != null && hs.equals("dummy")) {
			settingsMenu.getLastChild().getObjByName("expert").setVisible(false);
		} else {
			settingsMenu.getLastChild().getObjByName("dummy").setVisible(false);
		}

		settingsMenu.addChild("Android Skill", new Setting("Android Skill"));
		// The only Android skill option is "5", which evaluateSettingsMenuDeprecatedNowInFBGame
		// divides by 5, giving a strength of 1.0.
		settingsMenu.getLastChild().addChild("5", new Text("5"));
		((Setting) settingsMenu.getLastChild()).addEnabler(settingsMenu.getObjByName("Android"));

		settingsMenu.addChild("GFX detail", new Setting("GFX detail"));
		settingsMenu.getLastChild().addChild("high", new Text("high"));
		settingsMenu.getLastChild().addChild("low", new Text("low"));

	}

	private String loadHumanName() {
		return FBUtils.loadFile2String("humanname.txt");
	}
	private String loadHuman2Name() {
		return FBUtils.loadFile2String("human2name.txt");
	}
	private String loadHumanSkill() {
		return FBUtils.loadFile2String("humanskill.txt");
	}

	/**
	 * Both buttons call back on the passed menu; touches outside the dialog do not dismiss it.
	 */
	public void networkDialog(final MainMenu menu) {

		new AlertDialog.Builder(getMain().context).
		setTitle(getParent() != null ? getParent().getName() : getName()).
		setMessage("Client or Server?").
		setPositiveButton("Server", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				menu.serverDialog();
			}
		}).
		setNegativeButton("Client", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				menu.clientDialog();
			}
		}).
		show().
		setCanceledOnTouchOutside(false);         

	}

	private void clientDialog() {
		final EditText txtUrl = new EditText(getMain().context);
		// This default address shows only when clientip.txt cannot be loaded.
		txtUrl.setText("192.168.1.110:3210");
		String ipstr = FBUtils.loadFile2String("clientip.txt");
		if (ipstr != null)
			txtUrl.setText(ipstr);
		new AlertDialog.Builder(getMain().context).
		setTitle(getParent() != null ? getParent().getName() : getName()).
		setMessage("Enter <ServerIP>:<Port>").
		setView(txtUrl).
		setPositiveButton("Start", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The address is saved before the request so the next dialog is prefilled with it.
				FBUtils.saveString2File(txtUrl.getText().toString(), "clientip.txt");
				((FBGame) getMain().getObjByName("game")).requestNetworkGame(txtUrl.getText().toString());

			}
		}).
		show().
		setCanceledOnTouchOutside(false);  
	}

	private void serverDialog() {
		final EditText txtUrl = new EditText(getMain().context);
		// The server passes just the port string to the same requestNetworkGame call the client
		// uses with host and port.
		txtUrl.setText("3210");
		String portstr = FBUtils.loadFile2String("serverport.txt");
		if (portstr != null)
			txtUrl.setText(portstr);
		new AlertDialog.Builder(getMain().context).
		setTitle(getParent() != null ? getParent().getName() : getName()).
		setMessage("Enter Port").
		setView(txtUrl).
		setPositiveButton("Start", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				FBUtils.saveString2File(txtUrl.getText().toString(), "serverport.txt");
				((FBGame) getMain().getObjByName("game")).requestNetworkGame(txtUrl.getText().toString());

			}
		}).
		show().
		setCanceledOnTouchOutside(false);         
	}

	/**
	 * Applies each visible settings row to the game: the selected option text of Game Type and
	 * Opponent Type picks which FBGame request is made, the two names are pushed to the game and
	 * saved to files, and the Android skill is parsed and divided by 5.
	 */
	public void evaluateSettingsMenuDeprecatedNowInFBGame() {
		Tournament tournament = (Tournament) getMain().getObjByName("tournament");
		Frame frame = null;
		if (tournament != null)
			frame = tournament.getMatch().getFrame();
		Player p1 = frame.getPlayer1();
		Player p2 = frame.getPlayer2();
		if (settingsMenu.getObjByName("Game Type").getVisible()) {
			if (((Text) (((Setting) settingsMenu.getObjByName("Game Type")).getSetting())).getText().equals("Pool"))
				((FBGame) getMain().getObjByName("game")).requestGameType("Pool");
			if (((Text) (((Setting) settingsMenu.getObjByName("Game Type")).getSetting())).getText().equals("Snooker"))
				((FBGame) getMain().getObjByName("game")).requestGameType("Snooker");
			if (((Text) (((Setting) settingsMenu.getObjByName("Game Type")).getSetting())).getText().equals("Speed Pool"))
				((FBGame) getMain().getObjByName("game")).requestGameType("Speed Pool");
		}
		if (((Setting) settingsMenu.getObjByName("Opponent Type")).getVisible()) {
			if (((Text) (((Setting) settingsMenu.getObjByName("Opponent Type")).getSetting())).getText().equals("2nd Human"))
				((FBGame) getMain().getObjByName("game")).requestTwoHumanPlayers();
			if (((Text) (((Setting) settingsMenu.getObjByName("Opponent Type")).getSetting())).getText().equals("Network")) {
				networkDialog(this);
			}							
			if (((Text) (((Setting) settingsMenu.getObjByName("Opponent Type")).getSetting())).getText().equals("Tournament"))
				((FBGame) getMain().getObjByName("game")).requestTournamentPlayers();
			if (((Text) (((Setting) settingsMenu.getObjByName("Opponent Type")).getSetting())).getText().equals("Android"))
				((FBGame) getMain().getObjByName("game")).requestSingleAndroidPlayers();
		}
		if (((Setting) settingsMenu.getObjByName("Your Name")).getVisible()) {
			String str = ((Text) (settingsMenu.getObjByName("Your Name").getChild(0))).getText();
			((FBGame) getMain().getObjByName("game")).setHuman1Name(str);
			FBUtils.saveString2File(str, "humanname.txt");
		}
		if (((Setting) settingsMenu.getObjByName("Opponent Name")).getVisible()) {
			String str = ((Text) (settingsMenu.getObjByName("Opponent Name").getChild(0))).getText();
			((FBGame) getMain().getObjByName("game")).setHuman2Name(str);
			FBUtils.saveString2File(str, "human2name.txt");
		}
		if (((Setting) settingsMenu.getObjByName("Android Skill")).getVisible()) {
			// The strength is changed only when player 2 is an AI named "android".
			if (p2 != null && p2.getAI() && p2.getName().equals("android"))
			p2.setStrengthAI(Float.parseFloat(((Text) ((Setting) settingsMenu.getObjByName("Android Skill")).getSetting()).getText()) / 5);

		}
	}

	@Override
	public boolean click(float x, float y) {
		FBLog.i("MainMenu", "click");
		Tournament tournament = (Tournament) getMain().getObjByName("tournament");
		Frame frame = null;
		if (tournament != null)
			frame = tournament.getMatch().getFrame();
		boolean rval = true;
		getMain().pushClickMatrix();
		getMain().setClickMatrixIdentity();
		float sasqr = getMain().getScreenAspectSqrt();
		getMain().scaleClickMatrix(1.0f / sasqr, sasqr, 1);
		if (playButton.click(x, y)) {
			boolean newWay = true;
			// Play hands the start to FBGame and hides the menu.
			if (newWay) {
				((FBGame) getMain().getObjByName("game")).requestGameStart();
				setVisible(false);
				rval = true;
			} else {
				((MessageView) getMain().getObjByName("Message")).flushMessages();
				settingsMenu.setVisible(true);
				settingsMenu.update();
				evaluateSettingsMenuDeprecatedNowInFBGame();
				settingsMenu.setVisible(false);
				setVisible(false);
				rval = true;
				if (tournament != null) {
					tournament.reset();
					if (tournament.getMatch() != null)
						frame = tournament.getMatch().getFrame();
					if (frame != null) {
						frame.showPlayers(true);
						((FBGame) getMain().getObjByName("game")).resetViewer();
					}
				}
			}
		} else if (settingsButton.click(x, y)) {
			// The Settings button toggles the panel.
			settingsMenu.setVisible(!settingsMenu.getVisible());
		} else if (tutorialButton.click(x, y)) {
			((FBGame) getMain().getObjByName("game")).requestTutorial();
			setVisible(false);
			rval = true;
			((FBGame) getMain().getObjByName("game")).requestGameType("Pool");
			if (tournament != null) {
				tournament.reset();
				if (tournament.getMatch() != null) {
					frame = tournament.getMatch().getFrame();
					if (frame != null)
						frame.showPlayers(true);
				}
			}
		}  else if (settingsMenu.click(x, y)) {

		}
		getMain().popClickMatrix();
		return rval;
	}

	@Override
	public void setVisible(boolean vis) {
		// Showing the menu hides the players of the current tournament frame; hiding it changes
		// nothing else.
		super.setVisible(vis);
		if (vis) {
			Tournament tournament = (Tournament) getMain().getObjByName("tournament");
			if (tournament != null) {
				Frame frame = tournament.getMatch().getFrame();
				if (frame != null) {
					frame.showPlayers(false);
				}
			}
		}
	}

	public void setGold(boolean gold) {
		((FBShader)getObjByName("fbshader")).apply();
		((FBShader)getObjByName("fbshader")).setUniform1f("isGold", gold ? 1.0f : 0.0f);
		((FBShader)getObjByName("fbshader")).remove();
	}
	

	@Override
	public void render() {
		Match match = ((Tournament)getMain().getObjByName("tournament")).getActMatch();
		// The logo is gold only when an active match exists and its winner is player 1.
		setGold(match != null && match.getWinner() == match.getPlayer1());
		// Depth testing is off and blending on while the menu draws, and both are restored in
		// reverse at the end.
		getMain().disableDepthTest();
		getMain().enableBlend();
		getMain().pushMatricesAndLoadIdentity();
		float sasqr = getMain().getScreenAspectSqrt();
		// With x scaled by 1/sasqr and y by sasqr, the screen edges sit at x = ±sasqr and y =
		// ±1/sasqr in local units; for sasqr 1.2 the Play button lands at (1.1, 0.633), inset from
		// the top right corner.
		getMain().scaleModelView(1.0f / sasqr, sasqr, 1);
		boolean playObenRechts = true;
		if (playObenRechts) {
			((Text) playButton).setJustify(1);
			((Text) settingsButton).setJustify(0);
			((Text) tutorialButton).setJustify(2);
			playButton.transform[12] = +sasqr - 0.1f;
			playButton.transform[13] = 1.0f / sasqr - 0.2f;
			settingsButton.transform[12] = -sasqr + 0.1f;
			settingsButton.transform[13] = 1.0f / sasqr - 0.2f;
			tutorialButton.transform[12] = 0;
			tutorialButton.transform[13] = -1.0f / sasqr + 0.1f;
		} else {
			((Text) playButton).setJustify(2);
			((Text) settingsButton).setJustify(0);
			((Text) tutorialButton).setJustify(1);
			playButton.transform[12] = 0;
			playButton.transform[13] = 1.0f / sasqr - 0.2f;
			settingsButton.transform[12] = -sasqr + 0.1f;
			settingsButton.transform[13] = -1.0f / sasqr + 0.1f;
			tutorialButton.transform[12] = +sasqr - 0.1f;
			tutorialButton.transform[13] = -1.0f / sasqr + 0.1f;
		}
		// The panel is anchored at the left edge, 0.1 below the Settings button's row.
		settingsMenu.transform[12] = -sasqr + 0.1f;
		settingsMenu.transform[13] = 1.0f / sasqr - 0.2f - 0.1f;
		// Children are drawn until getChild returns null.
		for (int i = 0; getChild(i) != null; i++) {
			getChild(i).render();
		}
		getMain().popMatrices();
		getMain().disableBlend();
		getMain().enableDepthTest();
	}

	private double startTime = 0;
	private Random myRand = new Random();
	private FBObject screenQuad;
	private FBObject playButton, settingsButton, tutorialButton, settingsMenu;
}
