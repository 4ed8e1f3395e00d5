package kd.bos.ext.mmc.business.query.helper;

/**
 * Stand-in for the host platform's manufacturing helper: whether BOMs are expanded by time rather
 * than by date, read from the JVM setting -Dbomexpandtime=true (false by default).
 */
public class MmcCommonHelper {

	private MmcCommonHelper() {
	}

	public static boolean IsBomExpandTime() {
		return Boolean.getBoolean("bomexpandtime");
	}
}
