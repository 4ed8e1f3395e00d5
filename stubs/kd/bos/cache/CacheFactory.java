package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's cache factory: hands out the cache of a region.
 */
public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>(16);

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
	}
}
