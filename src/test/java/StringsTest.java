/*
 * Each test emits a script into the builder `g`, and `run` builds, loads and runs it for one
 * frame. The assertions then read the first heap words, which the script stores into, and read
 * strings back through `text`. The `strings` class is made once per test instance, so every string
 * and resource object in a test is an instance of it.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

/** Strings, resources, saving and the device's facts, through the engine's loop. */
public class StringsTest {
	GameFile g = new GameFile();
	int strings = g.cls(-1, 48);

	/** Local `local` = a new object with an empty string block. */
	void newString(int local) {
		g.op(120, strings, 62, local, 60, local).push(1).call(210);
	}

	/**
	 * Returns the builder so the caller can chain further ops onto the same script.
	 */
	GameFile set(int local, String s) {
		return g.op(60, local).push(g.string(s)).call(216);
	}

	/**
	 * Follows the global's handle through `Heap.handles` to the object's base, then adds field
	 * 14's offset to reach the word holding its heap string.
	 */
	static String text(int global) {
		return Script.getHeapString(Heap.memory[Heap.handles[Heap.memory[global]] + GameFile.field(14)]);
	}

	/**
	 * Appends one last op before building, so every op a test emits must come before this call.
	 */
	void run() throws Exception {
		g.op(250);
		GameFile.load(g.build(g.function(0, 1, 8)));
		GameFile.frames(1);
	}

	@Test(timeout = 20000)
	public void buildFindReplaceCutAndCompare() throws Exception {
		newString(0);
		newString(1);
		newString(2);
		g.op(60, 0).call(211).op(73, 9); // a new string is empty
		set(0, "ab").op(60, 1).push(12).call(215).op(60, 0, 60, 1).call(219); // "ab12"
		g.op(60, 0).push('|').call(220); // "ab12||"
		g.op(60, 0).call(211).op(73, 0).op(60, 0).push(2).call(221).op(73, 1).op(60, 1).call(214).op(73, 2);
		set(2, "x").op(60, 0, 60, 2).push(0).call(223); // "xb12||"
		g.op(60, 0, 60, 2).push(1).call(224).op(73, 3);
		set(1, "x");
		set(2, "xx").op(60, 0, 60, 1, 60, 2).call(227); // "xxb12||"
		set(1, "").op(60, 0, 60, 1, 60, 2).call(227); // an empty search string: the same
		g.op(60, 0).push(1).push(99).call(226); // "xb12||"
		g.op(60, 0).push(0).push(1).call(225); // "b12||"
		g.op(60, 0, 60, 2).call(222).op(73, 4, 60, 0, 73, 5);
		run();
		// The expected words follow the script. 6 is the length of "ab12||" and '1' is its
		// character at index 2. 12 comes back from local 1. -1 is a search for "x" that finds
		// nothing. The last word is the first-character difference between "b12||" and "x".
		assertArrayEquals(new int[] { 6, '1', 12, -1, 'b' - 'x' }, java.util.Arrays.copyOf(Heap.memory, 5));
		assertEquals("b12||", text(5));
		assertEquals(0, Heap.memory[9]);
	}

	@Test
	public void readABundledResource() throws Exception {
		newString(0);
		newString(1);
		int array = g.cls(-1, -4);
		g.op(120, strings, 62, 2, 60, 2).push(g.string("data.bin")).call(291);
		g.op(60, 2).call(293).op(73, 0);
		g.op(60, 2).push(2).call(294).op(73, 1).op(60, 2).push(1).call(294).op(73, 2);
		g.op(60, 2).push(1).call(295);
		g.op(120, array, 62, 3, 60, 2, 60, 3).push(1).push(2).call(296).op(73, 3);
		g.op(60, 3).push(2).op(90, 73, 4);
		g.op(60, 2, 60, 0).call(297).op(60, 0, 73, 5);
		g.op(60, 2).push(1).call(294).op(73, 6);
		set(1, "missing.bin").op(120, strings, 62, 4, 60, 4, 60, 1).call(290);
		// Word 7 is still written after the missing file is opened, which shows the script carried
		// on.
		g.push(1).op(73, 7); // the game goes on
		run();
		assertArrayEquals(new int[] { 12, -2, 127, 2, 3 }, java.util.Arrays.copyOf(Heap.memory, 5));
		assertEquals("AB", text(5));
		assertEquals(-1, Heap.memory[6]);
		assertEquals(1, Heap.memory[7]);
	}

	@Test
	public void saveAndReadBack() throws Exception {
		newString(0);
		newString(1);
		set(0, "hi");
		set(1, "save" + System.nanoTime());
		g.op(120, strings, 62, 2, 60, 2).push(1).push(1).call(300);
		// 0x10203 needs three bytes, so it is written with width 3 and read back at width 3 as
		// word 2.
		g.op(60, 2).push(-2).push(2).call(302).op(60, 2).push(0x10203).push(3).call(302);
		g.op(60, 2, 60, 0).call(304);
		g.op(60, 2, 60, 1).call(301).op(73, 0);
		set(0, "");
		g.op(120, strings, 62, 3, 60, 3, 60, 1).call(290);
		g.op(60, 3).push(2).call(294).op(73, 1).op(60, 3).push(3).call(294).op(73, 2);
		g.op(60, 3, 60, 0).call(297).op(60, 0, 73, 3);
		run();
		assertArrayEquals(new int[] { 1, -2, 0x10203 }, java.util.Arrays.copyOf(Heap.memory, 3));
		assertEquals("hi", text(3));
	}

	@Test
	public void aStringsEndMarkGrowsTheWriteBuffer() throws Exception {
		// A fresh name on each run keeps an earlier run's store from being read back.
		String name = "end" + System.nanoTime();
		newString(0);
		newString(1);
		set(0, "AB");
		set(1, name);
		g.op(120, strings, 62, 2, 60, 2, 73, 2, 60, 2).push(1).push(5).call(300);
		g.op(60, 2, 60, 0).call(304).op(60, 2, 60, 1).call(301);
		run();
		assertEquals(6, Heap.memory[Heap.handles[Heap.memory[2]] + GameFile.field(29)]);
		// "AB" is stored as two-byte units, low byte first (0x41, 0 and 0x42, 0), followed by two
		// zero bytes as the end mark. That makes six bytes, one more than the 5 pushed when the
		// buffer was created.
		assertArrayEquals(new byte[] { 0x41, 0, 0x42, 0, 0, 0 }, Storage.readResource(name));
	}

	@Test
	public void deviceFacts() throws Exception {
		newString(0);
		newString(1);
		g.call(310).op(73, 0).call(311).op(73, 1).call(312).op(73, 2);
		set(0, "Missing-Property").op(60, 0, 60, 1).call(44).op(73, 3).op(60, 1, 73, 4);
		g.op(60, 0).call(10).op(60, 0, 73, 5);
		Calendar now = Calendar.getInstance();
		run();
		assertEquals(now.get(Calendar.HOUR_OF_DAY), Heap.memory[0] & 0xff);
		// `Calendar` months start at 0, hence the +1. The year fills the low 16 bits, with the
		// month at bit 16 and the day at bit 24.
		assertEquals(now.get(Calendar.YEAR) | (now.get(Calendar.MONTH) + 1) << 16 | now.get(Calendar.DAY_OF_MONTH) << 24, Heap.memory[1]);
		assertTrue(Heap.memory[2] > 0);
		// A missing property gives 0 and leaves the output string empty.
		assertEquals(0, Heap.memory[3]);
		assertEquals("", text(4));
		assertEquals("get_device_id not supported", text(5));
	}
}
