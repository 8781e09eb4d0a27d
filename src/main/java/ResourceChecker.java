/*
 * Reports whether a named resource opens, closing the stream it opened only for this check.
 */
import java.io.InputStream;

final class ResourceChecker {
	static boolean exists(String name) {
		InputStream in = CGame.openResource(name);
		if (in == null)
			return false;
		try {
			// A failing close still answers true, since the resource did open.
			in.close();
		} catch (java.io.IOException e) {
		}
		return true;
	}
}
