/*
 * Checks sprite, drawing, translucency, persistent-layer and image-slot natives by building a
 * script on a FrameTest's GameFile, running it with FrameTest.start and reading the painted pixels
 * or engine state. Every test first runs the instance block, which loads sprite set spr, ends one
 * frame so the set is loaded, and puts an object in local and global 0. colour() and field() push
 * the arguments of native 102 and store into a field of that object.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Sprite sets, sprites, translucency, the persistent layer, drawing commands, images and slots. */
public class DrawTest {
	FrameTest f = new FrameTest();
	GameFile g = f.g;
	int objects = g.cls(-1, 48);

	{
		// Native 62 names the sprite set, native 72 sets a black clear colour, and native 75 with
		// all four flags at 0 ends a frame so the set loads before the test's own code.
		g.push(g.string("spr")).call(62).push(0).push(0).push(0).call(72).push(0).push(0).push(0).push(0).call(75);
		g.op(120, objects, 62, 0, 60, 0, 73, 0); // local and global 0: an object for the natives' fields
	}

	void colour(int rgb) {
		// Splits 0xRRGGBB into the three 0–255 components that native 102 takes; for example
		// 0xffa500 gives 255, 165 and 0.
		g.push(rgb >> 16).push(rgb >> 8 & 0xff).push(rgb & 0xff).call(102);
	}

	void field(int i, int v) {
		// Stores v into field i of local 0's object: opcode 82 takes the value and the object, and
		// GameFile.field(i) = i + 1 is the slot.
		g.push(v).op(60, 0, 82, GameFile.field(i));
	}

	@Test
	public void spriteSetLoadsAndAMissingPageIsShown() throws Exception {
		g.push(g.string("nospr")).call(62);
		f.frameEnd(0, 1, 1, 0);
		// The engine is expected to report the missing page on System.err, so stderr is captured
		// while the frames run and restored afterwards.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		f.start(2);
		System.setErr(old);
		// Slot 0's tag is expected to be 7 even though page nospr0.png is missing.
		assertEquals(7, Engine.imageSlots[0].tag);
		assertTrue(err.toString().contains("missing file: nospr0.png"));
	}

	@Test
	public void spritesFlippedMaskedAndLeftOutOfAPanel() throws Exception {
		g.op(60, 0).push(0).push(2).push(3).call(155); // frames 0 and 1
		colour(0x0000ff);
		g.push(20).push(0).push(10).push(30).call(108); // a panel that sprites leave out
		// Native 111 draws local 0's object; native 112 takes a sprite, x and y and places sprite
		// 2 at (40, 0) and sprite 1 at (16, 0).
		g.op(60, 0).push(0).push(0).call(111).push(2).push(40).push(0).call(112).push(1).push(16).push(0).call(112);
		f.frameEnd(0, 1, 1, 0);
		f.start(2);
		// Reads the four words at offsets 4 to 7 from the handle of global 0's object.
		assertArrayEquals(new int[] { 8, 8, 0, 0 }, java.util.Arrays.copyOfRange(Heap.memory, Heap.handles[Heap.memory[0]] + 4, Heap.handles[Heap.memory[0]] + 8));
		assertEquals(0xffffff, FrameTest.pixel(0, 0)); // frame 1 over frame 0
		assertEquals(0, FrameTest.pixel(40, 0)); // page 1's left half, mirrored
		assertEquals(0xffa500, FrameTest.pixel(44, 0));
		// The sprite placed at x 16 is still white at x 19, but from x 20 on the panel's blue
		// shows instead.
		assertEquals(0xffffff, FrameTest.pixel(19, 4));
		assertEquals(0x0000ff, FrameTest.pixel(20, 4)); // inside the panel
	}

	@Test
	public void translucencyAndThePersistentLayer() throws Exception {
		g.push(0).push(0).push(16).call(72).push(1).call(136); // the layer takes the clear colour
		colour(0xff0000);
		g.push(100).push(100).push(10).push(10).call(104); // onto the persistent layer
		g.push(0).call(136);
		// Native 143 with 50 makes the next sprite about half opaque: the cyan sprite over black
		// is expected to give a blue channel between 100 and 150, roughly half of 255, and the
		// green rectangle of native 142 likewise.
		g.push(50).push(0).push(0).push(0).call(143);
		g.push(0).push(0).push(0).call(112);
		colour(0x00ff00);
		g.push(20).push(0).push(10).push(10).call(142);
		f.frameEnd(0, 1, 1, 0);
		f.start(2);
		int cyan = FrameTest.pixel(0, 0), green = FrameTest.pixel(20, 0);
		assertTrue(cyan >> 16 == 0 && (cyan & 0xff) > 100 && (cyan & 0xff) < 150);
		assertTrue((green >> 8 & 0xff) > 100 && (green >> 8 & 0xff) < 150);
		// The red rectangle drawn while the persistent layer was on remains at (105, 105), and
		// (150, 150) shows the clear colour 0, 0, 16 set for that layer.
		assertEquals(0xff0000, FrameTest.pixel(105, 105));
		assertEquals(0x000010, FrameTest.pixel(150, 150));
	}

