/*
 * Drives dialog, message, soft-key, text-input and sound natives from a script built with
 * GameFile, and checks the results in globals (Heap.memory), engine fields or the emulated
 * Display. Each test appends its code to g, and start() adds an idle loop and loads the build. A
 * dialog blocks its frame until a command closes it, so those tests run the frame on another
 * thread or poll the Display with shownAfter.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Dialogs, messages, soft keys, text input and sound, through the engine's loop. */
public class DialogTest {
	GameFile g = new GameFile();
	/**
	 * A parentless class of size 48, whose objects g.text creates to hold the strings.
	 */
	int strings = g.cls(-1, 48);

	/**
	 * idle() goes last, so every frame after the test's code ends with native 50; the entry,
	 * function 0, starts at offset 0 with one argument and four locals.
	 */
	void start() throws Exception {
		g.idle();
		GameFile.load(g.build(g.function(0, 1, 4)));
	}

	/** What the display shows once it is no longer `before`. */
	static Object shownAfter(Object before) throws Exception {
		// Polls every 20 ms, at most 100 times (about two seconds), and then returns whatever is
		// current, even if that is still `before`.
		for (int i = 0; i < 100 && Display.getDisplay(CGame.app).getCurrent() == before; i++)
			Thread.sleep(20);
		return Display.getDisplay(CGame.app).getCurrent();
	}

	@Test
	public void dialogWaitsUntilClosed() throws Exception {
		g.text(strings, 0, "Quit?");
		// Pushes the labels No and Yes and local 0's text Quit?, calls natives 11 and 35, and
		// stores the result in global 0, which is expected to be 1 once No is chosen.
		g.push(g.string("No")).push(g.string("Yes")).op(60, 0).call(11).call(35).op(73, 0);
		start();
		// The frame runs on its own thread because it waits for the dialog, and this thread must
		// stay free to choose the command.
		Thread frame = new Thread(() -> {
			try {
				GameFile.frames(1);
			} catch (Exception e) {
			}
		});
		frame.start();
		Form dialog = (Form) shownAfter(CGame.canvas);
		// After 200 ms the frame is expected to be still waiting, which shows that the dialog
		// blocks it.
		Thread.sleep(200);
		assertTrue(frame.isAlive());
		CGame.app.commandAction(new Command("No", Command.SCREEN, 1), dialog);
		frame.join(2000);
		assertFalse(frame.isAlive());
		assertEquals(1, Heap.memory[0]);
		assertSame(CGame.canvas, shownAfter(dialog));
	}

	@Test
	public void messageUntilAKeyAndSoftKeys() throws Exception {
		g.text(strings, 0, "Left");
		g.push(0).op(60, 0).call(25);
		g.text(strings, 1, "Hello");
		// Native 25 sets local 0's Left as the left soft label, and native 325 shows Hello as a
		// message, which is expected to set Engine.menu to 2.
		g.op(60, 1).call(325);
		int loop = g.pc();
		// Each frame calls native 6 with 17, stores its result in global 0 and ends with native
		// 50.
		g.push(17).call(6).op(73, 0).push(0).call(50).jump(loop);
		start();
		GameFile.frames(1);
		assertEquals("Left", CGame.leftSoftLabel);
		assertEquals(2, Engine.menu);
		CGame.canvas.keyPressed(-6); // closes the message only
		GameFile.frames(1);
		assertEquals(0, Engine.menu);
		// The first press only closed the message, so global 0 is still 0; only the second press
		// reaches the script.
		assertEquals(0, Heap.memory[0]);
		CGame.canvas.keyPressed(-6);
		GameFile.frames(1);
		assertEquals(1, Heap.memory[0]);
		CGame.canvas.keyReleased(-6);
	}

	@Test
	public void textInputAppliesOrCancels() throws Exception {
		g.text(strings, 0, "a||b");
		// Global 0 keeps the text object, whose field 14 is later passed back to
		// CGame.showTextInput; the box is expected to show a||b as a|b.
		g.op(60, 0, 73, 0, 60, 0).push(10).push(0).call(233);
		start();
		GameFile.frames(1);
		TextBox box = (TextBox) shownAfter(CGame.canvas);
		assertEquals("a|b", box.getString());
		assertTrue(Engine.textInputActive);
		box.setString("Zed");
		CGame.app.commandAction(new Command("Cancel", Command.CANCEL, 2), box);
		// Cancel leaves the object's text as it was and clears textInputActive.
		assertEquals("a||b", StringsTest.text(0));
		assertFalse(Engine.textInputActive);
		CGame.showTextInput(Heap.memory[Heap.handles[Heap.memory[0]] + GameFile.field(14)], 10, 0);
		// Waits for the display to leave the cancelled box and then whatever follows it, which
		// gives the reopened box.
		box = (TextBox) shownAfter(shownAfter(box));
		box.setString("");
		CGame.app.commandAction(new Command("Apply", Command.OK, 1), box);
		assertEquals("", StringsTest.text(0));
		Engine.textInputDeadline = 0;
	}

	@Test
	public void soundPlaysStopsAndSetsTheVolume() throws Exception {
		// Plays sound 3 and stores native 169's result in global 0, then sets 150 with native 170;
		// the reading from native 171 in global 1 is expected to be 100, not 150.
		g.push(3).call(167).call(169).op(73, 0).push(150).call(170).call(171).op(73, 1).push(-1).call(168);
		start();
		GameFile.frames(1);
		assertEquals(1, Audio.getState() & 1);
		assertEquals(Audio.isAudioReady() ? 1 : 0, Heap.memory[0]);
		assertEquals(100, Heap.memory[1]);
	}

	@Test
	public void aMissingSoundIsNotReady() throws Exception {
		// Sound 9 is expected to have no data, so native 169 gives 0.
		g.push(9).call(167).call(169).op(73, 0);
		start();
		GameFile.frames(1);
		assertEquals(0, Heap.memory[0]);
	}
}
