package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the host platform's entity cache. The in-memory store keeps no separate entity
 * cache, so there is nothing to evict.
 */
public class DataEntityCacheManager {

	public DataEntityCacheManager(IDataEntityType type) {
		// no cache to bind to
	}

	public void removeByDt() {
		// nothing cached apart from the store itself
	}
}
