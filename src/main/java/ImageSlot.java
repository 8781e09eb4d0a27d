/**
 * A page flag of a sprite set that an object can bind (native 151). Its frame and state pick the
 * pages that its set shows when it is applied (native 154).
 */
final class ImageSlot {
	public int tag;
	public int state;
	public boolean enabled = true;
	private int frame;
	final SpriteSet set;

	ImageSlot(SpriteSet set, int flag) {
		this.set = set;
		tag = flag;
	}

	void setFrame(int f) {
		frame = f;
	}

	/** The frame, or def while the slot is disabled. */
	int getFrame(int def) {
		return enabled ? frame : def;
	}

	int getState() {
		return state;
	}
}
