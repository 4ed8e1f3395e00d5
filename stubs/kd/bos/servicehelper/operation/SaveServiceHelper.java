package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's save service: stores copies in the in-memory store.
 */
public class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	public static void save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			DataStore.save(obj);
		}
	}

	public static void update(DynamicObject obj) {
		DataStore.save(obj);
	}

	public static void update(DynamicObject[] objs) {
		save(objs);
	}
}
