/*
 * Carries the batch state of one component list run. This covers the stocks, their order entries
 * indexed by id at construction, expanded BOM rows per order entry, loaded BOM entries, per-org
 * expansion switches, cached outsourcing types, per-org material info and loss formulas, supply
 * orgs, and error text per order entry. Loader methods elsewhere fill the maps returned by the
 * getters in place, and later steps read them back through the keyed lookups, so each map must be
 * filled before it is read.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生成组件清单用的批量数据: the stocks being built, their order entries and orders, and the base
 * data loaded for them, kept per org where it differs by org.
 */
public class OrderBaseData {

	/**
	 * The list passed in is kept as given.
	 */
	private final List<DynamicObject> saveStocks;

	private final Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);

	private Map<Long, List<BomBaseData>> orderEntryBaseMap = new HashMap<>(16);

	private final Map<Long, DynamicObject> bomEntryMap = new HashMap<>(16);

	/**
	 * An org that is absent here reads as false in getBomexpandconfig.
	 */
	private final Map<Long, Boolean> bomexpandconfigMap = new HashMap<>(16);

	private final Map<Long, DynamicObject> wwTranMap = new HashMap<>(16);

	/** org -> (material master -> 物料生产信息) */
	private Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(16);

	/** org -> (material master -> 物料计划信息) */
	private final Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = new HashMap<>(16);

	/** org -> (material master -> 损耗计算公式) */
	private Map<Long, Object> orgMasterWastMap = new HashMap<>(16);

	private Map<Long, Object> supplyMap = new HashMap<>(16);

	/** order entry -> error text of its component list */
	private final Map<Long, String> errMap = new HashMap<>(16);

	/**
	 * The order entries come from each stock's orderentryid, the orders from their parents.
	 */
	public OrderBaseData(List<DynamicObject> saveStocks) {
		this.saveStocks = saveStocks;
		for (DynamicObject saveStock : saveStocks) {
			Object orderEntry = saveStock.get("orderentryid");
			// Stocks whose orderentryid is not a loaded object, such as null, are left out, so
			// getOrderEntry returns null for them.
			if (orderEntry instanceof DynamicObject) {
				orderEntryMap.put(CreateStockByBomUtils.getOrderEntryIdByStock(saveStock), (DynamicObject) orderEntry);
			}
		}
	}

	public List<DynamicObject> getSaveStocks() {
		return saveStocks;
	}

	public DynamicObject getOrderEntry(Long orderEntryId) {
		return orderEntryMap.get(orderEntryId);
	}

	public DynamicObject getOrderByEntryId(Long orderEntryId) {
		DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
		// The order is the entry's parent object, or null when the entry is unknown.
		return orderEntry == null ? null : (DynamicObject) orderEntry.getParent();
	}

	public Map<Long, List<BomBaseData>> getOrderEntryBaseMap() {
		return orderEntryBaseMap;
	}

	public void setOrderEntryBaseMap(Map<Long, List<BomBaseData>> orderEntryBaseMap) {
		this.orderEntryBaseMap = orderEntryBaseMap;
	}

	public Map<Long, DynamicObject> getBomEntryMap() {
		return bomEntryMap;
	}

	public void setBomexpandconfigMap(Long orgId, boolean bomexpandconfig) {
		bomexpandconfigMap.put(orgId, bomexpandconfig);
	}

	public boolean getBomexpandconfig(Long orgId) {
		return Boolean.TRUE.equals(bomexpandconfigMap.get(orgId));
	}

	/**
	 * 委外执行单据类型, loaded once by id and kept.
	 */
	public DynamicObject getWwTranMapById(Long tranId) {
		// Loaded on first request for each id and kept for the life of this object. A null load
		// result is not stored, so an unknown id is loaded again next time.
		return wwTranMap.computeIfAbsent(tranId,
				id -> BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_transactout"));
	}

	public Map<Long, Object> getOrgMaterialMftInfoMap() {
		return orgMaterialMftInfoMap;
	}

	public void setOrgMaterialMftInfoMap(Map<Long, Object> orgMaterialMftInfoMap) {
		this.orgMaterialMftInfoMap = orgMaterialMftInfoMap;
	}

	public DynamicObject getOrgMaterialMftInfo(Long orgId, Long masterId) {
		return getByOrgAndMaster(orgMaterialMftInfoMap, orgId, masterId);
	}

	public Map<Long, Map<Long, DynamicObject>> getOrgMaterialPlanInfoMap() {
		return orgMaterialPlanInfoMap;
	}

	public Map<Long, Object> getOrgMasterWastMap() {
		return orgMasterWastMap;
	}

	public void setOrgMasterWastMap(Map<Long, Object> orgMasterWastMap) {
		this.orgMasterWastMap = orgMasterWastMap;
	}

	public String getOrgMasterWast(Long orgId, Long masterId) {
		return getByOrgAndMaster(orgMasterWastMap, orgId, masterId);
	}

	@SuppressWarnings("unchecked")
	private static <T> T getByOrgAndMaster(Map<Long, Object> orgMap, Long orgId, Long masterId) {
		// The unchecked cast means a wrong inner value type surfaces as a ClassCastException in
		// the typed caller. A missing org and a missing master both give null.
		Map<Long, T> masterMap = (Map<Long, T>) orgMap.get(orgId);
		return masterMap == null ? null : masterMap.get(masterId);
	}

	public Map<Long, Object> getSupplyMap() {
		return supplyMap;
	}

	public void setSupplyMap(Map<Long, Object> supplyMap) {
		this.supplyMap = supplyMap;
	}

	public Object getSupply(Long orgId) {
		return supplyMap.get(orgId);
	}

	public String getErr(Long orderEntryId) {
		return errMap.get(orderEntryId);
	}

	/**
	 * A second error for the same entry replaces the first.
	 */
	public void setErr(Long orderEntryId, String errInfo) {
		errMap.put(orderEntryId, errInfo);
	}
}
