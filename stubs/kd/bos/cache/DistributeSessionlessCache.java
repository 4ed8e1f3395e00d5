package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's distributed cache: one map per region, in this JVM.
 */
public class DistributeSessionlessCache {

	private final Map<String, Object> values = new ConcurrentHashMap<>(16);

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, String value) {
		values.put(key, value);
	}
}
