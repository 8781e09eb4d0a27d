import static org.junit.Assert.*;

import org.junit.Test;

/** A bitmap font and the layout's objects, in a JVM of their own since the font stays loaded. */
public class FontTest {
	FrameTest f = new FrameTest();
	GameFile g = f.g;

	@Test
	public void bitmapFontAndLayout() throws Exception {
		int skip = g.skip();
		int script = g.function(g.pc(), 3, 0);
		g.op(60, -5, 73, 1, 60, -4, 73, 2).idle(); // the placed object stores its position
		g.land(skip);
		g.instance(g.cls(-1, 48, script));
		g.push(g.string("layout.bin")).call(65);
		f.map();
		g.push(g.string("spr")).push(0).call(63);
		g.text(f.strings, 0, " !");
		g.op(60, 0).push(0).push(100).push(0).call(71);
		f.frameEnd(0, 1, 0, 0);
		f.start(3);
		assertEquals(5, Heap.memory[1]);
		assertEquals(6, Heap.memory[2]);
		assertEquals(0x00ffff, FrameTest.pixel(0, 100)); // glyph ' ' is sprite 0
		assertEquals(0xffffff, FrameTest.pixel(9, 100)); // glyph '!' is sprite 1, one pixel apart
	}

	@Test
	public void withoutItsFileTextsUseThePhonesFont() throws Exception {
		g.push(g.string("nofont")).push(0).call(63);
		g.text(f.strings, 0, "Title");
		g.op(60, 0).push(0).push(100).push(0xffffff).call(71);
		f.frameEnd(0, 1, 0, 0);
		f.start(2);
		int title = 0;
		for (int y = 100; y < 116; y++)
			for (int x = 0; x < 50; x++)
				title += FrameTest.pixel(x, y) == 0xffffff ? 1 : 0;
		assertTrue(title > 0);
	}
}
