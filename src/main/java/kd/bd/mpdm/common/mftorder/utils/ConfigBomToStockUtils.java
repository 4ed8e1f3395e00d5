/*
 * Expands a configured BOM for one order entry through a multi-version BOM search and turns the
 * result into BomBaseData rows. getConfigBomParam builds the search parameter from the entry's
 * BOM, expand date, configuration code and quantity. Its filter string is the key both into the
 * distributed cache and into the caller's bomResultCacheMap. initBomExpandResult must run before
 * isSuperBomExpand and setBbdList, because both look the result up in that map under the same key.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 配置BOM(用途为B的BOM类型)按工单分录的构型展开生成组件清单
 */
public class ConfigBomToStockUtils {

	private ConfigBomToStockUtils() {

	}

	/**
	 * 多版本BOM展开的过滤条件: BOM, 展开时间, 构型, 数量, 展开类型(E 超级BOM, D 普通)
	 */
	private static JSONObject getConfigBomParam(DynamicObject orderEntry, boolean showJump) {
		HashMap<String, Object> paramMap = new HashMap<>(10);
		paramMap.put("bomId", MpdmDyObjUtils.getDyObjId(orderEntry.get("bomid")));
		paramMap.put("searchDate", orderEntry.getDate("expendbomtime"));
		paramMap.put("configcode", MpdmDyObjUtils.getDyObjId(orderEntry.get("configuredcode")));
		paramMap.put("num", orderEntry.getBigDecimal("qty"));
		paramMap.put("showtype", showJump ? "E" : "D");
		return CreateStockByBomUtils.getMulBOMJsonObjectParam(paramMap);
	}

	public static String getConfigBomFilterStrByOrderEntry(DynamicObject orderEntry, boolean showJump,
			DynamicObject order) {
		return CreateStockByBomUtils.getMulBomFilterStr(getConfigBomParam(orderEntry, showJump));
	}

	/**
	 * 取缓存中的展开结果, 缓存中没有时调用多版本BOM展开微服务
	 */
	public static void initBomExpandResult(DynamicObject orderEntry, Map<String, String> bomResultCacheMap,
			DynamicObject order) {
		JSONObject param = getConfigBomParam(orderEntry, false);
		// The filter string is the cache key, so two entries with the same BOM, date,
		// configuration, quantity and show type share one result.
		String resStr = CreateStockByBomUtils.getMulBomFilterStr(param);
		String res = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch")
				.get(resStr);
		// An empty value or "[]" counts as a cache miss; the service is then called with a
		// one-element array holding the parameter.
		if (StringUtils.isEmpty(res) || "[]".equals(res)) {
			JSONArray filterArray = new JSONArray(1);
			filterArray.add(param);
			res = CreateStockByBomUtils.getQueryDataResMulType(filterArray.toString());
		}
		// The result is stored even when the service returned nothing, so isSuperBomExpand reports
		// true once this has run for the entry.
		bomResultCacheMap.put(resStr, res);
	}

	public static boolean isSuperBomExpand(DynamicObject orderEntry, Map<String, String> bomResultCacheMap,
			DynamicObject order) {
		// Uses showJump false to match the key that initBomExpandResult stores.
		return bomResultCacheMap.containsKey(getConfigBomFilterStrByOrderEntry(orderEntry, false, order));
	}

	/**
	 * 展开结果转成BOM临时类, 构型取展开行的configcode; 越级展开的行只在展示超级BOM时保留
	 */
	public static void setBbdList(String resStr, Set<Long> bomEntryIdSet,
			Map<Long, List<BomBaseData>> orderEntryBaseMap, Long orderEntryId, Map<String, String> bomResultCacheMap,
			boolean showJump, Long productOrgId) {
		String res = bomResultCacheMap.get(resStr);
		// When there is no result, orderEntryBaseMap is left untouched for this entry instead of
		// receiving an empty list.
		if (StringUtils.isEmpty(res)) {
			return;
		}
		JSONArray resArray = JSONArray.parseArray(res);
		List<BomBaseData> bbdList = new ArrayList<>(10);
		for (int i = 0; i < resArray.size(); i++) {
			JSONObject resJson = resArray.getJSONObject(i);
			if (!showJump && resJson.getBooleanValue("entryisjumplevel")) {
				continue;
			}
			BomBaseData bbd = CreateStockByBomUtils.getBomBaseData(resJson);
			// Each row's configuration id comes from that row's own configcode field.
			bbd.setConfigedCodeId(resJson.getLong("configcode"));
			bbdList.add(bbd);
			// The BOM entry ids are collected so that all the entries can later be loaded in one
			// query, for example by CreateStockUtils.setBomEntryMapById.
			bomEntryIdSet.add(resJson.getLong("entry_Id"));
		}
		orderEntryBaseMap.put(orderEntryId, bbdList);
	}
}
