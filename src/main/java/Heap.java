/**
 * Word memory of the script objects. A handle gives the base address of its block; handle 0 is
 * object 0, whose block at address 0 holds the globals. A freed handle and its room are used again.
 */
final class Heap {
	public static int[] memory = new int[4096];
	public static int[] handles = new int[64];
	/** Block size per handle; 0 marks a free handle. */
	private static int[] sizes = new int[64];

	/** Handle 0 gets the globals block and every other block is dropped. */
	static void reset(int globals) {
		sizes = new int[64];
		handles = new int[64];
		memory = new int[4096];
		alloc(globals);
	}

	/**
	 * Takes the lowest free handle and the lowest room that no live block overlaps, cleared. For
	 * example with blocks at 0..9 and 20..29, a block of 10 words lands at 10.
	 */
	static int alloc(int size) {
		if (size < 1)
			size = 1;
		int h = 0;
		while (h < sizes.length && sizes[h] != 0)
			h++;
		if (h == sizes.length) {
			int[] s = new int[h * 2];
			int[] b = new int[h * 2];
			System.arraycopy(sizes, 0, s, 0, h);
			System.arraycopy(handles, 0, b, 0, h);
			sizes = s;
			handles = b;
		}
		int base = 0;
		for (boolean moved = true; moved;) {
			moved = false;
			for (int i = 0; i < sizes.length; i++) {
				if (sizes[i] != 0 && base < handles[i] + sizes[i] && handles[i] < base + size) {
					base = handles[i] + sizes[i];
					moved = true;
				}
			}
		}
		if (base + size > memory.length) {
			int[] m = new int[(base + size) * 2];
			System.arraycopy(memory, 0, m, 0, memory.length);
			memory = m;
		}
		for (int i = base; i < base + size; i++)
			memory[i] = 0;
		handles[h] = base;
		sizes[h] = size;
		return h;
	}

	static void freeObject(int handle) {
		sizes[handle] = 0;
	}
}
