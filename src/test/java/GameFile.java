import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Assembles a game.bin in the format of the README, and starts it through the engine's own loop. */
class GameFile {
	final ByteArrayOutputStream code = new ByteArrayOutputStream();
	final List<int[]> functions = new ArrayList<>(), classes = new ArrayList<>();
	final List<Integer> instances = new ArrayList<>();
	final List<String> strings = new ArrayList<>();
	byte[] data = new byte[0];
	int globals = 64;

	/** Fields are slotIndex[i] = i + 1; slotIndex[32] and [33] are globals 32 and 33. */
	static int field(int i) {
		return i + 1;
	}

	GameFile op(int... bytes) {
		for (int b : bytes)
			code.write(b);
		return this;
	}

	/** Pushes v with the shortest immediate (140, 141 or 142). */
	GameFile push(int v) {
		if (v == (byte) v)
			return op(140, v);
		if (v == (short) v)
			return op(141, v, v >> 8);
		return op(142, v, v >> 8, v >> 16, v >> 24);
	}

	GameFile jump(int target) {
		int off = target - (pc() + 3);
		return op(51, off, off >> 8);
	}

	/** Ends the run with native 50, frame after frame. */
	GameFile idle() {
		int loop = pc();
		return push(0).call(50).jump(loop);
	}

	/** A forward rel8 jump whose target land() sets: for code that only calls reach. */
	int skip() {
		op(50, 0);
		return pc() - 2;
	}

	void land(int jump) {
		byte[] c = code.toByteArray();
		c[jump + 1] = (byte) (pc() - jump - 2);
		code.reset();
		code.write(c, 0, c.length);
	}

	/** Local `local` = a new object of class cls with string s (natives 210 and 216). */
	GameFile text(int cls, int local, String s) {
		return op(120, cls, 62, local, 60, local).push(1).call(210).op(60, local).push(string(s)).call(216);
	}

	int pc() {
		return code.size();
	}

	int function(int entry, int args, int locals) {
		functions.add(new int[] { 0, entry, args, locals });
		return functions.size() - 1;
	}

	/** Calls native n through a function table entry of its own. */
	GameFile call(int n) {
		functions.add(new int[] { 4, n, 0, 0 });
		return op(100, functions.size() - 1);
	}

	int cls(int parent, int size, int... methods) {
		int[] c = new int[3 + methods.length];
		c[0] = parent;
		c[1] = size;
		c[2] = methods.length;
		System.arraycopy(methods, 0, c, 3, methods.length);
		classes.add(c);
		return classes.size() - 1;
	}

	int instance(int cls) {
		instances.add(cls);
		return instances.size() - 1;
	}

	int string(String s) {
		strings.add(s);
		return strings.size() - 1;
	}

	byte[] build(int entry) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(globals);
		out.writeInt(entry);
		out.writeInt(code.size());
		out.write(code.toByteArray());
		for (List<int[]> table : Arrays.asList(functions, classes)) {
			out.writeInt(table.size());
			for (int[] row : table)
				for (int v : row)
					out.writeInt(v);
		}
		out.writeInt(instances.size());
		for (int c : instances)
			out.writeInt(c);
		for (int i = 0; i < 47; i++)
			out.writeInt(i == 32 || i == 33 ? i : field(i));
		out.writeInt(strings.size());
		for (String s : strings)
			out.writeUTF(s);
		out.writeInt(data.length);
		out.write(data);
		return bytes.toByteArray();
	}

	static boolean started;

	/**
	 * bin is written as /game.bin where the classpath finds it. The first call starts CGame in
	 * MicroEmulator's Headless and waits until its loop has loaded it, running no frame while
	 * Engine.menu is set: the test's frames are the engine's first. Then the loop is held, and bin
	 * is loaded for frames() to run.
	 */
	static void load(byte[] bin) throws Exception {
		write(bin);
		if (!started) {
			started = true;
			Engine.menu = 1;
			System.setProperty("java.awt.headless", "true");
			new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CGame" })).start();
			for (int i = 0; i < 200 && (Script.code == null || CGame.paused); i++)
				Thread.sleep(50);
		}
		CGame.paused = true;
		Thread.sleep(200);
		Engine.menu = 0;
		Script.load();
	}

	static void write(byte[] bin) throws Exception {
		try (FileOutputStream f = new FileOutputStream(new File(GameFile.class.getResource("/").toURI().getPath(), "game.bin"))) {
			f.write(bin);
		}
	}

	/** Runs n frames of the engine's loop on this thread. */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Engine.newFrame();
			Script.runFrame();
			Engine.update();
		}
	}
}
