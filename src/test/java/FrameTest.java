/*
 * Builds scripts that draw a frame, runs them through the engine's loop, and reads the result back
 * as pixels. Tests append code to g and end it with frameEnd's looping native 75; start loads the
 * build, runs the given frames and paints once into an off-screen image. pixel() reads only the
 * last paint, so checking later frames needs another paint(). DrawTest, FontTest and
 * FirstFrameTest reuse these helpers through an instance.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** What a frame shows: map, tiles, scrolling, viewport, background, overlay, title, texts, font. */
public class FrameTest {
	GameFile g = new GameFile();
	/**
	 * A parentless class of size 48 for the text objects g.text makes; other tests pass f.strings
	 * for the same purpose.
	 */
	int strings = g.cls(-1, 48);
	/**
	 * Static, so the last paint() is shared by every test and every instance.
	 */
	static int[] pixels;

	{ // the whole screen as the view, both layers
		// Being an instance block, this runs before any test appends code, so every script built
		// on this g starts with the whole-screen view.
		g.push(0).push(0).push(176).push(208).call(70).push(0).push(0).call(165);
	}

	/** Paints the engine's frame into an image the canvas's size; its pixels are kept. */
	static void paint() {
		Image img = Image.createImage(Engine.screenWidth, Engine.screenHeight);
		Engine.paint(img.getGraphics());
		pixels = new int[Engine.screenWidth * Engine.screenHeight];
		// getRGB fills the array row by row with a scanline of screenWidth, the layout that
		// pixel() indexes as x + y * width.
		img.getRGB(pixels, 0, Engine.screenWidth, 0, 0, Engine.screenWidth, Engine.screenHeight);
	}

	static int pixel(int x, int y) {
		// The mask drops the alpha byte, so colours compare as 0xRRGGBB.
		return pixels[x + y * Engine.screenWidth] & 0xffffff;
	}

	/** Ends each frame with native 75's four flags, frame after frame. */
	void frameEnd(int map, int clear, int sprites, int overlay) {
		int loop = g.pc();
		// Jumping back makes every later frame, including extra frames a test runs, end with the
		// same flags.
		g.push(map).push(clear).push(sprites).push(overlay).call(75).jump(loop);
	}

	void start(int frames) throws Exception {
		GameFile.load(g.build(g.function(0, 1, 4)));
		GameFile.frames(frames);
		paint();
	}

	void map() {
		// Native 60 names the map and native 61 the tile image; the map loads at the next native
		// 75.
		g.push(g.string("map.bin")).call(60).push(g.string("tiles.png")).call(61);
	}

	@Test
	public void mapLayersTilesAndWrites() throws Exception {
		map();
		g.push(0).push(0).push(0).call(72).push(0).push(0).push(0).push(0).call(75); // the map loads
		g.push(1).push(0).call(82).op(73, 0).push(0).push(0).call(84).op(73, 1);
		g.push(2).push(0).call(86).op(73, 2).push(9).push(9).call(84).op(73, 3);
		// Global 4 is set directly to 1, and the writes of natives 85 and 83 are expected to set
		// Engine.mapChanged.
		g.push(3).push(0).push(3).call(85).push(99).push(99).push(1).call(83).push(1).op(73, 4);
		frameEnd(1, 1, 0, 0);
		start(2);
		assertArrayEquals(new int[] { 1, 1, 2, 0, 1 }, java.util.Arrays.copyOf(Heap.memory, 5));
		assertTrue(Engine.mapChanged);
		assertEquals(0xff0000, pixel(0, 0)); // layer 1 tile 1
		assertEquals(0x00ff00, pixel(16, 0)); // layer 2 tile 2
		assertEquals(0x0000ff, pixel(24, 0)); // written tile 3
		assertEquals(0, pixel(8, 8));
	}

	@Test
	public void scrollingFollowsTheViewportsView() throws Exception {
		map();
		g.push(0).push(0).push(16).push(16).call(70).push(2).call(77);
		g.push(1).push(1).push(0).push(0).call(75); // the map loads
		int loop = g.pc();
		// Each frame pushes the target 12, 24 to native 91, yet globals 33 and 32 and viewX, viewY
		// end at 15 and 3; after two frames viewX is only 2, so the view moves over several
		// frames.
		g.push(12).push(24).call(91).push(1).push(1).push(0).push(0).call(75).jump(loop);
		start(2);
		assertEquals(15, Heap.memory[33]);
		assertEquals(3, Heap.memory[32]);
		assertEquals(2, Engine.viewX);
		GameFile.frames(9);
		assertEquals(15, Engine.viewX);
		assertEquals(3, Engine.viewY);
	}

