/*
 * Loads one pdm_mftbom record by primary key through the platform's cached single-record load.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产BOM(pdm_mftbom)查询
 */
public class MsBomQueryHelper {

	private MsBomQueryHelper() {
	}

	public static DynamicObject getDataCacheByID(Object pk) {
		return BusinessDataServiceHelper.loadSingleFromCache(pk, "pdm_mftbom");
	}
}
