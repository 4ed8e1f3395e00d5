/*
 * Expands bills of material for a batch of component-list objects and adds component rows to each
 * one's "stockentry" collection. expandBomStocks is the entry point. It loads the per-organization
 * expand setting, then setQueryData builds one cache key per order entry. One of two BOM-search
 * microservices is called only for keys whose distributed cache entry is empty, and the cache is
 * then read again to get the results. Parsed results are kept as BomBaseData lists keyed by
 * order-entry ID on the shared OrderBaseData, which also holds the material info, wastage and
 * config maps that are batch-loaded before rows are created. Entries with process material
 * allocation get their rows earlier, inside setQueryData through getBOMId.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.entity.Promater;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @description 通过BOM展开生成组件清单的工具类
 *
 **/
public class CreateStockByBomUtils {

	/**
	 * Holds only static helpers, so the constructor is private and does nothing.
	 */
	private CreateStockByBomUtils() {

	}

	/**
	 * Used for timing logs and for logging the full microservice requests and responses.
	 */
	private static final Log logger = LogFactory.getLog(CreateStockByBomUtils.class);

	/**
	 * 组装过滤条件,调用微服务获取BOM,构建BOM临时类
	 */
	public static void expandBomStocks(List<DynamicObject> saveBomStocks, OrderBaseData baseData) {
		// An empty input returns before any config, cache or service work, and it also skips the
		// warehouse, step and parent-entry post-processing at the end of this method.
		if (saveBomStocks.isEmpty()) {
			return;
		}
		// Must run before setQueryData and setResData, because both read getBomexpandconfig per
		// organization from baseData.
		setBomExpandConfig(baseData);
		// 缓存中没有结果、需调用BOM展开微服务的过滤条件
		JSONArray filterArray = new JSONArray(16);
		// 缓存中没有结果、需调用多版本BOM展开微服务的过滤条件
		JSONArray filterArrayNew = new JSONArray(16);
		// Maps each order-entry ID to the cache key of its BOM expansion, so later steps can find
		// its result again.
		Map<Long, String> orderEntryBomMap = new HashMap<>(16);
		Map<Long, List<BomBaseData>> orderEntryBaseMap = baseData.getOrderEntryBaseMap();
		Set<Long> bomEntryIdSet = new HashSet<>(16);
		// Maps each cache key to the JSON text read from the distributed cache; the value is null
		// or "[]" until the services have run and the cache is read again.
		Map<String, String> bomResultCacheMap = new HashMap<>(saveBomStocks.size());
		// Fills both filter arrays with only the requests whose cache entry is missing or "[]",
		// and records the key and current cached value for every entry it handles.
		setQueryData(filterArray, filterArrayNew, orderEntryBomMap, baseData, saveBomStocks, bomResultCacheMap);
		// The multi-version service runs first. Its response is only checked for being non-empty;
		// the rows themselves are taken from the cache read that follows, not from the returned
		// text.
		if (filterArrayNew.size() > 0) {
			JSONArray result = JSON.parseArray(getQueryDataResMulType(filterArrayNew.toString()));
			if (result != null && result.size() > 0) {
				addCacheToBomResultMap(saveBomStocks, orderEntryBomMap, bomResultCacheMap);
			}
		}
		if (filterArray.size() > 0) {
			String result = getQueryDataRes(filterArray.toString());
			// The single-version service's response is only checked for containing the text
			// "true". When it does, every entry's key is read from the cache again, which also
			// replaces values stored by the first pass.
			if (result.indexOf("true") >= 0) {
				addCacheToBomResultMap(saveBomStocks, orderEntryBomMap, bomResultCacheMap);
			}
		}
		// When no entry produced a key (for example, every entry returned BOM ID 0), expansion and
		// row creation are skipped, but the post-processing at the end of the method still runs.
		if (!bomResultCacheMap.isEmpty()){
			// Turns the cached JSON into BomBaseData lists per order entry and collects the BOM
			// entry IDs, which setBomEntryMapById then loads into baseData.getBomEntryMap().
			setResData(orderEntryBaseMap, bomEntryIdSet, baseData, saveBomStocks, orderEntryBomMap, bomResultCacheMap);
			baseData.setOrderEntryBaseMap(orderEntryBaseMap);
			CreateStockUtils.setBomEntryMapById(bomEntryIdSet, baseData);
			Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
			// Material manufacturing info is batch-loaded for every organization before the row
			// loop, so createAndSetStockEntryValueByBom can look it up from baseData by
			// organization and master ID.
			if (!bomEntryMap.isEmpty() && !saveBomStocks.isEmpty()) {
				List<DynamicObject> bomEntrys = new ArrayList<>(16);
				for (Map.Entry<Long, DynamicObject> m : bomEntryMap.entrySet()) {
					bomEntrys.add(m.getValue());
				}
				Set<Long> orgIds = new HashSet<Long>(16);
				for (DynamicObject saveBomStock : saveBomStocks) {
					DynamicObject org = saveBomStock.getDynamicObject("org");
					if (org != null) {
						Long orgId = (Long) org.getPkValue();
						orgIds.add(orgId);
					}
				}
				setBOMBaseData(bomEntrys, baseData, orgIds);
			}
			// Each BomBaseData of an order entry yields at most one component row. A return other
			// than "0" or "1" is a material "number,name" without usable manufacturing info, and
			// these are merged into one error per stock.
			for (DynamicObject saveBomStock : saveBomStocks) {
				StringBuilder errInfo = new StringBuilder(200);
				Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
				DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
				DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
				List<BomBaseData> bbdList = orderEntryBaseMap.get(orderEntryId);
				// The list is null when the entry had no key or no cached result, and then no rows
				// or errors are added for this stock.
				if (bbdList != null) {
					StringBuilder materialName = new StringBuilder();
					List<String> materialNameList = new ArrayList<>(16);
					for (BomBaseData bbd : bbdList) {
						Long bomEntryId = bbd.getBomEntryId();
						DynamicObject bomEntry = bomEntryMap.get(bomEntryId);
						String res = createAndSetStockEntryValueByBom(order, orderEntry, saveBomStock, baseData, bomEntry,
								null, bbd);
						if (!"0".equals(res) && !"1".equals(res)) {
							materialNameList.add(res);
						}
					}
					appendErrInfo(materialNameList, materialName);
					if (materialName.length() > 0) {
						appendErrInfoOrder(materialName, orderEntry, order, errInfo);
					}
				}
				// An error is recorded only when at least one component failed; a stock where
				// every row was created leaves errInfo empty.
				if (!"".equals(errInfo.toString())) {
					CreateStockUtils.setErr(orderEntryId, baseData, errInfo.toString(), saveBomStock);
				}
			}
		}
		// These steps run for every stock in the list, including stocks whose rows came from
		// process material allocation or that got no rows.
		CreateStockUtils.setStockWareHouse(saveBomStocks, baseData);
		CreateStockUtils.setIsStep(saveBomStocks);
		MPDMMftGenStocksUtils.updateRepPid(saveBomStocks);
		// 更新pstockentryid字段
		setPStockEntryId(saveBomStocks);

	}

