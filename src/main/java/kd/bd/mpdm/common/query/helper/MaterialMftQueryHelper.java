package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料生产信息(bd_materialmftinfo)查询
 */
public class MaterialMftQueryHelper {

	private MaterialMftQueryHelper() {
	}

	/**
	 * The production info that the org created for the material master.
	 */
	public static DynamicObject getDataCacheByMaterialID(Long masterId, Long orgId, String fields) {
		return BusinessDataServiceHelper.loadSingle("bd_materialmftinfo", fields,
				new QFilter[] { new QFilter("masterid", "=", masterId), new QFilter("createorg", "=", orgId) });
	}
}
