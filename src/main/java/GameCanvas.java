import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and its loop thread. Each frame the scripts run, the named files load, the
 * frame is painted, and the loop waits Engine.tickRate ms.
 */
final class GameCanvas extends Canvas implements Runnable {
	public static boolean redraw;
	private Thread thread;

	GameCanvas() {
		setFullScreenMode(true);
	}

	/** The first start loads the game and starts the loop; a later one resumes it. */
	void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		CGame.paused = false;
	}

	static void pause() {
		CGame.paused = true;
	}

	public void run() {
		try {
			Script.load();
		} catch (Exception e) {
			Engine.logError("Unable to load /game.bin: " + e);
		}
		while (CGame.running) {
			Engine.screenWidth = getWidth();
			Engine.screenHeight = getHeight();
			if (Engine.textInputActive)
				Engine.inputLocked = true;
			if (!CGame.paused && Engine.menu == 0 && !Engine.textInputActive && Script.code != null) {
				Engine.newFrame();
				Script.runFrame();
				try {
					Engine.update();
				} catch (Exception e) {
					Engine.logError(e.toString());
				}
			}
			if (!CGame.paused || redraw) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(Math.max(1, Engine.tickRate));
			} catch (InterruptedException e) {
			}
		}
		CGame.exitGame();
	}

	protected void paint(Graphics g) {
		Engine.paint(g);
		g.setColor(0xffffff);
		if (CGame.leftSoftLabel != null)
			g.drawString(CGame.leftSoftLabel, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		if (CGame.rightSoftLabel != null)
			g.drawString(CGame.rightSoftLabel, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
		redraw = false;
	}

	/** A key closes a message screen; keys are not taken while text input holds them. */
	private void key(int code, int state) {
		if (Engine.menu != 0) {
			Engine.menu = 0;
			return;
		}
		if (Engine.inputLocked || System.currentTimeMillis() < Engine.textInputDeadline)
			return;
		int action = 0;
		try {
			action = getGameAction(code);
		} catch (IllegalArgumentException e) {
		}
		Input.setKey(code, action, state);
	}

	protected void keyPressed(int code) {
		key(code, 1);
	}

	protected void keyReleased(int code) {
		if (Engine.menu == 0)
			key(code, 0);
	}

	/** Keys held while another screen is shown never get their release, so none stays held. */
	protected void hideNotify() {
		for (int i = 0; i < Input.keyStates.length; i++)
			Input.keyStates[i] = 0;
	}

	/** A copy of the region x, y, w, h of img whose alpha is scaled by percent. */
	static Image createTintedImage(Image img, int x, int y, int w, int h, int percent) {
		int[] argb = new int[w * h];
		img.getRGB(argb, 0, w, x, y, w, h);
		for (int i = 0; i < argb.length; i++)
			argb[i] = ((argb[i] >>> 24) * percent / 100) << 24 | (argb[i] & 0xffffff);
		return Image.createRGBImage(argb, w, h, true);
	}
}
