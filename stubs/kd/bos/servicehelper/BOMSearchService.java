package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the product data module's BOM search service. It expands the stored BOMs over all
 * levels (a component with a BOM of its own, found by its material's master id, is followed by that
 * BOM's rows) and writes the rows as a JSON array into the cache region mmc-fmm-bomsearch. A row
 * below the first level carries its actual usage in workentryqty: the usage of the rows above
 * (each numerator / denominator) times its own numerator.
 */
public class BOMSearchService {

	/**
	 * For each filter {id, num, time, routeId, type}, caches the rows under
	 * id-num-date-type-routeId and answers the text true.
	 */
	public String allLevelForwardSearch(String filterStr) {
		JSONArray filters = JSON.parseArray(filterStr);
		for (int i = 0; i < filters.size(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			JSONArray rows = new JSONArray();
			expand(filter.getLong("id"), 0L, null, rows);
			cache().put(filter.getString("id") + "-" + filter.getString("num") + "-" + date(filter.getDate("time")) + "-"
					+ filter.getString("type") + "-" + filter.getString("routeId"), rows.toJSONString());
		}
		return "true";
	}

	/**
	 * For each filter {bomId, searchDate, configcode, num, showtype, ...}: with a non-zero configcode,
	 * only entries without a configured code or with that code; adds configcode to each row, caches
	 * the rows under bomId-configcode-num-date-showtype and answers all rows.
	 */
	public String bomExpandForMulType(String filterStr) {
		JSONArray filters = JSON.parseArray(filterStr);
		JSONArray all = new JSONArray();
		for (int i = 0; i < filters.size(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			long configCode = filter.getLongValue("configcode");
			JSONArray rows = new JSONArray();
			expand(filter.getLong("bomId"), configCode, null, rows);
			for (int j = 0; j < rows.size(); j++) {
				rows.getJSONObject(j).put("configcode", configCode);
			}
			cache().put(filter.getString("bomId") + "-" + filter.getString("configcode") + "-" + filter.getString("num")
					+ "-" + date(filter.getDate("searchDate")) + "-" + filter.getString("showtype"), rows.toJSONString());
			all.addAll(rows);
		}
		return all.toJSONString();
	}

	/** usage: the usage of the rows above, null on the first level. */
	private static void expand(Long bomId, long configCode, BigDecimal usage, JSONArray rows) {
		DynamicObject bom = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
		for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
			Object entryCode = entry.get("entryconfiguredcode");
			if (configCode != 0L && entryCode != null && idOf(entryCode) != configCode) {
				continue;
			}
			Object masterId = entry.getDynamicObject("entrymaterial").getDynamicObject("masterid").getPkValue();
			JSONObject row = new JSONObject();
			row.put("entry_Id", entry.getPkValue());
			row.put("id", bom.getPkValue());
			row.put("entryqtytype", entry.get("entryqtytype"));
			row.put("entryqtynumerator", entry.get("entryqtynumerator"));
			row.put("entryqtydenominator", entry.get("entryqtydenominator"));
			row.put("issolid", String.valueOf(entry.getBoolean("entryissolid")));
			row.put("entryscraprate", entry.get("entryscraprate"));
			row.put("entryfixscrap", entry.get("entryfixscrap"));
			row.put("entryisjumplevel", entry.getBoolean("entryisjumplevel"));
			row.put("materialInfo", masterId);
			BigDecimal numerator = entry.getBigDecimal("entryqtynumerator");
			if (usage != null) {
				row.put("workentryqty", usage.multiply(numerator));
			}
			rows.add(row);
			DynamicObject subBom = QueryServiceHelper.queryOne("pdm_mftbom", "id",
					new QFilter[] { new QFilter("material.masterid", "=", masterId) });
			if (subBom != null) {
				BigDecimal rowUsage = (usage == null ? BigDecimal.ONE : usage).multiply(numerator)
						.divide(entry.getBigDecimal("entryqtydenominator"), MathContext.DECIMAL64);
				expand((Long) subBom.getPkValue(), configCode, rowUsage, rows);
			}
		}
	}

	private static long idOf(Object value) {
		return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : Long.parseLong(value.toString());
	}

	private static String date(Date date) {
		return MmcCommonHelper.IsBomExpandTime() ? String.valueOf(date.getTime())
				: new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
	}
}
