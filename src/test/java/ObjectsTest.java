import static org.junit.Assert.*;

import org.junit.Test;

/** Game objects, state, events, timers, culling and keys, run through the engine's loop. */
public class ObjectsTest {
	GameFile g = new GameFile();

	static int global(int i) {
		return Heap.memory[i];
	}

	/** A class whose script adds its two arguments to global `to` each frame. */
	int counter(int to) {
		int skip = g.skip();
		int script = g.function(g.pc(), 3, 0);
		int loop = g.pc();
		g.op(70, to, 60, -5, 1, 60, -4, 1, 73, to).push(0).call(50).jump(loop);
		g.land(skip);
		return g.instance(g.cls(-1, 48, script));
	}

	void start() throws Exception {
		GameFile.load(g.build(g.function(0, 1, 4)));
	}

	@Test
	public void createdObjectRunsFromTheNextFrame() throws Exception {
		int inst = counter(1);
		g.push(inst).push(3).push(4).call(36).op(73, 0).idle();
		start();
		GameFile.frames(1);
		assertEquals(0, global(1));
		GameFile.frames(2);
		assertEquals(14, global(1));
	}

	@Test
	public void freedAndStoppedObjects() throws Exception {
		int skip = g.skip();
		int once = g.function(g.pc(), 3, 0); // returns out of its bottom frame: freed
		g.op(110);
		g.land(skip);
		int returns = g.instance(g.cls(-1, 48, once));
		int counts = counter(1);
		for (int i = 0; i < 3; i++)
			g.push(i == 0 ? returns : counts).push(1).push(0).call(36).op(62, i);
		g.push(0).call(50).push(0).call(50); // frame 2: all three run
		g.op(60, 1).call(37).op(60, 2).call(38); // free the second, stop the third
		g.push(0).call(50);
		for (int i = 0; i < 2; i++)
			g.push(counts).push(0).push(0).call(36).op(73, 2 + i);
		g.op(60, 0, 73, 4, 60, 1, 73, 5).idle();
		start();
		GameFile.frames(5);
		assertEquals(2, global(1)); // the two counters ran in frame 2 only
		assertEquals(global(4), global(2)); // freed handles are used again, the stopped one is kept
		assertEquals(global(5), global(3));
	}

	@Test
	public void stateChangesAtTheFrameEndOrAtOnce() throws Exception {
		g.push(7).call(40).call(39).op(73, 0);
		g.push(0).push(0).push(0).push(0).call(75);
		g.call(39).op(73, 1).push(9).call(41).call(39).op(73, 2).idle();
		start();
		GameFile.frames(2);
		assertArrayEquals(new int[] { 0, 7, 9 }, java.util.Arrays.copyOf(Heap.memory, 3));
	}

	@Test
	public void eventsAndTimersReachTheObjectAtTheNextFrame() throws Exception {
		int skip = g.skip();
		int script = g.function(g.pc(), 3, 0);
		g.idle();
		int handler = g.function(g.pc(), 5, 0); // (self, event, a, b, c)
		g.op(60, -7, 73, 2, 60, -4, 73, 3, 110);
		int timer = g.function(g.pc(), 1, 0);
		g.op(70, 4, 7, 73, 4, 110);
		g.land(skip);
		int inst = g.instance(g.cls(-1, 48, script, handler, timer));
		g.push(inst).push(0).push(0).call(36).op(73, 0).push(0).call(50);
		g.op(70, 0).push(5).push(1).push(2).push(9).call(19);
		g.op(70, 0).push(0).call(51).op(70, 0).push(100000).call(51).idle();
		start();
		GameFile.frames(2);
		assertEquals(0, global(2));
		GameFile.frames(2);
		assertArrayEquals(new int[] { 5, 9, 0 }, java.util.Arrays.copyOfRange(Heap.memory, 2, 5));
	}

	@Test
	public void objectsRunOnlyWhileTheirBoxMeetsTheView() throws Exception {
		int inst = counter(1);
		int[][] boxes = { { 1, 0, 10, 0, 10 }, { 1, 1000, 1010, 0, 10 }, { 2, 0, 10, 0, 10 }, { 0, 1000, 1010, 0, 10 } };
		for (int[] box : boxes) {
			g.push(inst).push(1).push(0).call(36).op(62, 0);
			for (int f = 0; f < 5; f++)
				g.push(box[f]).op(60, 0, 82, GameFile.field(42 + f));
		}
		g.idle();
		start();
		GameFile.frames(2);
		assertEquals(2, global(1)); // the first and the last run
	}

	@Test
	public void keysByMappingTable() throws Exception {
		g.push(1).call(5).push(7).call(5); // table 1, then a table that does not exist
		int loop = g.pc();
		g.push(0).call(6).op(73, 0).push(9).call(6).op(73, 1).push(0).call(50).jump(loop);
		start();
		GameFile.frames(1);
		CGame.canvas.keyPressed('2');
		GameFile.frames(1);
		assertArrayEquals(new int[] { 1, 0 }, java.util.Arrays.copyOf(Heap.memory, 2));
		CGame.canvas.keyReleased('2');
		Input.keyBlockFrame = Input.frameCount + 5;
		CGame.canvas.keyPressed('4');
		GameFile.frames(1);
		assertArrayEquals(new int[] { 0, 0 }, java.util.Arrays.copyOf(Heap.memory, 2));
		Input.keyBlockFrame = 0;
		Input.setKeyMapping(0);
		CGame.canvas.keyPressed('4');
		GameFile.frames(1);
		assertArrayEquals(new int[] { 0, 1 }, java.util.Arrays.copyOf(Heap.memory, 2));
	}
}