	/**
	 * 按组织读取配置模型BOM展开到生产组件持久化数据的配置
	 * 
	 * @param baseData
	 */
	private static void setBomExpandConfig(OrderBaseData baseData) {
		// The organizations are taken from baseData.getSaveStocks(), not from the list passed to
		// expandBomStocks, so the setting is loaded for every stock that baseData holds.
		List<DynamicObject> saveStocks = baseData.getSaveStocks();
		// The app record with number "pdm" supplies the app ID and organization function used to
		// look up its parameters.
		DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc",
				new QFilter[] { new QFilter("number", "=", "pdm") });
		Set<Long> orgSet = new HashSet<>(16);
		for (DynamicObject saveStock : saveStocks) {
			DynamicObject org = saveStock.getDynamicObject("org");
			long orgId = org.getLong("id");
			orgSet.add(orgId);
		}
		// Loads the parameters once per distinct organization; a missing "bomexpandconfig" key
		// counts as false.
		for (Long orgId : orgSet) {
			AppParam appParam = new AppParam();
			appParam.setAppId(bizApp.getString("id"));
			appParam.setViewType(bizApp.getString("orgfunc"));
			appParam.setOrgId(orgId);
			appParam.setActBookId(0L);
			Map<String, Object> sysParams = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
			boolean bomexpandconfig = (Boolean) sysParams.getOrDefault("bomexpandconfig", false);
			baseData.setBomexpandconfigMap(orgId, bomexpandconfig);
		}
	}

	/**
	 * For each stock with a non-empty key, replaces the stored value with what the distributed
	 * cache holds now. Stocks that share a key read the same entry again and store the same value.
	 */
	private static void addCacheToBomResultMap(List<DynamicObject> saveBomStocks, Map<Long, String> orderEntryBomMap,
			Map<String, String> bomResultMap) {
		for (DynamicObject saveBomStock : saveBomStocks) {
			Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
			String resStr = orderEntryBomMap.get(orderEntryId);
			if (StringUtils.isEmpty(resStr)) {
				continue;
			}
			bomResultMap.put(resStr, getCacheValue(resStr));
		}
	}

	/**
	 * Every BOM expansion result is read from the "mmc-fmm-bomsearch" distributed cache, keyed by
	 * the strings built in setQueryData.
	 */
	private static String getCacheValue(String resStr) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("mmc-fmm-bomsearch");
		return (String) cache.get(resStr);
	}

	/**
	 * 调用微服务获取BOM展开结果
	 * 
	 * @param filterStr 过滤条件
	 * @return res
	 */
	public static String getQueryDataRes(String filterStr) {
		// An empty filter or "[]" returns "" without calling the service; in expandBomStocks that
		// text contains no "true", so the cache is not read again.
		if ("".equals(filterStr) || "[]".equals(filterStr)) {
			return "";
		}
		Long startTime = System.currentTimeMillis();
		logger.info("调用微服务（allLevelForwardSearch）获取BOM数据开始,传入参数：" + filterStr);
		// Calls allLevelForwardSearch of BOMSearchService in the "mmc"/"pdm" app with the JSON
		// filter array as one string, and logs the time taken and the full response.
		String bomResult = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
				"allLevelForwardSearch", new Object[] { filterStr });
		Long costTime = System.currentTimeMillis() - startTime;
		logger.info("生成组件清单：调用微服务（allLevelForwardSearch）获取BOM数据结束--------------cost:" + costTime + "ms");
		logger.info("调用微服务（allLevelForwardSearch）获取BOM result--------------:" + bomResult);
		return bomResult;
	}

	/**
	 * 获取按多版本BOM展开
	 * 
	 * @param filterStr 过滤条件
	 * @return res
	 */
	public static String getQueryDataResMulType(String filterStr) {
		// Same guard as getQueryDataRes: an empty filter or "[]" returns "" without calling the
		// service.
		if ("".equals(filterStr) || "[]".equals(filterStr)) {
			return "";
		}
		Long startTime = System.currentTimeMillis();
		logger.info("调用微服务（bomExpandForMulType）获取BOM数据开始,传入参数：" + filterStr);
		// Calls bomExpandForMulType on the same service with the multi-version parameter array and
		// logs the time taken and the response.
		String bomResult = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
				"bomExpandForMulType", new Object[] { filterStr });
		Long costTime = System.currentTimeMillis() - startTime;
		logger.info("生成组件清单：调用微服务（bomExpandForMulType）获取BOM数据结束--------------cost:" + costTime + "ms");
		logger.info("调用微服务（bomExpandForMulType）获取BOM result--------------:" + bomResult);
		return bomResult;
	}

	/**
	 * 获取结果集转成BOM零时类
	 * 
	 * @param orderEntryBaseMap
	 * @param bomEntryIdSet
	 * @param baseData
	 * @param saveBomStocks
	 * @param orderEntryBomMap
	 * @param bomResultCacheMap
	 */
	private static void setResData(Map<Long, List<BomBaseData>> orderEntryBaseMap, Set<Long> bomEntryIdSet,
			OrderBaseData baseData, List<DynamicObject> saveBomStocks, Map<Long, String> orderEntryBomMap,
			Map<String, String> bomResultCacheMap) {
		// Chooses a parser for each stock that has a key. Stocks whose organization has
		// bomexpandconfig off and whose entry ConfigBomToStockUtils reports as a super BOM
		// expansion use that class's parser; all others use the local setBbdList.
		for (DynamicObject saveBomStock : saveBomStocks) {
			Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
			String resStr = orderEntryBomMap.get(orderEntryId);
			if (StringUtils.isEmpty(resStr)) {
				continue;
			}
			// Needs the stock's organization to be non-null here, whereas setQueryData treats a
			// missing organization as ID 0.
			Long productOrgId = saveBomStock.getDynamicObject("org").getLong("id");
			if (!baseData.getBomexpandconfig(productOrgId)) {
				DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
				DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
				if (ConfigBomToStockUtils.isSuperBomExpand(orderEntry, bomResultCacheMap, order)) {
					// The showJump flag and the organization are passed so the config parser can
					// apply the same transaction-type rule used when the key was built.
					DynamicObject transactproduct = CreateStockByBomUtils.getTransactionType(baseData, saveBomStock);
					boolean showJump = CreateStockByBomUtils.isShowJump(transactproduct);
					ConfigBomToStockUtils.setBbdList(resStr, bomEntryIdSet, orderEntryBaseMap, orderEntryId,
							bomResultCacheMap, showJump, productOrgId);
					continue;
				}
			}
			setBbdList(resStr, bomEntryIdSet, orderEntryBaseMap, orderEntryId, bomResultCacheMap);
		}
	}

	/**
	 * Parses one cached result into the BomBaseData list of one order entry.
	 */
	private static void setBbdList(String resStr, Set<Long> bomEntryIdSet,
			Map<Long, List<BomBaseData>> orderEntryBaseMap, Long orderEntryId, Map<String, String> bomResultCacheMap) {
		String res = bomResultCacheMap.get(resStr);
		// A null or empty cached value leaves the order entry without a list, so expandBomStocks
		// creates no rows for it.
		if (StringUtils.isEmpty(res)) {
			return;
		}
		logger.info("调用微服务获取BOM resStr = " + resStr + ",res--------------:" + res);
		JSONArray resArray = JSONArray.parseArray(res);
		List<BomBaseData> bbdList = new ArrayList<>(10);
		if (resArray != null) {
			// Each array element becomes one BomBaseData, and its entry_Id is collected so the
			// matching BOM entry objects can be loaded in one batch.
			for (int i = 0; i < resArray.size(); i++) {
				JSONObject resJson = (JSONObject) resArray.get(i);
				bbdList.add(CreateStockByBomUtils.getBomBaseData(resJson));
				bomEntryIdSet.add(resJson.getLong("entry_Id"));
			}
			// A "[]" result stores an empty list, which creates no rows and no error; any earlier
			// list for the same order entry is replaced.
			orderEntryBaseMap.put(orderEntryId, bbdList);
		}
	}

	/**
	 * Reads "orderentryid" as either a reference object (its primary key is used) or a raw value,
	 * and converts its text with NumberUtils.toLong. For example, "123" gives 123, text that is
	 * not a number gives 0, and a missing field gives 0L.
	 */
	public static Long getOrderEntryIdByStock(DynamicObject saveBomStock) {
		Object orderEntryObj = saveBomStock.get("orderentryid");
		if (orderEntryObj != null) {
			Object newObj = orderEntryObj instanceof DynamicObject ? ((DynamicObject) orderEntryObj).getPkValue()
					: orderEntryObj;
			return NumberUtils.toLong(newObj.toString());
		}
		return 0L;
	}

	/**
	 * json Result 转成 BOMBaseData
	 */
	public static BomBaseData getBomBaseData(JSONObject resJson) {
		// Copies one row of the service JSON into a BomBaseData. Quantities are kept as the raw
		// JSON objects, and optional fields are set only when present.
		BomBaseData bbd = new BomBaseData();
		// 分录ID
		bbd.setBomEntryId(resJson.getLong("entry_Id"));
		// BOMID
		bbd.setBomId(resJson.getLong("id"));
		// 组件基本用量信息
		bbd.setQtydenominator(resJson.get("entryqtydenominator"));
		bbd.setQtynumerator(resJson.get("entryqtynumerator"));
		bbd.setQtytype(resJson.get("entryqtytype"));
		// The value is compared with the String "true", so only that exact String switches the
		// quantity type to "B".
		if ("true".equals(resJson.get("issolid"))) { // 是否固定用量=是：“固定用量”
			bbd.setQtytype("B");
		}
		bbd.setScraprate(resJson.get("entryscraprate"));// 损耗率
		bbd.setFixscrap(resJson.get("entryfixscrap"));// 固定损耗
		if (resJson.get("entryisjumplevel") != null) {
			// The cast needs a JSON boolean here.
			bbd.setIsJump((Boolean) resJson.get("entryisjumplevel"));// 超级BOM展开微服务对应的关键字
		}
		if (resJson.get("materialInfo") != null) {
			bbd.setPMaterial(Long.parseLong(resJson.get("materialInfo").toString()));
		}

		// A non-zero workentryqty replaces the numerator. For example, workentryqty 2.5 replaces
		// entryqtynumerator, while 0 keeps the BOM numerator.
		if (resJson.get("workentryqty") != null) {
			BigDecimal workEntryQty = new BigDecimal(resJson.get("workentryqty").toString());
			if (workEntryQty.compareTo(BigDecimal.ZERO) != 0) { // 实际分录用量不为0，就走实际分录用量
				bbd.setQtynumerator(workEntryQty); // 实际分录用量
			}
		}
		if (resJson.get("workcenter") != null) {
			bbd.setWorkCenterId(Long.parseLong(resJson.get("workcenter").toString()));// 生产车间
		}
		if (resJson.get("workstation") != null) {
			bbd.setWorkStationId(Long.parseLong(resJson.get("workstation").toString()));// 工位
		}
		return bbd;
	}

	/**
	 * 组装查询的BOM的数据
	 *
	 * @param filterArray
	 * @param filterArrayNew
	 * @param orderEntryBomMap
	 * @param baseData
	 * @param saveBomStocks
	 * @param bomResultCacheMap
	 */
	private static void setQueryData(JSONArray filterArray, JSONArray filterArrayNew,
			Map<Long, String> orderEntryBomMap, OrderBaseData baseData, List<DynamicObject> saveBomStocks,
			Map<String, String> bomResultCacheMap) {
		// The work plan map is built once for all stocks before the loop, because getBOMId needs
		// it for every manufacturing order that has process material allocation.
		long startWorkPlanIDMap = System.currentTimeMillis();
		Map<String, Long> workPlanIDMap = getWorkPlanIDMap(saveBomStocks, baseData);
		logger.info("查询工单对应的工序计划的ID耗时--------------" + (System.currentTimeMillis() - startWorkPlanIDMap));
		for (DynamicObject saveBomStock : saveBomStocks) {
			String stockname = saveBomStock.getDataEntityType().getName();
			Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
			DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
			DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
			// getBOMId may already have created rows from process material allocation, and it then
			// returns 0 so the entry is not expanded a second time.
			Long bomId = getBOMId(order, orderEntry, saveBomStock, stockname, baseData, workPlanIDMap);
			if (bomId == 0) {
				continue;
			}
			DynamicObject org = saveBomStock.getDynamicObject("org");
			// A stock without an organization is looked up under organization ID 0.
			long orgId = org == null ? 0L : org.getLong("id");
			boolean bomexpandconfig = baseData.getBomexpandconfig(orgId);
			// Organizations with bomexpandconfig on use the multi-version service. The key comes
			// from getMulBomFilterStr over the same parameters that are sent, and the key is
			// stored even when a request is added.
			if (bomexpandconfig) {
				HashMap<String, Object> paramMap = getParamsMap(baseData, saveBomStock, order, orderEntry, bomId, 0L);
				JSONObject jsonParams = getMulBOMJsonObjectParam(paramMap);
				String resStr = getMulBomFilterStr(jsonParams);
				String res = CreateStockByBomUtils.getCacheValue(resStr);
				// A cached "[]" counts as missing, so an empty expansion is requested again.
				if (StringUtils.isEmpty(res) || "[]".equals(res)) {
					filterArrayNew.add(jsonParams);
				}
				bomResultCacheMap.put(resStr, res);
				orderEntryBomMap.put(orderEntryId, resStr);
				continue;
			}
			// The route ID is 0 unless the order entry has a "processroute" property holding a
			// reference; it becomes part of both the key and the filter.
			Long routeId = 0L;
			if (orderEntry.containsProperty("processroute")) {
				Object processroute = orderEntry.get("processroute");
				if (processroute instanceof DynamicObject) {
					routeId = (Long) ((DynamicObject) processroute).getPkValue();
				}
			}
			Date expandtime = orderEntry.getDate("expendbomtime");
			DynamicObject transactproduct = CreateStockByBomUtils.getTransactionType(baseData, saveBomStock);
			// The BOM is loaded to read its type's purpose; a BOM without a type is handled as
			// purpose "A".
			DynamicObject bom = MsBomQueryHelper.getDataCacheByID(bomId);
			DynamicObject bomtype = bom.getDynamicObject("type");
			String purpose = bomtype == null ? "A" : bomtype.getString("purpose");
			// Purpose "B" goes to ConfigBomToStockUtils, which fills bomResultCacheMap itself;
			// only the key it derives is stored here, and no filter is added to either array.
			if (StringUtils.equals("B", purpose)) {
				long startSaveConfigBom = System.currentTimeMillis();
				// 按配置BOM展开
				ConfigBomToStockUtils.initBomExpandResult(orderEntry, bomResultCacheMap, order);
				logger.info("按配置BOM展开耗时--------------" + (System.currentTimeMillis() - startSaveConfigBom));
				orderEntryBomMap.put(orderEntryId,
						ConfigBomToStockUtils.getConfigBomFilterStrByOrderEntry(orderEntry, false, order));
				continue;
			}
			boolean showJump = CreateStockByBomUtils.isShowJump(transactproduct);
			// 工单产品展示超级BOM
			String bomExpandType = showJump ? "E" : "D";
			// For BOM 1001, quantity 10, type "D" and route 0, the key is "1001-10-", then the
			// date part, then "-D-0"; getBomFilterJsonType below carries the same values.
			String resStr = getBomFilterStrType(bomId, orderEntry.getBigDecimal("qty"), expandtime, bomExpandType,
					routeId);
			String res = CreateStockByBomUtils.getCacheValue(resStr);
			if (StringUtils.isEmpty(res) || "[]".equals(res)) {
				// Two stocks with the same key each add their own filter element, because a
				// JSONArray keeps duplicates.
				filterArray.add(getBomFilterJsonType(bomId, orderEntry.getBigDecimal("qty"), expandtime, bomExpandType,
						routeId));
			}
			bomResultCacheMap.put(resStr, res);
			orderEntryBomMap.put(orderEntryId, resStr);
		}
	}

	/**
	 * Builds the multi-version parameters from the order entry: expand time, configured code ID (0
	 * when empty), quantity and display type.
	 */
	private static HashMap<String, Object> getParamsMap(OrderBaseData baseData, DynamicObject saveBomStock,
			DynamicObject order, DynamicObject orderEntry, Long BOMId, Long versionId) {
		Date expandtime = orderEntry.getDate("expendbomtime");
		DynamicObject configedCode = orderEntry.getDynamicObject("configuredcode");
		Long configCodeId = configedCode == null ? 0L : configedCode.getLong("id");
		BigDecimal num = orderEntry.getBigDecimal("qty");
		DynamicObject transactproduct = CreateStockByBomUtils.getTransactionType(baseData, saveBomStock);
		boolean showJump = CreateStockByBomUtils.isShowJump(transactproduct);
		// 工单产品展示超级BOM
		String bomExpandType = showJump ? "E" : "D";
		HashMap<String, Object> paramMap = new HashMap<>(10);
		// A null or 0 BOM ID is left out of the map, so getMulBOMJsonObjectParam and
		// getMulBomFilterStr both see no bomId.
		if (BOMId != null && !BOMId.equals(0L))
			paramMap.put("bomId", BOMId);
		paramMap.put("searchDate", expandtime);
		paramMap.put("configcode", configCodeId);
		paramMap.put("num", num);
		paramMap.put("showtype", bomExpandType);
		paramMap.put("purexpand", false);
		paramMap.put("model", "model_pom");
		return paramMap;
	}

	/**
	 * Appends the display type and route to the base key, for example "1001-10-<date>-E-55" for
	 * type E and route 55.
	 */
	public static String getBomFilterStrType(Long bomId, BigDecimal qty, Date expandtime, String type, Long routeId) {
		return getBomFilterStrNew(bomId, qty, expandtime) + "-" + type + "-" + routeId;
	}

	/**
	 * A null parameter object gives "". A missing bomId, configcode or num becomes an empty part,
	 * and a missing searchDate uses the current time.
	 */
	public static String getMulBomFilterStr(JSONObject jsonParams) {
		if (jsonParams == null)
			return "";
		String bomId = jsonParams.get("bomId") == null ? "" : jsonParams.getString("bomId");
		Date expandtime = jsonParams.get("searchDate") == null ? new Date() : jsonParams.getDate("searchDate");
		String configedCodeId = jsonParams.get("configcode") == null ? "" : jsonParams.getString("configcode");
		String qty = jsonParams.get("num") == null ? "" : jsonParams.getString("num");
		// A missing showtype ends up as the text "null" in the key.
		String showtype = (String) jsonParams.get("showtype");
		boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
		// With the expand-time option off, only the day ("yyyy-MM-dd") enters the key, so
		// different times on the same day share one cache entry. With it on, epoch milliseconds
		// are used, so every distinct time has its own entry.
		if (!isBomExpandTime) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return bomId + "-" + configedCodeId + "-" + qty + "-" + sdf.format(expandtime) + "-" + showtype;
		} else {
			return bomId + "-" + configedCodeId + "-" + qty + "-" + expandtime.getTime() + "-" + showtype;
		}
	}

	/**
	 * Gives the same key as getBomFilterStrType with type "D" and route 0.
	 */
	public static String getBomFilterStr(Long bomId, BigDecimal qty, Date expandtime) {
		return getBomFilterStrNew(bomId, qty, expandtime) + "-" + "D" + "-" + "0";
	}

	/**
	 * The quantity goes in through BigDecimal's text, so 10 and 10.00 give different keys. The
	 * expand time must be non-null under either format.
	 */
	public static String getBomFilterStrNew(Long bomId, BigDecimal qty, Date expandtime) {
		boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
		if (!isBomExpandTime) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return bomId + "-" + qty + "-" + sdf.format(expandtime);
		} else {
			return bomId + "-" + qty + "-" + expandtime.getTime();
		}
	}

	/**
	 * 取BOM ID;工单启用工序管理且有工序物料分配时,直接按工序物料生成组件并返回0
	 *
	 * @param order
	 * @param orderEntry
	 * @param saveBomStock
	 * @param stockname
	 * @return
	 */
	private static Long getBOMId(DynamicObject order, DynamicObject orderEntry, DynamicObject saveBomStock,
			String stockname, OrderBaseData baseData, Map<String, Long> workPlanIDMap) {
		// Only purchase orders (pm_om_purorderbill) and the two manufacturing order types set a
		// BOM ID; any other order type keeps "0" and setQueryData skips it.
		String orderName = order.getDataEntityType().getName();
		String bomId = "0";
		List<Promater> resultList = null;
		if ("pm_om_purorderbill".equals(orderName)) {
			// The purchase order's bomid is used as a raw value through its text.
			bomId = orderEntry.get("bomid").toString();
		} else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
			// On manufacturing orders bomid is a reference. An empty one gives "", which
			// NumberUtils.toLong turns into 0, so the entry is skipped.
			bomId = orderEntry.get("bomid") == null ? ""
					: orderEntry.getDynamicObject("bomid").getPkValue().toString();
			DynamicObject transactproduct = saveBomStock.getDynamicObject("transactiontypeid");
			// Process material allocation is read only when the transaction type is missing or has
			// isprocedure set.
			if (transactproduct != null && !transactproduct.getBoolean("isprocedure")) {
				resultList = null;
				logger.info("没有启用工序管理不取工序物料分配。");
			} else {
				resultList = MPDMMftGenStocksUtils.getPromaterResult(orderEntry, bomId, workPlanIDMap);
				logger.info("取工序物料分配。");
			}
		}
		// Without allocation rows the BOM ID is returned for normal expansion; non-numeric text
		// gives 0.
		if (resultList == null || resultList.isEmpty()) {
			return NumberUtils.toLong(bomId);
		} else {
			StringBuilder materialName = new StringBuilder();
			List<String> materialNameList = new ArrayList<>(16);
			List<DynamicObject> bomEntrys = new ArrayList<>(16);
			for (int i = 0; i < resultList.size(); i++) {
				Promater promater = resultList.get(i);
				bomEntrys.add(promater.getBomEntry());
			}
			// Material info for this stock's organization must be in baseData before any row is
			// created from the allocation rows.
			setBOMBaseData(bomEntrys, baseData, saveBomStock);
			for (int i = 0; i < resultList.size(); i++) {
				Promater promater = resultList.get(i);
				// Allocation rows are created with the Promater and no BomBaseData, so quantities
				// and process fields come from the BOM entry and the allocation.
				String res = createAndSetStockEntryValueByBom(order, orderEntry, saveBomStock, baseData,
						promater.getBomEntry(), promater, null);
				if (!"0".equals(res) && !"1".equals(res)) {
					materialNameList.add(res);
				}
			}
			appendErrInfo(materialNameList, materialName);
			StringBuilder errInfo = new StringBuilder();
			if (materialName.length() > 0) {
				appendErrInfoOrder(materialName, orderEntry, order, errInfo);
			}
			if (!"".equals(errInfo.toString())) {
				Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
				CreateStockUtils.setErr(orderEntryId, baseData, errInfo.toString(), saveBomStock);
			}
			// Returning 0 makes setQueryData skip BOM expansion for this entry, so its allocation
			// rows are not duplicated.
			return 0L;
		}

	}

	/**
	 * 给生产组件表分录赋值
	 *
	 * @param order            单据
	 * @param orderEntry       单据分录
	 * @param saveBomStock     组件清单
	 * @param baseData         基础资料的批量获取类
	 * @param bomEntry         超级BOM展开时微服务展开出来的BOM分录数据
	 */
	private static String createAndSetStockEntryValueByBom(DynamicObject order, DynamicObject orderEntry,
			DynamicObject saveBomStock, OrderBaseData baseData, DynamicObject bomEntry, Promater promater,
			BomBaseData bbd) {
		String stockName = saveBomStock.getDataEntityType().getName();
		DynamicObject org = saveBomStock.getDynamicObject("org");
		// A stock without a production organization stops the whole batch with an error that names
		// the order's bill number.
		if (org == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("工单[%1$s]生成的组件清单的生产组织为空.",
					"CreateStockByBomUtils_2", "bd-mpdm-common", new Object[0]), order.getString("billno")));
		}
		Long orgId = (Long) org.getPkValue();
		DynamicObject entrymaterial = getMaterialMftFromBom(bomEntry, bbd, baseData, orgId);
		// When manufacturing info is not found in baseData, the code throws only if no master ID
		// can be resolved. Otherwise it logs two lookups for diagnosis (where "0" means no record
		// and "1" means a record without a primary key) and continues to the check below.
		if (entrymaterial == null) {
			logger.info("找不到物料生产信息：可能是超级BOM未配置物料生产信息,BOM分录的ID=" + bomEntry.getPkValue().toString());
			// Requires the BOM entry's parent to be the BOM object, whose number is used in the
			// error message.
			String bomNumber = ((DynamicObject) bomEntry.getParent()).getString("number");
			Long masterId = getMaterialId(bomEntry, bbd);// 组件分录上取主数据masterid
			if (masterId == null || masterId.equals(0L)) {
				throw new KDBizException(String.format(ResManager.loadKDString("BOM[%1$s]的分录存在物料生产信息为空的数据，请核查.",
						"CreateStockByBomUtils_3", "bd-mpdm-common", new Object[0]), bomNumber));
			}
			DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterId);
			String materialmftInfoStr = "";
			if (materialmftInfo == null) {
				materialmftInfoStr = "0";
			} else if (materialmftInfo.getPkValue() == null) {
				materialmftInfoStr = "1";
			} else {
				materialmftInfoStr = materialmftInfo.getPkValue().toString();
			}
			logger.info("找不到物料生产信息：可能是超级BOM未配置物料生产信息," + materialmftInfoStr);
			DynamicObject dataCacheByMaterialID = MaterialMftQueryHelper.getDataCacheByMaterialID(masterId, orgId,
					null);
			String dataCacheByMaterialIDStr = "";
			if (dataCacheByMaterialID == null) {
				dataCacheByMaterialIDStr = "0";
			} else if (dataCacheByMaterialID.getPkValue() == null) {
				dataCacheByMaterialIDStr = "1";
			} else {
				dataCacheByMaterialIDStr = dataCacheByMaterialID.getPkValue().toString();
			}
			logger.info("找不到物料生产信息：可能是超级BOM未配置物料生产信息,重新查询结果" + dataCacheByMaterialIDStr);
		}
		Long masterid = getMaterialId(bomEntry, bbd);
		DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
		// A row is created only for manufacturing info that exists, is enabled and has status "C".
		// Otherwise the material's "number,name", for example "M001,Bolt", is returned and no row
		// is added.
		if (materialmftInfo == null || !materialmftInfo.getBoolean("enable")
				|| !"C".equalsIgnoreCase(materialmftInfo.getString("status"))) {
			DynamicObject material = MaterialQueryHelper.getDataCacheByID(masterid);
			logger.info("找不到物料生产信息：:" + material.getPkValue().toString());
			return material.getString("number") + "," + material.getString("name");
		} else {
			DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
			// The new row is appended to the stock's collection before its fields are set, so it
			// stays in the collection even if a later step throws.
			DynamicObject stockEntry = stockEntrys.addNew();
			String orderName = order.getDataEntityType().getName();
			DynamicObject transactproduct = CreateStockUtils.getTran(saveBomStock, stockName, baseData);
			// 交期
			stockEntry.set("leadtime", bomEntry.get("entryleadtime"));
			// 构型
			if (bbd != null && bbd.getConfigedCodeId() != null && !bbd.getConfigedCodeId().equals(0L)) {
				stockEntry.set("entryconfiguredcode", bbd.getConfigedCodeId());
			} else {
				stockEntry.set("entryconfiguredcode", bomEntry.get("entryconfiguredcode"));
			}
			// 需求日期
			if ("pm_om_purorderbill".equals(orderName)) {
				BigDecimal leadtime = bomEntry.getBigDecimal("entryleadtime");
				Calendar c = Calendar.getInstance();
				c.setTime(orderEntry.getDate("deliverdate"));
				c.add(Calendar.DATE, leadtime.intValue());
				stockEntry.set("demanddate", c.getTime());// 需求日期
			} else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
				Date planbegintime = orderEntry.getDate("planbegintime");
				Date planendtime = orderEntry.getDate("planendtime");
				stockEntry.set("demanddate", getDemandDate(org, planbegintime, stockEntry, planendtime));
			}
			// When there is no transaction type, these defaults apply: no loss, material source
			// "A" and no backflush time.
			boolean isconsiderloss = false;// 是否考虑损失
			String materialsource = "A";// 生产信息来源
			Object backflushtime = null;
			if (transactproduct != null) {
				isconsiderloss = transactproduct.getBoolean("isconsiderloss");
				materialsource = transactproduct.getString("materialsource");
				backflushtime = transactproduct.get("backflushtime");
			}
			// 标识是否通过bom展开带出的存货
			stockEntry.set("isbomextend", Boolean.TRUE);// 通过bom展开带出的存货
			// 分录基本单位
			DynamicObject entryunit = MPDMMftGenStocksUtils.getEntryUnit(bomEntry, materialmftInfo);
			stockEntry.set("materialunitid", entryunit);
			// 物料
			stockEntry.set("materialid", materialmftInfo);
			// 物料主数据ID
			stockEntry.set("materielmasterid", masterid);
			// 替代比例
			stockEntry.set("useratio", 0);
			// Defaults for a replacement entry are ratio 0 and pid 1; an entry that is not a
			// replacement gets ratio 100 and pid 0.
			stockEntry.set("pid", 1L);
			if (!bomEntry.getBoolean("entryisreplace")) {
				stockEntry.set("useratio", 100);
				stockEntry.set("pid", 0L);
			}
			// 用量类型/分子用量/分母用量/固定损耗/损耗率
			if (promater != null) {
				stockEntry.set("qtytype", bomEntry.getString("entryqtytype"));// 用量类型
				stockEntry.set("qtynumerator", bomEntry.get("entryqtynumerator"));// 分子用量
				stockEntry.set("qtydenominator", bomEntry.get("entryqtydenominator"));// 分母用量
				stockEntry.set("fixscrap", bomEntry.get("entryfixscrap"));// 固定损耗
				stockEntry.set("scraprate", bomEntry.get("entryscraprate"));// 损耗率
			} else {
				setQtyType(stockEntry, baseData, (Long) orderEntry.getPkValue(), (Long) bomEntry.getPkValue(), bbd);
			}
			// 基本用量
			stockEntry.set("standqty", MPDMMftGenStocksUtils.getStandQty(bomEntry, orderEntry, stockEntry));
			// 损耗计算公式
			String wastagerateformula = "B";
			// A wastage strategy stored for this organization and master ID wins. Otherwise the
			// formula is "B" when the transaction type considers loss, and empty when it does not.
			String orgMasterWast = baseData.getOrgMasterWast(orgId, masterid);
			if (orgMasterWast != null) {
				wastagerateformula = orgMasterWast;
			} else if (!isconsiderloss) {
				wastagerateformula = "";
			}
			stockEntry.set("wastagerateformula", wastagerateformula);
			// 需求量
			stockEntry.set("demandqty", MPDMMftGenStocksUtils.getDemandQty(bomEntry, isconsiderloss, stockEntry,
					wastagerateformula));
			// 版本
			stockEntry.set("bomreversion", bomEntry.getDynamicObject("entryversion"));
			stockEntry.set("childauxpropertyid", bomEntry.get("entryauxproperty"));
			// 超发比例
			Boolean isquotacontrol = materialmftInfo.get("isquotacontrol") == null ? false
					: materialmftInfo.getBoolean("isquotacontrol");
			// Under quota control the limits are percentages. For demand 100 with an upper limit
			// of 5 and a lower limit of 2, the over-issue range is 100 × 1.05 = 105 and the
			// shortage range is 100 × 0.98 = 98, with each percentage divided to 4 decimals,
			// rounding half up. Without quota control both ranges equal the demand.
			if (isquotacontrol) {
				stockEntry.set("overissuecontrl", "B");
				stockEntry.set("issinhighlimit", materialmftInfo.get("issinhighlimit"));// 超发上限
				// Under quota control the upper and lower limits must be non-null for the
				// arithmetic.
				stockEntry.set("extraratioqty", stockEntry.getBigDecimal("demandqty")
						.multiply(BigDecimal.ONE.add(materialmftInfo.getBigDecimal("issinhighlimit")
								.divide(BigDecimal.valueOf(100L), 4, BigDecimal.ROUND_HALF_UP))));// 超领范围值
				stockEntry.set("issinlowlimit", materialmftInfo.get("issinlowlimit"));
				stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty")
						.multiply(BigDecimal.ONE.subtract(materialmftInfo.getBigDecimal("issinlowlimit")
								.divide(BigDecimal.valueOf(100L), 4, BigDecimal.ROUND_HALF_UP))));
			} else {
				stockEntry.set("overissuecontrl", "A");
				stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
				stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
			}
			// 其他属性
			stockEntry.set("bomentryid", bomEntry.getPkValue());
			// The sendable and unissued quantities are derived from the demand fields just set, so
			// they must follow them.
			stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
			stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
			stockEntry.set("priority", bomEntry.get("reppriority"));
			stockEntry.set("ismainreplace", bomEntry.get("entryisreplaceplanmm"));
			stockEntry.set("replaceplan", bomEntry.get("entryreplaceplan"));
			stockEntry.set("sourcetype", "A");
			// The parent BOM becomes childbomid, and its material becomes parentmaterial, which
			// setPStockEntryId later uses to link rows.
			Object bomParent = bomEntry.getParent();
			if (bomParent != null) {
				DynamicObject childBom = (DynamicObject) bomParent;
				if (hasProperties(stockEntry, "childbomid"))
					stockEntry.set("childbomid", childBom);
				if (hasProperties(stockEntry, "parentmaterial"))
					stockEntry.set("parentmaterial", childBom.get("material"));
			}
			// 工位与生产车间
			if (bbd != null) {
				if (!isNullLong(bbd.getWorkStationId()) && hasProperties(stockEntry, "workstation"))
					stockEntry.set("workstation", bbd.getWorkStationId());
				if (!isNullLong(bbd.getWorkCenterId()) && hasProperties(stockEntry, "oprworkcenter"))
					stockEntry.set("oprworkcenter", bbd.getWorkCenterId());
			}
			// 按生产信息来源设置仓库
			if ("B".equals(materialsource)) {
				CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(stockEntry, materialmftInfo);
			} else {
				CreateStockUtils.setStockEntryByBomInfoExPandWarehouse(stockEntry, bomEntry);
			}

			// On manufacturing orders, allocation rows take their process data from the Promater,
			// including the work plan's workshop. Expanded rows take the operation number and
			// sequence from the BOM entry.
			if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
				if (promater != null) {
					stockEntry.set("oprno", promater.getOprno());
					stockEntry.set("processseq", promater.getProcessseq());
					stockEntry.set("machiningtype", promater.getMachiningtype());
					stockEntry.set("workprocedureid", promater.getWorkprocedure());
					stockEntry.set("oprworkcenter", promater.getWorkcenter());//工序计划的生产车间
					stockEntry.set("outsupplier", promater.getOutsupply());
					stockEntry.set("workplanid", Long.valueOf(promater.getWorkplanid()));
					stockEntry.set("promaterentryid", Long.valueOf(promater.getPromaterEntryid()));//来自工序分配的工序物料
					stockEntry.set("operationdesc", promater.getOperationdesc());
				} else {
					stockEntry.set("oprno", bomEntry.get("entryoperationnumber"));
					stockEntry.set("processseq", bomEntry.get("entryprocessseq"));
				}
			}
			if (hasProperties(stockEntry, "isjumplevel")) {
				stockEntry.set("isjumplevel", bomEntry.get("entryisjumplevel"));// 是否越级展开
				// A row marked as a jump-level expansion gets issue mode "C".
				if (stockEntry.getBoolean("isjumplevel")) {
					stockEntry.set("issuemode", "C"); // 领料策略设置为虚拟件
				}
			}
			if (hasProperties(stockEntry, "pstockentryid")) {
				// The parent entry ID starts at 0 and is resolved after all rows exist, by
				// setPStockEntryId.
				stockEntry.set("pstockentryid", 0L);// 上级物料分录ID
			}
			// The backflush time from the transaction type is kept only when the row's isbackflush
			// is "B", as set by the earlier steps; otherwise it is cleared.
			if ("B".equals(stockEntry.get("isbackflush"))) {
				stockEntry.set("backflushtime", backflushtime);// 倒冲时点
			} else {
				stockEntry.set("backflushtime", null);// 倒冲时点
			}

			stockEntry.set("supplymode", bomEntry.get("entryownertype"));// 供应方式
			stockEntry.set("supplierid", bomEntry.get("entryowner"));// 供应商ID
			// "0" tells callers that a row was added.
			return "0";
		}
	}

	/**
	 * 获取字段的ID,字段为空时返回"0"
	 *
	 * @param stockEntry
	 * @param keyEntryOutlocation
	 * @return
	 */
	public static String getDymId(DynamicObject stockEntry, String keyEntryOutlocation) {
		// Returns the primary key of a reference, or the raw value, as text. Both a null field and
		// an empty key give "0"; a reference with key 55 gives "55".
		Object keyObj = stockEntry.get(keyEntryOutlocation);
		if (keyObj != null) {
			Object newObj = keyObj instanceof DynamicObject ? ((DynamicObject) keyObj).getPkValue() : keyObj;
			if (StringUtils.isEmpty(newObj.toString()))
				return "0";// 字段有值但ID为空串的情况
			return newObj.toString();
		} else {
			return "0";// keyEntryOutlocation为空的情况
		}

	}

	public static Object getSupplyByBaseData(OrderBaseData baseData, Long orgfieldId) {
		// Loads supply data lazily: when the organization has none yet, it is loaded into
		// baseData's supply map for that organization only and stored back before the second
		// lookup.
		if (baseData.getSupply(orgfieldId) == null) {
			Map<Long, Object> supplyMap = baseData.getSupplyMap();
			Set<Long> supplyOrgIdSet = new HashSet<Long>(16);
			supplyOrgIdSet.add(orgfieldId);
			CreateStockUtils.getSupplyMap(supplyMap, supplyOrgIdSet);
			baseData.setSupplyMap(supplyMap);
		}
		return baseData.getSupply(orgfieldId);
	}

	/**
	 * 给组件清单设置用量信息,取BOM临时类上的信息
	 *
	 * @param stockEntry
	 * @param baseData
	 * @param orderEntryId
	 * @param bomEntryId
	 */
	private static void setQtyType(DynamicObject stockEntry, OrderBaseData baseData, Long orderEntryId, Long bomEntryId,
			BomBaseData bbd) {
		// Quantities for expanded rows come only from the BomBaseData.
		setStockEntryQtyByBomBaseData(stockEntry, bbd);
	}

	/**
	 * 按BOM临时类设置组件清单分录的用量信息
	 *
	 * @param stockEntry
	 * @param bbd        BOM临时类
	 */
	public static void setStockEntryQtyByBomBaseData(DynamicObject stockEntry, BomBaseData bbd) {
		// A null BomBaseData leaves the row's quantity fields as they were.
		if (bbd != null) {
			stockEntry.set("qtytype", bbd.getQtytype());// 用量类型
			stockEntry.set("qtynumerator", bbd.getQtynumerator());// 分子用量
			stockEntry.set("qtydenominator", bbd.getQtydenominator());// 分母用量
			stockEntry.set("fixscrap", bbd.getFixscrap());// 固定损耗
			stockEntry.set("scraprate", bbd.getScraprate());// 损耗率
			// Writes the workshop and workstation even when they are null or 0;
			// createAndSetStockEntryValueByBom then overwrites them with non-zero values.
			if (hasProperties(stockEntry, "oprworkcenter")) {
				stockEntry.set("oprworkcenter", bbd.getWorkCenterId());// 生产车间
			}
			if (hasProperties(stockEntry, "workstation")) {
				stockEntry.set("workstation", bbd.getWorkStationId());// 工位
			}
		}
	}

	public static Object getDemandDate(DynamicObject org, Date planbegintime, DynamicObject stockEntry,
			Date planendtime) {
		// Returns the plan start plus the lead time in whole days, capped at the plan end. For
		// example, with a lead time of 5 and a plan end 3 days after the start, the plan end is
		// returned. A null lead time gives the plan start, and both plan times must be non-null.
		BigDecimal leadtime = stockEntry.getBigDecimal("leadtime");
		Calendar c = Calendar.getInstance();
		c.setTime(planbegintime);
		if (leadtime != null)
			c.add(Calendar.DATE, leadtime.intValue());
		Date replanbegintime = c.getTime();
		if (replanbegintime == null) {
			replanbegintime = planbegintime;
		} else if (replanbegintime.after(planendtime)) {
			replanbegintime = planendtime;
		}
		return replanbegintime;
	}

	/**
	 * 批量调用基础资料的数据写到orderbasedata临时类便与调用 --loadbatch
	 * 
	 * @param bomEntrys
	 * @param baseData
	 */
	private static void setBOMBaseData(List<DynamicObject> bomEntrys, OrderBaseData baseData,
			DynamicObject saveBomStock) {
		// A stock without an organization loads nothing.
		DynamicObject org = saveBomStock.getDynamicObject("org");
		if (org != null) {
			Long orgId = (Long) org.getPkValue();
			Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap(); // 物料生产信息
			Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = baseData.getOrgMaterialPlanInfoMap(); // 物料计划信息
			Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap(); // 物料与损耗策略的映射MAP
			Map<Long, Set<Long>> orgMasterMap = new HashMap<Long, Set<Long>>(16);// 传入的:BOM分录上的物料的master主数据ID
			Set<Long> supplyOrgIdSet = new HashSet<Long>(16);
			Set<Long> masterSet = new HashSet<Long>(16);
			// The master set joins the BOM entries' materials with every BomBaseData material in
			// baseData, across all order entries, not just this stock's.
			for (DynamicObject bomEntry : bomEntrys) {
				if (bomEntry != null && bomEntry.getDynamicObject("entrymaterial") != null) {
					DynamicObject master = bomEntry.getDynamicObject("entrymaterial").getDynamicObject("masterid");
					if (master != null) {
						masterSet.add((Long) master.getPkValue());
					}
				}
			}
			Map<Long, List<BomBaseData>> bomMap = baseData.getOrderEntryBaseMap();
			if (bomMap != null && !bomMap.isEmpty()) {
				for (Map.Entry<Long, List<BomBaseData>> bomMapEntrys : bomMap.entrySet()) {
					List<BomBaseData> bbdList = bomMapEntrys.getValue();
					if (bbdList != null && !bbdList.isEmpty()) {
						for (int i = 0; i < bbdList.size(); i++) {
							BomBaseData bbd = bbdList.get(i);
							if (bbd.getMaterilID() != null && !bbd.getMaterilID().equals(0L)) {
								masterSet.add(bbd.getMaterilID());
							}
						}
					}
				}
			}
			orgMasterMap.put(orgId, masterSet);
			// CreateStockUtils.getInfoByMaster fills the shared maps for this organization, and
			// they are written back to baseData.
			CreateStockUtils.getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMaterialPlanInfoMap,
					orgMasterMap, supplyOrgIdSet, baseData);
			baseData.setOrgMasterWastMap(orgMasterWastMap);
			baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
		}
	}

	/**
	 * 给超级BOM展开用得的批量查询物料生产信息和物料计划用的
	 * 
	 * @param bomEntrys
	 * @param baseData
	 * @param orgIds
	 */
	private static void setBOMBaseData(List<DynamicObject> bomEntrys, OrderBaseData baseData, Set<Long> orgIds) {
		// Builds the same master set for each organization and loads manufacturing info, plan info
		// and wastage per organization, so lookups keyed by any stock's organization can succeed.
		if (!orgIds.isEmpty()) {
			for (Long orgId : orgIds) {
				Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap(); // 物料生产信息
				Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = baseData.getOrgMaterialPlanInfoMap(); // 物料计划信息
				Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap(); // 物料与损耗策略的映射MAP
				Map<Long, Set<Long>> orgMasterMap = new HashMap<Long, Set<Long>>(16);// 传入的:BOM分录上的物料的master主数据ID
				Set<Long> supplyOrgIdSet = new HashSet<Long>(16);
				Set<Long> masterSet = new HashSet<Long>(16);
				for (DynamicObject bomEntry : bomEntrys) {
					if (bomEntry != null && bomEntry.getDynamicObject("entrymaterial") != null) {
						DynamicObject master = bomEntry.getDynamicObject("entrymaterial").getDynamicObject("masterid");
						if (master != null) {
							masterSet.add((Long) master.getPkValue());
						}
					}
				}
				Map<Long, List<BomBaseData>> bomMap = baseData.getOrderEntryBaseMap();
				if (bomMap != null && !bomMap.isEmpty()) {
					for (Map.Entry<Long, List<BomBaseData>> bomMapEntrys : bomMap.entrySet()) {
						List<BomBaseData> bbdList = bomMapEntrys.getValue();
						if (bbdList != null && !bbdList.isEmpty()) {
							for (int i = 0; i < bbdList.size(); i++) {
								BomBaseData bbd = bbdList.get(i);
								if (bbd.getMaterilID() != null && !bbd.getMaterilID().equals(0L)) {
									masterSet.add(bbd.getMaterilID());
								}
							}
						}
					}
				}
				orgMasterMap.put(orgId, masterSet);
				CreateStockUtils.getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMaterialPlanInfoMap,
						orgMasterMap, supplyOrgIdSet, baseData);
				baseData.setOrgMasterWastMap(orgMasterWastMap);
				baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
			}
		}
	}

	/**
	 * 拼装错误信息
	 * 
	 * @param materialName
	 * @param orderEntry
	 * @param order
	 * @param errInfo
	 */
	private static void appendErrInfoOrder(StringBuilder materialName, DynamicObject orderEntry, DynamicObject order,
			StringBuilder errInfo) {
		// The organization name comes from the entry's demand organization on purchase orders and
		// from the order's organization otherwise; the message then lists the bracketed materials.
		String orderName = order.getDataEntityType().getName();
		String mtfOrgName = "";
		if ("pm_om_purorderbill".equals(orderName)) {
			mtfOrgName = orderEntry.getDynamicObject("entryreqorg").getString("name");// 需求组织
		} else {
			mtfOrgName = order.getDynamicObject("org").getString("name");// 组织
		}
		errInfo.append(String.format(ResManager.loadKDString(
				"组织[%1$s]上不存在BOM分录中\"组件\"为%2$s可用的物料生产信息;", "CreateStockByBomUtils_6", "bd-mpdm-common", new Object[0]),
				mtfOrgName, materialName));
	}

	/**
	 * 拼装错误信息
	 *
	 * @param materialNameList
	 * @param materialName
	 */
	private static void appendErrInfo(List<String> materialNameList, StringBuilder materialName) {
		// Wraps each name in 【】 and separates them with commas. For example, "A,a" and "B,b" give
		// "【A,a】,【B,b】". An empty list leaves the builder empty, which callers use to skip the
		// error.
		if (!materialNameList.isEmpty()) {
			if (materialNameList.size() == 1) {
				materialName.append("【");
				materialName.append(materialNameList.get(0));
				materialName.append("】");
			} else if (materialNameList.size() > 1) {
				for (int i = 0; i < materialNameList.size(); i++) {
					if (i == materialNameList.size() - 1) {
						materialName.append("【");
						materialName.append(materialNameList.get(i));
						materialName.append("】");
					} else {
						materialName.append("【");
						materialName.append(materialNameList.get(i));
						materialName.append("】");
						materialName.append(",");
					}
				}
			}
		}
	}

	/**
	 * 获取BOM展开调用微服务用的基础过滤信息
	 */
	public static JSONObject getBomFilterJson(Long bomId, BigDecimal qty, Date expendbomtime) {
		// Uses the fixed type "D" with route 0, which matches the key from getBomFilterStr.
		JSONObject filterJson = getBomFilterJsonNew(bomId, qty, expendbomtime, 0L);// routeId默认0
		filterJson.put("type", "D");
		return filterJson;
	}

	/**
	 * 获取BOM展开调用微服务用的allLevelForwardSearch 基础过滤信息
	 */
	public static JSONObject getBomFilterJsonNew(Long bomId, BigDecimal qty, Date expendbomtime, Long routeId) {
		// Carries the BOM ID, quantity, expand time and route. In setQueryData these are the same
		// values that getBomFilterStrType puts into the cache key.
		JSONObject filterJson = new JSONObject();
		filterJson.put("id", bomId);
		filterJson.put("num", qty);
		filterJson.put("time", expendbomtime);
		filterJson.put("routeId", routeId);
		return filterJson;
	}

	/**
	 * 获取BOM展开调用微服务用的allLevelForwardSearch 基础过滤信息,带展开类型
	 */
	public static JSONObject getBomFilterJsonType(Long bomId, BigDecimal qty, Date expendbomtime, String type,
			Long routeId) {
		JSONObject filterJson = getBomFilterJsonNew(bomId, qty, expendbomtime, routeId);
		filterJson.put("type", type);
		return filterJson;
	}

	/**
	 * A null or empty map gives an empty object. A 0 bomId is left out, and the other parameters
	 * are copied even when null.
	 */
	public static JSONObject getMulBOMJsonObjectParam(HashMap<String, Object> paramMap) {
		JSONObject paramObject = new JSONObject(10);
		if (paramMap == null || paramMap.size() < 1) {
			return paramObject;
		}
		Object bomId = paramMap.get("bomId");
		if (bomId != null && !bomId.equals(0L)) {
			paramObject.put("bomId", bomId);
		}
		paramObject.put("searchDate", paramMap.get("searchDate"));
		paramObject.put("configcode", paramMap.get("configcode"));
		paramObject.put("num", paramMap.get("num"));
		paramObject.put("showtype", paramMap.get("showtype"));
		paramObject.put("purexpand", paramMap.get("purexpand"));
		paramObject.put("model", paramMap.get("model"));
		return paramObject;
	}

	/**
	 * 获取所有工单生成组件清单需要的工序计划的ID,键为 工单分录ID + "_" + oprparent + "_" + oprno
	 *
	 * @param saveBomStocks
	 * @param baseData
	 * @return 工序计划ID
	 */
	public static Map<String, Long> getWorkPlanIDMap(List<DynamicObject> saveBomStocks, OrderBaseData baseData) {
		// Collects only manufacturing-order entries whose transaction type is missing or has
		// isprocedure set, and which have a process route. These are the same entries for which
		// getBOMId reads process material allocation.
		Set<Object> orderEntryIDSet = new HashSet<>(saveBomStocks.size());
		for (DynamicObject saveBomStock : saveBomStocks) {
			Long orderEntryId = getOrderEntryIdByStock(saveBomStock);
			DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
			DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
			String orderName = order.getDataEntityType().getName();
			if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
				DynamicObject transactproduct = saveBomStock.getDynamicObject("transactiontypeid");
				if (transactproduct != null && !transactproduct.getBoolean("isprocedure")) {
				} else {
					Long processrouteId = orderEntry.get("processroute") != null
							? Long.parseLong(orderEntry.getDynamicObject("processroute").getPkValue().toString())
							: 0L;
					if (processrouteId != 0L) {
						orderEntryIDSet.add(orderEntryId);
					}
				}
			}
		}
		Map<String, Long> workPlanMap = new HashMap<>(16);

		if (orderEntryIDSet == null || orderEntryIDSet.size() < 1) {
			return workPlanMap;
		}

		// One query covers all collected entries. Each process row maps "entryId_oprparent_oprno"
		// (for example "123_0_0010") to its process entry ID, and a later row with the same key
		// replaces an earlier one.
		QFilter qfilter = new QFilter("mftentryseq", "in", orderEntryIDSet);
		try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-createstockbybomutils-querytech", "sfc_manftech",
				"mftentryseq.id,oprentryentity.id,oprentryentity.oprparent,oprentryentity.oprno", new QFilter[] { qfilter },
				"")) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				Long id = arow.getLong("mftentryseq.id");
				String oprno = arow.getString("oprentryentity.oprno");
				String oprparent = arow.getString("oprentryentity.oprparent");
				workPlanMap.put(id + "_" + oprparent + "_" + oprno, arow.getLong("oprentryentity.id"));
			}
		}

		return workPlanMap;
	}

	/**
	 * 根据执行单据类型设置是展示超级BOM还是普通的BOM
	 *
	 * @param transactionType 执行单据类型
	 * @return true:显示超级BOM展开 false:显示普通BOM
	 */
	public static boolean isShowJump(DynamicObject transactionType) {
		// A missing transaction type shows the normal BOM.
		if (transactionType == null) {
			return false;
		}
		String stockmaterials = "";
		// Outsourcing types read "feedtype" and other types read "stockmaterials". In both cases
		// the full record is loaded again when the passed object lacks the needed fields.
		if (isWWTransactionType(transactionType)) {
			if (!transactionType.containsProperty("feedtype") || !transactionType.containsProperty("showjump")) {
				transactionType = BusinessDataServiceHelper.loadSingleFromCache(transactionType.getPkValue(),
						transactionType.getDataEntityType().getName());
			}
			stockmaterials = transactionType.getString("feedtype");

		} else {
			if (!transactionType.containsProperty("stockmaterials") || !transactionType.containsProperty("showjump")) {
				transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionType.getPkValue());
			}
			stockmaterials = transactionType.getString("stockmaterials");
		}
		// True only when showjump is set and the material field equals "A".
		return transactionType.getBoolean("showjump") && "A".equals(stockmaterials);
	}

	/**
	 * 判断是委外执行单据还是普通的执行单据
	 *
	 * @param transactionType
	 * @return
	 */
	private static boolean isWWTransactionType(DynamicObject transactionType) {
		// Compares the entity name without regard to case.
		return "mpdm_transactout".equalsIgnoreCase(transactionType.getDataEntityType().getName());
	}

	/**
	 * 通过生产组件判断使用的是委外执行单据还是普通执行单据
	 *
	 * @param baseData
	 * @param saveBomStock
	 * @return
	 */
	public static DynamicObject getTransactionType(OrderBaseData baseData, DynamicObject saveBomStock) {
		// A reference is used as it is, and a raw Long ID is looked up in baseData's outsourcing
		// transaction-type map; any other value gives null.
		DynamicObject transactproduct = null;
		Object transObj = saveBomStock.get("transactiontypeid");
		if (transObj instanceof DynamicObject) {
			transactproduct = saveBomStock.getDynamicObject("transactiontypeid");
		} else if (transObj instanceof Long) {
			transactproduct = baseData.getWwTranMapById((Long) transObj);
		}
		return transactproduct;
	}

	/**
	 * 从Bom中取物料目生产信息
	 * 
	 * @return
	 */
	private static DynamicObject getMaterialMftFromBom(DynamicObject bomEntry, BomBaseData bbd, OrderBaseData baseData,
			Long orgId) {
		// A missing or 0 master ID gives null, which createAndSetStockEntryValueByBom treats as
		// info not found.
		Long masterid = getMaterialId(bomEntry, bbd);// 组件分录上取主数据masterid
		if (masterid == null || masterid.equals(0L)) {
			return null;
		}
		return baseData.getOrgMaterialMftInfo(orgId, masterid);
	}

	/**
	 * 取物料主数据ID
	 * 
	 * @param bomEntry
	 * @param bbd
	 * @return
	 */
	private static Long getMaterialId(DynamicObject bomEntry, BomBaseData bbd) {
		// Prefers the master ID of the BOM entry's material and falls back to the BomBaseData
		// material when the entry has none. With neither, it gives 0, but the BomBaseData getter
		// may give null.
		DynamicObject entrymaterial = bomEntry.getDynamicObject("entrymaterial");
		Long masterid = 0L;// 组件分录上取主数据masterid
		if (entrymaterial == null) {
			if (bbd != null) {
				masterid = bbd.getMaterilID();
			}
		} else {
			masterid = (Long) entrymaterial.getDynamicObject("masterid").getPkValue();
		}
		return masterid;
	}

	private static boolean isNullLong(Long data) {
		return (data == null || data.equals(0L));
	}

	/**
	 * Two nulls count as equal, and two objects are compared by primary key.
	 */
	private static boolean isDynamicObjectEquals(DynamicObject data1, DynamicObject data2) {
		if (data1 == null && data2 == null) {
			return true;
		} else if (data1 != null && data2 != null) {
			return data1.getPkValue().equals(data2.getPkValue());
		}
		return false;
	}

	/**
	 * Checks the row's entity type for the field, so optional fields are written only on row types
	 * that have them.
	 */
	private static boolean hasProperties(DynamicObject data, String propertiesNumber) {
		return data.getDataEntityType().getProperties().containsKey(propertiesNumber);
	}

	/**
	 * 设置上级物料分录ID
	 * 
	 * @param saveBomStocks
	 */
	public static void setPStockEntryId(List<DynamicObject> saveBomStocks) {
		for (DynamicObject saveBomStock : saveBomStocks) {
			setPStockEntryId(saveBomStock);
		}
	}

	/**
	 * 设置上级物料分录ID
	 * 
	 * @param saveBomStock
	 */
	public static void setPStockEntryId(DynamicObject saveBomStock) {
		// A null list means every row of the stock is processed.
		setPStockEntryId(saveBomStock, null);
	}

	/**
	 * 设置上级物料分录ID
	 * 
	 * @param saveBomStocks
	 * @param stockEntryList
	 */
	public static void setParentEntryId(List<DynamicObject> saveBomStocks, List<DynamicObject> stockEntryList) {
		// Limits linking to the given rows across all stocks.
		for (DynamicObject saveBomStock : saveBomStocks) {
			setPStockEntryId(saveBomStock, stockEntryList);
		}
	}

	/**
	 * An empty or null list gives an empty set, which setPStockEntryId reads as "process every
	 * row".
	 */
	private static Set<Long> getStockEntryIdSet(List<DynamicObject> stockEntryList) {
		Set<Long> stockEntryIdSet = new HashSet<>(16);
		if (stockEntryList != null && !stockEntryList.isEmpty()) {
			for (DynamicObject stockEntry : stockEntryList) {
				stockEntryIdSet.add((Long) stockEntry.getPkValue());
			}
		}
		return stockEntryIdSet;
	}

	/**
	 * 设置上级物料分录ID: 分录的上级物料为空或与产品相同时为0,否则取上级物料所在分录的ID
	 * 
	 * @param saveBomStock
	 * @param stockEntryList
	 */
	public static void setPStockEntryId(DynamicObject saveBomStock, List<DynamicObject> stockEntryList) {
		// The stock's product is the top-level parent; rows whose parent material is that product,
		// or is empty, are top level.
		DynamicObject parentMaterial = saveBomStock.getDynamicObject("productid");
		DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
		int isize = stockEntrys.size();
		Set<Long> stockEntryIdSet = getStockEntryIdSet(stockEntryList);
		for (int i = 0; i < isize; i++) {
			DynamicObject stockEntry = stockEntrys.get(i);
			if (stockEntryIdSet.isEmpty() || stockEntryIdSet.contains(stockEntry.getPkValue())) {
				// All rows share one entity type, so a missing field ends the whole method rather
				// than skipping one row.
				if (!hasProperties(stockEntry, "pstockentryid") || !hasProperties(stockEntry, "parentmaterial"))
					return;
				// Only rows with source type "A" or "C" get a parent entry ID.
				if (validateSourceType(stockEntry)) {
					DynamicObject entryParentMaterial = stockEntry.getDynamicObject("parentmaterial");
					if (entryParentMaterial == null || isDynamicObjectEquals(parentMaterial, entryParentMaterial)) {
						stockEntry.set("pstockentryid", 0L);
					} else {
						// Otherwise the row links to another row whose material is its parent
						// material, as found by findPStockEntryId.
						stockEntry.set("pstockentryid", findPStockEntryId(stockEntrys, entryParentMaterial, i));
					}
				}
			}
		}
	}

	/**
	 * Requires the sourcetype field and a value of "A" or "C"; findPStockEntryId uses the same
	 * rule for candidate parents.
	 */
	private static boolean validateSourceType(DynamicObject stockEntry) {
		return (hasProperties(stockEntry, "sourcetype")
				&& (stockEntry.getString("sourcetype").equals("A") || stockEntry.getString("sourcetype").equals("C")));
	}

	/**
	 * Searches backward from the row before seq to the first row, then forward to the end, and
	 * returns the first matching row's ID, or 0 when none matches. For example, in rows [P, X, C]
	 * where C's parent material is X, C gets the ID of X.
	 */
	private static Long findPStockEntryId(DynamicObjectCollection stockEntrys, DynamicObject currentParentMaterial,
			int seq) {
		int isize = stockEntrys.size();
		if (seq > 0) {
			for (int i = seq - 1; i >= 0; i--) {
				DynamicObject stockEntry = stockEntrys.get(i);
				DynamicObject entryMaterial = stockEntry.getDynamicObject("materialid");
				if (validateSourceType(stockEntry) && isDynamicObjectEquals(entryMaterial, currentParentMaterial))
					return (Long) stockEntry.getPkValue();
			}
		}
		if (seq < isize - 1) {
			for (int i = seq + 1; i < isize; i++) {
				DynamicObject stockEntry = stockEntrys.get(i);
				DynamicObject entryMaterial = stockEntry.getDynamicObject("materialid");
				if (validateSourceType(stockEntry) && isDynamicObjectEquals(entryMaterial, currentParentMaterial))
					return (Long) stockEntry.getPkValue();
			}
		}
		return 0L;
	}

	@SuppressWarnings("unused")
	private static Long getPkid(Object obj) {
		Long objId = 0L;
		if (obj instanceof DynamicObject) {
			objId = ((DynamicObject) obj).getLong("id");
		}
		if (obj instanceof Long) {
			objId = (Long) obj;
		}
		return objId;
	}

}
