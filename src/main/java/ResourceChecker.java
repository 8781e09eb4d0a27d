import java.io.InputStream;

final class ResourceChecker {
	static boolean exists(String name) {
		InputStream in = CGame.openResource(name);
		try {
			in.close();
		} catch (Exception e) {
		}
		return in != null;
	}
}
