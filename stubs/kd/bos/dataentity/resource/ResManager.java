package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager: a text is given back as it is written.
 */
public class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
