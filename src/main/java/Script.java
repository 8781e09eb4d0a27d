import java.io.DataInputStream;
import java.util.Vector;

/**
 * Static hub of the compiled game script: its tables, the objects' scripts, game state, events,
 * timers, string blocks and byte buffers. The script is read from /game.bin (see the README).
 */
final class Script {
	public static byte[] code;
	public static FunctionInfo[] functions;
	public static ScriptClass[] classes;
	public static ScriptInstance[] instances;
	/** Field offsets that the natives reach; 32 and 33 are global addresses. */
	public static int[] slotIndex;
	private static String[] strings;
	private static byte[] data;

	/** A block holds a string's UTF-8 bytes and one zero byte, so "" is one byte. */
	public static byte[][] blockBytes;
	public static short[] blockCounts;
	public static short[] blockOffsets;
	public static byte[] byteFlags;
	public static byte[][] byteBuffers;

	public static int state;
	public static int nextState;

	private static final int STACK_SIZE = 512;
	/** The running script of each object handle, or null. */
	private static Interpreter[] scripts = new Interpreter[64];
	private static long[] timers = new long[64];
	/** Event and timer calls: posted ones start at the next frame. */
	private static Vector calls = new Vector();
	private static Vector posted = new Vector();

	/**
	 * Reads the tables (big-endian ints; strings as UTF), sets up the globals and starts object 0's
	 * entry function with handle 0 as its argument.
	 */
	static void load() throws Exception {
		DataInputStream in = new DataInputStream(CGame.openResource("/game.bin"));
		int globals = in.readInt();
		int entry = in.readInt();
		code = new byte[in.readInt()];
		in.readFully(code);
		functions = new FunctionInfo[in.readInt()];
		for (int i = 0; i < functions.length; i++) {
			FunctionInfo f = functions[i] = new FunctionInfo();
			f.flags = in.readInt();
			f.entry = in.readInt();
			f.argCount = in.readInt();
			f.localCount = in.readInt();
		}
		classes = new ScriptClass[in.readInt()];
		for (int i = 0; i < classes.length; i++) {
			ScriptClass c = classes[i] = new ScriptClass();
			c.parent = in.readInt();
			c.size = in.readInt();
			c.methodIds = new int[in.readInt()];
			for (int j = 0; j < c.methodIds.length; j++)
				c.methodIds[j] = in.readInt();
		}
		instances = new ScriptInstance[in.readInt()];
		for (int i = 0; i < instances.length; i++) {
			instances[i] = new ScriptInstance();
			instances[i].classId = in.readInt();
		}
		slotIndex = new int[47];
		for (int i = 0; i < 47; i++)
			slotIndex[i] = in.readInt();
		strings = new String[in.readInt()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = in.readUTF();
		data = new byte[in.readInt()];
		in.readFully(data);
		in.close();
		Heap.reset(globals);
		scripts = new Interpreter[64];
		timers = new long[64];
		calls.removeAllElements();
		posted.removeAllElements();
		scripts[0] = start(0, entry, new int[] { 0 }, -2);
	}

	/**
	 * Builds a bottom frame: the arguments, a negative return pc (-1 frees the first argument's
	 * object on return), fp 0 and the argument count.
	 */
	private static Interpreter start(int obj, int function, int[] args, int returnPc) {
		FunctionInfo f = functions[function];
		Interpreter it = new Interpreter(obj, f.entry, args.length, STACK_SIZE);
		for (int i = 0; i < args.length; i++)
			it.stack[it.sp++] = args[i];
		it.stack[it.sp++] = returnPc;
		it.stack[it.sp++] = 0;
		it.stack[it.sp++] = args.length;
		it.fp = it.sp;
		it.sp += f.localCount;
		it.running = true;
		return it;
	}

	/**
	 * One frame: due timers are posted, then object 0, every object alive at the frame start,
	 * and the calls posted before this frame run.
	 */
	static void runFrame() {
		Input.frameCount++;
		long now = System.currentTimeMillis();
		for (int h = 0; h < timers.length; h++) {
			if (timers[h] != 0 && now >= timers[h]) {
				timers[h] = 0;
				post(h, 2, new int[] { h });
			}
		}
		for (int i = 0; i < posted.size(); i++)
			calls.addElement(posted.elementAt(i));
		posted.removeAllElements();
		Interpreter[] live = new Interpreter[scripts.length];
		System.arraycopy(scripts, 0, live, 0, live.length);
		for (int h = 0; h < live.length; h++) {
			if (live[h] != null && scripts[h] == live[h]) {
				resume(live[h]);
				if (!live[h].running && scripts[h] == live[h])
					scripts[h] = null;
			}
		}
		for (int i = 0; i < calls.size(); i++) {
			Interpreter it = (Interpreter) calls.elementAt(i);
			resume(it);
			if (!it.running)
				calls.removeElementAt(i--);
		}
	}

	/** A return out of the bottom frame leaves a negative pc and ends the script. */
	private static void resume(Interpreter it) {
		it.run();
		it.running = it.pc >= 0;
	}

	/** Queues a call of the target's method; a class without that method gets none. */
	private static void post(int target, int method, int[] args) {
		int[] ids = classes[instances[Heap.memory[Heap.handles[target]]].classId].methodIds;
		if (method < ids.length)
			posted.addElement(start(target, ids[method], args, -2));
	}

	/** The object's class's method 1 gets (target, event, a, b, c) at the next frame. */
	static void postEvent(int target, int event, int a, int b, int c) {
		post(target, 1, new int[] { target, event, a, b, c });
	}

	/** After delay ms the object's class's method 2 gets (target); a new timer replaces the old. */
	static void setTimer(int target, int delay) {
		if (target >= timers.length) {
			long[] t = new long[target * 2];
			System.arraycopy(timers, 0, t, 0, timers.length);
			timers = t;
		}
		timers[target] = System.currentTimeMillis() + delay;
	}

	/**
	 * A new object of instance inst: its word 0 is inst, and its class's method 0 runs as
	 * (object, a, b) from the next frame on.
	 */
	static int createObject(int inst, int a, int b) {
		ScriptClass c = classes[instances[inst].classId];
		int h = Heap.alloc(c.size);
		Heap.memory[Heap.handles[h]] = inst;
		if (h >= scripts.length) {
			Interpreter[] s = new Interpreter[h * 2];
			System.arraycopy(scripts, 0, s, 0, scripts.length);
			scripts = s;
		}
		scripts[h] = start(h, c.methodIds[0], new int[] { h, a, b }, -1);
		return h;
	}

	static void stopObject(int h) {
		if (h < scripts.length)
			scripts[h] = null;
		if (h < timers.length)
			timers[h] = 0;
	}

	static void freeSlot(int h) {
		stopObject(h);
		Heap.freeObject(h);
	}

	/** A new object of class k; word 0 holds k, or an array type's element count. */
	static int newObject(int k) {
		int size = classes[k].size;
		int h = Heap.alloc(size < 0 ? 1 - size : size);
		Heap.memory[Heap.handles[h]] = size < 0 ? -size : k;
		return h;
	}

	/** 0 when the object's class is k, 1 when its parent is, and so on; -1 when none is. */
	static int classDepth(int obj, int k) {
		int c = Heap.memory[Heap.handles[obj]];
		for (int depth = 0; c >= 0 && c < classes.length; depth++) {
			if (c == k)
				return depth;
			c = classes[c].parent;
		}
		return -1;
	}

	static void changeState(int s) {
		state = nextState = s;
	}

	/** The frame end: a state set by native 40 takes effect. */
	static void resetFrame() {
		state = nextState;
	}

	static String getConstString(int id) {
		return strings[id];
	}

	/** A little-endian value of n bytes at offset; the top byte keeps its sign. */
	static int readData(int offset, int n) {
		int v = data[offset + n - 1];
		for (int i = n - 2; i >= 0; i--)
			v = (v << 8) | (data[offset + i] & 0xff);
		return v;
	}

	/** Array element i lies in the word after word 0. */
	private static int element(int array, int i) {
		return Heap.handles[array] + 1 + i;
	}

	static int readByte(int array, int i) {
		return (byte) Heap.memory[element(array, i)];
	}

	static int readShort(int array, int i) {
		return (short) Heap.memory[element(array, i)];
	}

	static int readWord(int array, int i) {
		return Heap.memory[element(array, i)];
	}

	static void storeByte(int array, int i, int v) {
		Heap.memory[element(array, i)] = (byte) v;
	}

	static void storeShort(int array, int i, int v) {
		Heap.memory[element(array, i)] = (short) v;
	}

	static void storeWord(int array, int i, int v) {
		Heap.memory[element(array, i)] = v;
	}

	/** The low n bytes of element i, unsigned: a byte element -1 reads 255. */
	static int readByteAt(int array, int i, int n) {
		return Heap.memory[element(array, i)] & (int) ((1L << (n * 8)) - 1);
	}

	static String getHeapString(int id) {
		byte[] b = blockBytes[id];
		try {
			return new String(b, 0, b.length - 1, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	static void setString(int id, String s) {
		try {
			byte[] b = s.getBytes("UTF-8");
			blockBytes[id] = new byte[b.length + 1];
			System.arraycopy(b, 0, blockBytes[id], 0, b.length);
		} catch (java.io.UnsupportedEncodingException e) {
		}
	}
}
