import static org.junit.Assert.*;

import org.junit.Test;

/** The interpreter's rules, each group run as object 0's script through the engine's loop. */
public class InterpreterTest {
	GameFile g = new GameFile();

	/** Runs the code built so far as object 0's entry, with `locals` locals, for one frame. */
	void run(int locals) throws Exception {
		g.op(250);
		GameFile.load(g.build(g.function(0, 1, locals)));
		GameFile.frames(1);
	}

	static int global(int i) {
		return Heap.memory[i];
	}

	@Test
	public void arithmeticAndComparison() throws Exception {
		g.push(7).push(2).op(2).push(3).op(3).push(4).op(4).op(73, 0); // (7 - 2) * 3 / 4 = 3
		g.push(-7).push(3).op(5, 73, 1); // -7 % 3 = -1
		g.push(1).push(2).push(3).op(65, 73, 2); // 1 + 2 * 3
		g.push(-1).push(1).op(32, 73, 3); // -1 < 1
		g.push(2).push(4).op(41, 73, 4); // logical and
		g.push(-8).push(28).op(26, 73, 5); // -8 >>> 28
		g.push(255).op(150, 73, 6); // sign-extend a byte
		g.push(100000).op(6, 73, 7); // -100000 as a 32-bit immediate
		run(0);
		assertArrayEquals(new int[] { 3, -1, 7, 1, 1, 15, -1, -100000 }, java.util.Arrays.copyOf(Heap.memory, 8));
	}

	@Test
	public void jumpsAndTableSwitch() throws Exception {
		// local 0 counts to 5 with a backward jnz
		int loop = g.pc();
		g.op(10, 0, 60, 0).push(5).op(31, 56, loop - (g.pc() + 3));
		g.op(60, 0, 73, 0);
		g.push(0).op(53, 2).push(1).push(9).op(73, 1); // jz taken: skips the push of 1
		// table switch on 2: key 1 -> +0, key 2 -> +4 from its offset's end
		g.push(2).op(162, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0);
		g.push(11).op(50, 2).push(22).op(73, 2); // the match lands on push 22
		g.push(7).op(162, 1, 0, 0, 0, 1, 0, 0, 0, 9, 0, 0, 0).push(33).op(73, 3); // no match goes on
		run(1);
		assertArrayEquals(new int[] { 5, 9, 22, 33 }, java.util.Arrays.copyOf(Heap.memory, 4));
	}

	@Test
	public void callsReturnsAndVirtualCalls() throws Exception {
		int over = g.skip();
		int sub = g.function(g.pc(), 2, 0); // sub(a, b) = a - b
		g.op(60, -5, 60, -4, 2, 111);
		int first = g.function(g.pc(), 2, 0); // returns its first argument
		g.op(112);
		int base = g.function(g.pc(), 1, 0); // base method: 1
		g.push(1).op(111);
		int derived = g.function(g.pc(), 2, 0); // override: its argument plus the receiver's field 2
		g.op(60, -4, 84, 2, 1, 111);
		g.land(over);
		int parent = g.cls(-1, 4, base);
		int child = g.cls(parent, 4, derived);
		g.push(10).push(3).op(100, sub, 73, 0);
		g.push(5).push(6).op(100, first, 73, 1);
		g.op(120, parent, 62, 0, 120, child, 62, 1);
		g.push(40).op(60, 1, 82, 2); // child.field 2 = 40
		g.op(60, 0).push(0).op(102, 0, 73, 2); // parent.method0()
		g.op(60, 1).push(2).push(1).op(102, 0, 73, 3); // child.method0(2)
		run(2);
		assertArrayEquals(new int[] { 7, 5, 1, 42 }, java.util.Arrays.copyOf(Heap.memory, 4));
	}

	@Test
	public void arrayLoadsAndStores() throws Exception {
		int array = g.cls(-1, -3);
		g.op(120, array, 62, 0);
		g.push(300).op(60, 0).push(0).op(93); // byte element 0 = 300
		g.push(70000).op(60, 0).push(1).op(94); // short element 1 = 70000
		g.push(70000).op(60, 0).push(2).op(95); // int element 2 = 70000
		for (int i = 0; i < 3; i++)
			g.op(60, 0).push(i).op(90 + i, 73, i);
		g.op(60, 0, 96, 73, 3);
		run(1);
		assertArrayEquals(new int[] { 44, 4464, 70000, 3 }, java.util.Arrays.copyOf(Heap.memory, 4));
	}

	@Test
	public void castsAndInstanceof() throws Exception {
		int parent = g.cls(-1, 2);
		int child = g.cls(parent, 2);
		int other = g.cls(-1, 2);
		g.op(120, child, 62, 0);
		g.op(60, 0, 154, parent, 40, 73, 0); // a cast to the parent keeps the object: !obj = 0
		g.op(60, 0, 154, other, 73, 1); // a failed cast gives 0
		g.op(60, 0, 200, child, 73, 2, 60, 0, 200, parent, 73, 3, 60, 0, 200, other, 73, 4);
		run(1);
		assertArrayEquals(new int[] { 0, 0, 1, 1, 0 }, java.util.Arrays.copyOf(Heap.memory, 5));
	}
}
