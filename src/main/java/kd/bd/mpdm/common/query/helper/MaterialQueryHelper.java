/*
 * Loads one bd_material record by primary key through the platform's cached single-record load.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料(bd_material)查询
 */
public class MaterialQueryHelper {

	private MaterialQueryHelper() {
	}

	public static DynamicObject getDataCacheByID(Object pk) {
		return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_material");
	}
}