	@Test
	public void layerAnimationAndViewport() throws Exception {
		map();
		g.push(8).push(8).push(100).push(100).call(70);
		// Native 165 with 0, 2 leaves layer 1 undrawn, and native 103 with 2, 2 animates tile 2.
		g.push(0).push(2).call(165).push(2).push(2).call(103);
		frameEnd(1, 1, 0, 0);
		start(2);
		assertEquals(8, Engine.offsetX);
		assertEquals(0, pixel(8, 8)); // layer 1 is not drawn
		int first = pixel(8 + 16, 8);
		GameFile.frames(1);
		paint();
		// The XOR equals 0x00ff00 ^ 0x0000ff only if one frame showed tile 2's green and the other
		// tile 3's blue, in either order.
		assertEquals(0x00ff00 ^ 0x0000ff, first ^ pixel(8 + 16, 8)); // tile 2 steps through tiles 2 and 3
	}

	@Test
	public void backgroundOverlayTitleAndTextBox() throws Exception {
		g.push(g.string("back.png")).call(67).push(g.string("over.png")).call(69).push(0).push(0).push(255).call(72);
		g.text(strings, 0, "Title");
		g.op(60, 0).push(0).push(40).push(0xffffff).call(71);
		g.push(g.string("one two three four five six")).push(0).push(60).push(40).push(1).push(0xff0000).push(0).call(73);
		// Native 172 with 7 is expected to set Engine.userSetting.
		g.push(7).call(172);
		frameEnd(0, 1, 0, 1);
		start(2);
		assertEquals(0xff00ff, pixel(0, 0)); // overlay over the background
		assertEquals(0xffff00, pixel(4, 12));
		assertEquals(0x0000ff, pixel(100, 100));
		assertEquals(7, Engine.userSetting);
		int title = 0, box = 0;
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 50; x++) {
				title += y >= 40 && y < 55 && pixel(x, y) == 0xffffff ? 1 : 0;
				box += y >= 80 && pixel(x, y) == 0xff0000 ? 1 : 0; // a wrapped line below the first
			}
		assertTrue(title > 0 && box > 0);
		// The instance block does not run for a new GameFile, so this script has no view call; the
		// blue clear colour from the first script is expected to remain, and the name * draws no
		// background.
		g = new GameFile();
		g.push(g.string("*")).call(67);
		frameEnd(0, 1, 0, 0);
		start(1);
		assertEquals(0x0000ff, pixel(4, 12)); // the clear colour
	}

	@Test
	public void aNewBackgroundNameReplacesTheLoadedImage() throws Exception {
		g.push(g.string("back.png")).call(67).push(0).push(0).push(0).push(0).call(75);
		// A second name for the background replaces the already loaded image, so (0, 0) shows
		// over.png's magenta.
		g.push(g.string("over.png")).call(67);
		frameEnd(0, 1, 0, 0);
		start(2);
		assertEquals(0xff00ff, pixel(0, 0));
	}

	@Test
	public void textsFromTheTextFileAndTheirSize() throws Exception {
		g.push(g.string("texts.txt")).call(66).push(0).push(0).push(0).push(0).call(75);
		g.text(strings, 0, "");
		g.op(60, 0).push(2).call(162).op(60, 0, 73, 0);
		// Native 230 with 1000, 1 is expected to give twice native 161's result for 3, and native
		// 232 with width 0 gives 2 for the two-part Hello|world.
		g.push(3).call(160).op(73, 1).push(3).call(161).op(73, 2);
		g.op(60, 0).push(0).call(232).op(73, 3);
		g.op(60, 0).push(1000).push(1).call(230).op(73, 4);
		g.text(strings, 1, "");
		// Text 3 wrapped to width 30 is expected to give more than 2.
		g.op(60, 1).push(3).call(162).op(60, 1).push(30).call(232).op(73, 5); // text 1, wrapped
		frameEnd(0, 1, 0, 0);
		start(2);
		assertEquals("Hello|world", StringsTest.text(0));
		assertTrue(Heap.memory[1] > 0);
		assertEquals(2, Heap.memory[3]);
		assertEquals(Heap.memory[4], 2 * Heap.memory[2]);
		assertTrue(Heap.memory[5] > 2);
	}

}
