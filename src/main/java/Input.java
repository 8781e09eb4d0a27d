import javax.microedition.lcdui.Canvas;

/**
 * Key states by the engine's key index: 0 up, 1 down, 2 left, 3 right, 4 fire, 5-14 the digits
 * 0-9, 15 star, 16 pound, 17 left soft key, 18 right soft key. A state is 1 while held.
 */
final class Input {
	public static int[] keyStates = new int[19];
	public static int frameCount;
	/** Keys are not taken while frameCount is below this frame. */
	public static int keyBlockFrame;
	public static long startTime = System.currentTimeMillis();
	private static int mapping;

	/** Table 0 maps by game action; table 1 reads the digits 2, 4, 6, 8 and 5 as the directions and fire. */
	static boolean setKeyMapping(int table) {
		if (table != 0 && table != 1)
			return false;
		mapping = table;
		return true;
	}

	/** The key index of a device key code, or -1. Soft keys are -6 and -7. */
	static int keyIndex(int code, int action) {
		if (mapping == 1 && "2846".indexOf(code) >= 0)
			return "2846".indexOf(code);
		if (mapping == 1 && code == '5')
			return 4;
		if (code >= '0' && code <= '9')
			return 5 + code - '0';
		if (code == '*')
			return 15;
		if (code == '#')
			return 16;
		if (code == -6 || code == -7)
			return 11 - code;
		switch (action) {
		case Canvas.UP: return 0;
		case Canvas.DOWN: return 1;
		case Canvas.LEFT: return 2;
		case Canvas.RIGHT: return 3;
		case Canvas.FIRE: return 4;
		}
		return -1;
	}

	static void setKey(int code, int action, int state) {
		int i = keyIndex(code, action);
		if (i >= 0 && frameCount >= keyBlockFrame)
			keyStates[i] = state;
	}
}
