import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound session. Sound n is the resource /sound<n>.wav, played through
 * javax.microedition.media; a machine where no player starts plays nothing.
 */
final class Audio {
	public static int volume = 100;
	private static int state;
	private static boolean ready;
	private static Hashtable players = new Hashtable();
	private static Player current;

	/** Bit 0: a session is active. */
	static int getState() {
		return state;
	}

	static boolean isAudioReady() {
		return ready;
	}

	static void setVolume(int v) {
		volume = v;
		if (current != null) {
			VolumeControl vc = (VolumeControl) current.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(v);
		}
	}

	void play(int n) {
		state |= 1;
		try {
			Player p = (Player) players.get(new Integer(n));
			if (p == null) {
				java.io.InputStream in = CGame.openResource("/sound" + n + ".wav");
				// JSR-135 refuses a null stream, so a missing sound leaves ready false.
				if (in == null)
					throw new IllegalArgumentException();
				p = Manager.createPlayer(in, "audio/x-wav");
				p.realize();
				players.put(new Integer(n), p);
			}
			current = p;
			setVolume(volume);
			p.start();
			ready = true;
		} catch (Throwable e) {
			ready = false;
		}
	}

	void stop() {
		try {
			if (current != null)
				current.stop();
		} catch (Exception e) {
		}
	}

	void stopAll() {
		for (java.util.Enumeration e = players.elements(); e.hasMoreElements();) {
			current = (Player) e.nextElement();
			stop();
		}
	}

	void release() {
		stopAll();
		for (java.util.Enumeration e = players.elements(); e.hasMoreElements();)
			((Player) e.nextElement()).close();
		players.clear();
		current = null;
		state = 0;
	}
}
