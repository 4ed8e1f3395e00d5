package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MpdmDyObjUtils {

	private MpdmDyObjUtils() {
	}

	/**
	 * The id of an object, the value of a number, else 0.
	 */
	public static Long getDyObjId(Object obj) {
		if (obj instanceof DynamicObject) {
			return ((DynamicObject) obj).getLong("id");
		}
		if (obj instanceof Number) {
			return ((Number) obj).longValue();
		}
		return 0L;
	}

	public static boolean isNotEmptyId(Long id) {
		return id != null && id != 0L;
	}
}
