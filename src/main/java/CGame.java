/*
 * Runs the game as a MIDlet: the constructor stores the instance in the static app field and
 * builds the canvas, and startApp shows that canvas and starts it. The static helpers reach the
 * display and resources through app, so they work only after construction. showDialog and
 * showTextInput swap an LCDUI Form or TextBox in for the canvas. commandAction then copies the
 * player's choice or text into Engine and Script, and puts the canvas back.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet implements CommandListener {
	public static GameCanvas canvas;

	/**
	 * Returns null when the resource is absent, as getResourceAsStream does, so callers test the
	 * result.
	 */
	public static InputStream openResource(String res) {
		return app.getClass().getResourceAsStream(res);
	}

	public static CGame app;

	private static Display display;

	public static boolean hasSound = true;
	public static boolean running = true;
	public static boolean paused = false;

	public static Audio audio;

	public static boolean visible = true;

	public static String leftSoftLabel;
	public static String rightSoftLabel;

	private static Form dialog;

	/**
	 * Shows text textId until the player closes it with one of two commands, whose labels are the
	 * constant strings a and b (a negative id: no such command). Engine.status then holds 0 for a
	 * and 1 for b.
	 */
	public static void showDialog(int textId, int a, int b) {
		// A new Form on each call; commandAction tells a dialog from the text box by comparing the
		// displayable with this field.
		dialog = new Form("");
		dialog.append(Engine.sanitize(Engine.readText(textId)));
		// The command priority carries the choice, and commandAction copies it into Engine.status.
		if (a >= 0)
			dialog.addCommand(new Command(Script.getConstString(a), Command.SCREEN, 0));
		if (b >= 0)
			dialog.addCommand(new Command(Script.getConstString(b), Command.SCREEN, 1));
		dialog.setCommandListener(app);
		Display.getDisplay(app).setCurrent(dialog);
	}


	public static String applyText = "Apply";
	public static String cancelText = "Cancel";

	/**
	 * Creates the Audio object once; later calls keep the existing instance.
	 */
	public static void ensureSession() {
		if (audio == null) {
			audio = new Audio();
		}
	}

	//exit the game
	public static void exitGame() {
		// Audio is released only if it was created and bit 0 of its state is set.
		if (CGame.audio != null)  {
			// bit 0 of the audio state: a session is active
			if ((Audio.getState() & 1) != 0) {
				CGame.audio.release();
			}
		}
		app.notifyDestroyed();
	}

	/**
	 * app is set first because every static helper depends on it.
	 */
	public CGame() {
		app = this;
		canvas = new GameCanvas();
		paused = true;
	}


	public void startApp() {

		display = Display.getDisplay(this);

		display.setCurrent(canvas);

		canvas.start();
	}

	public void pauseApp() {
		GameCanvas.pause();
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	private static TextBox textBox;
	private static int textBoxId;

	public static void showTextInput(int nameId, int maxLen, int flags)
	{
		textBoxId = nameId;
		// The low byte of flags picks the input mode: for example 0x102 gives NUMERIC with
		// NON_PREDICTIVE, while 0 and 6 keep ANY.
		int inputMode = TextField.ANY;
		switch (flags & 0xFF) {
			case 1:
				inputMode = TextField.EMAILADDR;
				break;
			case 2:
				inputMode = TextField.NUMERIC;
				break;
			case 3:
				inputMode = TextField.PHONENUMBER;
				break;
			case 4:
				inputMode = TextField.URL;
				break;
			case 5:
				inputMode = TextField.DECIMAL;
				break;
			default:
				break;
		}
		if ((flags & 0x100) != 0) {
			inputMode |= TextField.NON_PREDICTIVE;
		}
		int textType = flags & 0xFF;

		String text = Script.getHeapString(nameId);
		String sanitized = Engine.sanitize(text);

		// TextBox rejects initial text longer than its maximum size, so the text is cut to maxLen
		// first.
		if (sanitized.length() > maxLen) {
			sanitized = sanitized.substring(0, maxLen);
		}

		// type 6: lowercase text
		if (textType == 6) {
			sanitized = sanitized.toLowerCase();
		}
		textBox = null;
		try {
			textBox = new TextBox("", sanitized, maxLen, inputMode);
		} catch (Exception e) {
			textBox = null;
		}

		// If the device refuses the chosen constraints, the box is built again with plain ANY
		// input.
		if (textBox == null) {
			try {
				textBox = new TextBox("", sanitized, maxLen, TextField.ANY);
			} catch (Exception e) {
				textBox = null;
			}
		}
		// Without a box (maxLen 0, say) the text stays as it is and the game goes on.
		if (textBox == null)
			return;
		// some devices supports this - lowercase only
		try {
			if (textBox != null && textType == 6) {
				textBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
			}
		} catch (Exception e) {}

		// Both Apply commands count as accepting, because commandAction treats every non-CANCEL
		// command the same way.
		textBox.addCommand(new Command(applyText, Command.HELP, 0));
		textBox.addCommand(new Command(applyText, Command.OK, 1));
		textBox.addCommand(new Command(cancelText, Command.CANCEL, 2));
		textBox.setCommandListener(app);

		Engine.textInputActive = true;
		Engine.textInputDeadline = System.currentTimeMillis() + 3000;
		Display.getDisplay(app).setCurrent(textBox);
	}
	public void commandAction(Command c, Displayable d) {
		// Dialog commands are handled first and only set the status; they never touch the text
		// box.
		if (d == dialog) {
			Engine.status = c.getPriority();
			Engine.dialogActive = false;
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		if (textBox != null) {
			// Cancel leaves the script string unchanged; every other command stores the edited
			// text under the id saved in showTextInput.
			if (c.getCommandType() != Command.CANCEL) {
				String value = textBox.getString();
				Script.setString(textBoxId, value);
			}
			Engine.textInputDeadline = System.currentTimeMillis() + 3000;
			Engine.textInputActive = false;
			Display.getDisplay(this).setCurrent(canvas);
			GameCanvas.redraw = true;
			Engine.inputLocked = false;
		}
	}
}
