/*
 * Gathers the shared steps of building component lists. These are batch loading of BOM entries,
 * per-org material production and planning info, and orgs; copying warehouse, location, issue mode
 * and backflush onto a row from either production info or a BOM entry; filling empty warehouses;
 * and marking lists that have more than one level. The loaders return nothing and instead fill
 * maps held by OrderBaseData or passed in by the caller, and later steps read those maps. getTran
 * and setErr forward to CreateStockByBomUtils.getTransactionType and OrderBaseData.setErr.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生成组件清单的公共方法
 */
public class CreateStockUtils {

	private CreateStockUtils() {

	}

	/**
	 * 按BOM分录ID批量取BOM分录, each with its BOM as parent
	 */
	public static void setBomEntryMapById(Set<Long> bomEntryIdSet, OrderBaseData baseData) {
		// Returning early means no query is ever sent with an empty in-list.
		if (bomEntryIdSet.isEmpty()) {
			return;
		}
		Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
		// The filter matches whole BOMs that hold any wanted entry, so the loop keeps only the
		// entries whose ids are in the set.
		DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id,number,material,type,entry",
				new QFilter[] { new QFilter("entry.id", "in", bomEntryIdSet) });
		for (DynamicObject bom : boms) {
			for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
				if (bomEntryIdSet.contains(bomEntry.getPkValue())) {
					bomEntryMap.put((Long) bomEntry.getPkValue(), bomEntry);
				}
			}
		}
	}

	/**
	 * 按组织批量取物料生产信息和物料计划信息; a planning loss formula that is not empty becomes the
	 * org's loss formula of the material
	 */
	@SuppressWarnings("unchecked")
	public static void getInfoByMaster(Long orgId, Map<Long, Object> orgMasterWastMap,
			Map<Long, Object> orgMaterialMftInfoMap, Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap,
			Map<Long, Set<Long>> orgMasterMap, Set<Long> supplyOrgIdSet, OrderBaseData baseData) {
		Set<Long> masterSet = orgMasterMap.get(orgId);
		// Only the masters recorded for this org are loaded; an org with none gets no inner maps
		// created.
		if (masterSet == null || masterSet.isEmpty()) {
			return;
		}
		// Both loads below use this one filter: the given masters, limited to records created by
		// this org.
		QFilter[] filters = new QFilter[] { new QFilter("masterid", "in", masterSet),
				new QFilter("createorg", "=", orgId) };
		// The org's inner map is created once and reused, so repeated calls add to it, and a later
		// record for the same master replaces an earlier one.
		Map<Long, DynamicObject> mftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.computeIfAbsent(orgId,
				id -> new HashMap<Long, DynamicObject>(16));
		for (DynamicObject mftInfo : BusinessDataServiceHelper.load("bd_materialmftinfo", "", filters)) {
			mftInfoMap.put(MpdmDyObjUtils.getDyObjId(mftInfo.get("masterid")), mftInfo);
		}
		Map<Long, DynamicObject> planInfoMap = orgMaterialPlanInfoMap.computeIfAbsent(orgId, id -> new HashMap<>(16));
		Map<Long, String> wastMap = (Map<Long, String>) orgMasterWastMap.computeIfAbsent(orgId,
				id -> new HashMap<Long, String>(16));
		for (DynamicObject planInfo : BusinessDataServiceHelper.load("bd_materialplaninfo", "", filters)) {
			Long masterId = MpdmDyObjUtils.getDyObjId(planInfo.get("masterid"));
			planInfoMap.put(masterId, planInfo);
			String wastagerateformula = planInfo.getString("wastagerateformula");
			// Masters whose planning info has no formula get no entry, so
			// OrderBaseData.getOrgMasterWast returns null for them.
			if (!StringUtils.isEmpty(wastagerateformula)) {
				wastMap.put(masterId, wastagerateformula);
			}
		}
	}

	/**
	 * 按组织ID取组织
	 */
	public static void getSupplyMap(Map<Long, Object> supplyMap, Set<Long> supplyOrgIdSet) {
		// Each org found is keyed by its id; ids with no matching org get no entry.
		for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,number,name",
				new QFilter[] { new QFilter("id", "in", supplyOrgIdSet) })) {
			supplyMap.put((Long) org.getPkValue(), org);
		}
	}

	public static DynamicObject getTran(DynamicObject saveBomStock, String stockName, OrderBaseData baseData) {
		return CreateStockByBomUtils.getTransactionType(baseData, saveBomStock);
	}

	/**
	 * 仓库、库位、领料方式、是否倒冲取物料生产信息
	 */
	public static void setStockEntryByMftInfoExPandWarehouse(DynamicObject stockEntry, DynamicObject materialmftInfo) {
		// The four values are copied as they are, nulls included, so an empty field in the
		// production info clears the row's value.
		stockEntry.set("warehouseid", materialmftInfo.get("warehouse"));
		stockEntry.set("location", materialmftInfo.get("location"));
		stockEntry.set("issuemode", materialmftInfo.get("issuemode"));
		stockEntry.set("isbackflush", materialmftInfo.get("isbackflush"));
	}

	/**
	 * 仓库、库位、领料方式、是否倒冲取BOM分录
	 */
	public static void setStockEntryByBomInfoExPandWarehouse(DynamicObject stockEntry, DynamicObject bomEntry) {
		// The same four fields are copied from the BOM entry, where a null also clears the row's
		// value.
		stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));
		stockEntry.set("location", bomEntry.get("entrylocation"));
		stockEntry.set("issuemode", bomEntry.get("entryissuemode"));
		stockEntry.set("isbackflush", bomEntry.get("entryisbackflush"));
	}

	/**
	 * 仓库为空的分录按物料生产信息补仓库
	 */
	public static void setStockWareHouse(List<DynamicObject> saveBomStocks, OrderBaseData baseData) {
		for (DynamicObject saveBomStock : saveBomStocks) {
			for (DynamicObject stockEntry : saveBomStock.getDynamicObjectCollection("stockentry")) {
				// setStockEntryWarehouse fills only fields that are still null, so rows that
				// already have a warehouse keep it.
				MPDMMftGenStocksUtils.setStockEntryWarehouse(saveBomStock.getDynamicObject("org"), stockEntry,
						saveBomStock.getDynamicObject("orderentryid"));
			}
		}
	}

	/**
	 * 有分录挂在其他组件(上级物料不是产品)下时, 组件清单为多层
	 */
	public static void setIsStep(List<DynamicObject> saveBomStocks) {
		for (DynamicObject saveBomStock : saveBomStocks) {
			// The product is read as an id through getDyObjId, so a missing product gives 0 and
			// every row with a parent material then counts as a step.
			Object productId = MpdmDyObjUtils.getDyObjId(saveBomStock.get("productid"));
			boolean isStep = false;
			for (DynamicObject stockEntry : saveBomStock.getDynamicObjectCollection("stockentry")) {
				DynamicObject parentMaterial = stockEntry.getDynamicObject("parentmaterial");
				// Once true, the flag stays true; a row without a parent material never sets it.
				// For example, a tube row whose parent material is the frame rather than the
				// bicycle makes the list multi-level.
				isStep = isStep || parentMaterial != null && !productId.equals(parentMaterial.getPkValue());
			}
			saveBomStock.set("isstep", isStep);
		}
	}

	public static void setErr(Long orderEntryId, OrderBaseData baseData, String errInfo, DynamicObject saveBomStock) {
		baseData.setErr(orderEntryId, errInfo);
	}
}
