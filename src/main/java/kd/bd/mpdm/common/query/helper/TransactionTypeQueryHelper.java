/*
 * Loads one mpdm_transactproduct record by primary key through the platform's cached single-record
 * load.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产执行单据类型(mpdm_transactproduct)查询
 */
public class TransactionTypeQueryHelper {

	private TransactionTypeQueryHelper() {
	}

	public static DynamicObject getDataCacheByID(Object pk) {
		return BusinessDataServiceHelper.loadSingleFromCache(pk, "mpdm_transactproduct");
	}
}