	@Test
	public void drawingCommands() throws Exception {
		colour(0xff0000);
		g.push(0).push(0).push(10).push(10).call(104); // filled rectangle
		g.push(20).push(0).push(10).push(10).call(105); // rectangle
		g.push(40).push(0).push(10).push(10).call(107); // filled ellipse
		g.push(60).push(0).push(10).push(10).call(106); // ellipse
		// Native 121 takes x, y, dx and dy: (80, 0) to (85, 5) passes through (82, 2), and (172,
		// 4) down by 190 passes through (172, 100).
		g.push(80).push(0).push(5).push(5).call(121).push(172).push(4).push(0).push(190).call(121); // lines
		g.push(2).push(0).push(20).push(0).push(0).call(115); // text 0 of no text file: ""
		g.push(7).push(0).push(40).push(0).push(0).call(118);
		g.push(7).push(5).push(0).push(0).push(60).push(0).push(0).call(119);
		f.frameEnd(0, 1, 0, 0);
		f.start(2);
		// The black points lie inside the outlined rectangle and ellipse, which are not filled.
		int[][] red = { { 5, 5 }, { 20, 5 }, { 45, 5 }, { 60, 5 }, { 82, 2 }, { 172, 100 } }, black = { { 25, 5 }, { 65, 5 } };
		for (int[] p : red)
			assertEquals(0xff0000, FrameTest.pixel(p[0], p[1]));
		for (int[] p : black)
			assertEquals(0, FrameTest.pixel(p[0], p[1]));
		// Records the rightmost lit x below 100 for each 20-pixel band from y 40 on: band 0 holds
		// native 118's number and band 1 native 119's.
		int[] widths = new int[3];
		for (int y = 40; y < 75; y++)
			for (int x = 0; x < 100; x++)
				if (FrameTest.pixel(x, y) != 0)
					widths[(y - 40) / 20] = Math.max(widths[(y - 40) / 20], x);
		assertTrue(widths[1] > widths[0] * 3); // "7" padded to "00007"
	}

	@Test
	public void imagesLoadAndDrawWithAnchors() throws Exception {
		g.op(60, 0).push(1).call(200);
		g.text(f.strings, 2, "back.png");
		g.text(f.strings, 3, "none.png");
		// Native 200 prepares local 0's object, and native 201 loads back.png into it, storing 1
		// in global 1; the second object's none.png gives 0 in global 2.
		g.op(60, 0, 60, 2).call(201).op(73, 1);
		g.op(120, objects, 62, 1, 60, 1).push(1).call(200).op(60, 1, 60, 3).call(201).op(73, 2);
		// Native 109 draws at (30, 30) with anchor 1, 1, which centres the 16 x 16 image: 30 - 16
		// / 2 = 22, so (22, 22) is yellow and (21, 21) is not.
		g.op(60, 0).push(30).push(30).push(1).push(1).call(109);
		// Native 110 draws the 4 x 4 source region at (0, 0) to (80, 0), so x 83 is the last lit
		// column.
		g.op(60, 0).push(80).push(0).push(0).push(0).push(4).push(4).push(0).push(0).call(110);
		f.frameEnd(0, 1, 0, 0);
		f.start(2);
		int base = Heap.handles[Heap.memory[0]];
		assertArrayEquals(new int[] { 1, 0, 16, 16, 1 }, new int[] { Heap.memory[1], Heap.memory[2], Heap.memory[base + 9], Heap.memory[base + 10], Heap.memory[base + 11] });
		assertEquals(0xffff00, FrameTest.pixel(22, 22));
		assertEquals(0, FrameTest.pixel(21, 21));
		assertEquals(0xffff00, FrameTest.pixel(83, 3));
		assertEquals(0, FrameTest.pixel(84, 3)); // clipped to 4 x 4
	}

	@Test
	public void imageSlotsChooseThePages() throws Exception {
		field(22, 7);
		g.op(60, 0).push(7).call(151).op(60, 0).call(120);
		// Native 154 takes the mask from field 20; with 1, only page 0 is loaded, so sprite 2 on
		// page 1 does not draw.
		field(20, 1); // frame: page id mask 1, page 0 only
		g.op(60, 0).call(154);
		// A second object in local and global 1 with field 19 set to 1; native 151 gives it tag 5,
		// which slot 1 is expected to hold, while its field 18 stays -1.
		g.op(120, objects, 62, 1, 60, 1, 73, 1).push(1).op(60, 1, 82, GameFile.field(19)).op(60, 1).push(5).call(151);
		g.op(60, 1).push(0).push(0).push(0).call(152);
		g.push(2).push(0).push(0).call(112).push(0).push(10).push(0).call(112);
		f.frameEnd(0, 1, 1, 0);
		f.start(2);
		// Field 18 of the first object is expected to name Engine.activeSlot.
		assertEquals(Engine.activeSlot, Heap.memory[Heap.handles[Heap.memory[0]] + GameFile.field(18)]);
		assertEquals(-1, Heap.memory[Heap.handles[Heap.memory[1]] + GameFile.field(18)]);
		assertEquals(5, Engine.imageSlots[1].tag);
		assertEquals(0, FrameTest.pixel(0, 0)); // page 1 is not loaded
		assertEquals(0x00ffff, FrameTest.pixel(10, 0));
		Engine.platformFlags = -1; // every page again, for the other tests
		Engine.sprites.loadImages();
	}
}
